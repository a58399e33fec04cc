/*
 * Supplies the module's user-facing texts. Each is loaded through ResManager.loadKDString with its
 * Chinese default text, a resource key and the sys-ricc-platform project, so the language is
 * chosen at call time.
 */
package kd.sys.ricc.common.constant;

import kd.bos.dataentity.resource.ResManager;

/**
 * 公共常量（多语言提示文本）
 */
public class CommonConstant {

    private CommonConstant() {
    }

    /**
     * 当前环境不支持一键打包的提示
     */
    public static String getBatchPackPerm() {
        return ResManager.loadKDString("当前环境类型和配置管控模式下不支持一键打包，请联系管理员在参数配置中开启。",
                "CommonConstant_0", "sys-ricc-platform");
    }

    /**
     * 导入文件解析失败提示，%s 为文件名
     */
    public static String getImportFileErrorTip() {
        // The pattern is returned unformatted; the caller fills %s with String.format.
        return ResManager.loadKDString("解析导入文件%s失败：", "CommonConstant_1", "sys-ricc-platform");
    }

    /**
     * 同步传输包进度描述中的计量名称
     */
    public static String getMsgTransferPacketName() {
        return ResManager.loadKDString("子包", "CommonConstant_2", "sys-ricc-platform");
    }

    /**
     * 传输任务进度描述中的计量名称
     */
    public static String getMsgTransferTaskName() {
        return ResManager.loadKDString("传输包", "CommonConstant_3", "sys-ricc-platform");
    }

    /**
     * 依赖配置项为空的提示
     *
     * @param itemName 配置项名称
     * @param rowIndex 依赖分录行号（从1开始）
     */
    public static String getRelyItemIsNullTip(String itemName, int rowIndex) {
        // Both placeholders are positional, so a translation may reorder them. For example, ("A",
        // 2) puts A in the item slot and 2 in the row slot.
        return String.format(ResManager.loadKDString("配置项“%1$s”的依赖配置第%2$s行的依赖配置项为空，请检查配置项设置。",
                "CommonConstant_4", "sys-ricc-platform"), itemName, rowIndex);
    }

    /**
     * 选中数据明细的表头，两个 %s 依次为编码、名称所属的对象名称
     */
    public static String getSelectedTitle() {
        // Returned unformatted: %n becomes the platform line separator only when the caller
        // formats the pattern, and the tabs separate the three columns.
        return ResManager.loadKDString("序号\t\t%1$s编码\t\t%2$s名称%n", "CommonConstant_5", "sys-ricc-platform");
    }

    /**
     * 序号列标题
     */
    public static String getSerialNumTitle() {
        return ResManager.loadKDString("序号", "CommonConstant_6", "sys-ricc-platform");
    }
}
