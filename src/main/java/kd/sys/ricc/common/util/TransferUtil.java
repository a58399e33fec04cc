/*
 * Form-side helpers write into a view's model by field key: the two default setters fill the
 * target center and user, and setEntryTransferType then reads each row's center to choose its
 * transfer type, so calling it after the defaults lets a defaulted center decide row 0.
 * mustInputValidate and isHasSyn read the entry collection only. destAccountLoginParams and
 * canRemoteSync both query ricc_destaccount. fillTransTipEntry rebuilds the tip grid from a map
 * and shows its panel.
 */
package kd.sys.ricc.common.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sys.ricc.common.enums.ConfigControlItems;
import kd.sys.ricc.common.query.CommonQuery;

/**
 * <p>传输工具类</p><br>
 * Target data center defaults and checks shared by the transfer forms (add transfer, fast
 * transfer, transfer task, metadata compare), and the login parameters of a destination account
 * (ricc_destaccount) that {@link ApiUtil} uses to reach the target environment.
 */
public class TransferUtil {

    /**
     * Entity queried for login parameters and, when the loaded center lacks it, for the
     * environment type.
     */
    private static final String DEST_ACCOUNT = "ricc_destaccount";

    private static final String TARGET_DATA_CENTER = "targetdatacenter";

    private static final String TARGET_DATA_CENTER_USER = "targetdatacenteruser";

    private static final String TARGET_DATA_ENTRY = "targetdataentry";

    private static final String TRANSFER_TYPE = "transfertype";

    /**
     * 传输方式：在线传输
     */
    private static final String TYPE_TRANSFER = "transfer";

    /**
     * 传输方式：传输并同步
     */
    private static final String TYPE_TRANSFER_AND_SYN = "transferandsyn";

    /**
     * 传输方式：仅同步
     */
    private static final String TYPE_ONLY_SYN = "onlysyn";

    /**
     * 传输提示分录及字段
     */
    private static final String TRANS_TIP_ENTRY = "transtipentry";

    private static final String TRANS_TIP_ITEM_NAME = "configitemname";

    private static final String TRANS_TIP = "transtip";

    private static final String TRANS_TIP_PANEL = "transtippanelap";

    private TransferUtil() {
    }

    /**
     * 表头设置默认目标数据中心及目标数据中心用户
     */
    public static void setDefaultCenterAndUser(IFormView view) {
        // A default center id of 0 counts as none configured, and the header fields are left
        // untouched.
        long defaultCenter = CommonQuery.getDefaultDataCenter();
        if (defaultCenter == 0L) {
            return;
        }
        IDataModel model = view.getModel();
        model.setValue(TARGET_DATA_CENTER, defaultCenter);
        // The user defaults to the latest user phone recorded for transfers to that center.
        model.setValue(TARGET_DATA_CENTER_USER, CommonQuery.getTransferLatestUserPhone(defaultCenter));
    }

    /**
     * 目标数据中心分录第一行设置默认目标数据中心及目标数据中心用户
     */
    public static void setDefaultCenterAndUserMulti(IFormView view) {
        IDataModel model = view.getModel();
        // Row 0 is created even when no default center exists, so the entry always has a row; the
        // writes below address row 0 explicitly.
        if (model.getEntryRowCount(TARGET_DATA_ENTRY) == 0) {
            model.createNewEntryRow(TARGET_DATA_ENTRY);
        }
        long defaultCenter = CommonQuery.getDefaultDataCenter();
        if (defaultCenter == 0L) {
            return;
        }
        model.setValue(TARGET_DATA_CENTER, defaultCenter, 0);
        model.setValue(TARGET_DATA_CENTER_USER, CommonQuery.getTransferLatestUserPhone(defaultCenter), 0);
    }

    /**
     * 按目标数据中心的环境类型设置分录的传输方式：
     * 目标环境允许远程同步时默认传输并同步，不允许时只能在线传输
     */
    public static void setEntryTransferType(IFormView view) {
        IDataModel model = view.getModel();
        int rowCount = model.getEntryRowCount(TARGET_DATA_ENTRY);
        // Per row: with no center, only a blank type becomes "transfer"; a center without remote
        // sync is forced to "transfer", overriding any sync choice; a center with remote sync gets
        // "transferandsyn" only when the type is blank, so a user's choice is kept.
        for (int row = 0; row < rowCount; row++) {
            DynamicObject center = (DynamicObject) model.getValue(TARGET_DATA_CENTER, row);
            String transferType = ObjectConverter.toString(model.getValue(TRANSFER_TYPE, row));
            if (center == null) {
                if (StringUtils.isEmpty(transferType)) {
                    model.setValue(TRANSFER_TYPE, TYPE_TRANSFER, row);
                }
                continue;
            }
            boolean canRemoteSync = canRemoteSync(center);
            if (!canRemoteSync) {
                if (!TYPE_TRANSFER.equals(transferType)) {
                    model.setValue(TRANSFER_TYPE, TYPE_TRANSFER, row);
                }
            } else if (StringUtils.isEmpty(transferType)) {
                model.setValue(TRANSFER_TYPE, TYPE_TRANSFER_AND_SYN, row);
            }
        }
    }

    /**
     * Uses the environment type of the loaded center, else queries ricc_destaccount by the
     * center's key; a missing or empty type gives false, otherwise the system parameters decide
     * whether that type has the CAN_REMOTE_SYNC control item.
     */
    private static boolean canRemoteSync(DynamicObject center) {
        String evnType = center.getString("evntype");
        if (StringUtils.isEmpty(evnType)) {
            DynamicObject account = QueryServiceHelper.queryOne(DEST_ACCOUNT, "id,evntype",
                    new QFilter[]{new QFilter("id", "=", center.getPkValue())});
            evnType = account == null ? null : account.getString("evntype");
        }
        return StringUtils.isNotEmpty(evnType)
                && SysParaUtil.hasPermInEnvType(evnType, ConfigControlItems.CAN_REMOTE_SYNC.getValue());
    }

    /**
     * 校验目标数据中心分录必录项
     *
     * @param rows 目标数据中心分录
     * @return 错误信息，无错误时返回空字符串
     */
    public static String mustInputValidate(DynamicObjectCollection rows) {
        // A null or empty entry yields one message and skips the row checks.
        if (rows == null || rows.isEmpty()) {
            return ResManager.loadKDString("请至少添加一个目标数据中心。", "TransferUtil_0", "sys-ricc-platform");
        }
        StringBuilder message = new StringBuilder();
        // The else-if chain reports only the first missing field of each row, numbered from 1;
        // e.g. row 2 without a user adds "第2行：请填写目标数据中心用户。". Messages are joined without a
        // separator, and an empty result means every row passed.
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            if (row.getDynamicObject(TARGET_DATA_CENTER) == null) {
                message.append(String.format(ResManager.loadKDString("第%s行：请填写目标数据中心。", "TransferUtil_1",
                        "sys-ricc-platform"), i + 1));
            } else if (StringUtils.isBlank(row.getString(TARGET_DATA_CENTER_USER))) {
                message.append(String.format(ResManager.loadKDString("第%s行：请填写目标数据中心用户。", "TransferUtil_2",
                        "sys-ricc-platform"), i + 1));
            } else if (StringUtils.isBlank(row.getString(TRANSFER_TYPE))) {
                message.append(String.format(ResManager.loadKDString("第%s行：请选择传输方式。", "TransferUtil_3",
                        "sys-ricc-platform"), i + 1));
            }
        }
        return message.toString();
    }

    /**
     * 分录中是否有需要同步的目标数据中心
     */
    public static boolean isHasSyn(DynamicObjectCollection rows) {
        if (rows == null) {
            return false;
        }
        // True at the first row of type "transferandsyn" or "onlysyn"; rows of plain "transfer" or
        // an empty collection give false.
        for (DynamicObject row : rows) {
            String transferType = row.getString(TRANSFER_TYPE);
            if (TYPE_TRANSFER_AND_SYN.equals(transferType) || TYPE_ONLY_SYN.equals(transferType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 目标数据中心登录参数
     *
     * @param destAccountPk    目标数据中心（ricc_destaccount）主键
     * @param targetCenterUser 目标数据中心用户
     * @return evnurl、appsecuret、accountId、targetdatacenteruser、evntype、tarDataCenterPk；
     * 目标数据中心不存在时返回null
     */
    public static Map<String, Object> destAccountLoginParams(Long destAccountPk, String targetCenterUser) {
        // The map keys are kept as written; accountId takes the account's number field, while
        // tarDataCenterPk echoes the key passed in.
        DynamicObject account = QueryServiceHelper.queryOne(DEST_ACCOUNT, "id,number,evnurl,appsecuret,evntype",
                new QFilter[]{new QFilter("id", "=", destAccountPk)});
        if (account == null) {
            return null;
        }
        Map<String, Object> loginParams = new HashMap<>(8);
        loginParams.put("evnurl", account.getString("evnurl"));
        loginParams.put("appsecuret", account.getString("appsecuret"));
        loginParams.put("accountId", account.getString("number"));
        loginParams.put("targetdatacenteruser", targetCenterUser);
        loginParams.put("evntype", account.getString("evntype"));
        loginParams.put("tarDataCenterPk", destAccountPk);
        return loginParams;
    }

    /**
     * 填充传输提示分录（配置项名称、传输提示），有提示时显示提示区域
     *
     * @param view        表单视图
     * @param transTipMap 配置项名称 -&gt; 传输提示
     */
    public static void fillTransTipEntry(IFormView view, Map<String, String> transTipMap) {
        IDataModel model = view.getModel();
        // Old tips are cleared first, so a null or empty map leaves an empty grid and returns
        // before the panel's visibility is touched.
        model.deleteEntryData(TRANS_TIP_ENTRY);
        if (transTipMap == null || transTipMap.isEmpty()) {
            return;
        }
        for (Map.Entry<String, String> tip : transTipMap.entrySet()) {
            // One row for each map entry, in the map's iteration order.
            int row = model.createNewEntryRow(TRANS_TIP_ENTRY);
            model.setValue(TRANS_TIP_ITEM_NAME, tip.getKey(), row);
            model.setValue(TRANS_TIP, tip.getValue(), row);
        }
        // Reached only after at least one tip is written; updateView refreshes the grid.
        view.setVisible(Boolean.TRUE, TRANS_TIP_PANEL);
        view.updateView(TRANS_TIP_ENTRY);
    }
}
