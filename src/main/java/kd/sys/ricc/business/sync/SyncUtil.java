package kd.sys.ricc.business.sync;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.events.BeforeDoOperationEventArgs;

/**
 * <p>同步工具类</p><br>
 * Before a transfer that also syncs (imports) the packet in the target data center, the user is
 * asked to confirm. The operation is cancelled; the plugin named by pluginName receives the answer
 * in confirmCallBack with the callback id {@value #CALLBACK_TRANSFER_AND_SYN} and goes on there.
 */
public class SyncUtil {

    /**
     * 传输并同步确认框回调标识
     */
    public static final String CALLBACK_TRANSFER_AND_SYN = "transferandsyn";

    private SyncUtil() {
    }

    /**
     * 弹出传输并同步确认框，并中断当前操作
     *
     * @param view       表单视图
     * @param args       操作前事件参数
     * @param pluginName 接收确认结果的插件名
     */
    public static void showSyncMessageBox(IFormView view, BeforeDoOperationEventArgs args, String pluginName) {
        String message = ResManager.loadKDString(
                "传输并同步会在目标数据中心直接同步传输包中的数据，目标数据中心已有的相同数据将被覆盖，是否继续？",
                "SyncUtil_0", "sys-ricc-platform");
        view.showConfirm(message, MessageBoxOptions.YesNo,
                new ConfirmCallBackListener(CALLBACK_TRANSFER_AND_SYN, pluginName));
        args.setCancel(true);
    }
}
