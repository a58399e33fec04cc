/*
 * Drives a form that compares runtime metadata of the current environment with a target data
 * center, then turns the result into change confirmation bills or transfer packets. The compare
 * operation takes metadata numbers from a data packet or from the chosen business objects. It
 * loads source runtime info locally and target info through a remote API call, then fills the
 * metadatacompareentry grid with one row per source item. The generate operation reads change logs
 * from the log center for rows with differences and saves a ricc_meta_confirm bill, while detail
 * and comparedetail open log and diff forms for one row. The pack operation runs a chain: a
 * confirm box, then the ricc_fastaddpacket modal, whose close callback hands the chosen packet to
 * the cloud export.
 */
package kd.sys.ricc.formplugin.metadatacompare;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.OperationColumn;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.ISVServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.sys.ricc.business.datapacket.helper.DataPacketHelper;
import kd.sys.ricc.business.log.AbstractLogRecord;
import kd.sys.ricc.business.log.ConfigLog;
import kd.sys.ricc.business.log.LogRecorder;
import kd.sys.ricc.business.log.impl.ConfigLogImpl;
import kd.sys.ricc.business.metadata.MetaDataExportHelper;
import kd.sys.ricc.business.metadata.compare.MetaDataCompareHelper;
import kd.sys.ricc.business.metadata.compare.RuntimeMetaInfo;
import kd.sys.ricc.business.metadata.log.MetaLog;
import kd.sys.ricc.business.metadata.log.MetaLogDataHelper;
import kd.sys.ricc.common.enums.PacketDataSourceTypeEnum;
import kd.sys.ricc.common.util.ApiUtil;
import kd.sys.ricc.common.util.CommonUtil;
import kd.sys.ricc.common.util.FormViewUtil;
import kd.sys.ricc.common.util.ShowParameterUtil;
import kd.sys.ricc.common.util.StringUtils;
import kd.sys.ricc.common.util.TransferUtil;

public class MetaDataComparePlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    private static final Log logger = LogFactory.getLog(MetaDataComparePlugin.class);
    /**
     * Custom parameter keys of the ricc_metadatadiff form: LAST_DYM carries the older log data and
     * BASE_DYM the data of the first log passed to showMerge.
     */
    private static final String LAST_DYM = "lastDym";
    private static final String BASE_DYM = "baseDym";
    private static final String OP_COMPARE = "compare";
    private static final String OP_DETAIL_COMPARE = "comparedetail";
    private static final String OP_DETAIL = "detail";
    private static final String METADATACOMPAREENTRY = "metadatacompareentry";
    private static final String GENERATE = "generate";
    private static final String HASDIFF = "hasdiff";
    private static final String RICC_META_CONFIRM ="ricc_meta_confirm";
    private static final String LOGDATACENTER = "logdatacenter";
    private static final String LOGCENTER = "logcenter";
    private static final String DATATYPE = "datatype";
    /**
     * Shared by the export path: preWriteLog opens a log record before the cloud export, and
     * addLog closes it with afterWriteLog afterwards, so both calls go through this one instance.
     */
    private final ConfigLog configLog = new ConfigLogImpl();

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 设置默认的数据中心和数据中心用户
        TransferUtil.setDefaultCenterAndUser(getView());
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // String.valueOf turns a missing key into the text "null", which is not blank, so the
        // equals check against "package" is what decides the case.
        String datatype = String.valueOf(customParams.get(DATATYPE));
        Object dataPacketId = customParams.get("packetId");
        if(StringUtils.isNotBlank(datatype) && StringUtils.equals(datatype,"package")){
            getModel().setValue(DATATYPE,datatype);
            getModel().setValue("datapacket",dataPacketId);
        }
        // The compare operation is started only after datatype and datapacket are written into the
        // model, because afterDoOperation reads both from the data entity to collect the metadata
        // numbers.
        if(StringUtils.isNotBlank(datatype) && StringUtils.equals(datatype,"package")){
            getView().invokeOperation(OP_COMPARE);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // One listener, this plugin, serves both pickers; beforeF7Select tells them apart by
        // property name.
        BasedataEdit dataPacket = (BasedataEdit) getView().getControl("datapacket");
        dataPacket.addBeforeF7SelectListener(this);
        MulBasedataEdit bizObjects = (MulBasedataEdit) this.getControl("bizobjects");
        bizObjects.addBeforeF7SelectListener(this);
    }

    @Override
    public void initialize() {
        super.initialize();
        // The package-data listener must be installed before rows are rendered, so it is added
        // here rather than after binding.
        setEntryOperationVisible();
    }
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Button state after binding: with no compare rows both generate and pack are disabled;
        // otherwise pack follows compareisv and generate needs at least one row flagged hasdiff.
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(METADATACOMPAREENTRY);
        if(CollectionUtils.isNotEmpty(entryEntity)){
            if (getModel().getDataEntity().getBoolean("compareisv")) {
                getView().setEnable(Boolean.TRUE,new String[]{"pack"});
            }else {
                getView().setEnable(Boolean.FALSE,new String[]{"pack"});
            }
            // findAny stops at the first row with differences; a single such row is enough to
            // enable generate.
            Optional<DynamicObject> hasDiff = entryEntity.stream().filter(o -> o.getBoolean(HASDIFF)).findAny();
            if(hasDiff.isPresent()){
                getView().setEnable(Boolean.TRUE,new String[]{GENERATE});
            }else {
                getView().setEnable(Boolean.FALSE,new String[]{GENERATE});
            }
        }else {
            getView().setEnable(Boolean.FALSE,new String[]{GENERATE});
            getView().setEnable(Boolean.FALSE,new String[]{"pack"});
        }

        // The hint on the compareisv field shows the current developer id from ISVServiceHelper,
        // filled into the %s placeholder of the localized text.
        Tips tips = new Tips();
        tips.setContent(new LocaleString(String.format(ResManager.loadKDString("开启后数据对象将仅能选择当前环境开发商的元数据，开启后可支持对比后快速打包。当前开发商标识为：%s。",
                "MetaDataComparePlugin_2","sys-ricc-platform"),
                ISVServiceHelper.getISVInfo().getId()
        )));
        tips.setType("text");
        FieldEdit fieldEdit = (FieldEdit) this.getControl("compareisv");
        fieldEdit.addTips(tips);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // Only the first entry of the change set is read, so a batch change affecting several rows
        // is judged by its first new value.
        Object newValue = e.getChangeSet()[0].getNewValue();
        if ("compareisv".equals(key)) {
            // The cast assumes compareisv is a boolean field whose new value is a Boolean.
            if ((Boolean) newValue) {
                // 仅能选择当前环境开发商元数据情况下删除其他的
                DynamicObjectCollection objects = getModel().getDataEntity().getDynamicObjectCollection("bizobjects");
                if (CollectionUtils.isNotEmpty(objects)) {
                    // Keeps only the chosen objects whose fbasedataid.isv equals the current
                    // developer id; every other selection is removed when the switch is turned on.
                    objects.removeIf(o -> !StringUtils.equals(o.getString("fbasedataid.isv"), ISVServiceHelper.getISVInfo().getId()));
                    // Writing the pruned collection back through setValue makes the model and the
                    // view see the change, not only the in-memory collection.
                    getModel().setValue("bizobjects", objects);
                }
            }
            DynamicObjectCollection entryEntity = getModel().getEntryEntity(METADATACOMPAREENTRY);
            // Pack stays usable only while compare rows exist and the switch is on; turning it off
            // disables pack even with rows present.
            if(CollectionUtils.isNotEmpty(entryEntity) && (Boolean) newValue){
                getView().setEnable(Boolean.TRUE,new String[]{"pack"});
            }else {
                getView().setEnable(Boolean.FALSE,new String[]{"pack"});
            }
            this.getView().updateView();
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        final String key = evt.getProperty().getName();
        final ListShowParameter showParam = (ListShowParameter) evt.getFormShowParameter();
        if ("datapacket".equals(key)) {
            // Packet picker: approved display is turned off and the list is limited to packets
            // whose datasource is the DATASOURCE_NEW value and whose packettype is "2".
            showParam.setShowApproved(false);
            QFilter filter = new QFilter("datasource", "=", PacketDataSourceTypeEnum.DATASOURCE_NEW.getVal()).and(new QFilter("packettype", "=", "2"));
            evt.addCustomQFilter(filter);
        } else if (StringUtils.equals(key, "bizobjects")) {
            boolean compareIsv = this.getModel().getDataEntity().getBoolean("compareisv");
            // With compareisv on, the business object picker shows only metadata whose isv matches
            // the current developer id, matching the pruning done in propertyChanged.
            if (compareIsv) {
                ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
                QFilter qfilter = new QFilter("isv", "=", ISVServiceHelper.getISVInfo().getId());
                formShowParameter.getListFilterParameter().getQFilters().add(qfilter);
            }
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // The action id is the one set by openAddPacketForm, so this branch runs only when the
        // fast add packet modal closes.
        if ("addPacketClose".equalsIgnoreCase(evt.getActionId())) {
            afterReturnPacketForm(evt);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        if (StringUtils.equals(operate.getOperateKey(), GENERATE)) {
            EntryGrid entryGrid = (EntryGrid) getControl("metadatacompareentry");
            int[] selectRows = entryGrid.getSelectRows();
            DynamicObjectCollection entryEntity = getModel().getEntryEntity(METADATACOMPAREENTRY);
            // With no selection the check is skipped and every row goes on; createEntry later
            // drops rows without differences, so only an explicit selection of such rows is
            // refused.
            if (selectRows.length > 0) {
                boolean isExist = false;
                for (int selectRow : selectRows) {
                    // Selected indexes are taken as positions in the model's entry collection.
                    DynamicObject obj = entryEntity.get(selectRow);
                    if (!obj.getBoolean(HASDIFF)) {
                        isExist = true;
                        break;
                    }
                }
                if (isExist) {
                    getView().showTipNotification(ResManager.loadKDString("仅有差异的数据可生成变更确认单。", "MetaDataComparePlugin_3", "sys-ricc-platform", new Object[0]));
                    args.setCancel(true);
                }
            }
        }else if (StringUtils.equals(operate.getOperateKey(), OP_DETAIL_COMPARE)) {
            EntryGrid entryGrid = (EntryGrid) getControl(METADATACOMPAREENTRY);
            int[] selectRows = entryGrid.getSelectRows();
            // Zero or two or more selected rows cancel the operation; only exactly one passes.
            if(selectRows.length != 1){
                getView().showTipNotification(ResManager.loadKDString("请选择一行数据进行对比。", "MetaDataComparePlugin_4", "sys-ricc-platform", new Object[0]));
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if (StringUtils.equals(operateKey, OP_COMPARE)) {
            String datatype = this.getModel().getDataEntity().getString(DATATYPE);
            List<String> numbers=new ArrayList<>();
            // Source of numbers: in package mode the numbers come from the one chosen packet;
            // otherwise from the number of each chosen business object.
            if(StringUtils.equals("package",datatype)){
                DynamicObject datapacket = this.getModel().getDataEntity().getDynamicObject("datapacket");
                if(datapacket!=null){
                    numbers= DataPacketHelper.getMetaNumbers(Collections.singletonList(datapacket.getLong("id")));
                }
            }else{
                DynamicObjectCollection bizObjects = getModel().getDataEntity().getDynamicObjectCollection("bizobjects");
                if (CollectionUtils.isNotEmpty(bizObjects)) {
                    numbers = bizObjects.stream().map(o -> o.getDynamicObject("fbasedataid").getString("number")).collect(Collectors.toList());
                }
            }
            if (CollectionUtils.isNotEmpty(numbers)) {
                // The limit is inclusive: 500 numbers are compared, 501 stop the whole operation
                // before any remote call.
                if (numbers.size() > 500) {
                    this.getView().showErrorNotification(ResManager.loadKDString("最多选择500个元数据进行对比。","MetaDataComparePlugin_14","sys-ricc-platform"));
                    return;
                }
                // 未选择目标数据中心
                if (getModel().getValue("targetdatacenter") == null) {
                    return;
                }
                // The compareext flag is read once for the local lookup and again for the remote
                // one, so both sides are asked the same question.
                List<RuntimeMetaInfo> srcRuntimeMetaInfos = MetaDataCompareHelper.getRuntimeMetaInfoByNumbers(numbers, getModel().getDataEntity().getBoolean("compareext"));
                if(CollectionUtils.isEmpty(srcRuntimeMetaInfos)){
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("找不到编码为“%s”的元数据信息。","MetaDataComparePlugin_0","sys-ricc-platform"),numbers));
                    return;
                }
                CustomApiResult<List<RuntimeMetaInfo>> customApiResult = null;
                try {
                    // Any exception from the remote call, including a failed JSON parse, is logged
                    // and shown together with the request trace id; the grid is not touched.
                    customApiResult = getTarMetaDatas(numbers, getModel().getDataEntity().getBoolean("compareext"));
                }catch (Exception e) {
                    logger.error("元数据对比访问目标环境数据失败",e);
                    String error = String.format(ResManager.loadKDString("访问目标环境失败，错误信息“%2$s”，错误日志TraceId“%1$s”。","MetaDataComparePlugin_1","sys-ricc-platform"),RequestContext.get().getTraceId(),e.getMessage());
                    this.getView().showErrorNotification(error);
                    return;
                }
                if (!customApiResult.isStatus()) {
                    this.getView().showErrorNotification(customApiResult.getMessage());
                    return;
                }
                List<RuntimeMetaInfo> tarRuntimeMetaInfos = customApiResult.getData();
                // Target results are keyed by number so each source row can find its counterpart;
                // Collectors.toMap throws if the reply holds the same number twice.
                Map<String, RuntimeMetaInfo> tarRuntimeMetaInfoMap = tarRuntimeMetaInfos.stream().collect(Collectors.toMap(o -> o.getNumber(), o -> o));
                // Old rows are deleted first, so every compare replaces the whole table rather
                // than appending to it.
                getModel().deleteEntryData(METADATACOMPAREENTRY);
                // Rows are created only for source items; metadata present only in the target gets
                // no row.
                int[] rows = getModel().batchCreateNewEntryRow(METADATACOMPAREENTRY, srcRuntimeMetaInfos.size());
                List<CellStyle> cellStyles = new ArrayList<>();
                for (int row : rows) {
                    RuntimeMetaInfo srcRuntimeMetaInfo = srcRuntimeMetaInfos.get(row);
                    // A number missing in the target yields null here, and buildMetaEntry receives
                    // that null as the target side.
                    RuntimeMetaInfo tarRuntimeMetaInfo = tarRuntimeMetaInfoMap.get(srcRuntimeMetaInfo.getNumber());
                    TreeEntryGrid grid = (TreeEntryGrid) this.getView().getControl("metadatacompareentry");
                    grid.setCollapse(false);
                    DynamicObjectCollection entry = getModel().getDataEntity().getDynamicObjectCollection(METADATACOMPAREENTRY) ;
                    // The source item is looked up with the original row value, but the row
                    // written to is shifted when the collection holds more rows than were just
                    // created; for example 3 created rows in a collection of 5 turn row 0 into row
                    // 2.
                    if(entry.size()!=rows.length){
                        row= entry.size()-rows.length + row;
                    }
                    MetaDataCompareHelper.buildMetaEntry(srcRuntimeMetaInfo, tarRuntimeMetaInfo, row,row, getView(),cellStyles);
                }
                // Cell styles are gathered across all rows and applied once after the loop, then
                // the view is refreshed.
                FormViewUtil.setCellStyle(cellStyles,METADATACOMPAREENTRY,this.getView());
                getView().updateView();
            }else{
                this.getView().showErrorNotification(ResManager.loadKDString("未获取到可对比的元数据信息。","MetaDataComparePlugin_13","sys-ricc-platform"));
            }
        } else if (StringUtils.equals(operateKey, GENERATE)) {
            // The data entity is loaded with its entries so that the selected indexes can be read
            // from the collection.
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            EntryGrid entryGrid = (EntryGrid) getControl(METADATACOMPAREENTRY);
            int[] selectRows = entryGrid.getSelectRows();
            DynamicObjectCollection entryData = dataEntity.getDynamicObjectCollection(METADATACOMPAREENTRY);
            List<DynamicObject> entry;
            if (selectRows.length > 0) {
                DynamicObjectCollection entryRows = new DynamicObjectCollection();
                for (int selectRow : selectRows) {
                    entryRows.add(entryData.get(selectRow));
                }
                // Only the selected rows are passed on; with no selection every compare row is
                // passed and createEntry keeps the ones with differences.
                entry = createEntry(entryRows);
            } else {
                entry = createEntry(entryData);
            }
            // An empty list means createEntry already showed an error, or no passed row had
            // differences; in both cases no bill is saved.
            if(CollectionUtils.isEmpty(entry)){return;}
            DynamicObject metaConfirm = BusinessDataServiceHelper.newDynamicObject(RICC_META_CONFIRM);
            metaConfirm.set("package",dataEntity.get("datapacket"));
            metaConfirm.set("targetdatacenter",dataEntity.get("targetdatacenter"));
            metaConfirm.set("targetdatacenteruser",dataEntity.get("targetdatacenteruser"));
            // The log center id is 0 when no log center is chosen, as returned by loadLogCenter.
            metaConfirm.set(LOGDATACENTER,loadLogCenter());
            metaConfirm.set(DATATYPE,dataEntity.get(DATATYPE));
            metaConfirm.set("headerconfirmstatus","0");
            metaConfirm.set("creator",RequestContext.get().getCurrUserId());
            metaConfirm.set(DATATYPE,dataEntity.get(DATATYPE));
            metaConfirm.set("entryentity",entry);
            ICodeRuleService coderule = ServiceFactory.getService(ICodeRuleService.class);
            // The bill number is drawn from the code rule service before saving, so the saved bill
            // and the success message carry the same number.
            String billno = coderule.getNumber(RICC_META_CONFIRM, metaConfirm, null);
            metaConfirm.set("billno",billno);
            SaveServiceHelper.save(new DynamicObject[]{metaConfirm});
            BillShowParameter parameter = new BillShowParameter();
            parameter.setFormId(RICC_META_CONFIRM);
            parameter.setPkId(metaConfirm.getPkValue());
            // The new bill is opened in edit mode in a new main tab, using the primary key
            // assigned by the save.
            parameter.setStatus(OperationStatus.EDIT);
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            getView().showForm(parameter);
            getView().showSuccessNotification(String.format(ResManager.loadKDString("元数据变更单%1$s生成成功。","MetaDataComparePlugin_5","sys-ricc-platform"),billno));
        }else if(StringUtils.equals(operateKey, OP_DETAIL)){
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("ricc_meta_log");
            parameter.setStatus(OperationStatus.EDIT);
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // The row is the grid's current row, not a selection, so the detail form always shows
            // the row the operation column was clicked on.
            int index =this.getModel().getEntryCurrentRowIndex(METADATACOMPAREENTRY);
            DynamicObjectCollection entryEntity = getModel().getEntryEntity(METADATACOMPAREENTRY);
            DynamicObject entryObj = entryEntity.get(index);
            // 日志中心
            long destAccountPk = loadLogCenter();
            // 日志数据中心用户
            String targetCenterUser = (String) getModel().getValue("targetdatacenteruser");
            // The log form receives the source metadata id and both versions, plus where to read
            // logs from and as which user.
            parameter.setCustomParam("metaId",entryObj.getString("srcid"));
            parameter.setCustomParam("srcVersion",entryObj.getLong("srcversion"));
            parameter.setCustomParam("tarVersion",entryObj.getLong("tarversion"));
            parameter.setCustomParam("destAccountPk",destAccountPk);
            parameter.setCustomParam("targetdatacenteruser",targetCenterUser);
            getView().showForm(parameter);
        }else if(StringUtils.equals(operateKey, OP_DETAIL_COMPARE)){
            // Reads the current row index; beforeDoOperation has already required exactly one
            // selected row for this operation.
            int index =this.getModel().getEntryCurrentRowIndex(METADATACOMPAREENTRY);
            DynamicObjectCollection entryEntity = getModel().getEntryEntity(METADATACOMPAREENTRY);
            DynamicObject entryObj = entryEntity.get(index);
            compareEntry(entryObj);
        }else if(StringUtils.equals(operateKey, "pack")){
            dealConfirmMessage();
        }
    }

    private void compareEntry(DynamicObject entryData) {
        // Logs are fetched for this one source id only, from the same log center and user as the
        // bill path.
        List<String> metaIds=  Collections.singletonList(entryData.getString("srcid"));
        // 日志中心
        long destAccountPk = loadLogCenter();
        // 日志数据中心用户
        String targetCenterUser = (String) getModel().getValue("targetdatacenteruser");
        CustomApiResult<List<MetaLog>> customApiResult=null;
        try {
            customApiResult = MetaLogDataHelper.getTarMetaLogDatas(metaIds,destAccountPk,targetCenterUser);
            if (!customApiResult.isStatus()) {
                this.getView().showErrorNotification(customApiResult.getMessage());
                return;
            }
            if(CollectionUtils.isNotEmpty(customApiResult.getData())){
                // Grouping by metaId and then picking this row's srcid leaves only logs of the
                // compared metadata.
                Map<String, List<MetaLog>> metaLogMap = customApiResult.getData().stream().collect(Collectors.groupingBy(o -> o.getMetaId()));
                List<MetaLog> metaLogs = metaLogMap.get(entryData.getString("srcid"));
                if(CollectionUtils.isNotEmpty(metaLogs)){
                    Long tarVersion = entryData.getLong("tarversion");
                    Long srcVersion = entryData.getLong("srcversion");
                    // Keeps only the logs whose metaver equals one of the two compared versions;
                    // with target 3 and source 5, logs 3 and 5 stay and log 4 is dropped.
                    metaLogs = metaLogs.stream().filter(o -> (Long.parseLong(o.getMetaver()) == tarVersion || Long.parseLong(o.getMetaver())==srcVersion)).collect(Collectors.toList());
                    if(CollectionUtils.isNotEmpty(metaLogs)){
                        // With two or more matches the first two in reply order are compared, the
                        // first as base; with one match it is shown against an empty side.
                        if(metaLogs.size()>1){
                            showMerge(metaLogs.get(0),metaLogs.get(1));
                        }else {
                            showMerge(metaLogs.get(0),null);
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.error("元数据差异比对构造分录失败",e);
            String error = String.format(ResManager.loadKDString("元数据差异比对构造分录失败，错误信息“%2$s”，错误日志TraceId“%1$s”。","MetaDataComparePlugin_6","sys-ricc-platform"),RequestContext.get().getTraceId(),e.getMessage());
            this.getView().showErrorNotification(error);
            return;
        }
    }

    private void showMerge(MetaLog src,MetaLog target) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("ricc_metadatadiff");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // The base side is always the first log; the app id of that log is turned into the app
        // number through EntityMetadataCache.
        parameter.setCustomParam(BASE_DYM , src.getData());
        parameter.setCustomParam("bizappid", EntityMetadataCache.getAppInfo(src.getBizAppId()).getNumber());
        parameter.setCustomParam("newCommitId", src.getMetaver());
        // Two logs give a tree diff between two commits; one log gives a flat view against an
        // empty side with old commit "0".
        if(target!=null){
            parameter.setCustomParam(LAST_DYM , target.getData());
            parameter.setCustomParam("oldCommitId", target.getMetaver());
            parameter.setCustomParam("isNotShowTree", "false");
        }else {
            // The form name is looked up by number in bos_formmeta only for the one-sided view; if
            // no form is found the name parameter is left out.
            DynamicObject bosFormMeta = QueryServiceHelper.queryOne("bos_formmeta", "id,number, name", new QFilter[]{new QFilter("number", "=", src.getMetaNumber())});
            parameter.setCustomParam(LAST_DYM , "");
            parameter.setCustomParam("oldCommitId", "0");
            parameter.setCustomParam("isNotShowTree", "true");
            if (bosFormMeta != null) {
                parameter.setCustomParam("name", bosFormMeta.getString("name"));
            }
            parameter.setCustomParam("number", src.getMetaNumber());
        }

        this.getView().showForm(parameter);
    }

    private void afterReturnPacketForm(ClosedCallBackEvent closedCallBackEvent) {
        // The modal returns a map holding the chosen packet under selectedPacket; a null map, as
        // when the modal is closed without choosing, ends the chain.
        Map<String, Object> params = (Map<String, Object>) closedCallBackEvent.getReturnData();
        if (params != null) {
            ListSelectedRow selectedPacket = (ListSelectedRow) params.get("selectedPacket");
            exportMetadataByCloud(selectedPacket);
        }
    }

    private void dealConfirmMessage() {
        DynamicObject dataEntity = getModel().getDataEntity(true);
        EntryGrid entryGrid = (EntryGrid) getControl(METADATACOMPAREENTRY);
        int[] selectRows = entryGrid.getSelectRows();
        DynamicObjectCollection entryData = dataEntity.getDynamicObjectCollection(METADATACOMPAREENTRY);
        DynamicObjectCollection entryRows = new DynamicObjectCollection();
        if (selectRows.length > 0) {
            for (int selectRow : selectRows) {
                entryRows.add(entryData.get(selectRow));
            }
        }
        // Both prompts use the same callback id, so the answer is handled alike; only the wording
        // tells the user whether all rows or the selected ones will be packed.
        if (selectRows.length  == 0 ) {
            this.getView().showConfirm(ResManager.loadKDString("将打包所有分录数据元数据，若仅需打包有差异数据可过滤后选中需要分录，请确认是否打包所有数据？", "MetaDataComparePlugin_7","sys-ricc-platform"), MessageBoxOptions.YesNo, new ConfirmCallBackListener("packConfirm", this));

        }else {
            this.getView().showConfirm(ResManager.loadKDString("将打包所选分录元数据，请确认是否打包？", "MetaDataComparePlugin_8","sys-ricc-platform"), MessageBoxOptions.YesNo, new ConfirmCallBackListener("packConfirm", this));
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        // Only a Yes answer to the pack prompt goes on; No or closing the box does nothing.
        if (StringUtils.equals(callBackId, "packConfirm") && e.getResult() == MessageBoxResult.Yes) {
            openAddPacketForm();
        }
    }

    private void openAddPacketForm() {
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(METADATACOMPAREENTRY);
        // Guard for a pack attempted before any compare has filled the grid.
        if (CollectionUtils.isEmpty(entryEntity)) {
            String msg = ResManager.loadKDString("请先进行元数据对比","MetaDataComparePlugin_9","sys-ricc-platform");
            this.getView().showTipNotification(msg);
            return;
        }
        Map<String, Object> customParams = new HashMap<>(2);
        customParams.put("addDataPacketOpenFrom", "openFromMetadata");
        FormShowParameter listShowParameter = ShowParameterUtil.formShowParameter("ricc_fastaddpacket", ShowType.Modal, customParams, null, "");
        // The close callback id ties the modal's result back to closedCallBack, which starts the
        // export with the chosen packet.
        listShowParameter.setCloseCallBack(new CloseCallBack(this, "addPacketClose"));
        getView().showForm(listShowParameter);
    }

    private void exportMetadataByCloud(ListSelectedRow selectedPacket) {
        DynamicObject dataEntity = getModel().getDataEntity(true);
        EntryGrid entryGrid = (EntryGrid) getControl(METADATACOMPAREENTRY);
        int[] selectRows = entryGrid.getSelectRows();
        DynamicObjectCollection entryData = dataEntity.getDynamicObjectCollection(METADATACOMPAREENTRY);
        DynamicObjectCollection entryObjs = new DynamicObjectCollection();
        // Selected rows are exported; with no selection every compare row is.
        if (selectRows.length > 0) {
            for (int selectRow : selectRows) {
                entryObjs.add(entryData.get(selectRow));
            }
        }else {
            entryObjs.addAll(entryData);
        }
        if (CollectionUtils.isNotEmpty(entryObjs)) {
            List<String> metaNumbers =new ArrayList<>();
            List<String> pageIds =new ArrayList<>();
            // Rows with a blank srcnumber, which have no source metadata, are skipped.
            entryObjs.stream().filter(o->StringUtils.isNotBlank(o.getString("srcnumber"))).forEach(o->{
                metaNumbers.add(o.getString("srcnumber"));
                pageIds.add(o.getString("srcid"));
            });
            if (CollectionUtils.isNotEmpty(metaNumbers)) {
                // This lookup takes only the numbers and returns data objects, from which bizappid
                // and id are read below.
                List<DynamicObject> runtimeMetaInfoObjs = MetaDataCompareHelper.getRuntimeMetaInfoByNumbers(metaNumbers);
                if (CollectionUtils.isNotEmpty(runtimeMetaInfoObjs)) {
                    // Groups metadata ids by app; items A/1, A/2 and B/3 become {A: [1, 2], B:
                    // [3]}, and the merge function appends when an app repeats.
                    Map<String, List<String>> bizIdToIdMap = runtimeMetaInfoObjs.stream()
                            .collect(Collectors.toMap(s -> s.getString("bizappid"), s -> {
                                List<String> list = new ArrayList<>();
                                list.add(s.getString("id"));
                                return list;
                            }, (value1, value2) -> {
                                value1.addAll(value2);
                                return value1;
                            }));
                    List<String> appIdList = bizIdToIdMap.keySet().stream().collect(Collectors.toList());
                    // The log record is opened against the chosen packet before the export starts,
                    // so even a failed export gets a closing entry through addLog.
                    this.configLog.preWriteLog("3", "0",
                            (Long) selectedPacket.getPrimaryKeyValue(), 0L, "", null);
                    MetaDataExportHelper metaDataExportHelper= new MetaDataExportHelper(this.getView(),null);
                    LogRecorder message = new LogRecorder();
                    // Starts empty so that, if the export throws, the finally block sees no
                    // "success" and deletes the packet.
                    String gitResult = "";
                    try {
                        gitResult = metaDataExportHelper.exportMetadataByCloud(selectedPacket,appIdList,bizIdToIdMap);
                        message.setEndTime(System.currentTimeMillis());
                        // Success path: end time is stamped, then the log is closed with the
                        // number of apps as the total.
                        this.addLog(appIdList.size(), message);
                    } catch (Exception e) {
                        // On failure the details go both into the log record and onto the screen;
                        // the finally block still runs before the return.
                        message.append(CommonUtil.getExceptionDetailInfo(e), e);
                        this.getView().showErrorNotification(CommonUtil.getExceptionDetailInfo(e));
                        message.setEndTime(System.currentTimeMillis());
                        this.addLog(appIdList.size(), message);
                        return;
                    } finally {
                        // Any result text not containing "success", including the empty one left
                        // by an exception, deletes the packet row from ricc_datapacket by its id.
                        if (!gitResult.contains("success")) {
                            QFilter filter = new QFilter("id", "=", selectedPacket.getPrimaryKeyValue());
                            DeleteServiceHelper.delete("ricc_datapacket", filter.toArray());
                        }
                    }
                    this.getView().showSuccessNotification(ResManager.loadKDString("添加到传输包成功。","MetaDataComparePlugin_10","sys-ricc-platform"));
                }

            }
        }
    }
    private String getNeedSelectedAppTip() {
        return ResManager.loadKDString("请选择需要导出的元数据。","MetaDataComparePlugin_11","sys-ricc-platform");
    }
    private void addLog(int total, AbstractLogRecord logRecord) {
        int successCount = 0;
        // All-or-nothing count: with no recorded message every item counts as a success, so 4 apps
        // give 4 of 4; any message gives 0 of 4.
        if (logRecord.getMessageStr() == null || logRecord.getMessageStr().length() <= 0) {
            successCount = total;
        }
        this.configLog.afterWriteLog(total, successCount, logRecord);
    }

    /**
     * Builds the rows of the change confirmation bill from the compare rows. One remote call
     * fetches the change logs of all listed srcid values from the log center. An empty list comes
     * back when the call reports failure or returns no logs at all, even if some rows have
     * differences. On an exception, an empty list is returned after the error is shown.
     */
    private List<DynamicObject> createEntry(DynamicObjectCollection entryData) {
        List<DynamicObject> result=new ArrayList<>(entryData.size());
        // One id per passed row, so all logs are fetched in one remote call instead of one call
        // per row.
        List<String> metaIds= entryData.stream().map(o->o.getString("srcid")).collect(Collectors.toList());
        // 日志中心
        long destAccountPk = loadLogCenter();
        // 日志数据中心用户
        String targetCenterUser = (String) getModel().getValue("targetdatacenteruser");
        CustomApiResult<List<MetaLog>> customApiResult=null;
        try {
            customApiResult = MetaLogDataHelper.getTarMetaLogDatas(metaIds,destAccountPk,targetCenterUser);
            if (!customApiResult.isStatus()) {
                this.getView().showErrorNotification(customApiResult.getMessage());
                return Collections.EMPTY_LIST;
            }
            if(CollectionUtils.isNotEmpty(customApiResult.getData())){
                // Logs are grouped by metadata id so each row can take its own list; a row whose
                // id has no logs gets no subrows.
                Map<String, List<MetaLog>> metaLogMap = customApiResult.getData().stream().collect(Collectors.groupingBy(o -> o.getMetaId()));
                int index=0;
                for(DynamicObject rowData:entryData){
                    // Only rows with hasdiff become confirmation rows, so the flag set on the
                    // next line is always true here. seq counts only the kept rows:
                    // rows [diff, no diff, diff] get seq 1 and 2.
                    if(!rowData.getBoolean(HASDIFF)){continue;}
                    DynamicObject entryRow = ORM.create().newDynamicObject("ricc_meta_confirm.entryentity");
                    entryRow.set(HASDIFF, rowData.getBoolean(HASDIFF));
                    createSubEntry(metaLogMap.get(rowData.getString("srcid")),entryRow,rowData);
                    entryRow.set("entryconfirmstatus","0");
                    entryRow.set("srcnumber",rowData.get("srcnumber"));
                    entryRow.set("srcname",rowData.get("srcname"));
                    entryRow.set("srcisv",rowData.get("srcisv"));
                    entryRow.set("srcid",rowData.get("srcid"));
                    // A blank source version is stored as 0, which createSubEntry treats as
                    // unknown and then keeps every log.
                    entryRow.set("srcversion",StringUtils.isBlank((Object) rowData.get("srcversion")) ? 0L :rowData.get("srcversion"));
                    entryRow.set("srcmodifytime",rowData.getDate("srcmodifytime"));
                    entryRow.set("tarnumber",rowData.get("tarnumber"));
                    entryRow.set("tarname",rowData.get("tarname"));
                    entryRow.set("tarisv",rowData.get("tarisv"));
                    entryRow.set("tarid",rowData.get("tarid"));
                    entryRow.set("tarversion",StringUtils.isBlank((Object) rowData.get("tarversion"))? 0L :rowData.get("tarversion"));
                    entryRow.set("tarmodifytime",rowData.getDate("tarmodifytime"));
                    // seq is the position in the result list, counted from 1.
                    entryRow.set("seq",index+1);
                    result.add(entryRow);
                    index++;
                }
            }else {
                this.getView().showErrorNotification(ResManager.loadKDString("日志环境中未查询到相关元数据变更日志。","MetaDataComparePlugin_12","sys-ricc-platform"));
                return Collections.EMPTY_LIST;
            }
        } catch (Exception e) {
            logger.error("元数据差异比对构造分录失败",e);
            String error = String.format(ResManager.loadKDString("元数据差异比对构造分录失败，错误信息“%2$s”，错误日志TraceId“%1$s”。","MetaDataComparePlugin_6","sys-ricc-platform"),RequestContext.get().getTraceId(),e.getMessage());
            this.getView().showErrorNotification(error);
            return Collections.EMPTY_LIST;
        }
        return result;
    }


    private void createSubEntry(List<MetaLog> metaLogs,DynamicObject entryRow,DynamicObject rowData) {
        // With no logs for this row, the row keeps an empty subentry collection.
        if(CollectionUtils.isEmpty(metaLogs)){return;}
        Long tarVersion = rowData.getLong("tarversion");
        Long srcVersion = rowData.getLong("srcversion");
        // The range filter applies only when both versions are known and non-zero; otherwise every
        // log of the metadata is kept.
        if(tarVersion!=null && tarVersion!=0L && srcVersion!=null && srcVersion!=0L){
            // With source 5 and target 2, logs with metaver 2 through 5 stay, both ends included.
            metaLogs = metaLogs.stream().filter(o -> (isBetween(srcVersion, tarVersion, o)

        )).collect(Collectors.toList());
        }
        if(CollectionUtils.isNotEmpty(metaLogs)){
            DynamicObjectCollection subentryentity = entryRow.getDynamicObjectCollection("subentryentity");
            for (int index=0;index<metaLogs.size();index++) {
                MetaLog metaLog=metaLogs.get(index);
                DynamicObject subObj = subentryentity.addNew();
                subObj.set("isv", metaLog.getIsv());
                subObj.set("type", metaLog.getType());
                subObj.set("operator", metaLog.getOperator());
                subObj.set("operatetime", metaLog.getOperateTime());
                subObj.set("version", metaLog.getVersion());
                subObj.set("content", metaLog.getContent());
                subObj.set("version", metaLog.getVersion());
                subObj.set("metaid", metaLog.getMetaId());
                subObj.set("metanumber", metaLog.getMetaNumber());
                subObj.set("metatype", metaLog.getMetaType());
                // The data field holds the metadata number, while the log's data goes into
                // data_tag.
                subObj.set("data", metaLog.getMetaNumber());
                subObj.set("data_tag", metaLog.getData());
                subObj.set("bizappid", metaLog.getBizAppId());
                subObj.set("metaver", metaLog.getMetaver());
                subObj.set("confirmstatus","0");
                // Each log becomes one subrow, numbered from 1 in the order the logs arrive.
                subObj.set("seq",index+1);
            }
        }
    }

    // 日志版本是否位于源版本与目标版本之间（不区分先后）
    private static boolean isBetween(Long srcVersion, Long tarVersion, MetaLog obj) {
        // Both orders are covered: with source 3 and target 7, metaver 5 passes the second clause;
        // a metaver that is not a number throws NumberFormatException.
        return (Long.parseLong(obj.getMetaver()) >= tarVersion && Long.parseLong(obj.getMetaver()) <= srcVersion) ||
                (Long.parseLong(obj.getMetaver()) >= srcVersion && Long.parseLong(obj.getMetaver()) <= tarVersion);
    }

    private Long loadLogCenter() {
        // Returns the id of the chosen log center, or 0 when none is chosen; the bill, detail and
        // log fetch paths all use this value.
        DynamicObject obj = (DynamicObject) getModel().getValue(LOGCENTER);
        if(obj!=null){
            return obj.getLong("id");
        }
        return 0L;
    }

    private void setEntryOperationVisible() {
        EntryGrid entryGrid = getControl(METADATACOMPAREENTRY);
        // Runs for each cell as the grid packs row data; only operation-column cells are changed.
        entryGrid.addPackageDataListener(pkgEvent -> {
            boolean hasDiff = (boolean) pkgEvent.getRowData().getBoolean(HASDIFF);
            Object source = pkgEvent.getSource();
            boolean isOperationColumn = source instanceof OperationColumn;
            if (isOperationColumn) {
                List<OperationColItem> operationColItems = (List<OperationColItem>) pkgEvent.getFormatValue();
                for (OperationColItem operationColItem : operationColItems) {
                    // On rows without differences the detail and comparedetail links are hidden,
                    // so those operations can only be started from rows with differences.
                    if ((OP_DETAIL.equalsIgnoreCase(operationColItem.getOperationKey()) || OP_DETAIL_COMPARE.equalsIgnoreCase(operationColItem.getOperationKey())) && !hasDiff) {
                        operationColItem.setVisible(false);
                    }
                }
            }
        });
    }

    /**
     * @param isCompareExt 是否元数据对比包含定制、二开
     */
    private CustomApiResult<List<RuntimeMetaInfo>> getTarMetaDatas(List<String> numbers,boolean isCompareExt) {
        // The caller has already returned when no target data center is chosen, so the object here
        // is set.
        DynamicObject desAccountObj = (DynamicObject) getModel().getValue("targetdatacenter");
        long destAccountPk = (Long) desAccountObj.getPkValue();
        String targetCenterUser = (String) getModel().getValue("targetdatacenteruser");
        // Login parameters are built from the target account and user, then the numbers and the
        // compareext flag are posted to the target's "meta" endpoint.
        Map<String, Object> loginParams = TransferUtil.destAccountLoginParams(destAccountPk, targetCenterUser);
        Map<String, Object> formParams = new HashMap<>(1);
        formParams.put("number",numbers);
        formParams.put("iscompareext",isCompareExt);
        String response = ApiUtil.getDestAccountData(formParams, loginParams,"meta");
        // The anonymous TypeReference keeps the generic type, so fastjson builds a list of
        // RuntimeMetaInfo rather than plain maps.
        return JSON.parseObject(response,
                new TypeReference<CustomApiResult<List<RuntimeMetaInfo>>>() {
                }, new Feature[0]);
    }

}
