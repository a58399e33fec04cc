/*
 * Shows the result of a data comparison: an upper grid lists the compared data rows, and a lower
 * grid shows the field-level differences of one chosen row. Each upper row stores its differences
 * as a JSON string in differencedata_tag. When data loads, after a refresh and on each row click,
 * that JSON is parsed and written in one batch into the lower grid, replacing what it held. The
 * index of the first row with differences goes into the page cache so afterBindData can select
 * that row. Headers follow the comparison type, and a refresh first marks a failed background task
 * as stopped.
 */
package kd.sys.ricc.formplugin.batchdatacompare;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.OperationColumn;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.sys.ricc.common.enums.CompareStatusEnum;
import kd.sys.ricc.common.util.ShowParameterUtil;
import kd.sys.ricc.common.util.StringUtils;

/**
 *数据对比明细插件.
 */
public class DataCompareRptPlugin extends AbstractBillPlugIn implements RowClickEventListener {

    /** 配置项Key. */
    private static final String CONFIG_ITEM = "configitem";
    /**
     * Property path read from the configuration item to get the form number looked up in
     * bos_formmeta.
     */
    private static final String PAGE_NUMBER = "page.number";
    private static final String RICC_DATA_COMPARE_ENTRY = "ricc_datacompare_entry";
    private static final String RICC_DIFF_DETAIL_ENTRY = "ricc_diffdetail_entry";

    /**
     * Sends every click on the compare grid to entryRowClick, which refills the difference grid
     * for the clicked row.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid compareEntry = (EntryGrid) this.getControl(RICC_DATA_COMPARE_ENTRY);
        compareEntry.addRowClickListener(this);
    }

    @Override
    public void initialize() {
        super.initialize();
        EntryGrid entryGrid = (EntryGrid) this.getControl(RICC_DATA_COMPARE_ENTRY);
        // Runs for each cell as the grid packages rows, and acts only on the "operate" operation
        // column.
        entryGrid.addPackageDataListener(pkEvent -> {
            // A blank or missing relevancydata_tag gives false, which hides the "viewrelevancy"
            // button on that row so it cannot open the relevancy form.
            boolean hasRelevancyData = StringUtils.isNotBlank(pkEvent.getRowData().get("relevancydata_tag"));
            if (pkEvent.getSource() instanceof OperationColumn) {
                if ("operate".equalsIgnoreCase(((OperationColumn) pkEvent.getSource()).getKey())) {
                    List<OperationColItem> operationColItems = (List<OperationColItem>) pkEvent.getFormatValue();
                    for(OperationColItem operationColItem:operationColItems){
                        if("viewrelevancy".equalsIgnoreCase(operationColItem.getOperationKey())){
                            operationColItem.setVisible(hasRelevancyData);
                        }
                    }
                }
            }
        });
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
            // A new record has no compare rows yet, so only the headers are set here.
            this.setTabAndColumnName();
    }

    private void setTabAndColumnName() {
        // 根据类型初始化页签名称、字段名
        String compareType =(String) this.getView().getFormShowParameter().getCustomParam("compareType");
        if(StringUtils.isBlank(compareType)){
            compareType = (String)this.getModel().getValue("comparetype");
        }
        String curCount;
        String curName;
        // Only the exact value "item" selects the current-environment wording; any other value,
        // including null, selects the transfer-package wording.
        if(StringUtils.equals(compareType,"item")){
            curCount = ResManager.loadKDString("当前环境数量","DataCompareRptPlugin_0","sys-ricc-platform");
            curName = ResManager.loadKDString("当前数据中心","DataCompareRptPlugin_1","sys-ricc-platform");
        }else{
            curCount = ResManager.loadKDString("传输包数量","DataCompareRptPlugin_2","sys-ricc-platform");
            curName = ResManager.loadKDString("传输包","DataCompareRptPlugin_3","sys-ricc-platform");
        }
        EntryGrid gridPlan = (EntryGrid) this.getControl("ricc_plandata_entry");
        gridPlan.setColumnProperty("curcount","header",new LocaleString(curCount));

        EntryGrid gridData = (EntryGrid) this.getControl(RICC_DATA_COMPARE_ENTRY);
        gridData.setColumnProperty("currentdcentry","header",new LocaleString(curName));
        EntryGrid gridDetail = (EntryGrid) this.getControl(RICC_DIFF_DETAIL_ENTRY);
        // The current-value header is the chosen name placed into the "%s" pattern, so package
        // comparisons get the package name followed by the value word.
        String value = String.format(ResManager.loadKDString("%s值","DataCompareRptPlugin_4","sys-ricc-platform"),curName);
        gridDetail.setColumnProperty("currentvalue","header",new LocaleString(value));
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        // A non-blank keyfields marks a plan in the older single-item format; the user is warned,
        // but loading continues.
        String keyField = (String) this.getModel().getValue("keyfields");
        if (StringUtils.isNotBlank(keyField)) {
            String tip = ResManager.loadKDString(
                    "数据对比方案已升级为支持多配置项对比，原方案信息不可用，请重新配置方案。",
                    "DataCompareRptPlugin_5", "sys-ricc-platform");
            this.getView().showTipNotification(tip);
        }

        this.setTabAndColumnName();

        // 查找第一条有差异的数据，默认拉出其差异
        DynamicObjectCollection compareInfoEntity = this.getModel().getEntryEntity(RICC_DATA_COMPARE_ENTRY);
        DynamicObjectCollection diffDetailEntity = this.getModel().getEntryEntity(RICC_DIFF_DETAIL_ENTRY);
        if (compareInfoEntity != null && !compareInfoEntity.isEmpty()) {
            // 如果之前没打开过其他行的差异则继续打开指定行的差异
            if (diffDetailEntity.isEmpty()) {
                String firstDifferenceData = this.findFirstDifferenceData(compareInfoEntity);
                this.setDifferenceEntry(firstDifferenceData);
            }
        }
    }

    /**
     * 遍历所有比对数据，找到第一条有差异的数据，记录其索引，并返回差异数据的JSON字符串
     */
    private String findFirstDifferenceData(DynamicObjectCollection compareInfoEntity) {
        // Scans in order and stops at the first non-blank tag, e.g. rows 0 and 1 blank and row 2
        // filled caches "2" and returns row 2's JSON; when none is found, any earlier cached index
        // stays.
        for (int i = 0; i < compareInfoEntity.size(); i++) {
            DynamicObject entryRow = (DynamicObject) compareInfoEntity.get(i);
            String firstDifferenceData = (String) entryRow.get("differencedata_tag");
            if (StringUtils.isNotBlank(firstDifferenceData)) {
                this.getView().getPageCache().put("entryCurIndex", String.valueOf(i));
                return firstDifferenceData;
            }
        }
        return null;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String opKey = operate.getOperateKey();
        // Only the refresh operation is checked here.
        if (StringUtils.equals(opKey, "refresh")) {
            String compareStatus = (String)this.getModel().getValue("comparestatus");
            // The scheduled task is queried by taskid only while the comparison is still marked as
            // beginning.
            if(StringUtils.equals(compareStatus,CompareStatusEnum.BEGINNING.getVal())){
                Object taskId = this.getModel().getValue("taskid");
                TaskInfo initTask = ScheduleServiceHelper.queryTask((String) taskId);
                if (initTask != null) {
                    String status = initTask.getStatus();
                    // FAILED, ABORTED and TIMEOUT count as a failed run: the status becomes
                    // unusual stop and is saved at once. Other statuses, including null, leave the
                    // record as it is.
                    if (status != null && (
                            status.equals("FAILED")
                                    || status.equals("ABORTED")
                                    || status.equals("TIMEOUT")
                    )) {
                        this.getModel().setValue("comparestatus",CompareStatusEnum.UNUSUAL_STOP.getVal());
                        this.getView().invokeOperation("save");
                    }
                }
            }

            DynamicObjectCollection diffDetailEntity = this.getModel().getEntryEntity(RICC_DIFF_DETAIL_ENTRY);
            // Refresh is cancelled whenever differences are displayed, even after the status save
            // above.
            if (!diffDetailEntity.isEmpty()) {
                // 如果有项目展开了差异，则不允许刷新
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs event) {
        super.afterDoOperation(event);
        String operateKey = event.getOperateKey();

        EntryGrid dataCompareEntry = (EntryGrid) this.getControl(RICC_DATA_COMPARE_ENTRY);
        // The focused row is read before branching and is used only by viewrelevancy to pick that
        // row's relevancy data.
        int focusRow = dataCompareEntry.getEntryState().getFocusRow();

        if (StringUtils.equals("refresh", operateKey)) {
            // 如果点击了刷新，查找第一条有差异的数据并打开其差异
            DynamicObjectCollection compareInfoEntity = this.getModel().getEntryEntity(RICC_DATA_COMPARE_ENTRY);
            // After a refresh reloads the rows, the first row with differences is found again, its
            // index is cached, and its details are shown.
            String firstDifferenceData = this.findFirstDifferenceData(compareInfoEntity);
            this.setDifferenceEntry(firstDifferenceData);
        } else if (StringUtils.equals("viewrelevancy", operateKey)) {
            String relevancyData = (String)this.getModel().getValue("relevancydata_tag", focusRow);
            // The relevancy JSON and comparison type are handed to the relation-compare form,
            // which opens in a new main tab.
            Map<String, Object> param = new HashMap<>(4);
            param.put("relevancyData", relevancyData);
            param.put("compareType", this.getModel().getValue("comparetype"));
            FormShowParameter formShowParameter = ShowParameterUtil.formShowParameter("ricc_releation_compare", ShowType.MainNewTabPage, param, null, null);
            this.getView().showForm(formShowParameter);
        } else if ("viewscheme".equals(operateKey)) {
            DynamicObject plan = (DynamicObject) this.getModel().getValue("datacompareplan");
            BaseShowParameter baseShowParameter = new BaseShowParameter();
            // With no plan set, nothing opens.
            if(plan != null) {
                baseShowParameter.setPkId(plan.getPkValue());
                baseShowParameter.setFormId("ricc_datacompare_plan");
                baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                this.getView().showForm(baseShowParameter);
            }
        } else if ("save".equals(operateKey)) {
            // Hides the success message, including for the save started from beforeDoOperation.
            event.getOperationResult().setShowMessage(false);
        }
    }

    private void setDifferenceEntry(String differenceData) {
        // Always clears first, so blank input leaves the difference grid empty.
        this.getModel().deleteEntryData(RICC_DIFF_DETAIL_ENTRY);
        if (!StringUtils.isBlank(differenceData)) {
            // Expects a JSON array of objects with the keys fieldName, fieldKey, curValue,
            // tarValue, diffType and describe.
            List<Map<String, Object>> dataFromDb = JSON.parseObject(differenceData,
                    new TypeReference<List<Map<String, Object>>>() {
                    });
            AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();

            // Rows are collected by index in a TableValueSetter and created with one batch call
            // between beginInit and endInit.
            model.beginInit();
            TableValueSetter setter = new TableValueSetter();
            int index = 0;
            for (Map<String, Object> oneDataRow : dataFromDb) {
                setter.set("fieldname", oneDataRow.get("fieldName"), index);
                setter.set("fieldkey", oneDataRow.get("fieldKey"), index);
                Object curValue = oneDataRow.get("curValue");
                // String values lose their line breaks, which are replaced by an empty string;
                // non-string values pass through unchanged.
                setter.set("currentvalue", curValue instanceof String ? StringUtils.removeAllNewLines((String)curValue, "") : curValue, index);
                Object tarValue = oneDataRow.get("tarValue");
                setter.set("targetvalue", tarValue instanceof String ? StringUtils.removeAllNewLines((String)tarValue, "") : tarValue, index);
                setter.set("differenttype", oneDataRow.get("diffType"), index);
                // The visible describe text is limited to 2000 characters, with null becoming an
                // empty string; the full value goes into describe_tag.
                setter.set("describe",StringUtils.limitStringLength(2000,oneDataRow.get("describe") == null ? "" : oneDataRow.get("describe").toString()), index);
                setter.set("describe_tag", oneDataRow.get("describe"), index);
                // The index positions the row and is incremented only afterwards, so seq is
                // 1-based, e.g. the third entry has index 2 and seq 3.
                setter.set("seq", index + 1, index++);
            }
            model.batchCreateNewEntryRow(RICC_DIFF_DETAIL_ENTRY, setter);
            model.endInit();
        }

        // After the view is refreshed, the model is marked unchanged, so showing differences is
        // not treated as an edit.
        this.getView().updateView(RICC_DIFF_DETAIL_ENTRY);
        this.getModel().setDataChanged(false);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The configuration item's page number is looked up in cached form metadata; for a
        // BillFormModel form both data-name columns are hidden.
        DynamicObject configItem = (DynamicObject) this.getModel().getValue(CONFIG_ITEM);
        if (configItem != null) {
            String pageNumber = configItem.getString(PAGE_NUMBER);
            QFilter numberFilter = new QFilter("number", "=", pageNumber);
            DynamicObject formMeta = BusinessDataServiceHelper.loadSingleFromCache("bos_formmeta", numberFilter.toArray());
            String modelType = formMeta.getString("modeltype");
            if (StringUtils.equals(modelType, "BillFormModel")) {
                this.getView().setVisible(false, new String[]{"curdataname"});
                this.getView().setVisible(false, new String[]{"tardataname"});
            }
        }

        // The index cached by findFirstDifferenceData selects that compare row, so the highlighted
        // row matches the differences shown below.
        String entryCurIndex = this.getView().getPageCache().get("entryCurIndex");
        if(StringUtils.isNotBlank(entryCurIndex)){
            EntryGrid entryGrid = (EntryGrid)this.getControl("ricc_datacompare_entry");
            entryGrid.selectRows(Integer.parseInt(entryCurIndex));
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        RowClickEventListener.super.entryRowClick(evt);
        int row = evt.getRow();
        // A blank tag on the clicked row empties the difference grid.
        String differenceData = (String) this.getModel().getValue("differencedata_tag", row);
        this.setDifferenceEntry(differenceData);
    }
}
