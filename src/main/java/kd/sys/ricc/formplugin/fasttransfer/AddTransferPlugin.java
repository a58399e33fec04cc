/*
 * Drives the form where a user names a new transfer packet, picks target data centers and users in
 * an entry grid, and starts the transfer. On creation it fills defaults and hint labels from
 * custom parameters passed by the opener. The ok operation is checked in beforeDoOperation: packet
 * name, required rows, environment and then permissions. After ok succeeds, or the sync message
 * box is answered Yes, showAddTransferProgress opens a modal progress form carrying the packet
 * settings, and closing that form closes this one. Preview first checks the focused row, while the
 * F7 listener and propertyChanged keep each row's center unique and its user filled.
 */
package kd.sys.ricc.formplugin.fasttransfer;

import com.alibaba.fastjson.JSON;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.sys.ricc.business.datapacket.helper.DataPacketHelper;
import kd.sys.ricc.business.sync.SyncUtil;
import kd.sys.ricc.common.constant.CommonConstant;
import kd.sys.ricc.common.query.CommonQuery;
import kd.sys.ricc.common.util.CommonUtil;
import kd.sys.ricc.common.util.ShowParameterUtil;
import kd.sys.ricc.common.util.StringUtils;
import kd.sys.ricc.common.util.SysParaUtil;
import kd.sys.ricc.common.util.TransferUtil;

/**
 * @description: 添加传输动态表单插件
 */
public class AddTransferPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    private final static Log log = LogFactory.getLog(AddTransferPlugin.class);

    private static final String PACKET_NAME = "packetname";
    private static final String PACKET_VERSION = "packetversion";
    private static final String GUIDE_NAME = "guideName";
    private static final String OK = "ok";

    /**
     * Action id that ties the progress form's close callback to closedCallBack, so both places
     * must use the same value.
     */
    private static final String ADDTRANSFER_CLOSE = "addTransferClose";

    @Override
    public void registerListener(EventObject e) {
        // Listens for clicks on the iconclick control, and registers this plugin as the F7
        // listener of the targetdatacenter field so that beforeF7Select can filter the center
        // list.
        super.registerListener(e);
        this.addClickListeners("iconclick");
        BasedataEdit targetDataCenter = this.getControl("targetdatacenter");
        targetDataCenter.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // Presets the target center and user rows through TransferUtil before the packet defaults
        // below are applied.
        TransferUtil.setDefaultCenterAndUserMulti(this.getView());

        // Defaults the packet version to the id that DataPacketHelper reports as the latest.
        long packetVersionId = DataPacketHelper.getLatestPacketVersion();
        this.getModel().setValue(PACKET_VERSION, packetVersionId);

        String packetName = (String)this.getModel().getValue(PACKET_NAME);
        // Only when no name is present yet, the name becomes the guideName custom parameter, a
        // hyphen and an eight-digit MMddHHmm stamp of the current time, so guide name Org gives
        // Org- followed by month, day, hour and minute.
        if (StringUtils.isEmpty(packetName)) {
            String guideName = (String)this.getView().getFormShowParameter().getCustomParam(GUIDE_NAME);
            String timestamp = new SimpleDateFormat("MMddHHmm").format(new Date());
            this.getModel().setValue(PACKET_NAME, String.format("%1$s-%2$s", guideName, timestamp));
        }
        String transTips = (String)this.getView().getFormShowParameter().getCustomParam("transtips");
        // The hint2 area and its label are shown only when the opener passed transtips text.
        this.getView().setVisible(StringUtils.isNotEmpty(transTips), new String[]{"hint2"});
        if (StringUtils.isNotEmpty(transTips)) {
            Label tipLabel = this.getControl("labeltranstips");
            tipLabel.setText(transTips);
        }
        String relyItemName = (String)this.getView().getFormShowParameter().getCustomParam("relyitemname");
        // The outer transferhint area is shown when either the dependency names or the transfer
        // tips are present, so it hides only when both are empty.
        boolean showTips = StringUtils.isNotEmpty(relyItemName) || StringUtils.isNotEmpty(transTips);
        this.getView().setVisible(showTips, new String[]{"transferhint"});
        if (StringUtils.isEmpty(relyItemName)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"hint"});
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[]{"hint"});
            Label label = (Label)this.getView().getControl("relyitem");
            // relyitemname is a comma-separated list, and Arrays.toString renders it in brackets,
            // so a,b appears as [a, b] in the message.
            String[] split = relyItemName.split(",");
            String text = String.format(ResManager.loadKDString("检测到已选数据依赖%s数据;", "AddTransferPlugin_0", "sys-ricc-platform", new Object[0]), Arrays.toString(split));
            label.setText(text);
        }
        // The same call runs again from propertyChanged whenever a row's center changes, so the
        // entry transfer types are recomputed there too.
        TransferUtil.setEntryTransferType(this.getView());
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control)evt.getSource();
        // Without batch-pack rights from CommonUtil, the click only shows a tip and does nothing
        // else.
        if ("iconclick".equalsIgnoreCase(source.getKey())) {
            boolean whetherBatchPack = CommonUtil.whetherBatchPack();
            if (!whetherBatchPack) {
                this.getView().showTipNotification(CommonConstant.getBatchPackPerm());
                return;
            }
            // canexportall decides whether the selected data goes on to the pack scheme page;
            // otherwise the user is told that the item named by guideName cannot be batch packed.
            boolean canExportAll = (Boolean)this.getView().getFormShowParameter().getCustomParam("canexportall");
            if (canExportAll) {
                String itemNumber = (String)this.getView().getFormShowParameter().getCustomParam("number");
                BaseShowParameter showParameter = new BaseShowParameter();
                String data = (String)this.getView().getFormShowParameter().getCustomParam("selectedData");
                showParameter.setFormId("ricc_packscheme");
                showParameter.setAppId("ricc");
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                String noExportAllName = (String)this.getView().getFormShowParameter().getCustomParam("noexportallname");
                showParameter.setCustomParam("noExportAllName", noExportAllName);
                showParameter.setCustomParam("ServiceAppId", "ricc");
                showParameter.setCustomParam("itemNumber", itemNumber);
                showParameter.setCustomParam("selectData", data);
                // The pack scheme tab is opened through the view of the page that opened this
                // form, not through this view, which is closed right after. sendFormAction pushes
                // that parent view's pending actions to the client before the close.
                String parentPageId = this.getView().getFormShowParameter().getParentPageId();
                IFormView viewNoPlugin = this.getView().getViewNoPlugin(parentPageId);
                viewNoPlugin.showForm(showParameter);
                this.getView().sendFormAction(viewNoPlugin);
                this.getView().close();
            } else {
                String itemName = (String)this.getView().getFormShowParameter().getCustomParam("guideName");
                String tip = ResManager.loadKDString("添加依赖数据失败，%s不支持批量打包，请手工选择数据传输。", "AddTransferPlugin_1", "sys-ricc-platform", new Object[0]);
                this.getView().showTipNotification(String.format(tip, itemName));
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate op = (FormOperate)args.getSource();
        String opKey = op.getOperateKey();
        // Checks run in order, and each failure cancels the operation and stops: empty name first,
        // then missing required entry values reported by TransferUtil, then the environment and
        // permission checks.
        if (StringUtils.equals(OK, opKey)) {
            String packetName = (String)this.getModel().getValue(PACKET_NAME);
            if (StringUtils.isEmpty(packetName)) {
                this.getView().showTipNotification(ResManager.loadKDString("新建传输包名称不能为空。", "AddTransferPlugin_2", "sys-ricc-platform", new Object[0]));
                args.setCancel(true);
                return;
            }
            DynamicObjectCollection targetDataEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection("targetdataentry");
            String errMsg = TransferUtil.mustInputValidate(targetDataEntry);
            if (StringUtils.isNotEmpty(errMsg)) {
                this.getView().showTipNotification(errMsg);
                args.setCancel(true);
                return;
            }
            String msg = this.checkTransferPerm();
            if (msg != null) {
                args.setCancel(true);
                this.getView().showErrorNotification(msg);
                return;
            }

            // When any row involves sync, SyncUtil receives the args and shows a message box;
            // confirmCallBack opens the progress form on a Yes answer with callback id
            // transferandsyn.
            boolean isHasSyn = TransferUtil.isHasSyn(targetDataEntry);
            if (isHasSyn) {
                SyncUtil.showSyncMessageBox(this.getView(), args, this.getPluginName());
            }
        } else if (StringUtils.equals("preview", opKey)) {
            // Preview needs both a center and a user on the focused row; checking here keeps
            // preView from reading a missing center after the operation.
            int focusRow = this.getFocusRow();
            Object destAccount = this.getModel().getValue("targetdatacenter", focusRow);
            Object targetCenterUser = this.getModel().getValue("targetdatacenteruser", focusRow);
            if (Objects.isNull(destAccount) || Objects.isNull(targetCenterUser)) {
                this.getView().showTipNotification(ResManager.loadKDString("请填写目标数据中心或目标数据中心用户。", "AddTransferPlugin_3", "sys-ricc-platform", new Object[0]));
                args.setCancel(true);
            }
        }

    }

    /**
     * Returns null when all checks pass, otherwise the message for the first failing check. The
     * system parameter that allows packet creation is checked first, then four permission items on
     * ricc_datapacket for the current user in a fixed order. The caller cancels the ok operation
     * on any non-null result.
     */
    private String checkTransferPerm() {
        boolean canCreatePacket = SysParaUtil.canCreatePacket();
        if (!canCreatePacket) {
            return ResManager.loadKDString("当前环境类型不允许新建传输包，请联系管理员确认参数配置情况。",
                    "AddTransferPlugin_4", "sys-ricc-platform", new Object[0]);
        }

        long currUserId = RequestContext.get().getCurrUserId();
        boolean hasAddPerm = PermissionServiceHelper.checkPermission(currUserId, "ricc", "ricc_datapacket", "47156aff000000ac");
        if (!hasAddPerm) {
            return ResManager.loadKDString("当前用户没有创建传输包的权限，请联系管理员。",
                    "AddTransferPlugin_5", "sys-ricc-platform", new Object[0]);
        }
        boolean hasSubmitPerm = PermissionServiceHelper.checkPermission(currUserId, "ricc", "ricc_datapacket", "804f6478000000ac");
        if (!hasSubmitPerm) {
            return ResManager.loadKDString("当前用户没有提交传输包的权限，请联系管理员。",
                    "AddTransferPlugin_6", "sys-ricc-platform", new Object[0]);
        }
        boolean hasAuditPerm = PermissionServiceHelper.checkPermission(currUserId, "ricc", "ricc_datapacket", "47162f66000000ac");
        if (!hasAuditPerm) {
            return ResManager.loadKDString("当前用户没有审核传输包的权限，请联系管理员。",
                    "AddTransferPlugin_7", "sys-ricc-platform", new Object[0]);
        }
        boolean haveTransferOnlinePerm = PermissionServiceHelper.checkPermission(currUserId, "ricc", "ricc_datapacket", "1VXY8XGP/EFK");
        if (!haveTransferOnlinePerm) {
            return ResManager.loadKDString("当前用户没有“在线传输”或“同步”的权限，请联系管理员。",
                    "AddTransferPlugin_8", "sys-ricc-platform", new Object[0]);
        }
        return null;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String opKey = args.getOperateKey();
        // The focus row is read before dispatching because preView works on the row the user had
        // selected.
        int focusRow = this.getFocusRow();

        // Adding and deleting entry rows never lead to progress or preview, and the progress form
        // opens only when the ok operation reports success.
        if (!"newentry".equals(opKey) && !"deleteentry".equals(opKey)) {
            boolean isSuccess = args.getOperationResult().isSuccess();
            if (isSuccess && OK.equals(opKey)) {
                this.showAddTransferProgress();
            } else if (StringUtils.equals("preview", opKey)) {
                this.preView(focusRow);
            }
        }
    }

    /**
     * Index of the focused row in the targetdataentry grid, used to read that row's center and
     * user values.
     */
    private int getFocusRow() {
        EntryGrid entryGrid = this.getControl("targetdataentry");
        return entryGrid.getEntryState().getFocusRow();
    }

    /**
     * Builds login parameters from the focused row's center id and user, serialises them to JSON
     * and opens ricc_dapacket_preview with previewType curToTar. The opener's custom params are
     * added last, so a key of the same name there replaces these two.
     */
    private void preView(int focusRow) {
        DynamicObject destAccount = (DynamicObject)this.getModel().getValue("targetdatacenter",focusRow);
        long destAccountPk = (Long)destAccount.getPkValue();
        String targetCenterUser = (String)this.getModel().getValue("targetdatacenteruser",focusRow);
        Map<String, Object> loginParams = TransferUtil.destAccountLoginParams(destAccountPk,targetCenterUser);
        Map<String, Object> showParam = new HashMap(2);
        showParam.put("previewType", "curToTar");
        showParam.put("loginParams", JSON.toJSONString(loginParams));
        showParam.putAll(this.getView().getFormShowParameter().getCustomParams());
        FormShowParameter formShowParameter = ShowParameterUtil.simpleFormShowParameter("ricc_dapacket_preview", showParam);
        this.getView().showForm(formShowParameter);
    }
    /**
     * Collects every row that has both a center and a user into a map from center id to user, plus
     * a list of those rows' transfer types in row order. Rows missing either value are left out of
     * both collections.
     */
    private void showAddTransferProgress() {
        DynamicObject packetVersion = (DynamicObject)this.getModel().getValue(PACKET_VERSION);
        DynamicObjectCollection targetDataEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection("targetdataentry");

        // Kept in row order: the transfer tasks pair the n-th target with the n-th transfer type.
        Map<Long, String> targetDataMap = new LinkedHashMap<Long, String>(targetDataEntry.size());
        List<String> transferTypeList = new ArrayList<>(10);
        for (DynamicObject target : targetDataEntry) {
            if (target.getDynamicObject("targetdatacenter") != null
                    && StringUtils.isNotEmpty(target.getString("targetdatacenteruser"))) {
                targetDataMap.put(target.getDynamicObject("targetdatacenter").getLong("id"),
                        target.getString("targetdatacenteruser"));
                transferTypeList.add(target.getString("transfertype"));
            }
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("ricc_addtransferprogress");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The opener's custom params are copied first and the specific keys are set after, so
        // these keys win over any opener value of the same name.
        formShowParameter.setCustomParams(this.getView().getFormShowParameter().getCustomParams());
        formShowParameter.setCustomParam("transfertype", transferTypeList);
        formShowParameter.setCustomParam(PACKET_NAME, this.getModel().getValue(PACKET_NAME));
        // A cleared version field passes null instead of failing on the pk lookup.
        formShowParameter.setCustomParam(PACKET_VERSION,
                Optional.ofNullable(packetVersion).map(DataEntityBase::getPkValue).orElse(null));
        formShowParameter.setCustomParam("targetdata", targetDataMap);
        formShowParameter.setCustomParam("description", this.getModel().getValue("description"));
        formShowParameter.setCloseCallBack(new CloseCallBack(this, ADDTRANSFER_CLOSE));
        this.getView().showForm(formShowParameter);
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        // Closing the progress form also closes this form, whatever the transfer's result.
        if (ADDTRANSFER_CLOSE.equals(actionId)) {
            this.getView().close();
        }
    }



    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        // Only a Yes answer on the transferandsyn box starts the progress form; any other answer
        // leaves this form open.
        if ("transferandsyn".equals(callBackId) && e.getResult() == MessageBoxResult.Yes) {
            this.showAddTransferProgress();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String changeField = e.getProperty().getName();
        // Only the first change in the set is used, so both the row index and the new value come
        // from it.
        ChangeData changeData = e.getChangeSet()[0];
        int rowIndex = changeData.getRowIndex();
        if ("targetdatacenter".equals(changeField)) {
            DynamicObject newCenter = (DynamicObject)e.getChangeSet()[0].getNewValue();
            // Clearing the center returns early and leaves the row's user value as it was.
            if (newCenter == null) {
                return;
            }
            long newCenterId = newCenter.getLong("id");
            // A new center fills the row's user with the value that
            // CommonQuery.getTransferLatestUserPhone returns for that center id.
            this.getModel().setValue("targetdatacenteruser", CommonQuery.getTransferLatestUserPhone(newCenterId), rowIndex);
            TransferUtil.setEntryTransferType(this.getView());
        }

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String propertyName = event.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter)event.getFormShowParameter();
        if ("targetdatacenter".equals(propertyName)) {
            // Centers already chosen in any row, including the row being edited, are excluded so
            // that F7 never offers a center twice.
            DynamicObjectCollection targetDataEntrys = this.getModel().getDataEntity(true).getDynamicObjectCollection("targetdataentry");
            List<Long> selectDataCenterIds =
                    targetDataEntrys.stream().filter((targetData) -> targetData.getDynamicObject("targetdatacenter") != null)
                    .map((targetData) -> targetData.getDynamicObject("targetdatacenter").getLong("id"))
                    .collect(Collectors.toList());
            // The not in filter is added only when some center is already chosen, while the
            // CommonUtil data center filter is always added.
            if (!selectDataCenterIds.isEmpty()) {
                QFilter filter = new QFilter("id", "not in", selectDataCenterIds);
                showParameter.getListFilterParameter().getQFilters().add(filter);
            }
            showParameter.setCustomParam("openStyle", "openStyle_f7");
            showParameter.getListFilterParameter().getQFilters().add(CommonUtil.getDataCenterFilter());
        }
    }
}
