/*
 * Runs a dialog that adds rows chosen in a calling form to a transport packet. The packet is
 * either an existing one picked through an F7 field or a new one created on confirm. Custom params
 * from the caller select one of three modes when data is created: scheme run, metadata packing, or
 * the normal add, which shows dependency and transfer tips. When the ok operation passes the
 * permission checks in beforeDoOperation, afterDoOperation resolves the packet through
 * getOrCreatePacket and then either returns it to the parent or passes it to doPacket. doPacket
 * exports up to 1000 rows at once through SubDataPacketDispatch, and larger selections go to a
 * modal progress form keyed by a task key; closing that form also closes this dialog.
 */
package kd.sys.ricc.formplugin.fasttransfer;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import kd.bos.base.BaseShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.sys.ricc.business.datapacket.core.SubDataPacketDispatch;
import kd.sys.ricc.business.datapacket.core.model.SdpOutputParams;
import kd.sys.ricc.business.datapacket.helper.DataPacketHelper;
import kd.sys.ricc.business.log.ConfigLog;
import kd.sys.ricc.business.log.LogRecorder;
import kd.sys.ricc.business.log.impl.ConfigLogImpl;
import kd.sys.ricc.business.schedule.TaskSerailHelper;
import kd.sys.ricc.common.constant.CommonConstant;
import kd.sys.ricc.common.enums.DataPacketTypeEnum;
import kd.sys.ricc.common.enums.PackMode;
import kd.sys.ricc.common.enums.PacketDataSourceTypeEnum;
import kd.sys.ricc.common.enums.PacketLockEnum;
import kd.sys.ricc.common.util.CommonUtil;
import kd.sys.ricc.common.util.StringUtils;
import kd.sys.ricc.common.util.TransferUtil;
import kd.sys.ricc.exception.RiccBizException;

/**
 * 快速添加到传输包
 **/
public class FastAddToPacketPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    private static final Log logger = LogFactory.getLog(FastAddToPacketPlugin.class);

    private static final String DATA_PACKET_NAME = "packetname";
    private static final String DATA_PACKET = "datapacket";
    private static final String GUIDE_NAME = "guideName";
    private static final String OK = "ok";
    /**
     * Checkbox field: true means getOrCreatePacket saves a new packet on ok, false means the
     * packet held in the DATA_PACKET field is used.
     */
    private static final String IS_NEW_DATA_PACKET = "isnewdatapacket";
    /**
     * Packet version field, filled from the preselected packet or, when a new packet is chosen,
     * from the latest version.
     */
    private static final String PACKET_VERSION = "packetversion";
    /**
     * Action id of the progress form's close callback, matched in closedCallBack to close this
     * dialog as well.
     */
    private static final String PROGRESSFORM_CLOSE = "progressClose";
    /**
     * Datasource value matched by the default-packet query only; the F7 filter and new packets use
     * PacketDataSourceTypeEnum.DATASOURCE_NEW instead.
     */
    private static final String MANUALADD = "0";
    private static final String REMARKS = "remarks";

    @Override
    public void registerListener(EventObject e) {
        // Makes this plugin the F7 listener of the packet field so beforeF7Select can narrow the
        // list, and listens for clicks on the iconclick control that click handles.
        super.registerListener(e);
        // 1.注册传输包F7选择事件
        BasedataEdit dataPacket = this.getView().getControl(DATA_PACKET);
        dataPacket.addBeforeF7SelectListener(this);
        // 2.添加点击事件
        this.addClickListeners("iconclick");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // A non-empty schemeName takes priority over addDataPacketOpenFrom equal to
        // openFromMetadata, and any other case is the normal add; guideName becomes the scheme
        // name, a localized metadata label, or the guideName param, and then starts the default
        // packet name.
        String guideName = "";
        String schemeName = (String) this.getView().getFormShowParameter().getCustomParam("schemeName");
        String openFrom = (String) this.getView().getFormShowParameter().getCustomParam("addDataPacketOpenFrom");
        // 默认隐藏本方案传输的提示区域
        this.getView().setVisible(Boolean.FALSE, "transtippanelap");
        this.getView().setVisible(Boolean.FALSE, "flexpanelap");

        if(StringUtils.isNotEmpty(schemeName)) {
            //方案运行本方案传输，隐藏掉“添加到传输包”
            this.hideRelyPanel();
            guideName = schemeName;
            String transTipMapStr = (String) this.getView().getFormShowParameter().getCustomParam("transtips");
            // In the scheme-run mode transtips is a JSON object whose entries fill the tip entry;
            // an empty map means no tip is configured, so flexpanelap is shown instead.
            LinkedHashMap<String, String> transTipMap = SerializationUtils.fromJsonString(transTipMapStr, LinkedHashMap.class);
            // 方案运行如果未配置传输提示则显示flexpanelap区域
            if(transTipMap.isEmpty()) {
                this.getView().setVisible(Boolean.TRUE, "flexpanelap");
            }
            // 方案运行显示本方案传输的提示信息
            TransferUtil.fillTransTipEntry(this.getView(), transTipMap);
        } else if (StringUtils.equals(openFrom, "openFromMetadata")) {
            //元数据打包，隐藏掉“添加到传输包”
            this.hideRelyPanel();
            guideName = ResManager.loadKDString("元数据打包", "FastAddToPacketPlugin_8", "sys-ricc-platform", new Object[0]);
        } else {
            // In the normal mode guideName is read from the caller only while the packet name
            // field is empty; otherwise it stays empty and the default name becomes a dash
            // followed by the timestamp.
            String packetName = (String) this.getModel().getValue(DATA_PACKET_NAME);
            // 3.传输包名称
            if (StringUtils.isEmpty(packetName)) {
                // 1.传输包名称的数据来源于主指南名称
                guideName = (String) this.getView().getFormShowParameter().getCustomParam(GUIDE_NAME);
            }
            // 2.展示传输提示
            String transTips = (String) this.getView().getFormShowParameter().getCustomParam("transtips");
            // Here transtips is plain text placed in a label, unlike the JSON map of the scheme
            // run; hint2 shows only when that text is non-empty.
            this.getView().setVisible(StringUtils.isNotEmpty(transTips), "hint2");
            if(StringUtils.isNotEmpty(transTips)) {
                Label tipLabel = this.getControl("labeltranstips");
                tipLabel.setText(transTips);
            }

            String relyItemName = (String) this.getView().getFormShowParameter().getCustomParam("relyitemname");
            // The outer transferhint area shows when either a dependency list or a tip is present;
            // for example, relyitemname set and transtips empty shows transferhint and hint but
            // hides hint2.
            boolean showTips = StringUtils.isNotEmpty(relyItemName) || StringUtils.isNotEmpty(transTips);
            // 1.检测到数据依赖或配置了传输提示时显示提示区域
            this.getView().setVisible(showTips, "transferhint");

            if (StringUtils.isEmpty(relyItemName)) {
                this.getView().setVisible(Boolean.FALSE, "hint");
            } else {
                this.getView().setVisible(Boolean.TRUE, "hint");
                Label label = this.getView().getControl("relyitem");
                // relyitemname is a comma list, and Arrays.toString renders "a,b" as "[a, b]"
                // inside the localized sentence.
                String[] split = relyItemName.split(",");
                String text = String.format(ResManager.loadKDString("检测已选数据依赖%s数据;", "FastAddToPacketPlugin_4", "sys-ricc-platform", new Object[0]), Arrays.toString(split));
                label.setText(text);
            }
        }
        // 设置默认传输包
        this.setDefaultPacket();
        // 设置默认名称
        String timestamp = new SimpleDateFormat("MMddHHmm").format(new Date());
        // Runs in all three modes after setDefaultPacket, so the name is the guide name, a dash
        // and the current month, day, hour and minute.
        this.getModel().setValue("packetname", String.format("%1$s-%2$s", guideName, timestamp));
    }

    /**
     * 隐藏本方案传输区域，选中添加新的到传输包
     */
    private void hideRelyPanel() {
        // Forces the new-packet flag, so in the scheme-run and metadata modes getOrCreatePacket
        // always creates a packet on ok.
        this.getView().setVisible(Boolean.FALSE, "transferhint");
        this.getModel().setValue(IS_NEW_DATA_PACKET, Boolean.TRUE);
    }

    /**
     * 设置本人最近一个的传输包
     */
    private void setDefaultPacket() {
        // Preselects the single newest packet by createtime that the current user created with
        // status A and the MANUALADD datasource, then copies its remarks and version into the
        // form.
        long currentUserId = UserServiceHelper.getCurrentUserId();
        String openFrom = (String) this.getView().getFormShowParameter().getCustomParam("addDataPacketOpenFrom");
        // 过滤条件:本人的,已生效的,手动添加的最新的传输包
        QFilter packetFilter = new QFilter("status", "=", "A");
        packetFilter.and(new QFilter("creator.id", "=", currentUserId)).and(new QFilter("datasource", "=", MANUALADD));
        if (StringUtils.equals(openFrom, "openFromMetadata")) {
            // Metadata packing looks for type 2 packets and every other mode for type 1, the same
            // rule beforeF7Select applies.
            packetFilter.and(new QFilter("packettype", "=", "2"));
        } else {
            packetFilter.and(new QFilter("packettype", "=", "1"));
        }
        DynamicObjectCollection packets = QueryServiceHelper.query("ricc_datapacket", "id", packetFilter.toArray(), "createtime desc", 1);
        if (!Objects.isNull(packets) && !packets.isEmpty()) {
            // Only the id is queried and set on the basedata field; the model then holds the
            // packet object that is read back below.
            String packetId = ((DynamicObject) packets.get(0)).getString("id");
            this.getModel().setValue(DATA_PACKET, packetId);
        }

        // When no packet matched and the field is empty, remarks and version are left untouched.
        DynamicObject dataPacket = (DynamicObject) this.getModel().getValue(DATA_PACKET);
        if (dataPacket != null) {
            String remarks = dataPacket.getString("remarks");
            long packetVersionId = dataPacket.getLong("packetversion.id");
            this.getModel().setValue(REMARKS, remarks);
            this.getModel().setValue(PACKET_VERSION, packetVersionId);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        // Only iconclick is handled; without batch-pack permission from CommonUtil a tip is shown
        // and nothing opens.
        if ("iconclick".equalsIgnoreCase(control.getKey())) {
            boolean whetherBatchPack = CommonUtil.whetherBatchPack();
            if (!whetherBatchPack) {
                getView().showTipNotification(CommonConstant.getBatchPackPerm());
                return;
            }
            // The caller must pass canexportall as a Boolean, since it is unboxed directly.
            boolean canExportAll = (boolean) this.getView().getFormShowParameter().getCustomParam("canexportall");
            // 如果可以导出所有的数据
            if(canExportAll){
                String itemNumber = (String) this.getView().getFormShowParameter().getCustomParam("number");
                String noExportAllName = (String) this.getView().getFormShowParameter().getCustomParam("noexportallname");
                // 直接点击进入批量打包
                BaseShowParameter showParameter = new BaseShowParameter();
                String data = (String) this.getView().getFormShowParameter().getCustomParam("selectedData");
                showParameter.setAppId("ricc");
                showParameter.setFormId("ricc_packscheme");
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameter.setCustomParam("noExportAllName", noExportAllName);
                showParameter.setCustomParam("ServiceAppId", "ricc");
                showParameter.setCustomParam("selectData", data);
                showParameter.setCustomParam("itemNumber", itemNumber);
                String parentPageId = this.getView().getFormShowParameter().getParentPageId();
                IFormView viewNoPlugin = this.getView().getViewNoPlugin(parentPageId);
                viewNoPlugin.showForm(showParameter);
                // showForm ran on the parent view, so that view is sent as a form action from this
                // view before closing.
                this.getView().sendFormAction(viewNoPlugin);
                this.getView().close();
            }else{
                // Items that cannot export everything get a tip naming the guide item, and no pack
                // scheme is opened.
                String itemName = (String)this.getView().getFormShowParameter().getCustomParam(GUIDE_NAME);
                String tip = String.format(ResManager.loadKDString("添加依赖数据失败，%s不支持批量打包，请手工选择数据传输。", "FastAddToPacketPlugin_5","sys-ricc-platform", new Object[0]), itemName);
                getView().showTipNotification(tip);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // Toggling the new-packet flag resets the fields that depend on it: new takes the latest
        // packet version from DataPacketHelper, while existing clears the packet and its version
        // so one must be picked again.
        if (IS_NEW_DATA_PACKET.equals(key)) {
            boolean isNewDataPacket = (Boolean) this.getModel().getValue(IS_NEW_DATA_PACKET);
            if(isNewDataPacket){
                long packetVersionId = DataPacketHelper.getLatestPacketVersion();
                this.getModel().setValue(PACKET_VERSION, packetVersionId);
            } else {
                this.getModel().setValue(DATA_PACKET, null);
                this.getModel().setValue(PACKET_VERSION, null);
            }
            // 无论修改为新或者选择，都清空备注
            this.getModel().setValue(REMARKS, null);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate op = (FormOperate) args.getSource();
        String opKey = op.getOperateKey();
        // Guards the ok operation with two checks on ricc_datapacket for the current user, first
        // the add right and then the save right; a failed check shows its tip and cancels the
        // operation, so no packet is created or filled.
        if (StringUtils.equals(OK, opKey)) {
            boolean isNewPacket = (Boolean)this.getModel().getValue(IS_NEW_DATA_PACKET);
            // The add right matters only when a new packet will be created, and the return keeps
            // the save tip from stacking on the add tip.
            if(isNewPacket){
                boolean hasNewPacketPerm =
                        PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "ricc", "ricc_datapacket", "47156aff000000ac");
                if(!hasNewPacketPerm){
                    getView().showTipNotification(ResManager.loadKDString("您没有传输包的新增权限，请分配权限后再试。", "FastAddToPacketPlugin_7", "sys-ricc-platform", new Object[0]));
                    args.setCancel(true);
                    return;
                }
            }
            //校验添加的传输包是否有保存权限
            boolean hasSavePacketPerm =
                    PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "ricc", "ricc_datapacket", "0=KX5+QVF5+R");
            if(!hasSavePacketPerm){
                getView().showTipNotification(ResManager.loadKDString("您没有传输包的保存权限，请分配权限后再试。", "FastAddToPacketPlugin_6", "sys-ricc-platform", new Object[0]));
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String key = args.getOperateKey();
        boolean success = args.getOperationResult().isSuccess();
        // Acts only on a successful ok. Metadata packing returns the packet row under
        // selectedPacket and closes, a scheme run returns only the packet's primary key and
        // closes, and the normal add continues in doPacket, which closes the dialog on success or
        // once the progress form closes.
        if (success && OK.equals(key)) {
            String openFrom = (String) this.getView().getFormShowParameter().getCustomParam("addDataPacketOpenFrom");
            if (StringUtils.equals(openFrom, "openFromMetadata")) {
                // Packets are created or chosen with the METADATA type for metadata packing and
                // with CONFIG in the other two modes.
                ListSelectedRow selectPacket = this.getOrCreatePacket(DataPacketTypeEnum.METADATA.getVal());
                Map<String, Object> returnParams = new HashMap<>(2);
                returnParams.put("selectedPacket", selectPacket);
                this.getView().returnDataToParent(returnParams);
                this.getView().close();
                return;
            }
            ListSelectedRow selectPacket = this.getOrCreatePacket(DataPacketTypeEnum.CONFIG.getVal());
            String schemeName = (String) this.getView().getFormShowParameter().getCustomParam("schemeName");
            if(!StringUtils.isEmpty(schemeName)) {
                // 本方案运行
                Object primaryKeyValue = selectPacket.getPrimaryKeyValue();
                this.getView().returnDataToParent(primaryKeyValue);
                this.getView().close();
            } else {
                // 正常添加到传输包的流程
                this.doPacket(selectPacket);
            }
        }
    }

    /**
     * 获取传输包，如果选择了已有的，直接返回
     * 如果添加到新的，创建传输包，在本界面选择“添加到新的”，自动生成一个手动添加传输包
     *
     * @param type 传输包类型
     * @return 最终返回的传输包
     */
    private ListSelectedRow getOrCreatePacket(String type) {
        // Builds the row that the callers pass on: for a new packet it fills and saves a
        // ricc_datapacket record first, otherwise it copies the name, number and key of the packet
        // held in DATA_PACKET.
        boolean isNewPacket = (Boolean) this.getModel().getValue(IS_NEW_DATA_PACKET);
        ListSelectedRow selectPacket = new ListSelectedRow();
        if (isNewPacket) {
            String remarks = (String) this.getModel().getValue(REMARKS);
            String packetName = (String) this.getModel().getValue(DATA_PACKET_NAME);
            DynamicObject packetVersion = (DynamicObject) this.getModel().getValue(PACKET_VERSION);
            DynamicObject newPacket = BusinessDataServiceHelper.newDynamicObject("ricc_datapacket");
            // The id is generated before saving so the key can be returned without reading the
            // saved record back.
            long packetId = DB.genLongId("ricc_datapacket");
            newPacket.set("id", packetId);
            // The version may be empty; only its primary key is stored, or null.
            newPacket.set("packetversion", Optional.ofNullable(packetVersion).map(DataEntityBase::getPkValue).orElse(null));
            // Status A together with the DATASOURCE_NEW source below lets the new packet appear
            // later in this plugin's F7 list for its type.
            newPacket.set("status", "A");
            newPacket.set("creator", RequestContext.get().getCurrUserId());
            newPacket.set("createtime", System.currentTimeMillis());
            newPacket.set("dltrcount", 0);
            newPacket.set("enable", "1");
            newPacket.set("packettype", type);
            newPacket.set("name", packetName);
            // The number comes from the ricc_datapacket code rule, evaluated against the object as
            // filled up to this point.
            String readNumber = CodeRuleServiceHelper.getNumber("ricc_datapacket", newPacket, null);
            newPacket.set("number", readNumber);
            newPacket.set(REMARKS, remarks);
            newPacket.set("datasource", PacketDataSourceTypeEnum.DATASOURCE_NEW.getVal());
            newPacket.set("lockedstatus",PacketLockEnum.NOT_LOCKED.getVal());

            try {
                SaveServiceHelper.save(new DynamicObject[]{newPacket});
            }catch (Exception e){
                throw new RiccBizException(ResManager.loadKDString("创建传输包时出现异常，保存失败。", "FastAddToPacketPlugin_1", "sys-ricc-platform", new Object[0]), e);
            }
            selectPacket.setName(packetName);
            selectPacket.setNumber(readNumber);
            selectPacket.setPrimaryKeyValue(packetId);
        } else {
            // With the existing-packet option the packet field must hold a value, since it is
            // dereferenced at once.
            DynamicObject packet = (DynamicObject) this.getModel().getValue(DATA_PACKET);
            selectPacket.setName(packet.getString("name"));
            selectPacket.setNumber(packet.getString("number"));
            selectPacket.setPrimaryKeyValue(packet.getPkValue());
        }
        return selectPacket;
    }

    /**
     * 开始添加到传输包，数据量超过1000时以任务方式执行
     *
     * @param selectedPacket 最终导出的传输包
     */
    private void doPacket(ListSelectedRow selectedPacket) {
        // Reads the caller's params and the serialized selection; 1000 rows or fewer are packed in
        // this request, while 1001 or more become a progress-form task guarded by a key.
        Object selectGuideId = this.getView().getFormShowParameter().getCustomParam("guideId");
        String formId = (String) this.getView().getFormShowParameter().getCustomParam("riccFormId");
        String parentPageId = (String) this.getView().getFormShowParameter().getCustomParam("parentPageId");

        String packetType = (String) this.getView().getFormShowParameter().getCustomParam("packettype");
        Map<String, Object> custParam = (Map) this.getView().getFormShowParameter().getCustomParam("custParam");
        String selectedDataStr = (String) this.getView().getFormShowParameter().getCustomParam("selectedData");
        // selectedData must hold a serialized ListSelectedRowCollection; it is also passed as a
        // string to the task path.
        ListSelectedRowCollection dataRows = ListSelectedRowCollection.deSerialize(selectedDataStr);

        if (dataRows.size() <= 1000) {
            this.startAddToPacket(selectedPacket, selectGuideId, parentPageId, packetType, custParam, dataRows);
        } else {
            String taskKey = this.getTaskUniqueKey(selectedPacket, dataRows);
            boolean taskExist = TaskSerailHelper.taskExist(taskKey);
            // A running task with the same key shows an error and leaves the dialog open, so the
            // same rows are not queued twice into one packet.
            if (taskExist) {
                this.getView().showErrorNotification(ResManager.loadKDString("您选择的数据添加到这个传输包的任务已经在执行了，请检查传输包日志或传输包列表。", "FastAddToPacketPlugin_2", "sys-ricc-platform", new Object[0]));
            } else {
                this.startAddToPacketTask(selectedPacket, formId, custParam, selectedDataStr, taskKey);
            }
        }
    }

    /**
     * 开始添加到传输包,数据量比较多，开启定时任务
     *
     * @param selectedPacket    最终导出的传输包
     * @param formId            参数中的表单id
     * @param custParam         自定义参数
     * @param selectedDataStr   已选数据的pks
     * @param taskUniqueKey     唯一编码
     */
    private void startAddToPacketTask(ListSelectedRow selectedPacket,
                                      String formId, Map<String, Object> custParam, String selectedDataStr,
                                      String taskUniqueKey) {
        // The task key travels as a set under ricconcekey, and the close callback tagged
        // PROGRESSFORM_CLOSE lets closedCallBack end this dialog when the progress form closes.
        Set<String> taskKeySet = new HashSet<>(2);
        taskKeySet.add(taskUniqueKey);

        // All custom params of this form are copied, and then five of them are set for the
        // progress form; the pack mode makes the task log the add as the direct add does.
        Map<String, Object> allParam = new HashMap<>(this.getView().getFormShowParameter().getCustomParams());
        allParam.put("custParam", custParam);
        allParam.put("formId", formId);
        allParam.put("selectedPacket", selectedPacket);
        allParam.put("selectedData", selectedDataStr);
        allParam.put("packmode", PackMode.ADD_DIRECTLY.getValue());

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("ricc_addpacketprogress");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParams(allParam);
        // ricconcekey is set after setCustomParams so it sits on top of the copied map.
        formShowParameter.setCustomParam("ricconcekey", taskKeySet);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, PROGRESSFORM_CLOSE));
        this.getView().showForm(formShowParameter);
    }

    /**
     * 开始添加到传输包,数据量1000以内的，走普通的添加到传输包
     *
     * @param selectedPacket 最终导出的传输包
     */
    private void startAddToPacket(ListSelectedRow selectedPacket, Object selectGuideId,
                                  String parentPageId, String packetType, Map<String, Object> custParam, ListSelectedRowCollection dataRows) {


        // 单据日志
        ConfigLog configLog = new ConfigLogImpl();
        // Packs within this request. A config log opens for the packet before export and is closed
        // with the row count and successes: none on an export failure, none on a save error, and
        // all rows on success; the empty-export tip returns without closing it.
        configLog.preWriteLog("3", "0",
                (Long)selectedPacket.getPrimaryKeyValue(), 0L, "", null);

        // The dispatcher result carries a success flag, error text, a log builder and a param map,
        // and the map keys read below decide what is saved.
        SdpOutputParams sdpOutputParams = SubDataPacketDispatch
                .exportPacket(packetType, selectGuideId,
                        selectedPacket, dataRows, parentPageId,
                        custParam, null);

        // The %s placeholder takes the failure reason, either the export error text or the save
        // exception message.
        String errMsg = ResManager.loadKDString("添加到传输包失败。原因：%s", "FastAddToPacketPlugin_3", "sys-ricc-platform", new Object[0]);
        if (!sdpOutputParams.isSuccess()) {
            configLog.afterWriteLog(dataRows.size(), 0, sdpOutputParams.getLogRecordBuilder());
            this.getView().showErrorNotification(StringUtils.addPeriodIfMissing(String.format(errMsg, sdpOutputParams.getErrorStr())));
        } else {
            try {
                // noDataExport true means nothing new came back; the tip is shown and the dialog
                // stays open.
                boolean noDataExport = (boolean) sdpOutputParams.getParam().getOrDefault("noDataExport", false);
                if (noDataExport) {
                    this.getView().showTipNotification(ResManager.loadKDString("微服务返回数据为空，所选传输包可能已包含选择数据，无需导出数据。", "FastAddToPacketPlugin_9", "sys-ricc-platform", new Object[0]));
                    return;
                }
                DynamicObject subDataPacket = (DynamicObject) sdpOutputParams.getParam().get("subDataPacket");
                // Dependency and multi-level packets are merged; with none, the sub packet is
                // saved alone, otherwise it is appended and everything is saved in one batch, e.g.
                // 2 dependency and 1 multi-level packet give a batch of 4 with the sub packet
                // last.
                List<DynamicObject> relyPacketList = (List<DynamicObject>) sdpOutputParams.getParam().getOrDefault("relyBdPacketList", Collections.EMPTY_LIST);
                // 多级数据同样作为依赖数据一并保存
                List<DynamicObject> multiPacketList = (List<DynamicObject>) sdpOutputParams.getParam().getOrDefault("multiDataPacketList", Collections.EMPTY_LIST);
                relyPacketList.addAll(multiPacketList);
                if(relyPacketList.isEmpty()){
                    SubDataPacketDispatch.saveSubDataPacket(selectedPacket.getPrimaryKeyValue(), subDataPacket);
                } else {
                    relyPacketList.add(subDataPacket);
                    SubDataPacketDispatch.saveBatchSubDataPacket(selectedPacket.getPrimaryKeyValue(), relyPacketList);
                }
            } catch (RiccBizException e) {
                // Only RiccBizException is caught here: the reason is logged, shown, and recorded
                // in a new LogRecorder so the config log closes with zero successes.
                logger.error("startAddToPacket快速添加到传输包保存失败", e);
                String tips = StringUtils.addPeriodIfMissing(String.format(errMsg, e.getMessage()));
                this.getView().showErrorNotification(tips);
                LogRecorder logRecorder = new LogRecorder();
                logRecorder.append(tips, e);
                configLog.afterWriteLog(dataRows.size(), 0, logRecorder);
                return;
            }
            // On success every row is logged as added, "success" is returned to the parent, and
            // the dialog closes.
            configLog.afterWriteLog(dataRows.size(), dataRows.size(), sdpOutputParams.getLogRecordBuilder());
            this.getView().returnDataToParent("success");
            // 关闭快速添加到传输包
            this.getView().close();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // 表单关闭事件
        String actionId = e.getActionId();
        // Only the progress form's close ends this dialog; other callbacks pass through to the
        // superclass alone.
        if (PROGRESSFORM_CLOSE.equals(actionId)) {
            //关闭快速添加到传输包
            this.getView().close();
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String key = evt.getProperty().getName();
        // Narrows the packet F7 list to status A packets with the DATASOURCE_NEW source and the
        // type for the open mode, so packets made by getOrCreatePacket are offered while
        // unapproved display is turned off.
        if (DATA_PACKET.equals(key)) {
            String openFrom = (String) this.getView().getFormShowParameter().getCustomParam("addDataPacketOpenFrom");
            ListShowParameter showParam = (ListShowParameter) evt.getFormShowParameter();
            showParam.setShowApproved(Boolean.FALSE);
            QFilter filter = new QFilter("status", "=", "A");
            filter.and(new QFilter("datasource", "=", PacketDataSourceTypeEnum.DATASOURCE_NEW.getVal()));
            if (StringUtils.equals(openFrom, "openFromMetadata")) {
                filter.and(new QFilter("packettype", "=", "2"));
            } else {
                filter.and(new QFilter("packettype", "=", "1"));
            }
            evt.addCustomQFilter(filter);
        }
    }

    /**
     * 获取定时任务的唯一key
     *
     * @param selectedPacket 最终导出的传输包
     * @param dataRows       已选数据
     * @return 由首尾数据主键、数据量和传输包主键拼接的key
     */
    private String getTaskUniqueKey(ListSelectedRow selectedPacket, ListSelectedRowCollection dataRows) {
        StringBuilder result = new StringBuilder();
        // Joins the first key, the row count, the last key and the packet key with no separator;
        // for example, first 11, 1500 rows, last 99 and packet 7 give "111500997".
        return result.append(dataRows.get(0).getPrimaryKeyValue()).append(dataRows.size()).append(dataRows.get(dataRows.size() - 1).getPrimaryKeyValue()).append(selectedPacket.getPrimaryKeyValue()).toString();
    }
}
