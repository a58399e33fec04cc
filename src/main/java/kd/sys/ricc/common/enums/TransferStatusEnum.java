/*
 * Codes the state of a transfer task entry, also used as the status of the online transfer call,
 * and gives each code a localized name through getName; for example "3" means transferred but sync
 * failed.
 */
package kd.sys.ricc.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 传输状态（传输任务分录 transferstatus，也是在线传输接口返回的状态码）
 */
public enum TransferStatusEnum {

    /** 传输成功 */
    SUCCESS("0"),

    /** 传输失败 */
    FAILED("1"),

    /** 传输中 */
    Excuting("2"),

    /** 传输成功，同步失败 */
    SYN_FAILED("3"),

    /** 传输并同步成功 */
    SYN_SUCCESS("4");

    private final String val;

    TransferStatusEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }

    /**
     * 状态名称
     */
    public String getName() {
        // SYN_SUCCESS is served by the default branch, so its name comes from that fallback.
        switch (this) {
            case SUCCESS:
                return ResManager.loadKDString("传输成功", "TransferStatusEnum_0", "sys-ricc-platform");
            case FAILED:
                return ResManager.loadKDString("传输失败", "TransferStatusEnum_1", "sys-ricc-platform");
            case Excuting:
                return ResManager.loadKDString("传输中", "TransferStatusEnum_2", "sys-ricc-platform");
            case SYN_FAILED:
                return ResManager.loadKDString("传输成功，同步失败", "TransferStatusEnum_3", "sys-ricc-platform");
            default:
                return ResManager.loadKDString("传输并同步成功", "TransferStatusEnum_4", "sys-ricc-platform");
        }
    }
}
