package kd.sys.ricc.formplugin.fasttransfer;

/**
 * <p>传输包在线传输后台任务处理程序</p><br>
 * Reopens the transfer progress form (ricc_transferprogress) of a running transfer and reports its
 * outcome, as AddTransferTaskClick does for add-transfer.
 */
public class TransferProgressTaskClick extends AddTransferTaskClick {

    @Override
    protected String getProgressFormId() {
        return "ricc_transferprogress";
    }
}
