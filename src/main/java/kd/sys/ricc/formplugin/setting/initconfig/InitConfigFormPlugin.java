/*
 * Drives a single-record configuration form for environment control settings, exception users and
 * packet limits. Loading either creates data, which fills the environment entry from preset rows
 * for weak control mode, or reads the record under a fixed id, and both paths read the two
 * isolation switches from data permission rules. The selected environment role picks one entry
 * row, and getControlItemVal reads control items from that row to decide panel visibility, the
 * import template switch and whether save needs a confirmation. Save and clear data are first
 * stopped in beforeItemClick, then rerun from confirmCallBack after a Yes; the page cache carries
 * a secret change flag between operation events.
 */
package kd.sys.ricc.formplugin.setting.initconfig;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ClientActions;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.sys.ricc.common.enums.BaseDataRightEnum;
import kd.sys.ricc.common.enums.ConfigControlItems;
import kd.sys.ricc.common.enums.ControlMode;
import kd.sys.ricc.common.enums.EnvRoleEnum;
import kd.sys.ricc.common.util.CommonUtil;
import kd.sys.ricc.common.util.ObjectConverter;
import kd.sys.ricc.common.util.PermissionUtil;
import kd.sys.ricc.common.util.ShowParameterUtil;
import kd.sys.ricc.common.util.StringUtils;
import kd.sys.ricc.common.util.SysParaUtil;

/**
 * 高级功能页面插件
 */
public class InitConfigFormPlugin extends AbstractBillPlugIn {
    //恢复出厂设置操作标识
    private static final String CLEARDATA = "cleardata";
    //环境角色
    private static final String ENV_ROLE = "envrole";
    //变更基础资料字段变量
    private static final String BASIC_SET_CHANGE = "basicsetchange";
    //人员字段变量
    private static final String USERF7 = "userf7";
    //人员分录变量
    private static final String USER_ENTRY = "user_entry";
    //权限分面板标识
    private static final String PERM_FLEXPANELAP = "perm_flexpanelap";
    // 二次确认回调ID
    private static final String CALLBACKID = "bccenter_restore_factory_setting";
    // 再次保存提示
    private static final String SAVE_CONFIRM_ACID = "save_confirm_acid";
    // 全量导入模板是否包含内码
    public static final String IMPORT_TEMPLATE_HASID = "importtemplatehasid";
    // 配置管理表单只会存在一条数据，其id固定为该值
    public static final long PK_ID = 1367275628033736704L;
    // 管控预置数据分录变量
    public static final String ENV_ENTRY = "enventry";
    // 管控类型
    public static final String CONFIG_TYPE = "configtype";
    // 配置管控项key
    private static final String BUTTONAP = "buttonap";
    // 受控表单数据标识
    private static final String CONTROLLED = "controlled";
    // 预置分录环境类型
    public static final String ENVTYPEINFO = "envtypeinfo";
    // 添加人员
    public static final String ADD_USER = "adduser";

    /**
     * Field keys of the data packet and transfer task isolation switches, filled by
     * setDataPacketAndTransferTaskValue from the view permission rules of those two entities.
     */
    private static final String ISOLATE_PACKAGE = "isolatepacketage";
    private static final String ISOLATE_TRANSFERTASK = "isolatetransfer";
    private static final String RICC_BDSYNC_LOG = "ricc_bdsync_log";
    /**
     * Field keys of the packing limits; propertyChanged warns when the first goes above 100000 or
     * the second goes above 200.
     */
    private static final String PACK_DATA_LIMIT = "packdatalimit";
    private static final String PACK_SIZE_LIMIT = "packsizelimit";

    /**
     * Field key of a password field whose shown value setPwdFormat replaces with a mask when it is
     * not empty.
     */
    private static final String SYSTOKEN = "syspwd";

    /**
     * Field key of the packet secret; it is masked on display and compared with the stored value
     * before each save.
     */
    private static final String PACKET_SECRET = "packetsecret";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addUserListener();
        // Registers this plugin on the main toolbar so its items reach beforeItemClick, where save
        // and cleardata are intercepted.
        addItemClickListeners("toolbarap");
        // 给受控配置项按钮注册点击事件处理器
        Button buttonAp = this.getControl(BUTTONAP);
        buttonAp.addClickListener(this);
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // The admin check runs first with the open event. A pk is set only when a configuration
        // record already exists; otherwise the bill opens without one and creates new data, which
        // leads to afterCreateNewData.
        PermissionUtil.preOpenFormIsAdmin(e);
        // 单据数据根据配置管理相关ID，如果不为空的话，则设置pkId参数
        DynamicObject initConfig = SysParaUtil.getInitConfig();
        if (!Objects.isNull(initConfig)) {
            // The cast assumes this form is always opened with a BillShowParameter.
            BillShowParameter formShowParameter = (BillShowParameter) e.getFormShowParameter();
            formShowParameter.setPkId(PK_ID);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // A new record starts in weak control mode: controlModeChange creates the environment
        // entry rows and fills them from that mode's presets before the isolation switches are
        // read.
        controlModeChange(ControlMode.WEAK_CONTROL.getMode());
        setDataPacketAndTransferTaskValue();
        // 后端开关默认开启 模板的id
        this.getModel().setValue(IMPORT_TEMPLATE_HASID, Boolean.TRUE);
    }

    /**
     * 设置传输包和传输任务的隔离开关
     */
    private void setDataPacketAndTransferTaskValue() {
        // Each returned rule copies its objenabled flag to the switch of its entity; a switch
        // whose entity has no returned rule keeps its current value.
        DynamicObjectCollection permRuleObj = PermissionUtil.querySpecialDataPermData("view", true, new String[] {
                "ricc_transfertask", "ricc_datapacket" });
        for (DynamicObject permRule : permRuleObj) {
            String entityNumber = permRule.get("entityType").toString();
            // Unboxing requires objenabled to be a non-null Boolean.
            boolean objenabled = (boolean) permRule.get("objenabled");
            if (StringUtils.equals(entityNumber, "ricc_datapacket")) {
                this.getModel().setValue(ISOLATE_PACKAGE, objenabled);
            } else if (StringUtils.equals(entityNumber, "ricc_transfertask")) {
                this.getModel().setValue(ISOLATE_TRANSFERTASK, objenabled);
            }
        }
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        loadSysParam();
        // 缓存下基础设置变更权限是否开启
        this.getPageCache().put(BASIC_SET_CHANGE,
                ObjectConverter.toString(this.getControlItemVal(ConfigControlItems.CHANGE_PERM_TYPE)));
        setDataPacketAndTransferTaskValue();
        // Reset last, so the values written by loadSysParam and the isolation switches do not
        // count as user edits.
        this.getModel().setDataChanged(false);
    }

    private void loadSysParam() {
        // Both fields are overwritten from the tenant property and the system parameter on every
        // load, so the stored values are replaced by the current settings.
        this.getModel().setValue("jarenable", CommonUtil.getTenantProperty("jar_deploy_enable"));
        this.getModel().setValue(IMPORT_TEMPLATE_HASID, SysParaUtil.isOpenImportTemplateId());
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Runs after every bind: the panel and row colors follow the current role, and secret
        // fields that are not empty are shown masked.
        hideOrShowPermFlex();
        setControlEntryRowBgColor();
        setPwdFormat();
    }

    private void setPwdFormat() {
        // Only the client display value is replaced by the mask; the model value itself is not
        // changed here.
        String packetSecret = (String) this.getModel().getValue(PACKET_SECRET);
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        if (StringUtils.isNotEmpty(packetSecret)) {
            proxy.setFieldProperty(PACKET_SECRET, "v", "******");
        }
        String sysPwd = (String) this.getModel().getValue(SYSTOKEN);
        if (StringUtils.isNotEmpty(sysPwd)) {
            proxy.setFieldProperty(SYSTOKEN, "v", "******");
        }

    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        // Only save and cleardata are handled; setCancel stops the click, so either operation can
        // run later from confirmCallBack.
        String operationKey = evt.getOperationKey();
        if ("save".equals(operationKey)) {
            // id为空时设置为配置管理表单的固定id
            if (this.getModel().getValue("id").equals(0L)) {
                this.getModel().setValue("id", PK_ID);
            }
            //支持配置打包时必须开启全量导入模板包含内码
            boolean canAddPacket = ObjectConverter.toBoolean(getControlItemVal(ConfigControlItems.CAN_ADD_PACKET));
            if (canAddPacket) {
                // The cast and unboxing assume the switch field holds a Boolean.
                boolean isOpenImport = (Boolean) this.getModel().getValue(IMPORT_TEMPLATE_HASID);
                if (!isOpenImport) {
                    String tip = ResManager.loadKDString("保存失败，当前环境类型和配置管控模式下支持配置打包，需勾选开启“全量导入模板包含内码”参数，请打开此开关后保存。",
                            "InitConfigFormPlugin_18", "sys-ricc-platform");
                    this.getView().showTipNotification(tip);
                    evt.setCancel(true);
                    return;
                }
            }
            String basicsetchange = ObjectConverter.toString(getControlItemVal(ConfigControlItems.CHANGE_PERM_TYPE));
            // When the role's change permission item equals NO_NEWANDCHANGE_PERM, save waits for
            // the confirm dialog; any other value lets the click go on to the save operation.
            if (BaseDataRightEnum.NO_NEWANDCHANGE_PERM.getVal().equals(basicsetchange)) {
                //点击保存时弹二次确认，用户确认后再保存
                this.saveConfirm();
                evt.setCancel(true);
            }
        } else if (StringUtils.equals(CLEARDATA, operationKey)) {
            // Clearing data needs an admin user; anyone else gets a tip and the click is
            // cancelled.
            if (!PermissionServiceHelper.isAdminUser(UserServiceHelper.getCurrentUserId())) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("当前用户不是管理员，不能使用管理员功能。",
                                "InitConfigFormPlugin_0", "sys-ricc-platform"));
                evt.setCancel(true);
                return;
            }
            // The clear data operation itself runs only after a Yes in confirmCallBack.
            this.restoreFactorySettingConfirm();
            evt.setCancel(true);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        AbstractOperate operate = (AbstractOperate)args.getSource();
        String operationKey = operate.getOperateKey();
        if ("save".equals(operationKey)) {
            // An empty form value is compared as an empty string. For example, stored "abc" and
            // form "abd" put flag "1" in the page cache; equal values remove any flag left from an
            // earlier save.
            String oldPacketSecret = SysParaUtil.getPacketSecret();
            String newPacketSecret = (String)this.getModel().getValue(PACKET_SECRET);
            newPacketSecret = StringUtils.isEmpty(newPacketSecret) ? "" : newPacketSecret;
            if (!Objects.equals(oldPacketSecret, newPacketSecret)) {
                this.getPageCache().put("packetSecretChange", "1");
            } else {
                this.getPageCache().remove("packetSecretChange");
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        String operationKey = afterDoOperationEventArgs.getOperateKey();
        if ("save".equals(operationKey)) {
            // The flag is read and removed only after a successful save; after a failed save it
            // stays until the next save's beforeDoOperation sets or removes it.
            boolean success = afterDoOperationEventArgs.getOperationResult().isSuccess();
            if (success) {
                String packetSecretChange = (String)this.getPageCache().get("packetSecretChange");
                if ("1".equals(packetSecretChange)) {
                    ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("saveComplete", this);
                    this.getView().showMessage(ResManager.loadKDString("传输包加密密钥已修改，为保证传输包上传和在线传输功能不受影响，请确保目标环境传输包加密密钥和当前环境一致。", "InitConfigFormPlugin_9", "sys-ricc-platform"), MessageTypes.Commit, confirmCallBackListener);
                    this.getPageCache().remove("packetSecretChange");
                }
            }
        } else if ("cleardata".equals(operationKey)) {
            boolean success = afterDoOperationEventArgs.getOperationResult().isSuccess();
            // A successful clear is followed by the new operation, so the form shows fresh data
            // instead of the cleared record.
            if (success) {
                this.getView().invokeOperation("new");
            }
        }
    }

    /**
     * 点击控件，触发相应控件的点击事件
     *
     * @param evt 点击事件
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control)evt.getSource();
        // The controlled items button opens the config items list in a main tab, passing
        // controlled=1 as a custom parameter.
        if (StringUtils.equals(BUTTONAP, source.getKey())) {
            Map<String, Object> controlled = new HashMap<>(1);
            controlled.put(CONTROLLED, "1");
            FormShowParameter showConfigItems =
                    ShowParameterUtil.listShowParameter("ricc_configitems", "ricc_templatetreelist", ShowType.MainNewTabPage, controlled, null, null, null);
            // The page id joins the list form key and this view's root page id, so it is the same
            // on every click from the same root page.
            showConfigItems.setPageId("ricc_configitems" + this.getView().getFormShowParameter().getRootPageId());
            showConfigItems.setParentPageId(ShowParameterUtil.getParentPageId(this.getView()));
            this.getView().showForm(showConfigItems);
        }
    }

    /**
     * 当前环境支持配置打包时，默认开启全量导入模板包含内码
     */
    private void importTemplateFieldDeal() {
        //模板内码开关的校验在保存时进行，这里直接赋值
        boolean canAddPacket = ObjectConverter.toBoolean(getControlItemVal(ConfigControlItems.CAN_ADD_PACKET));
        // Only switches the flag on; when the role cannot add packets the current value is left as
        // it is.
        if (canAddPacket) {
            this.getView().getModel().setValue(IMPORT_TEMPLATE_HASID, true);
        }
    }

    /**
     * 二次确认
     */
    private void saveConfirm() {
        String msg =
                ResManager.loadKDString("在您设置的配置管控模式下，当前环境类型只有管控权限的例外用户可以修改或新增受控配置清单中数据，其他用户将会禁用相关配置新增修改权限，请知晓并确认操作。",
                        "InitConfigFormPlugin_1", "sys-ricc-platform");
        MessageBoxOptions options = MessageBoxOptions.OKCancel;
        ConfirmTypes confirmTypes = ConfirmTypes.Delete;
        ConfirmCallBackListener callBack = new ConfirmCallBackListener(SAVE_CONFIRM_ACID, this);
        // The callback id SAVE_CONFIRM_ACID sends a Yes to the save branch of confirmCallBack; any
        // other answer leaves the record unsaved.
        this.getView().showConfirm(msg, options, confirmTypes, callBack);
    }

    /**
     * 添加人员F7添加监听
     */
    private void addUserListener() {
        // Clearing the multi-select F7 first means each pick fires propertyChanged with only the
        // newly chosen users; then PermissionUtil's user filter is applied and the selector opens.
        Toolbar mainToolbar = this.getControl("usertoolbar");
        mainToolbar.addItemClickListener(new ItemClickListener() {
            public void itemClick(ItemClickEvent evt) {
                String itemKey = evt.getItemKey();
                if (ADD_USER.equals(itemKey)) {
                    //点击先把原F7置空
                    InitConfigFormPlugin.this.getModel().setValue(USERF7, null);
                    MulBasedataEdit userF7 = (MulBasedataEdit)InitConfigFormPlugin.this.getView().getControl(USERF7);
                    QFilter userF7Filter = PermissionUtil.getUserQFilter();
                    userF7.setQFilter(userF7Filter);
                    userF7.click();
                }
            }
        });

        // 获取人员F7控件
        MulBasedataEdit userF7 = (MulBasedataEdit)this.getView().getControl(USERF7);

        // Before the selector opens, the current user and every user already in the entry are
        // excluded from the list.
        userF7.addBeforeF7SelectListener(evt -> {
            //查询已经被选之后的人员，在F7下拉列表中剔除
            List<Long> userList = new ArrayList<>(10);
            long currentUserId = UserServiceHelper.getCurrentUserId();
            userList.add(currentUserId);
            int rowCount = this.getModel().getEntryRowCount(USER_ENTRY);
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(USER_ENTRY);
            for (int i = 0; i < rowCount; i++) {
                // Each entry row is expected to hold a user object here.
                DynamicObject user = entryEntity.get(i).getDynamicObject("user");
                Long userId = user.getLong("id");
                userList.add(userId);
            }
            evt.getCustomQFilters().add(new QFilter("id", "not in", userList));
        });
    }

    /**
     * 填充人员数据：user、userID、sequence。
     *
     * @param userSet ：用户ID
     */
    private void fillUserList(Set<Long> userSet) {
        // Appends one row per id, numbering seq after the current row count: with 2 rows and users
        // {7, 9}, the new rows get seq 3 and 4 in the set's iteration order. No check against
        // existing rows is made; the F7 filter already leaves those users out.
        if (!CollectionUtils.isEmpty(userSet)) {
            this.getModel().beginInit();
            TableValueSetter vs = new TableValueSetter(new String[] {"user", "seq"});
            Iterator<Long> userIds = userSet.iterator();
            int seq = this.getModel().getEntryEntity("user_entry").size();
            while (userIds.hasNext()) {
                Long userId = userIds.next();
                vs.addRow(new Object[] {userId, ++seq});
            }

            ((AbstractFormDataModel)this.getModel()).batchCreateNewEntryRow(USER_ENTRY, vs);
            // The batch creation is wrapped in beginInit/endInit, and updateView then repaints the
            // entry grid.
            this.getModel().endInit();
            this.getView().updateView(USER_ENTRY);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();
        // Only the first entry of the change set is read.
        Object newValue = e.getChangeSet()[0].getNewValue();
        if (newValue instanceof DynamicObjectCollection && USERF7.equals(fieldKey)) {
            DynamicObjectCollection doc = (DynamicObjectCollection)newValue;
            if (!doc.isEmpty()) {
                Set<Long> userSet = new HashSet<>(10);
                for (int i = 0; i < doc.size(); i++) {
                    DynamicObject user = (DynamicObject)doc.get(i);
                    // Each F7 row holds the chosen user's id in fbasedataid_id.
                    long userId = user.getLong("fbasedataid_id");
                    userSet.add(userId);
                }
                this.fillUserList(userSet);
                // The dirty flag is set explicitly, so the added rows count as unsaved changes.
                this.getModel().setDataChanged(true);
            }
        } else if (StringUtils.equals(ENV_ROLE, fieldKey)) {
            // A role change only reads a different entry row, so the panel, import switch and
            // highlight are recomputed while the entry data stays as it is.
            hideOrShowPermFlex();
            importTemplateFieldDeal();
            setControlEntryRowBgColor();
        } else if (StringUtils.equals(CONFIG_TYPE, fieldKey)) {
            // The entry rows are reloaded for the new mode first, so the panel and import switch
            // are then judged from the new values; row colors are not repainted here.
            controlModeChange((String)newValue);
            hideOrShowPermFlex();
            importTemplateFieldDeal();
        } else if (StringUtils.equals(PACK_DATA_LIMIT, fieldKey)) {
            // The cast assumes an Integer value. For example, 150000 shows the tip for 7000 ms and
            // 100000 shows nothing; the value is kept either way.
            int newPackDataLimit = (int)newValue;
            if (newPackDataLimit > 100000) {
                String msgTpl = ResManager.loadKDString("打包数量限制%d大于默认值10万，请确认环境配置后谨慎调整该参数，避免系统异常。",
                        "InitConfigFormPlugin_6", "sys-ricc-platform");
                this.getView().showTipNotification(String.format(msgTpl, newPackDataLimit), 7000);
            }
        } else if (StringUtils.equals(PACK_SIZE_LIMIT, fieldKey)) {
            int newPackSizeLimit = (int)newValue;
            // For example, 250 shows the tip and 200 shows nothing; the value is kept either way.
            if (newPackSizeLimit > 200) {
                String msgTpl = ResManager.loadKDString("传输包子包总和大小限制%dMB大于默认100MB，请确认环境配置后谨慎调整该参数，避免系统异常。",
                        "InitConfigFormPlugin_8", "sys-ricc-platform");
                this.getView().showTipNotification(String.format(msgTpl, newPackSizeLimit), 7000);
            }
        }
    }

    /**
     * 恢复出厂设置二次确认
     */
    private void restoreFactorySettingConfirm() {
        String msg = ResManager.loadKDString("恢复出厂设置后会清除以下数据，请确认是否操作？",
                "InitConfigFormPlugin_2", "sys-ricc-platform");
        String detail = ResManager.loadKDString("1、参数配置信息；",
                "InitConfigFormPlugin_10", "sys-ricc-platform") + "\n"
                + ResManager.loadKDString("2、连接数据中心管理信息；",
                "InitConfigFormPlugin_11", "sys-ricc-platform") + "\n"
                + ResManager.loadKDString("3、集成同步方案设置信息；",
                "InitConfigFormPlugin_12", "sys-ricc-platform") + "\n"
                + ResManager.loadKDString("4、传输包管理数据；",
                "InitConfigFormPlugin_13", "sys-ricc-platform") + "\n"
                + ResManager.loadKDString("5、日志管理数据；",
                "InitConfigFormPlugin_14", "sys-ricc-platform") + "\n"
                + ResManager.loadKDString("6、非预置的批量打包方案；",
                "InitConfigFormPlugin_15", "sys-ricc-platform") + "\n"
                + ResManager.loadKDString("7、数据对比报告；",
                "InitConfigFormPlugin_16", "sys-ricc-platform") + "\n"
                + ResManager.loadKDString("8、数据对比方案；",
                "InitConfigFormPlugin_17", "sys-ricc-platform");
        MessageBoxOptions options = MessageBoxOptions.OKCancel;
        ConfirmTypes confirmTypes = ConfirmTypes.Delete;
        ConfirmCallBackListener callBack = new ConfirmCallBackListener(CALLBACKID, this);
        // The callback id CALLBACKID sends a Yes to the clear data branch of confirmCallBack; the
        // detail holds the eight lines joined by newlines.
        this.getView().showConfirm(msg, detail, options, confirmTypes, callBack);
    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        MessageBoxResult messageboxResult = evt.getResult();
        String callBackId = evt.getCallBackId();
        // Only a Yes answer acts. The order is clear data, then the notification on success, then a refresh.
        if (CALLBACKID.equals(callBackId) && MessageBoxResult.Yes.equals(messageboxResult)) {
            // A null or failed result skips the success tip, but the refresh below still runs.
            OperationResult clearResult = this.getView().invokeOperation(CLEARDATA);
            if (clearResult != null && clearResult.isSuccess()) {
                this.getView().showSuccessNotification(ResManager.loadKDString("恢复出厂设置完成。",
                        "InitConfigFormPlugin_4", "sys-ricc-platform"));
            }
            this.getView().invokeOperation("refresh");
        } else if (SAVE_CONFIRM_ACID.equals(callBackId) && MessageBoxResult.Yes.equals(messageboxResult)) {
            // Running save through invokeOperation skips beforeItemClick, so the confirmation is
            // not asked again; beforeDoOperation and afterDoOperation still run.
            this.getView().invokeOperation("save");
        }
    }

    /**
     * 获取当前选中环境角色在对应配置管控项之的值
     *
     * @param controlConfigItems：配置管控项
     * @return Object
     */
    private Object getControlItemVal(ConfigControlItems controlConfigItems) {
        // Returns the field named by the control item from the first entry row whose envtypeinfo
        // equals the selected role, or null when no row matches, for example with an empty entry.
        // Callers convert the result with ObjectConverter.
        String envRole = (String)this.getModel().getValue(ENV_ROLE);
        DynamicObjectCollection envEntryDatas = this.getModel().getEntryEntity(ENV_ENTRY);
        for (DynamicObject envEntryData : envEntryDatas) {
            String envTypeInfo = envEntryData.getString(ENVTYPEINFO);
            if (envTypeInfo.equals(envRole)) {
                // 配置管控项对应那个字段
                return envEntryData.get(controlConfigItems.getValue());
            }
        }
        return null;
    }

    /**
     * 变更基础资料权限页签的显示隐藏
     */
    private void hideOrShowPermFlex() {
        // The panel is hidden only when the item equals HAVE_NEWANDCHANGE_PERM; a null item from
        // getControlItemVal leaves it visible.
        if (StringUtils.equals(BaseDataRightEnum.HAVE_NEWANDCHANGE_PERM.getVal(),
                ObjectConverter.toString(getControlItemVal(ConfigControlItems.CHANGE_PERM_TYPE)))) {
            this.getView().setVisible(Boolean.FALSE, PERM_FLEXPANELAP);
        } else {
            this.getView().setVisible(Boolean.TRUE, PERM_FLEXPANELAP);
        }

    }

    /**
     * 配置、集成同步管控等其管控项处理，加载对应管控模式的预置数据
     *
     * @param controlMode ：管控模式
     */
    private void controlModeChange(String controlMode) {
        // 根据管控模式读取预置的管控分录数据
        JSONArray controlArr = SysParaUtil.getControlEntryPreData(controlMode);
        // Missing or empty presets end with an error tip and leave the entry unchanged.
        if (controlArr == null || controlArr.isEmpty()) {
            this.getView().showErrorNotification(ResManager.loadKDString("读取预置管控模式分录数据失败，请联系管理员。",
                    "InitConfigFormPlugin_5", "sys-ricc-platform"));
            return;
        }
        int controlRowSize = controlArr.size();
        // 环境规则分录
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENV_ENTRY);
        // Rows are created only for an empty entry; an existing entry is overwritten in place, so
        // its row count must cover every seq in the presets.
        if (entryEntity.isEmpty()) {
            // 创建控制模式的分录记录
            this.getModel().batchCreateNewEntryRow(ENV_ENTRY, controlRowSize);
        }
        // 按序号将预置数据填入分录
        for (int i = 0; i < controlRowSize; i++) {
            JSONObject controlItem = controlArr.getJSONObject(i);
            // seq is 1-based, so seq 3 fills row index 2; every other key of the preset object is
            // written as a field of that row, so preset keys must match entry field names.
            Integer seq = controlItem.getInteger("seq");
            String envTypeInfo = controlItem.getString(ENVTYPEINFO);
            Set<Map.Entry<String, Object>> controlItemEntries = controlItem.entrySet();
            for (Map.Entry<String, Object> controlItemEntrie : controlItemEntries) {
                if (!"seq".equals(controlItemEntrie.getKey())) {
                    this.getModel().setValue(controlItemEntrie.getKey(), controlItemEntrie.getValue(), seq - 1);
                }
            }
            // The remark is derived from the environment type through EnvRoleEnum rather than read
            // from the preset.
            this.getModel().setValue("envtyperemark", EnvRoleEnum.getEnumExplain(envTypeInfo), seq - 1);
        }

    }

    /**
     * 将配置管理分录的其余行背景色设置为白色，当前环境角色对应的行背景色设置为蓝色
     */
    private void setControlEntryRowBgColor() {
        DynamicObjectCollection envEntryData = this.getModel().getEntryEntity(ENV_ENTRY);
        // An empty entry gets no styling.
        if (envEntryData.isEmpty()) {
            return;
        }
        String envRole = (String)this.getModel().getValue(ENV_ROLE);
        int envRoleSeq = -1;
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        // Rows not matching the role get a white background; the array is cut to their count
        // after the loop. For example, 4 rows with one match give 3 white rows.
        int[] noBgRows = new int[envEntryData.size()];
        int i = 0;
        // 每个环境角色单独一行
        for (DynamicObject envEntryInfo : envEntryData) {
            String envTypeInfo = envEntryInfo.getString(ENVTYPEINFO);
            // The 1-based seq becomes the 0-based row index that the style builder takes.
            int index = envEntryInfo.getInt("seq") - 1;
            if (envTypeInfo.equals(envRole)) {
                // If several rows matched the role, only the last one would be highlighted.
                envRoleSeq = index;
            } else {
                noBgRows[i] = index;
                i++;
            }
        }
        noBgRows = Arrays.copyOf(noBgRows, i);
        // 其余行白色背景
        ClientActions.createRowStyleBuilder().setRows(noBgRows).setBackColor("#fff").buildStyle().build()
                .invokeControlMethod(proxy, ENV_ENTRY);
        // 当前环境角色对应行突出显示
        if (envRoleSeq >= 0) {
            // Applied only when some row matches the role; with no match every row stays white.
            ClientActions.createRowStyleBuilder().setRows(new int[] {envRoleSeq}).setBackColor("#E0EFFF").buildStyle()
                    .build().invokeControlMethod(proxy, ENV_ENTRY);
        }
    }

}
