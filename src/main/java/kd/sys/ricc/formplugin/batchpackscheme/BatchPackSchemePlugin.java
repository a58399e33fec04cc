/*
 * Backs the edit form of a batch pack scheme. The tree entry packschemeentry holds one config item
 * per row, and each row picks its data either by a stored filter condition or by hand-picked
 * records. Rows can own child rows for the config items they depend on; these are added from a
 * confirm dialog, by smart add, or from the transfer-package entry point. The startpack operation
 * runs a fixed chain of checks, opens the packet-creation dialog, and on its close passes each
 * row's resolved QFilter to the one-key pack form. Page-cache flags set to "sys" around
 * programmatic setValue, row insert and row delete calls stop propertyChanged, afterAddRow and
 * afterDeleteRow from reacting to the plugin's own changes. refreshItemRely recomputes each row's
 * dependency cell colour and enable state after every structural change.
 */
package kd.sys.ricc.formplugin.batchpackscheme;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.entity.report.CellStyle;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.PermissionService;
import kd.bos.service.IUserService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.sys.ricc.business.datapacket.helper.BillTypeHelper;
import kd.sys.ricc.business.schedule.TaskSerailHelper;
import kd.sys.ricc.common.constant.CommonConstant;
import kd.sys.ricc.common.enums.DataSelectWayEnum;
import kd.sys.ricc.common.util.CommonUtil;
import kd.sys.ricc.common.util.FormViewUtil;
import kd.sys.ricc.common.util.OpenFilterFormUtil;
import kd.sys.ricc.common.util.PageChangeUtil;
import kd.sys.ricc.common.util.ShowParameterUtil;
import kd.sys.ricc.common.util.StringUtils;
import kd.sys.ricc.common.util.SysParaUtil;
import kd.sys.ricc.exception.RiccBizException;

/**
 * 批量打包定义插件
 */
public class BatchPackSchemePlugin extends AbstractBasePlugIn implements HyperLinkClickListener {

    /**
     * Field keys of the scheme entry. RELY_CONFIG_ITEM is a display-only text of dependency names
     * rebuilt from the config item on load, copy and item change.
     */
    private static final String ITEM = "item";
    private static final String RELY_CONFIG_ITEM = "relyconfigitem";
    /**
     * FILTER_TERM holds the readable filter text shown in the grid, and FILTER_TERM_L is its
     * multilingual counterpart. Both are copied from the config item's exportfiltersdesc_l and
     * truncated to 2000 characters when filters are merged in batchAddFilter.
     */
    private static final String FILTER_TERM = "filterterm";
    private static final String FILTER_TERM_L = "filterterm_l";
    /**
     * FILTER_TERM_STORE and FILTER_TERM_STORE_TAG are copied from the config item; only the tag
     * value is read back, as serialized CRCondition JSON, by getEntryRowFilters and
     * batchAddFilter.
     */
    private static final String FILTER_TERM_STORE = "exportfilters";
    /**
     * 过滤条件之存储过滤结果
     */
    private static final String FILTER_TERM_STORE_TAG = "exportfilters_tag";
    private static final String PACK_SCHEME_ENTRY = "packschemeentry";
    private static final String DATA_SELECTION = "dataselection";
    private static final String MANUAL_SEL = "manualsel";
    /**
     * JSON object mapping each selected primary key, written as a string key, to the number or
     * bill number shown to the user. MANUAL_SEL holds only the count text shown beside it.
     */
    private static final String MANUAL_SELECT_DATA_TAG = "manualselectdata_tag";
    /**
     * Callback and confirm identifiers; each is matched in closedCallBack or confirmCallBack to
     * route the dialog result.
     */
    private static final String MANUAL_SELECT_CLOSE_ACTION = "manualSelectAction";
    private static final String CHOOSE_ITEM = "chooseItem";
    private static final String DATA_SELECT_ACTION = "dataSelection";
    private static final String INTELLIGENTADDRELYDATA = "intelligentaddrelydata";
    /**
     * CAN_BATCH_PACK_ITEM is the page-cache key under which showRelyMessage parks candidate
     * dependency ids as a JSON array until the user confirms.
     */
    private static final String CAN_BATCH_PACK_ITEM = "canBatchPackItem";
    private static final String CAN_BATCH_PACK_RELY = "canBatchPackRely";
    /**
     * Foreground colours for the dependency cell: black when every exportable dependency already
     * has a row in the grid, canary when at least one is missing.
     */
    private static final String COLOR_BLACK = "#212121";
    private static final String COLOR_CANARY = "#FF991C";
    private static final String ISPRESET = "ispreset";
    private static final String RELYITEMENTRY = "relyitementry";
    private static final String RELYITEM = "relyitem";
    /**
     * 标识数据选择方式由系统赋值
     */
    private static final String MARK_DATASELCTION = "mark";
    /**
     * Page-cache key set to "sys" while item values are set programmatically, so propertyChanged
     * skips its own refreshItemRely and the caller refreshes once at the end.
     */
    private static final String ITEM_CHANGED = "itemChanged";
    private static final String PAGE_NUMBER = "page.number";
    /**
     * Fields loaded for config items, so createRowAndSetVal and getRelyItemNameStr can read
     * filters, page data and the dependency entry without another load.
     */
    private static final String QUERYFIELDS = "id,number,name,canexportall,importtype,page.number,page.bizappid,pagetype,custompage,"
            + "pageenterparam,group.name,ispreset,relyconfigitem,exportfiltersdesc_l,exportfilters,exportfilters_tag,"
            + "relyitementry.relyitem";
    private static final String BATCH_ADD_FILTER_CLOSE_ACTION = "batchaddfilterclose";
    /**
     * Page-cache key set to "sys" around bulk child-row deletion in intelligentAddRelyData, so
     * afterDeleteRow does not refresh after every single deletion.
     */
    private static final String SCHEME_ROW_DELETE = "schemeRowDelete";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("advcontoolbarap");
        this.addClickListeners(new String[]{RELY_CONFIG_ITEM, FILTER_TERM});
        EntryGrid entryGrid = this.getView().getControl(PACK_SCHEME_ENTRY);
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        //校验是否有批量打包的功能权限
        final boolean whetherBatchPack = CommonUtil.whetherBatchPack();
        if (!whetherBatchPack) {
            e.setCancel(true);
            e.setCancelMessage(CommonConstant.getBatchPackPerm());
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String itemsInfo = (String) formShowParameter.getCustomParam("itemsInfo");
        if (StringUtils.isNotEmpty(itemsInfo)) {
            // JSON.parse of an array text yields a list of ids; a literal "null" text returns
            // null, which the check below guards against.
            List<Object> items = (List<Object>) JSON.parse(itemsInfo);
            if (items != null) {
                DynamicObject[] configs = BusinessDataServiceHelper.load("ricc_configitems",
                        QUERYFIELDS, new QFilter[]{
                                new QFilter("id", "in", items)
                        });
                for (int i = 0; i < configs.length; i++) {
                    DynamicObject itemRow = configs[i];
                    // Row position i follows the order of the loaded array; false means each row
                    // is created at top level rather than under another row.
                    createRowAndSetVal(itemRow, i, false);
                }
                // Called once after all rows exist, so each row's dependency colour is judged
                // against the complete set of items.
                refreshItemRely();
            }
        }
        String selectData = (String) formShowParameter.getCustomParam("selectData");
        if (StringUtils.isNotEmpty(selectData)) {
            String noExportAllName = (String) getView().getFormShowParameter().getCustomParam("noExportAllName");
            if (StringUtils.isNotEmpty(noExportAllName)) {
                // noExportAllName is expected as a comma-terminated list; removing the last comma
                // turns "A,B," into "A,B" for the tip text.
                String tipsName = new StringBuilder(noExportAllName).deleteCharAt(noExportAllName.lastIndexOf(",")).toString();
                String tip = ResManager.loadKDString("%s数据类型暂不支持批量打包操作，请单独选择数据进行打包。",
                        "BatchPackSchemePlugin_34", "sys-ricc-platform", tipsName);
                getView().showTipNotification(tip);
            }
            addRelyDataFromTransfer(formShowParameter, selectData);
        }
    }

    /**
     * 传输包跳转打包方案带入规则的打包配置项
     */
    private void addRelyDataFromTransfer(FormShowParameter formShowParameter, String selectData) {
        String itemNumber = (String) formShowParameter.getCustomParam("itemNumber");
        ListSelectedRowCollection dataRows = ListSelectedRowCollection.deSerialize(selectData);
        DynamicObject item = BusinessDataServiceHelper.loadSingle("ricc_configitems", new QFilter[]{
                new QFilter("number", "=", itemNumber)});
        // Setting ITEM fires propertyChanged, which resets the row to filter selection and clears
        // manual data; that is why the ITEM_CHANGED flag wraps the set and the manual selection is
        // written only afterwards.
        getModel().createNewEntryRow(PACK_SCHEME_ENTRY, 0, null);
        getPageCache().put(ITEM_CHANGED, "sys");
        getModel().setValue(ITEM, item, 0);
        getPageCache().remove(ITEM_CHANGED);
        String relyItemName = getRelyItemNameStr(item);
        getModel().setValue(RELY_CONFIG_ITEM, relyItemName, 0);
        // No row index is given, so the value goes to the entry's current row, the row just
        // created. The MARK flag keeps this system set from reaching dataSelectionChanged.
        getPageCache().put(MARK_DATASELCTION, "sys");
        getModel().setValue(DATA_SELECTION, DataSelectWayEnum.MANUAL_SELECT_WAY.getVal());
        getPageCache().remove(MARK_DATASELCTION);
        // The page number is passed only so setManualSelectData can turn primary keys into Long
        // for ai_vchtemplate_configs.
        setManualSelectData(0, dataRows, item.getString(PAGE_NUMBER));
        DynamicObject schemeRow = getModel().getEntryRowEntity(PACK_SCHEME_ENTRY, 0);
        DynamicObject configItem = (DynamicObject) schemeRow.get(ITEM);
        DynamicObjectCollection relyItemEntry = configItem.getDynamicObjectCollection(RELYITEMENTRY);
        // Ids of non-null dependency items are collected and loaded in one cached call, because
        // createSubLevelRowAndSetVal looks up each dependency in this map by its primary key.
        List<Object> allRelyIds = new ArrayList<>(10);
        for (DynamicObject row : relyItemEntry) {
            DynamicObject rely = (DynamicObject) row.get(RELYITEM);
            if (rely == null) {
                continue;
            }
            allRelyIds.add(rely.getPkValue());
        }
        Map<Object, DynamicObject> allRelyItems = BusinessDataServiceHelper.loadFromCache(
                "ricc_configitems", new QFilter[]{new QFilter("id", "in", allRelyIds)});
        createSubLevelRowAndSetVal(allRelyItems, 0, schemeRow);
        TreeEntryGrid entryGrid = this.getControl(PACK_SCHEME_ENTRY);
        entryGrid.expandOne(0);

        // The dependency cell is disabled because its children were just created; refreshItemRely
        // below can enable it again if an exportable dependency is still missing from the grid.
        this.getView().setEnable(Boolean.FALSE, 0, new String[]{RELY_CONFIG_ITEM});
        refreshItemRely();
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        DynamicObjectCollection packEntry = getModel().getEntryEntity(PACK_SCHEME_ENTRY);
        for (int i = 0; i < packEntry.size(); i++) {
            DynamicObject item = packEntry.get(i);
            DynamicObject rowItem = (DynamicObject) item.get(ITEM);
            String relyItem = getRelyItemNameStr(rowItem);
            getModel().setValue(RELY_CONFIG_ITEM, relyItem, i);
            String exportFiltersDescMultilingual = ((OrmLocaleValue) getModel().getValue(FILTER_TERM_L, i)).getLocaleValue();
            getModel().setValue(FILTER_TERM, exportFiltersDescMultilingual, i);

        }
        refreshItemRely();
        // The derived sets above would otherwise mark a freshly loaded scheme as changed, and the
        // copy operation refuses to run on a changed form.
        getModel().setDataChanged(false);
    }

    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(PACK_SCHEME_ENTRY);
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject entryRow = entryEntity.get(i);
            DynamicObject itemConfig = (DynamicObject) entryRow.get(ITEM);
            String relyItemNameStr = getRelyItemNameStr(itemConfig);
            getModel().setValue(RELY_CONFIG_ITEM, relyItemNameStr, i);
            String exportFiltersDescMultilingual = ((OrmLocaleValue) getModel().getValue(FILTER_TERM_L, i)).getLocaleValue();
            getModel().setValue(FILTER_TERM, exportFiltersDescMultilingual, i);
        }
        refreshItemRely();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Sends the client a setColEditorProp call for the dependency column with the arguments
        // shown.
        IClientViewProxy clientViewProxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
        clientViewProxy.invokeControlMethod(PACK_SCHEME_ENTRY, "setColEditorProp", new Object[]{RELY_CONFIG_ITEM, "sx", Boolean.FALSE});
        DynamicObjectCollection packEntry = getModel().getEntryEntity(PACK_SCHEME_ENTRY);
        for (int i = 0; i < packEntry.size(); i++) {
            String dataSelection = (String) getModel().getValue(DATA_SELECTION, i);
            // Rows already on manual selection keep their filter cell read-only, as
            // selectMethodChangedClearData does when the way is switched.
            if (StringUtils.equals(dataSelection, DataSelectWayEnum.MANUAL_SELECT_WAY.getVal())) {
                this.getView().setEnable(Boolean.FALSE, i, new String[]{FILTER_TERM});
            }
        }
        // The startpack button follows SysParaUtil.canBatchPack; its tips are cleaned only when
        // the button is enabled.
        boolean canOneKeyPacket = SysParaUtil.canBatchPack();
        getView().setEnable(canOneKeyPacket, "startpack");
        List<String> cleanTipsKeyList = new ArrayList<>();
        if (canOneKeyPacket) {
            cleanTipsKeyList.add("startpack");
        }
        if (!cleanTipsKeyList.isEmpty()) {
            FormViewUtil.cleanButtonTips(cleanTipsKeyList, getView());
        }
        OperationStatus status = getView().getFormShowParameter().getStatus();
        // Copy is hidden while the scheme is new, matching the copy operation's rule that only a
        // saved scheme can be copied.
        if (status.equals(OperationStatus.ADDNEW)) {
            getView().setVisible(false, "bar_copy");
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if (StringUtils.equals(itemKey, "additem")) {
            openChooseItemF7Form();
        }
    }

    /**
     * 打开支持直接导库的配置项
     */
    private void openChooseItemF7Form() {
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setFormId("bos_templatetreelistf7");
        listShowParameter.setBillFormId("ricc_configitems");
        listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        listShowParameter.setShowTitle(false);
        StyleCss inlineStyleCss = new StyleCss();
        inlineStyleCss.setHeight("580");
        inlineStyleCss.setWidth("960");
        listShowParameter.getOpenStyle().setInlineStyleCss(inlineStyleCss);
        listShowParameter.setMultiSelect(true);
        listShowParameter.setLookUp(true);
        listShowParameter.setShowApproved(true);
        listShowParameter.setShowUsed(true);
        ListFilterParameter filterParameter = new ListFilterParameter();
        filterParameter.setFilter(new QFilter("canexportall", "=", Boolean.TRUE)
                .and(new QFilter("enable", "=", Boolean.TRUE)));
        listShowParameter.setListFilterParameter(filterParameter);
        CloseCallBack closeCallBack = new CloseCallBack(this, CHOOSE_ITEM);
        listShowParameter.setCloseCallBack(closeCallBack);
        getView().showForm(listShowParameter);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();
        ChangeData changeData = e.getChangeSet()[0];
        int rowIndex = changeData.getRowIndex();
        if (StringUtils.equals(fieldKey, ITEM)) {
            DynamicObject newItem = (DynamicObject) changeData.getNewValue();
            // A cleared item empties every derived column and disables the dependency cell, since
            // there is nothing left to resolve.
            if (newItem == null) {
                this.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{RELY_CONFIG_ITEM});
                getModel().setValue(RELY_CONFIG_ITEM, null, rowIndex);
                getModel().setValue(FILTER_TERM, null, rowIndex);
                getModel().setValue(FILTER_TERM_L, null, rowIndex);
                getModel().setValue(FILTER_TERM_STORE, null, rowIndex);
                getModel().setValue(FILTER_TERM_STORE_TAG, null, rowIndex);
            } else {
                // The item is reloaded from cache because the picked value may lack the dependency
                // entry and filter fields copied below.
                DynamicObject itemConfig = BusinessDataServiceHelper.loadSingleFromCache(newItem.getPkValue(),
                        "ricc_configitems");
                String relyItem = getRelyItemNameStr(itemConfig);
                getModel().setValue(RELY_CONFIG_ITEM, relyItem, rowIndex);
                getModel().setValue(FILTER_TERM, itemConfig.get("exportfiltersdesc_l"), rowIndex);
                getModel().setValue(FILTER_TERM_L, itemConfig.get("exportfiltersdesc_l"), rowIndex);
                getModel().setValue(FILTER_TERM_STORE, itemConfig.get(FILTER_TERM_STORE), rowIndex);
                getModel().setValue(FILTER_TERM_STORE_TAG, itemConfig.get(FILTER_TERM_STORE_TAG), rowIndex);
            }
            // Whatever the new item, the row returns to filter selection with manual data cleared.
            // The MARK flag stops the DATA_SELECTION change from reaching dataSelectionChanged and
            // its confirm dialog.
            this.getView().setEnable(Boolean.TRUE, rowIndex, new String[]{FILTER_TERM});
            //手动选择数据清空
            getPageCache().put(MARK_DATASELCTION, "sys");
            getModel().setValue(DATA_SELECTION, DataSelectWayEnum.FILTER_SELECT_WAY.getVal(), rowIndex);
            getPageCache().remove(MARK_DATASELCTION);
            getModel().setValue(MANUAL_SEL, null, rowIndex);
            getModel().setValue(MANUAL_SELECT_DATA_TAG, null, rowIndex);
            // Programmatic item sets from createRowAndSetVal and addRelyDataFromTransfer set this
            // flag so their caller refreshes once; the flag is always removed here so later user
            // edits refresh again.
            String itemChanged = getPageCache().get(ITEM_CHANGED);
            if (!StringUtils.equals(itemChanged, "sys")) {
                refreshItemRely();
            }
            getPageCache().remove(ITEM_CHANGED);
        } else if (StringUtils.equals(fieldKey, FILTER_TERM)) {
            // Clearing the filter text by hand also drops the multilingual text and both stored
            // condition values, so getEntryRowFilters then treats the row as unrestricted.
            if (StringUtils.isBlank(changeData.getNewValue())) {
                getModel().setValue(FILTER_TERM, null, rowIndex);
                getModel().setValue(FILTER_TERM_L, null, rowIndex);
                getModel().setValue(FILTER_TERM_STORE, null, rowIndex);
                getModel().setValue(FILTER_TERM_STORE_TAG, null, rowIndex);
            }
        } else if (StringUtils.equals(fieldKey, DATA_SELECTION)) {
            // Only user edits of the selection way go on to dataSelectionChanged; programmatic
            // sets wrapped in the MARK flag stop here.
            String markDataSelection = getPageCache().get(MARK_DATASELCTION);
            if (!StringUtils.equals(markDataSelection, "sys")) {
                String selection = (String) changeData.getNewValue();
                dataSelectionChanged(selection, rowIndex);
            }
        }
    }

    /**
     * Switches a row's data selection way. When the way being left holds no data, the switch
     * happens at once; otherwise a confirm dialog is shown and the cell is put back to its old
     * value until confirmCallBack applies the choice. The row index is parked in page cache for
     * that callback.
     */
    private void dataSelectionChanged(String selection, int rowIndex) {
        getPageCache().put("dataselectrow", String.valueOf(rowIndex));
        String filter = ResManager.loadKDString("过滤条件", "BatchPackSchemePlugin_0",
                "sys-ricc-platform", new Object[0]);
        String manual = ResManager.loadKDString("手工选择", "BatchPackSchemePlugin_1",
                "sys-ricc-platform", new Object[0]);
        if (StringUtils.equals(selection, DataSelectWayEnum.FILTER_SELECT_WAY.getVal())) {
            String manualSelectValue = (String) getModel().getValue(MANUAL_SELECT_DATA_TAG, rowIndex);
            // Switching to filter with an empty manual selection: FILTER_TERM is enabled,
            // MANUAL_SEL disabled and the manual fields cleared without asking.
            if (StringUtils.isEmpty(manualSelectValue)) {
                selectMethodChangedClearData(rowIndex, FILTER_TERM, MANUAL_SEL, MANUAL_SELECT_DATA_TAG);
                return;
            }
            // For example, row 2 holds picked records and the user picks filter: the cache holds
            // row "2" and type "filter", the dialog asks to confirm, and the cell goes back to
            // manual until Yes is pressed.
            getPageCache().put("dataselecttype", "filter");
            getView().showConfirm(
                    String.format(
                            ResManager.loadKDString("修改数据选择方式为“%1$s”，将清空%2$s数据，请确认是否切换？",
                                    "BatchPackSchemePlugin_2", "sys-ricc-platform"),
                            filter, manual), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(DATA_SELECT_ACTION, this));
            // Reverts the cell under the MARK flag so the revert does not re-enter this method.
            getPageCache().put(MARK_DATASELCTION, "sys");
            getModel().setValue(DATA_SELECTION, DataSelectWayEnum.MANUAL_SELECT_WAY.getVal(), rowIndex);
            getPageCache().remove(MARK_DATASELCTION);
        } else {
            String filterSelectValue = (String) getModel().getValue(FILTER_TERM, rowIndex);
            // Switching to manual with no filter text: the filter fields are cleared and disabled
            // and the manual cell is enabled showing the pending text.
            if (StringUtils.isEmpty(filterSelectValue)) {
                selectMethodChangedClearData(rowIndex, MANUAL_SEL, FILTER_TERM, FILTER_TERM_STORE);
                getModel().setValue(FILTER_TERM_STORE_TAG, null, rowIndex);
                // No row index is given, so the pending text lands on the entry's current row.
                getModel().setValue(MANUAL_SEL, ResManager.loadKDString("待选择",
                        "BatchPackSchemePlugin_3", "sys-ricc-platform", new Object[0]));
                return;
            }
            // Same confirm-and-revert path as above, in the manual direction; the cell is set back
            // to filter until the user confirms.
            getPageCache().put("dataselecttype", "manual");
            getView().showConfirm(
                    String.format(
                            ResManager.loadKDString("修改数据选择方式为“%1$s”，将清空%2$s数据，请确认是否切换？",
                                    "BatchPackSchemePlugin_2", "sys-ricc-platform"),
                            manual, filter), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(DATA_SELECT_ACTION, this));
            getPageCache().put(MARK_DATASELCTION, "sys");
            getModel().setValue(DATA_SELECTION, DataSelectWayEnum.FILTER_SELECT_WAY.getVal(), rowIndex);
            getPageCache().remove(MARK_DATASELCTION);

        }
    }

    /**
     * Builds a one-cell style list that colours the dependency cell of the given row; used with
     * COLOR_BLACK or COLOR_CANARY.
     */
    private List<CellStyle> setForeColor(String color, int index) {
        List<CellStyle> cellStyles = new ArrayList<>();
        CellStyle cellStyle = new CellStyle();
        cellStyle.setFieldKey(RELY_CONFIG_ITEM);
        cellStyle.setRow(index);
        cellStyle.setForeColor(color);
        cellStyles.add(cellStyle);
        return cellStyles;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String opKey = operate.getOperateKey();
        if (StringUtils.equals("startpack", opKey)) {
            // startpack checks run in this order and stop at the first failure: non-empty entry,
            // every row has an item, filter rows within the size limit, scheme enabled,
            // permission, no pack task running, manual selections still exist, import template
            // switch. Empty item rows are rejected before the limit check because that check
            // dereferences each row's item.
            DynamicObjectCollection packSchemeEntry = getModel().getEntryEntity(PACK_SCHEME_ENTRY);
            if (packSchemeEntry.isEmpty()) {
                getView().showTipNotification(ResManager.loadKDString("请先在配置信息分录选择需要打包的配置项。",
                        "BatchPackSchemePlugin_5", "sys-ricc-platform", new Object[0]));
                args.setCancel(true);
                return;
            }
            //对分录里边是否存在空数据进行一个校验
            if (entryDataIsEmpty(packSchemeEntry)) {
                args.setCancel(true);
                return;
            }
            if (!validateDataLimitAndShowTip(packSchemeEntry)) {
                args.setCancel(true);
                return;
            }
            // An enable value of "0" means the scheme is disabled.
            String enable = (String) getModel().getValue("enable");
            if (StringUtils.equals(enable, "0")) {
                getView().showTipNotification(ResManager.loadKDString("禁用的方案不允许执行打包，请先启用。",
                        "BatchPackSchemePlugin_6", "sys-ricc-platform", new Object[0]));
                args.setCancel(true);
                return;
            }
            if (!isHasPermAndShowTip()) {
                args.setCancel(true);
                return;
            }
            if (isExecutingAndShowTip()) {
                args.setCancel(true);
                return;
            }
            if (!manualDataCheck()) {
                args.setCancel(true);
                return;
            }
            //检查全量导入模版中含内码开关是否已打开
            if (!isOpenImportTemplateCheck()) {
                getView().showErrorNotification(ResManager.loadKDString("没有打开全量导入模板包含内码开关，请先到“公共设置>参数配置>系统参数>公共参数 ”打开全量导入模板包含内码开关。",
                        "BatchPackSchemePlugin_19", "sys-ricc-platform", new Object[0]));
                args.setCancel(true);
                return;
            }

            // Rows whose config item carries transfer tips are passed on so the packet dialog can
            // show them and size itself.
            LinkedHashMap<String, String> transTipMap = getTransTipMap(packSchemeEntry);
            openFastAddPacket(transTipMap);
        } else if (StringUtils.equals("viewlog", opKey)) {
            // The log form is told whether the scheme number already exists in saved schemes along
            // with the number itself.
            String schemeNumber = (String) getModel().getValue("number");
            boolean schemeIsSave = schemeIsSave(schemeNumber);
            openPacketLogForm(schemeNumber, schemeIsSave);
        } else if (StringUtils.equals("viewpacket", opKey)) {
            ListShowParameter showParameter = new ListShowParameter();
            showParameter.setFormId("bos_list");
            showParameter.setBillFormId("ricc_datapacket");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            getView().showForm(showParameter);
        } else if (StringUtils.equals("datapreview", opKey)) {
            // Preview works on the grid's focused row; getFormConfigByEntryItem already shows its
            // own tip when it returns null.
            int rowKey = getEntryOperationRowKey();
            FormConfig listFormConfig = getFormConfigByEntryItem(rowKey);
            if (listFormConfig == null) {
                args.setCancel(true);
                return;
            }
            String entityNumber = listFormConfig.getEntityTypeId();
            // Entities listed here are refused for preview.
            boolean forbiddenPreview = StringUtils.equals(entityNumber, "botp_crlist")
                    || StringUtils.equals(entityNumber, "bos_manageprinttpl")
                    || StringUtils.equals(entityNumber, "botp_wrlistcheckin")
                    || StringUtils.equals(entityNumber, "perm_role")
                    || StringUtils.equals(entityNumber, "gl_initbalance") ;
            if (forbiddenPreview) {
                getView().showTipNotification(ResManager.loadKDString("该配置项暂不支持数据预览。",
                        "BatchPackSchemePlugin_7", "sys-ricc-platform", new Object[0]));
                args.setCancel(true);
                return;
            }
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
            String number = null;
            String name = null;
            // Base data exposes separate number and name properties; for bills both take the bill
            // number property. Preview needs at least one of them.
            if (entityType instanceof BasedataEntityType) {
                BasedataEntityType basedataEntityType = (BasedataEntityType) entityType;
                number = basedataEntityType.getNumberProperty();
                name = basedataEntityType.getNameProperty();
            } else if (entityType instanceof BillEntityType) {
                BillEntityType billEntityType = (BillEntityType) entityType;
                number = billEntityType.getBillNo();
                name = billEntityType.getBillNo();
            }
            if (StringUtils.isBlank(number) && StringUtils.isBlank(name)) {
                getView().showTipNotification(ResManager.loadKDString("该配置项的配置表单实体没有编码和名称，暂不支持数据预览。",
                        "BatchPackSchemePlugin_33", "sys-ricc-platform", new Object[0]));
                args.setCancel(true);
                return;
            }
            dataPreview(args);
        } else if (StringUtils.equals("copy", opKey)) {
            // Copy is allowed only when the form has no unsaved changes.
            boolean isChanged = getModel().getDataChanged();
            if (isChanged) {
                getView().showTipNotification(ResManager.loadKDString("请先保存方案",
                        "BatchPackSchemePlugin_4", "sys-ricc-platform", new Object[0]));
                args.setCancel(true);
            }
        } else if (StringUtils.equals(INTELLIGENTADDRELYDATA, opKey)) {
            // whetherSmartAddData validates the selected rows and shows its own message; the real
            // work runs in confirmCallBack once the user confirms the dialog.
            if (!whetherSmartAddData()) {
                args.setCancel(true);
                return;
            }
            getView().showConfirm(ResManager.loadKDString("智能添加依赖将根据依赖关系自动创建配置子分录和选择依赖数据（无实体特殊配置暂不支持自动勾选数据）。会清空目前已选依赖分录数据，请确认是否添加。",
                    "BatchPackSchemePlugin_24", "sys-ricc-platform", new Object[0]), MessageBoxOptions.OKCancel
                    , new ConfirmCallBackListener(INTELLIGENTADDRELYDATA, this));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String opKey = args.getOperateKey();
        // Moving rows changes row indexes, so the per-row dependency styles are applied again.
        if (StringUtils.equals("moveentryup", opKey) || StringUtils.equals("moveentrydown", opKey)) {
            refreshItemRely();
        } else if (StringUtils.equals("batchaddfilter", opKey)) {
            // Collects ids of every row that has an item and hands them to the batch-add-filter
            // dialog as JSON; its result arrives in the BATCH_ADD_FILTER_CLOSE_ACTION branch of
            // closedCallBack.
            List<Object> itemIdList = new ArrayList<>(10);
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(PACK_SCHEME_ENTRY);
            for (DynamicObject rowData : entryEntity) {
                DynamicObject configItem = rowData.getDynamicObject(ITEM);
                if (configItem != null) {
                    itemIdList.add(configItem.get("id"));
                }
            }
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("ricc_batchaddfilter");
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setCustomParam("itemIdList", JSON.toJSONString(itemIdList));
            formShowParameter.setCloseCallBack(new CloseCallBack(this, BATCH_ADD_FILTER_CLOSE_ACTION));
            this.getView().showForm(formShowParameter);
        }

    }

    /**
     * 校验数据限制条数是否超过最大值,如果超过需要提示配置人员
     *
     * @param packSchemeEntry 方案分录数据
     * @return {@code true} 不需要提示 ,{@code false}  需要提示并取消按钮事件
     */
    private boolean validateDataLimitAndShowTip(DynamicObjectCollection packSchemeEntry) {
        // Only filter-selection rows are counted: each row's filter is resolved and all matching
        // primary keys are queried with no row limit. For example, with a limit of 5000 and row
        // seq 3 matching 6000 records, seqs is [3] and the tip names 5000 and [3].
        int packDataLimit = SysParaUtil.getPackDataLimit();
        List<Integer> seqs = new ArrayList<>();
        for (DynamicObject entry : packSchemeEntry) {
            String dataSelectWay = entry.getString(DATA_SELECTION);
            if (DataSelectWayEnum.FILTER_SELECT_WAY.getVal().equals(dataSelectWay)) {
                DynamicObject item = entry.getDynamicObject(ITEM);
                DynamicObject dbItem = QueryServiceHelper.queryOne("ricc_configitems",
                        "page,page.number,page.basedatafield.number", new QFilter("id", "=", item.getPkValue()).toArray());
                String entityNumber = dbItem.getString("page.basedatafield.number");
                // Voucher template configs are counted against ai_vchtemplate, the entity that
                // holds their data.
                entityNumber = getVchTemplateEntity(entityNumber);
                int seq = entry.getInt("seq");
                // seq is 1-based while getEntryRowFilters takes a row index, hence seq - 1. A null
                // filter means no restriction, so every record of the entity is counted.
                QFilter qFilter = getEntryRowFilters(seq - 1, entityNumber);
                List<Object> pks = QueryServiceHelper.queryPrimaryKeys(entityNumber,
                        qFilter == null ? null : qFilter.toArray(), null, -1);
                if (pks.size() > packDataLimit) {
                    seqs.add(seq);
                }
            }
        }
        if (!seqs.isEmpty()) {
            String msg = ResManager.loadKDString("添到传输包失败，为保障系统稳定性，单次添加传输数据数量不得超过%1$s条，"
                    + "请调整第%2$s行选择数据或联系管理员在（参数设置）中调整限制。", "BatchPackSchemePlugin_31",
                    "sys-ricc-platform", new Object[0]);
            getView().showTipNotification(String.format(msg, packDataLimit, seqs), 7000);
            return false;
        }
        return true;
    }

    /**
     * Returns true and shows a tip when some rows have no config item; row numbers are 1-based.
     * For example, empty rows at indexes 0 and 2 give "1,3".
     */
    private boolean entryDataIsEmpty(DynamicObjectCollection packSchemeEntry) {
        boolean result = false;
        StringBuilder entryDataIsEmptyRow = new StringBuilder();
        for (int i = 0; i < packSchemeEntry.size(); i++) {
            int row = i;
            DynamicObject itemRow = packSchemeEntry.get(i);
            DynamicObject item = (DynamicObject) itemRow.get(ITEM);
            if (item == null) {
                row++;
                entryDataIsEmptyRow.append(row).append(',');
            }
        }
        if (entryDataIsEmptyRow.length() > 0) {
            entryDataIsEmptyRow.deleteCharAt(entryDataIsEmptyRow.lastIndexOf(","));
            String tip = ResManager.loadKDString("方案分录第%s行数据为空，请先选择数据。",
                    "BatchPackSchemePlugin_29", "sys-ricc-platform", new Object[0]);
            getView().showTipNotification(String.format(tip, entryDataIsEmptyRow));
            result = true;
        }
        return result;
    }

    /**
     * Smart add needs at least one selected row, and each selected row must use manual selection,
     * hold picked data and have dependencies. Failing rows are grouped by reason into one message,
     * and any message means false.
     */
    private boolean whetherSmartAddData() {
        boolean result = true;
        TreeEntryGrid entryGrid = (TreeEntryGrid) this.getView().getControl(PACK_SCHEME_ENTRY);
        int[] selectRows = entryGrid.getSelectRows();
        StringBuilder msg = new StringBuilder();
        if (selectRows.length <= 0) {
            msg.append(ResManager.loadKDString("请先在配置信息分录选择配置项。",
                    "BatchPackSchemePlugin_25", "sys-ricc-platform", new Object[0]));
        } else {
            DynamicObjectCollection entityData = getModel().getEntryEntity(PACK_SCHEME_ENTRY);
            StringBuilder notManualSelection = new StringBuilder();
            StringBuilder notData = new StringBuilder();
            StringBuilder notRelyRow = new StringBuilder();
            for (int row : selectRows) {
                DynamicObject packRow = entityData.get(row);
                String dataSelection = (String) packRow.get(DATA_SELECTION);
                // Row numbers are shifted to 1-based for the message; row is the loop variable, so
                // this does not affect the indexes read later.
                if (StringUtils.equals(DataSelectWayEnum.FILTER_SELECT_WAY.getVal(), dataSelection)) {
                    row++;
                    notManualSelection.append(row).append(',');
                } else {
                    String manualSelectTag = packRow.getString(MANUAL_SELECT_DATA_TAG);
                    if (StringUtils.isBlank(manualSelectTag)) {
                        row++;
                        notData.append(row).append(',');
                    } else {
                        DynamicObject itemConfig = (DynamicObject) packRow.get(ITEM);
                        List<Object> relyPkList = getAllRelyPkList(itemConfig);
                        if (relyPkList.isEmpty()) {
                            row++;
                            notRelyRow.append(row).append(',');
                        }
                    }
                }
            }
            if (notManualSelection.length() > 0) {
                notManualSelection.deleteCharAt(notManualSelection.lastIndexOf(","));
                msg.append(String.format(ResManager.loadKDString("第%s行的数据选择方式为过滤条件选择，请切换为手工选择并选择数据。",
                        "BatchPackSchemePlugin_26", "sys-ricc-platform", new Object[0]), notManualSelection));
            }

            if (notData.length() > 0) {
                notData.deleteCharAt(notData.lastIndexOf(","));
                msg.append(String.format(ResManager.loadKDString("第%s行未选择数据，请选择数据。",
                        "BatchPackSchemePlugin_27", "sys-ricc-platform", new Object[0]), notData));
            }

            if (notRelyRow.length() > 0) {
                notRelyRow.deleteCharAt(notRelyRow.lastIndexOf(","));
                msg.append(String.format(ResManager.loadKDString("第%s行无依赖配置项，无需智能添加依赖数据。",
                        "BatchPackSchemePlugin_28", "sys-ricc-platform", new Object[0]), notRelyRow));
            }
        }
        if (StringUtils.isNotBlank(msg)) {
            result = false;
            getView().showMessage(msg.toString());
        }
        return result;
    }

    /**
     * 导入模版中含内码开关是否已打开：
     * 如果有配置项的导入方式为：excel，则必须要开启全量导入模板中包含内码全局设置
     */
    private boolean isOpenImportTemplateCheck() {

        boolean openImportTemplateId = isOpenImportTemplateId();
        if (openImportTemplateId) {
            return true;
        }

        DynamicObjectCollection packEntity = getModel().getDataEntity(true).getDynamicObjectCollection(PACK_SCHEME_ENTRY);
        for (DynamicObject item : packEntity) {
            DynamicObject itemConfig = (DynamicObject) item.get("item");
            String type = itemConfig.getString("importtype");
            if ("excel".equals(type)) {
                return false;
            }
        }
        return true;
    }

    private boolean isOpenImportTemplateId() {
        // A missing public parameter counts as switched off.
        Object importtrmplatehasid = SystemParamServiceHelper.loadPublicParameterFromCache("importtrmplatehasid");
        if (importtrmplatehasid != null) {
            return (Boolean) importtrmplatehasid;
        } else {
            return false;
        }
    }

    /**
     * 判断方案是否保存过
     */
    private boolean schemeIsSave(String schemeNumber) {
        // True when a saved scheme with this number exists; the log form receives this with the
        // number.
        return QueryServiceHelper.exists("ricc_packscheme", new QFilter("number", "=", schemeNumber).toArray());
    }

    /**
     * Turns a row's manual selection JSON into primary keys of the type the data entity uses. Keys
     * are stored as JSON strings, so for a long key {"1001":"A01"} yields [1001L], while a varchar
     * key stays "1001". Empty text or an empty object gives an empty list; any other key type
     * raises RiccBizException naming the entity.
     */
    private List<Object> getManualSelectedPks(int rowIndex) {
        String dataStr = (String) getModel().getValue(MANUAL_SELECT_DATA_TAG, rowIndex);
        if (StringUtils.isEmpty(dataStr)) {
            return new ArrayList<>();
        }
        JSONObject selectDatas = JSON.parseObject(dataStr);
        if (selectDatas.isEmpty()) {
            return new ArrayList<>();
        }
        DynamicObjectCollection packEntity = getModel().getEntryEntity(PACK_SCHEME_ENTRY);
        DynamicObject row = packEntity.get(rowIndex);
        DynamicObject item = row.getDynamicObject(ITEM);
        DynamicObject itemOne = QueryServiceHelper.queryOne("ricc_configitems",
                "id,page.basedatafield.number", new QFilter("id", "=", item.getPkValue()).toArray());
        String entityNumber = itemOne.getString("page.basedatafield.number");
        entityNumber = getVchTemplateEntity(entityNumber);
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        ISimpleProperty primaryKey = dataEntityType.getPrimaryKey();
        if (primaryKey instanceof LongProp) {
            return selectDatas.keySet().stream().<Object>map(Long::parseLong).collect(Collectors.toList());
        } else if (primaryKey instanceof VarcharProp) {
            return new ArrayList<>(selectDatas.keySet());
        } else {
            String msgTpl = ResManager.loadKDString("配置项“%s”的主键数据类型不符合苍穹的规范，请修改主键的数据类型为long或者varchar。"
                    , "BatchPackSchemePlugin_32", "sys-ricc-platform", new Object[0]);
            throw new RiccBizException(String.format(msgTpl, entityNumber));
        }
    }

    private void dataPreview(BeforeDoOperationEventArgs args) {
        // Opens a modal single-select list of the row's entity restricted to the row's resolved
        // filter. The filter is passed both as list filters and, serialized, as the custom
        // parameter "filter" for the preview list plugin named below.
        int rowKey = getEntryOperationRowKey();
        FormConfig listFormConfig = getFormConfigByEntryItem(rowKey);
        if (listFormConfig == null) {
            args.setCancel(true);
            return;
        }
        String entityNumber = listFormConfig.getEntityTypeId();
        QFilter filters = getEntryRowFilters(rowKey, entityNumber);
        // A null filter means no restriction, so an empty filter array is passed rather than one
        // built from null.
        QFilter[] filtersArr = filters == null ? new QFilter[0] : filters.toArray();
        String f7ListFormId = listFormConfig.getF7ListFormId();
        Map<String, Object> customParams = new HashMap<>(2);
        if (filters != null) {
            customParams.put("filter", filters.toSerializedString());
        }
        ListShowParameter listShowParameter = ShowParameterUtil.listShowParameter(entityNumber, f7ListFormId, ShowType.Modal,
                customParams, Arrays.asList(filtersArr), "",
                "kd.bd.gbs.plugin.imsc.ricc.form.f7ext.DataPreviewListPlugin");
        listShowParameter.setMultiSelect(false);
        listShowParameter.setShowApproved(false);
        listShowParameter.setF7Style(0);
        DynamicObject itemConfig = (DynamicObject) getModel().getValue("item", rowKey);
        // The config item's page entry parameter is applied to the list so it opens the way the
        // item's page does.
        String pageParam = (String) itemConfig.get("pageenterparam");
        ShowParameterUtil.setPageEnterParam(listShowParameter, pageParam);
        StyleCss style = new StyleCss();
        style.setWidth("1000");
        style.setHeight("600");
        listShowParameter.getOpenStyle().setInlineStyleCss(style);
        listShowParameter.setShowTitle(false);
        listShowParameter.setLookUp(true);
        listShowParameter.setCustomParam("entityNumber", entityNumber);
        getView().showForm(listShowParameter);
    }

    /**
     * Resolves the QFilter that selects a row's data. Filter way: the stored CRCondition JSON is
     * built against the entity; empty text gives null, meaning all records. Manual way: id in the
     * picked keys, and with nothing picked id in an empty set, which matches no record.
     */
    private QFilter getEntryRowFilters(int rowIndex, String entityNumber) {
        QFilter filter;
        String dataSelectMethod = (String) getModel().getValue(DATA_SELECTION, rowIndex);
        if (DataSelectWayEnum.FILTER_SELECT_WAY.getVal().equals(dataSelectMethod)) {
            String filterStr = (String) getModel().getValue(FILTER_TERM_STORE_TAG, rowIndex);
            if (StringUtils.isEmpty(filterStr)) {
                filter = null;
            } else {
                CRCondition crCondition = SerializationUtils.fromJsonString(filterStr, CRCondition.class);
                FilterBuilder fb = new FilterBuilder(EntityMetadataCache.getDataEntityType(entityNumber), crCondition.getFilterCondition());
                fb.buildFilter();
                filter = fb.getQFilter();
            }
        } else {
            String selectData = (String) getModel().getValue(MANUAL_SELECT_DATA_TAG, rowIndex);
            if (StringUtils.isEmpty(selectData)) {
                filter = new QFilter("id", "in", new Object[0]);
            } else {
                List<Object> ids = getManualSelectedPks(rowIndex);
                filter = new QFilter("id", "in", ids);
            }
        }
        // Bill type data is always narrowed further by BillTypeHelper, either as the whole filter
        // or joined to the existing one with and.
        if (StringUtils.equals("bos_billtype", entityNumber)) {
            if (filter == null) {
                filter = BillTypeHelper.getFilter();
            } else {
                filter.and(BillTypeHelper.getFilter());
            }
        }
        return filter;
    }

    private int getEntryOperationRowKey() {
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl(PACK_SCHEME_ENTRY);
        // Row operations act on the grid's focus row, which can differ from the model's current
        // row.
        return entryGrid.getEntryState().getFocusRow();
    }

    /**
     * Finds the list form config used to show a row's data. It returns null after a tip when the
     * row has no item, the item's entity is empty or gl_initbalance, the entity is not a bill
     * entity type, or no list config exists. The returned config carries the resolved entity
     * number in entityTypeId, which callers read back.
     */
    private FormConfig getFormConfigByEntryItem(int rowKey) {
        Object selectRowItem = getModel().getValue(ITEM, rowKey);
        if (selectRowItem == null) {
            getView().showTipNotification(ResManager.loadKDString("请先选择配置项",
                    "BatchPackSchemePlugin_8", "sys-ricc-platform", new Object[0]));
            return null;
        }
        DynamicObject rowItem = (DynamicObject) selectRowItem;
        Object itemId = rowItem.getPkValue();
        DynamicObject dbItem = QueryServiceHelper.queryOne("ricc_configitems",
                "page,page.number,page.basedatafield.number", new QFilter("id", "=", itemId).toArray());
        String entityNumber = dbItem.getString("page.basedatafield.number");
        String showMessage = ResManager.loadKDString("该配置项暂不支持手工选择和数据预览，请通过选择过滤条件打包或单独传输。",
                "BatchPackSchemePlugin_9", "sys-ricc-platform", new Object[0]);
        boolean isManualSelect = StringUtils.equals(entityNumber, "gl_initbalance");
        if (StringUtils.isEmpty(entityNumber) || isManualSelect) {
            getView().showTipNotification(showMessage);
            return null;
        }
        entityNumber = getVchTemplateEntity(entityNumber);
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        boolean isBillEntityType = entityType instanceof BillEntityType;
        if (!isBillEntityType) {
            getView().showTipNotification(showMessage);
            return null;
        }
        FormConfig listFormConfig = FormMetadataCache.getListFormConfig(entityNumber);
        if (listFormConfig == null) {
            getView().showTipNotification(showMessage);
            return null;
        }
        // al_rule_setting data is listed with the tree list form instead of its configured one.
        if (StringUtils.equals("al_rule_setting", entityNumber)) {
            listFormConfig.setF7ListFormId("bos_treelistf7");
        }
        listFormConfig.setEntityTypeId(entityNumber);
        return listFormConfig;
    }

    /**
     * 手动选择每一条明细数据：
     * 数据如果被删除了，则需要提醒用户然后清理已删除的数据
     *
     * @return {@code true} 检查通过 ，{@code false}  检查未通过
     */
    private boolean manualDataCheck() {
        DynamicObjectCollection packEntity = getModel().getEntryEntity(PACK_SCHEME_ENTRY);
        for (int i = 0; i < packEntity.size(); i++) {
            DynamicObject item = packEntity.get(i);
            String dataSelectWay = item.getString(DATA_SELECTION);
            if (StringUtils.equals(dataSelectWay, DataSelectWayEnum.MANUAL_SELECT_WAY.getVal())) {
                String manualSelectData = (String) item.get(MANUAL_SELECT_DATA_TAG);
                if (StringUtils.isEmpty(manualSelectData)) {
                    getView().showTipNotification(String.format(ResManager.loadKDString("第%s行数据选择方式为“手工选择”，请先选择数据。",
                            "BatchPackSchemePlugin_10", "sys-ricc-platform", new Object[0]), i + 1));
                    return false;
                }
                JSONObject selectDatas = JSON.parseObject(manualSelectData);
                List<Object> selectDataPks = getManualSelectedPks(i);
                QFilter filter = new QFilter("id", "in", selectDataPks);
                DynamicObject itemConfig = (DynamicObject) item.get("item");
                itemConfig = QueryServiceHelper.queryOne("ricc_configitems",
                        "page,page.number,page.basedatafield.number", new QFilter("id", "=", itemConfig.getPkValue()).toArray());
                String entityName = itemConfig.getString("page.basedatafield.number");
                entityName = getVchTemplateEntity(entityName);
                // Existence is checked for all picked keys.
                List<Object> queryPrimaryKeys = QueryServiceHelper.queryPrimaryKeys(entityName, filter.toArray(), null, -1);
                List<Object> notExist = selectDataPks.stream().filter(pk -> !queryPrimaryKeys.contains(pk)).collect(Collectors.toList());
                if (!notExist.isEmpty()) {
                    StringBuilder notExistNumber = new StringBuilder();
                    for (Object id : notExist) {
                        // The missing record's number is read before its key is removed from the
                        // selection.
                        notExistNumber.append(selectDatas.getString(String.valueOf(id))).append(',');
                        selectDatas.remove(id.toString());
                    }
                    notExistNumber.deleteCharAt(notExistNumber.lastIndexOf(","));
                    // When nothing remains, the row falls back to the pending text and an empty
                    // selection instead of storing an empty object.
                    if (selectDatas.size() > 0) {
                        String msg = ResManager.loadKDString("已选%d条", "BatchPackSchemePlugin_11", "sys-ricc-platform", new Object[0]);
                        getModel().setValue(MANUAL_SEL, String.format(msg, queryPrimaryKeys.size()), i);
                        String dataStr = JSON.toJSONString(selectDatas);
                        getModel().setValue(MANUAL_SELECT_DATA_TAG, dataStr, i);
                    } else {
                        getModel().setValue(MANUAL_SEL, ResManager.loadKDString("待选择",
                                "BatchPackSchemePlugin_3", "sys-ricc-platform", new Object[0]), i);
                        getModel().setValue(MANUAL_SELECT_DATA_TAG, null, i);
                    }
                    getView().showTipNotification(String.format(ResManager.loadKDString("第%1$s行配置项已选编码为“%2$s”的数据发生变化，请重新选择数据后再批量打包/保存方案。",
                            "BatchPackSchemePlugin_12", "sys-ricc-platform", new Object[0]), i + 1, notExistNumber));
                    return false;
                }
            }
        }
        return true;
    }

    private boolean isExecutingAndShowTip() {
        // The task key "onekey_packet_task" is the same one handed to the one-key pack form in
        // closedCallBack, so only one batch pack runs at a time.
        if (TaskSerailHelper.taskExist("onekey_packet_task")) {
            getView().showTipNotification(ResManager.loadKDString("已经有任务在执行批量打包了，请等待任务执行结束之后再发起。",
                    "BatchPackSchemePlugin_13", "sys-ricc-platform", new Object[0]));
            return true;
        }
        return false;
    }

    private boolean isHasPermAndShowTip() {
        // Checks the current user's specific permission item on ricc_configitems in the ricc app.
        PermissionService permissionService = (PermissionService) ServiceFactory.getService(PermissionService.class);
        boolean hasPerm = permissionService.hasSpecificPerm(RequestContext.get().getCurrUserId(), "ricc",
                "ricc_configitems", "2EQ14YWDAHC7");
        if (!hasPerm) {
            getView().showTipNotification(ResManager.loadKDString("您没有批量打包的功能权限，请联系管理员处理。",
                    "BatchPackSchemePlugin_14", "sys-ricc-platform", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * Maps item name to transfer tips for rows whose item has non-empty tips; row order is kept,
     * and two rows with the same item name keep the later tips.
     */
    private LinkedHashMap<String, String> getTransTipMap(DynamicObjectCollection packSchemeEntry) {
        LinkedHashMap<String, String> transTipMap = new LinkedHashMap<>(16);
        for (DynamicObject dynamicObject : packSchemeEntry) {
            DynamicObject item = dynamicObject.getDynamicObject("item");
            String itemName = item.getString("name");
            String transTips = item.getString("transtips");
            if (StringUtils.isNotEmpty(transTips)) {
                transTipMap.put(itemName, transTips);
            }
        }
        return transTipMap;
    }

    /**
     * Opens the modal packet-creation dialog, defaulting the packet name to the scheme name, or to
     * the batch-pack text when the name is blank. The dialog is 268px high without tips and 510px
     * with them, and its result returns through the addPacketClose callback.
     */
    private void openFastAddPacket(Map<String, String> transTipMap) {
        OrmLocaleValue localeValue = (OrmLocaleValue) getModel().getValue("name");
        String schemeName = localeValue.getLocaleValue();
        FormShowParameter formShowParameter = new FormShowParameter();
        if (StringUtils.isBlank(schemeName)) {
            schemeName = ResManager.loadKDString("批量打包", "BatchPackSchemePlugin_30", "sys-ricc-platform", new Object[0]);
        }
        StyleCss style = new StyleCss();
        if (transTipMap == null || transTipMap.isEmpty()) {
            style.setHeight("268px");
        } else {
            style.setHeight("510px");
            formShowParameter.getOpenStyle().setInlineStyleCss(style);
        }
        formShowParameter.getOpenStyle().setInlineStyleCss(style);
        formShowParameter.setCustomParam("transtips", SerializationUtils.toJsonString(transTipMap));
        formShowParameter.setCustomParam("schemeName", schemeName);
        formShowParameter.setFormId("ricc_fastaddpacket");
        formShowParameter.setSendToClient(true);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "addPacketClose"));
        getView().showForm(formShowParameter);
    }

    /**
     * 创建打包日志弹窗并传递相关参数
     *
     * @param schemeNumber 方案编码
     * @param schemeIsSave 方案是否保存
     */
    private void openPacketLogForm(String schemeNumber, boolean schemeIsSave) {
        // Opens the log list in a new main tab for this scheme.
        ListShowParameter showParam = ShowParameterUtil.listShowParameter("ricc_log", "bos_list",
                ShowType.MainNewTabPage, null, null, null, null);
        showParam.setCustomParam("isleachschemebumber", schemeIsSave);
        showParam.setCustomParam("packschemenumber", schemeNumber);
        String pageId = getView().getFormShowParameter().getRootPageId();
        // The page id joins the scheme number and the root page id, so each scheme gets its own
        // fixed id within the root page.
        showParam.setPageId(schemeNumber + pageId);
        String parentPageId = ShowParameterUtil.getParentPageId(getView());
        showParam.setParentPageId(parentPageId);
        getView().showForm(showParam);
    }

    /**
     * Stores picked list rows as a row's manual selection. The first row decides which text is
     * kept: bill number when present, number when present (number wins), otherwise a single space.
     * For example, one row with key 10 and number "X" stores {"10":"X"} and shows one selected.
     */
    private void setManualSelectData(int rowIndex, ListSelectedRowCollection selectedRows, String entityNumber) {
        String numberField = null;
        int size = selectedRows.size();
        if (size > 0) {
            ListSelectedRow row = selectedRows.get(0);
            if (StringUtils.isNotEmpty(row.getBillNo())) {
                numberField = "billno";
            }
            if (StringUtils.isNotEmpty(row.getNumber())) {
                numberField = "number";
            }
        }
        Map<Object, String> dataIdNumberMaps = new HashMap<>(size);
        if ("number".equals(numberField)) {
            // Voucher template config keys are stored as Long so they line up with the long keys
            // produced by getManualSelectedPks.
            if (StringUtils.equals(entityNumber, "ai_vchtemplate_configs")) {
                selectedRows.forEach(row -> dataIdNumberMaps.put(Long.parseLong(String.valueOf(row.getPrimaryKeyValue())), row.getNumber()));
            } else {
                selectedRows.forEach(row -> dataIdNumberMaps.put(row.getPrimaryKeyValue(), row.getNumber()));
            }
        } else if ("billno".equals(numberField)) {
            selectedRows.forEach(row -> dataIdNumberMaps.put(row.getPrimaryKeyValue(), row.getBillNo()));
        } else {
            selectedRows.forEach(row -> dataIdNumberMaps.put(row.getPrimaryKeyValue(), " "));
        }
        String dataStr = JSON.toJSONString(dataIdNumberMaps);
        getModel().setValue(MANUAL_SEL, String.format(ResManager.loadKDString("已选%d条",
                "BatchPackSchemePlugin_11", "sys-ricc-platform", new Object[0]), size), rowIndex);
        getModel().setValue(MANUAL_SELECT_DATA_TAG, dataStr, rowIndex);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String controlKey = control.getKey();
        if (StringUtils.equals(FILTER_TERM, controlKey)) {
            // Both cell clicks act on the model's current row of the scheme entry.
            int row = getModel().getEntryCurrentRowIndex(PACK_SCHEME_ENTRY);
            DynamicObject item = (DynamicObject) getModel().getValue(ITEM, row);
            if (item == null) {
                getView().showTipNotification(ResManager.loadKDString("请先选择配置项",
                        "BatchPackSchemePlugin_8", "sys-ricc-platform", new Object[0]));
                return;
            }
            DynamicObject configItem = BusinessDataServiceHelper.loadSingleFromCache(item.getPkValue(),
                    "ricc_configitems");
            // The condition editor is built on the item's data entity (voucher template configs
            // map to ai_vchtemplate), using a property tree of that entity. The existing condition
            // JSON is passed in, and the edited one comes back as filtereditaction.
            String formId = configItem.getString("page.basedatafield.number");
            formId = getVchTemplateEntity(formId);
            String conditionJson = (String) getModel().getValue(FILTER_TERM_STORE_TAG, row);
            MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(formId);
            TreeNode treeNode = FormTreeBuilder.buildDynamicPropertyTree(dataEntityType, null);
            String flsNodes = SerializationUtils.toJsonString(treeNode);
            OpenFilterFormUtil.showConditionForm(getView(), conditionJson, formId, flsNodes,
                    getPluginName(), "filtereditaction");
        } else if (StringUtils.equals(RELY_CONFIG_ITEM, controlKey)) {
            // ISPRESET is a header field, so a preset scheme blocks dependency changes on every
            // row.
            boolean isPreset = (boolean) getModel().getValue(ISPRESET);
            if (isPreset) {
                getView().showTipNotification(ResManager.loadKDString("预置数据不允许修改",
                        "BatchPackSchemePlugin_15", "sys-ricc-platform", new Object[0]));
                return;
            }
            DynamicObjectCollection packEntity = getModel().getDataEntity(true).getDynamicObjectCollection(PACK_SCHEME_ENTRY);
            int indexRow = getModel().getEntryCurrentRowIndex(PACK_SCHEME_ENTRY);
            DynamicObject packItem = (DynamicObject) packEntity.get(indexRow);
            DynamicObject itemConfig = (DynamicObject) packItem.get(ITEM);
            DynamicObjectCollection relyConfigItem = itemConfig.getDynamicObjectCollection(RELYITEMENTRY);
            ArrayList<Object> canBatchPackList = new ArrayList<>();
            StringBuilder canBatchPackItemStr = new StringBuilder();
            StringBuilder cannotBatchPackItemStr = new StringBuilder();
            StringBuilder cannotAddPacketStr = new StringBuilder();
            // Sorts the row's dependencies into three lists and a candidate id list, then shows
            // one combined message; confirming adds the candidates as child rows.
            resolveRelyItem(relyConfigItem, canBatchPackList, canBatchPackItemStr, cannotBatchPackItemStr,
                    cannotAddPacketStr, indexRow);
            showRelyMessage(canBatchPackList, canBatchPackItemStr, cannotBatchPackItemStr, cannotAddPacketStr);
        }
    }

    /**
     * Sorts a row's dependencies. Items that cannot be fully exported go to one of two name lists,
     * depending on whether they can be added to a packet. Exportable items become candidates only
     * when none of this row's descendant rows already holds them. Names are joined with a
     * full-width comma that showRelyMessage later strips.
     */
    private void resolveRelyItem(DynamicObjectCollection relyConfigItem, ArrayList<Object> canBatchPackList,
                                 StringBuilder canBatchPackItemName,
                                 StringBuilder cannotBatchPackItemName,
                                 StringBuilder cannotAddPacketStr, int indexRow) {

        List<Object> ids = new ArrayList<>();
        for (DynamicObject itemRow : relyConfigItem) {
            DynamicObject item = (DynamicObject) itemRow.get(RELYITEM);
            if (item != null) {
                ids.add(item.get("id"));
            }
        }
        QFilter qFilter = new QFilter("id", "in", ids);
        DynamicObjectCollection configItems = QueryServiceHelper.query("ricc_configitems",
                "id,name,supportaddtopacket,canexportall", qFilter.toArray());

        DynamicObjectCollection entryEntity = getModel().getEntryEntity(PACK_SCHEME_ENTRY);
        // Only this row's descendants count as already present; the same item under a different
        // row does not stop it from being offered here.
        int[] entryNextRows = getEntryNextRows(entryEntity, indexRow);
        List<Object> existRelyPkList = new ArrayList<>(10);
        for (int entryNextRow : entryNextRows) {
            DynamicObject entryRow = (DynamicObject) entryEntity.get(entryNextRow);
            DynamicObject existRely = entryRow.getDynamicObject(ITEM);
            if (existRely != null) {
                existRelyPkList.add(existRely.getPkValue());
            }
        }
        for (DynamicObject item : configItems) {
            boolean canExportAll = item.getBoolean("canexportall");
            boolean canAddPacket = item.getBoolean("supportaddtopacket");
            Object itemPk = item.getPkValue();
            if (!canExportAll) {
                if (canAddPacket) {
                    cannotBatchPackItemName.append(item.getString("name")).append('，');
                } else {
                    cannotAddPacketStr.append(item.getString("name")).append('，');
                }
            } else {
                if (!existRelyPkList.contains(itemPk)) {
                    canBatchPackItemName.append(item.get("name")).append('，');
                    canBatchPackList.add(item.get("id"));
                }
            }
        }
    }


    /**
     * Builds the message from the three lists. Without candidates it only shows a tip. With
     * candidates their ids are parked in page cache and a confirm dialog is shown; the
     * CAN_BATCH_PACK_RELY branch of confirmCallBack reads the cache back.
     */
    private void showRelyMessage(ArrayList<Object> canBatchPackList, StringBuilder canBatchPackItemStr, StringBuilder cannotBatchPackItemStr, StringBuilder cannotAddPacketStr) {
        String canBatchItems = JSON.toJSONString(canBatchPackList);
        StringBuilder msg = new StringBuilder();
        if (cannotAddPacketStr.length() > 0) {
            cannotAddPacketStr.deleteCharAt(cannotAddPacketStr.lastIndexOf("，"));
            msg.append(
                    String.format(
                            ResManager.loadKDString("配置项%s不支持传输，请注意单独配置；",
                                    "BatchPackSchemePlugin_20",
                                    "sys-ricc-platform", new Object[0]),
                            cannotAddPacketStr));
        }
        if (cannotBatchPackItemStr.length() > 0) {
            cannotBatchPackItemStr.deleteCharAt(cannotBatchPackItemStr.lastIndexOf("，"));
            msg.append(
                    String.format(
                            ResManager.loadKDString("配置项%s不支持批量打包，请注意单独传输；",
                                    "BatchPackSchemePlugin_21",
                                    "sys-ricc-platform", new Object[0]),
                            cannotBatchPackItemStr));
        }
        if (canBatchPackList.isEmpty()) {
            getView().showTipNotification(msg.toString());
            return;
        } else {
            getPageCache().put(CAN_BATCH_PACK_ITEM, canBatchItems);
            canBatchPackItemStr.deleteCharAt(canBatchPackItemStr.lastIndexOf("，"));
            msg.append(
                    String.format(
                            ResManager.loadKDString("请确认是否添加%s配置项至当前方案；",
                                    "BatchPackSchemePlugin_22",
                                    "sys-ricc-platform", new Object[0]),
                            canBatchPackItemStr));
        }
        getView().showConfirm(msg.toString(), MessageBoxOptions.OKCancel,
                new ConfirmCallBackListener(CAN_BATCH_PACK_RELY, this));
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        // Picked config items are loaded with QUERYFIELDS and appended as top-level rows, then
        // styles are refreshed once.
        if (CHOOSE_ITEM.equals(actionId) && event.getReturnData() != null) {
            ListSelectedRowCollection items = (ListSelectedRowCollection) event.getReturnData();
            Object[] itemsPks = items.getPrimaryKeyValues();
            DynamicObjectCollection packItemEntity = getModel().getEntryEntity(PACK_SCHEME_ENTRY);
            DynamicObject[] configs = BusinessDataServiceHelper.load("ricc_configitems",
                    QUERYFIELDS, new QFilter[]{
                            new QFilter("id", "in", itemsPks)
                    });
            for (int i = 0; i < configs.length; i++) {
                DynamicObject item = configs[i];
                int entitySize = packItemEntity.size();
                createRowAndSetVal(item, entitySize, false);
            }
            refreshItemRely();
        } else if ("filtereditaction".equals(actionId) && event.getReturnData() != null) {
            // receiveCondition writes the returned condition into the stored tag and both filter
            // text fields of the scheme entry.
            String conditionJson = (String) event.getReturnData();
            OpenFilterFormUtil.receiveCondition(getModel(), conditionJson, PACK_SCHEME_ENTRY,
                    FILTER_TERM_STORE_TAG, FILTER_TERM, FILTER_TERM_L);
        } else if ("addPacketClose".equals(actionId) && event.getReturnData() != null) {
            // After the packet is created, collects every row with an item into a JSON array (seq,
            // name, form id, import type, page params, id, page type, custom page and serialized
            // filter) and opens the one-key pack form with the packet id, scheme id and the
            // batch-pack task key.
            Object packetId = event.getReturnData();
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setFormId("ricc_onekeypack");
            DynamicObjectCollection packEntity = getModel().getDataEntity(true).getDynamicObjectCollection(PACK_SCHEME_ENTRY);
            Set<Object> itemsPkSet = new HashSet<>();
            for (DynamicObject itemRow : packEntity) {
                DynamicObject item = (DynamicObject) itemRow.get(ITEM);
                if (item != null) {
                    itemsPkSet.add(item.getPkValue());
                }
            }
            // Entity numbers are fetched for all items in one query and looked up by id inside the
            // loop.
            DynamicObjectCollection queryData = QueryServiceHelper.query("ricc_configitems",
                    "id,page,page.number,page.basedatafield.number", new QFilter("id",
                            "in", itemsPkSet).toArray());
            Map<Object, DynamicObject> itemMapping = new HashMap<>(8);
            queryData.forEach(queryRow -> itemMapping.put(queryRow.get("id"), queryRow));
            JSONArray jsonArrayItem = new JSONArray();
            for (int i = 0; i < packEntity.size(); i++) {
                DynamicObject itemRow = packEntity.get(i);
                JSONObject config = new JSONObject();
                DynamicObject item = (DynamicObject) itemRow.get(ITEM);
                if (item != null) {
                    config.put("seq", itemRow.get("seq"));
                    config.put("name", item.getLocaleString("name").getLocaleValue());
                    String formId = (String) item.get(PAGE_NUMBER);
                    config.put("formid", getVchTemplateEntity(formId));
                    config.put("importtype", item.get("importtype"));
                    config.put("pageenterparam", item.get("pageenterparam"));
                    config.put("id", item.get("id"));
                    config.put("pagetype", item.get("pagetype"));
                    config.put("custompage", item.get("custompage"));
                    DynamicObject dbItem = itemMapping.get(item.getPkValue());
                    String entityNumber = dbItem.getString("page.basedatafield.number");
                    // The index i matches the row index in the model, so getEntryRowFilters reads
                    // this row's own selection way and stored data.
                    QFilter qFilter = getEntryRowFilters(i, getVchTemplateEntity(entityNumber));
                    String filterStr = qFilter == null ? null : qFilter.toSerializedString();
                    config.put("filters", filterStr);
                    jsonArrayItem.add(config);
                }
            }
            Object packSchemeId = this.getModel().getDataEntity().getPkValue();
            formShowParameter.setCustomParam("packSchemeId", packSchemeId);
            formShowParameter.setCustomParam(PACK_SCHEME_ENTRY, jsonArrayItem);
            formShowParameter.setCustomParam("packetId", packetId);
            formShowParameter.setCustomParam("parentPageId", this.getView().getPageId());
            formShowParameter.setCustomParam("formId", "ricc_onekeypack");
            Set<String> taskKeySet = new HashSet<>();
            taskKeySet.add("onekey_packet_task");
            formShowParameter.setCustomParam("ricconcekey", taskKeySet);
            getView().showForm(formShowParameter);
        } else if (MANUAL_SELECT_CLOSE_ACTION.equals(actionId)) {
            // The picked rows are written to the focus row. An empty entity number skips the Long
            // key conversion; anything other than a selected-row collection, such as a cancelled
            // picker, is ignored.
            int rowIndex = getEntryOperationRowKey();
            Object returnData = event.getReturnData();
            if (returnData instanceof ListSelectedRowCollection) {
                ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) returnData;
                setManualSelectData(rowIndex, selectedRows, "");
            }
        } else if (BATCH_ADD_FILTER_CLOSE_ACTION.equals(actionId) && event.getReturnData() != null) {
            Map<String, Object> returnDataMap = (Map<String, Object>) event.getReturnData();
            batchAddFilter(returnDataMap);
        }
    }

    /**
     * 过滤条件(对应分录行的过滤条件“filterterm_l”及“exportfilters_tag”)追加数据
     *
     * @param returnDataMap 批量添加过滤条件详细界面传参
     */
    private void batchAddFilter(Map<String, Object> returnDataMap) {
        String defaultEntityNumber = (String) returnDataMap.get("entityNumber");
        defaultEntityNumber = getVchTemplateEntity(defaultEntityNumber);
        MainEntityType defaultEntityType = CommonUtil.getEntityTypeByFormId(defaultEntityNumber);

        //获取主实体中的所有字段的字段类型，用于判断字段类型是否一致
        Map<String, IDataEntityProperty> defaultEntityMapping = defaultEntityType.getAllFields();
        FilterCondition filterCondition = (FilterCondition) returnDataMap.get("filterCondition");
        List<SimpleFilterRow> newFilterRowList = filterCondition.getFilterRow();
        List<String> filterFields = newFilterRowList.stream().map(SimpleFilterRow::getFieldName).collect(Collectors.toList());
        List<String> filterFields2 = new ArrayList<>(filterFields);
        // Reference paths are reduced to their root field in two forms. For example, "org.number"
        // becomes "org_id" in filterFields and "org" in filterFields2; a plain "name" stays the
        // same in both.
        for (int i = 0; i < filterFields.size(); i++) {
            String currentItem = filterFields.get(i);
            int dotIndex = currentItem.indexOf('.');
            if (dotIndex != -1) {
                String prefix = currentItem.substring(0, dotIndex);
                filterFields.set(i, prefix + "_id");
                filterFields2.set(i, prefix);
            }
        }
        // The filter is built once against the default entity with the view's user service, and
        // its expression text is written back into the condition so every receiving row stores the
        // same text.
        FilterBuilder filterBuilder = new FilterBuilder(defaultEntityType, filterCondition, true);
        filterBuilder.setUserService((IUserService) getView().getService(kd.bos.permission.api.IUserService.class));
        filterBuilder.buildFilter(false);
        String exprTran = filterBuilder.getFilterObject().getFilter();
        filterCondition.setFilter(exprTran);
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(PACK_SCHEME_ENTRY);
        for (DynamicObject entryRow : entryEntity) {
            String dataSelection = (String) entryRow.get(DATA_SELECTION);
            if (StringUtils.equals(dataSelection, DataSelectWayEnum.FILTER_SELECT_WAY.getVal())) {
                DynamicObject configItem = (DynamicObject) entryRow.get(ITEM);
                if (configItem == null) {
                    continue;
                }
                String entityNumber = configItem.getString(PAGE_NUMBER);
                entityNumber = getVchTemplateEntity(entityNumber);
                //原始实体类型，用于获取过滤字段的类型，判断字段类型是否一致
                MainEntityType rowEntityType = CommonUtil.getEntityTypeByFormId(entityNumber);
                DataEntityPropertyCollection properties = rowEntityType.getProperties();
                // Only top-level property names are compared, so a row qualifies when either form
                // of the field list is fully present.
                List<String> itemFields = properties.stream().map(IMetadata::getName).collect(Collectors.toList());
                Map<String, IDataEntityProperty> rowEntityMapping = rowEntityType.getAllFields();
                boolean typeSame = isTypeSame(defaultEntityMapping, rowEntityMapping, filterFields, filterFields2);
                boolean isContainsAll = itemFields.containsAll(filterFields) || itemFields.containsAll(filterFields2);
                if (isContainsAll && typeSame) {
                    String exportFilters = (String) entryRow.get(FILTER_TERM_STORE_TAG);
                    String saveExprTran;
                    String filterStore;
                    if (StringUtils.isBlank(exportFilters)) {
                        CRCondition condition = new CRCondition();
                        condition.setFilterCondition(filterCondition);
                        saveExprTran = exprTran;
                        filterStore = SerializationUtils.toJsonString(condition);
                    } else {
                        //获取旧数据中的filterString(condition的json格式)
                        Map<String, Object> oldFilterStoreMap = SerializationUtils.fromJsonString(exportFilters, Map.class);
                        String oldFilterRowString = (String) oldFilterStoreMap.get("filterString");
                        LinkedHashMap<String, Object> filterRowMap = (LinkedHashMap<String, Object>) SerializationUtils.fromJsonString(oldFilterRowString, Map.class);
                        List<LinkedHashMap<String, Object>> filterRowList = (List<LinkedHashMap<String, Object>>) filterRowMap.getOrDefault("filterRow", new ArrayList<>());
                        filterRowList.addAll(createSimpleFilterRow(newFilterRowList));
                        filterRowMap.put("filterRow", filterRowList);
                        String newFilterRowString = SerializationUtils.toJsonString(filterRowMap);
                        oldFilterStoreMap.put("filterString", newFilterRowString);
                        LinkedHashMap<String, Object> filterConditionMap = (LinkedHashMap<String, Object>) oldFilterStoreMap.getOrDefault("filterCondition", new LinkedHashMap<>());
                        List<LinkedHashMap<String, Object>> conditionList = (List<LinkedHashMap<String, Object>>) filterConditionMap.getOrDefault("filterRow", new ArrayList<>());
                        conditionList.addAll(createSimpleFilterRow(newFilterRowList));
                        filterConditionMap.put("filterRow", conditionList);
                        oldFilterStoreMap.put("filterCondition", filterConditionMap);
                        filterStore = SerializationUtils.toJsonString(oldFilterStoreMap);
                        String oldExprTran = (String) entryRow.get(FILTER_TERM);
                        saveExprTran = oldExprTran + " and " + exprTran;
                    }
                    // Values are set on the row object directly, which skips propertyChanged;
                    // updateView then redraws the grid.
                    entryRow.set(FILTER_TERM, StringUtils.limitStringLength(2000, saveExprTran));
                    entryRow.set(FILTER_TERM_L, StringUtils.limitStringLength(2000, saveExprTran));
                    entryRow.set(FILTER_TERM_STORE_TAG, filterStore);
                }
            }
        }
        getView().updateView(PACK_SCHEME_ENTRY);
        refreshItemRely();
    }

    /**
     * Returns true only when neither form of the field list has a type mismatch; the
     * three-argument overload returns true on a mismatch.
     */
    private boolean isTypeSame(Map<String, IDataEntityProperty> defaultMapping, Map<String, IDataEntityProperty> rowMapping, List<String> fields, List<String> fields2) {
        if (isTypeSame(fields, defaultMapping, rowMapping)) {
            return false;
        }
        return !isTypeSame(fields2, defaultMapping, rowMapping);
    }

    /**
     * 过滤条件的字段类型与目标实体字段的类型不一致时返回true
     */
    private boolean isTypeSame(List<String> fields2, Map<String, IDataEntityProperty> defaultMapping, Map<String, IDataEntityProperty> rowMapping) {
        for (String field : fields2) {
            IDataEntityProperty defaultProp = defaultMapping.get(field);
            IDataEntityProperty rowProp = rowMapping.get(field);
            //字段类型不一致或者别名为空就丢弃
            if (defaultProp != null && rowProp != null
                    && (defaultProp.getClass() != rowProp.getClass() || StringUtils.isBlank(rowProp.getAlias()))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Turns filter rows into maps with the same keys as serialized filter rows, so they can be
     * appended to lists read back from stored condition JSON.
     */
    private List<LinkedHashMap<String, Object>> createSimpleFilterRow(List<SimpleFilterRow> newFilterRowList) {
        List<LinkedHashMap<String, Object>> result = new ArrayList<>(newFilterRowList.size());
        for (SimpleFilterRow simpleFilterRow : newFilterRowList) {
            LinkedHashMap<String, Object> oneFilterRow = new LinkedHashMap<>(8);
            oneFilterRow.put("id", simpleFilterRow.getId());
            oneFilterRow.put("leftBracket", simpleFilterRow.getLeftBracket());
            oneFilterRow.put("compareType", simpleFilterRow.getCompareType());
            oneFilterRow.put("fieldName", simpleFilterRow.getFieldName());
            oneFilterRow.put("rightBracket", simpleFilterRow.getRightBracket());
            oneFilterRow.put("logic", simpleFilterRow.getLogic());
            oneFilterRow.put("value", simpleFilterRow.getValue());
            oneFilterRow.put("baseDataIds", simpleFilterRow.getBaseDataIds());
            result.add(oneFilterRow);
        }
        return result;
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        int rowIndex = e.getInsertRow();
        DynamicObject itemRow = (DynamicObject) getModel().getValue(ITEM, rowIndex);
        String createRow = getPageCache().get("sysCreateRow");
        if (!StringUtils.equals(createRow, "syscreate") && itemRow == null) {
            this.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{RELY_CONFIG_ITEM});
        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        // Single deletions refresh styles; bulk deletion in intelligentAddRelyData sets the flag
        // and refreshes once afterwards.
        String schemeRowDelete = this.getView().getPageCache().get(SCHEME_ROW_DELETE);
        if (!StringUtils.equals(schemeRowDelete, "sys")) {
            refreshItemRely();
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Confirmed dependencies are loaded from the parked id list and inserted as rows beneath
        // the focus row. The parent cell then turns black, is disabled and its branch is expanded.
        if (CAN_BATCH_PACK_RELY.equals(callBackId) && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            String canExportConfigs = getPageCache().get(CAN_BATCH_PACK_ITEM);
            List<Object> itemsPks = (List<Object>) JSON.parse(canExportConfigs);
            DynamicObject[] configs = BusinessDataServiceHelper.load("ricc_configitems",
                    QUERYFIELDS, new QFilter[]{
                            new QFilter("id", "in", itemsPks)
                    });
            TreeEntryGrid entryGrid = (TreeEntryGrid) this.getView().getControl(PACK_SCHEME_ENTRY);
            int focusRow = getModel().getEntryCurrentRowIndex(PACK_SCHEME_ENTRY);
            for (DynamicObject item : configs) {
                createRowAndSetVal(item, focusRow, true);
            }
            List<CellStyle> cellStyles = setForeColor(COLOR_BLACK, focusRow);
            entryGrid.setCellStyle(cellStyles);
            this.getView().setEnable(Boolean.FALSE, focusRow, new String[]{RELY_CONFIG_ITEM});
            entryGrid.expand(focusRow);
            refreshItemRely();
        } else if (DATA_SELECT_ACTION.equals(callBackId) && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            // Applies a confirmed switch to the row and way parked by dataSelectionChanged. The
            // MARK flag keeps the set from reopening the dialog.
            String dataSelectRow = getPageCache().get("dataselectrow");
            String dataSelectType = getPageCache().get("dataselecttype");
            if (StringUtils.equals(dataSelectType, "filter")) {
                getPageCache().put(MARK_DATASELCTION, "sys");
                getModel().setValue(DATA_SELECTION, DataSelectWayEnum.FILTER_SELECT_WAY.getVal(), Integer.parseInt(dataSelectRow));
                getPageCache().remove(MARK_DATASELCTION);
                selectMethodChangedClearData(Integer.parseInt(dataSelectRow), FILTER_TERM, MANUAL_SEL, MANUAL_SELECT_DATA_TAG);
                getPageCache().remove(MARK_DATASELCTION);
            } else {
                selectMethodChangedClearData(Integer.parseInt(dataSelectRow), MANUAL_SEL, FILTER_TERM, FILTER_TERM_STORE);
                getModel().setValue(FILTER_TERM_STORE_TAG, null, Integer.parseInt(dataSelectRow));
                getPageCache().put(MARK_DATASELCTION, "sys");
                getModel().setValue(DATA_SELECTION, DataSelectWayEnum.MANUAL_SELECT_WAY.getVal(), Integer.parseInt(dataSelectRow));
                getPageCache().remove(MARK_DATASELCTION);
                getModel().setValue(MANUAL_SEL, ResManager.loadKDString("待选择",
                        "BatchPackSchemePlugin_3", "sys-ricc-platform", new Object[0]));
            }
        } else if (INTELLIGENTADDRELYDATA.equals(callBackId) && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            // Runs smart add, then refreshes styles once for all new rows.
            intelligentAddRelyData();
            refreshItemRely();
        }
    }

    /**
     * 智能添加依赖数据：
     * 选中某几行数据能够直接创建依赖数据
     */
    private void intelligentAddRelyData() {
        TreeEntryGrid entryGrid = (TreeEntryGrid) this.getView().getControl(PACK_SCHEME_ENTRY);
        int[] selectRows = entryGrid.getSelectRows();
        DynamicObjectCollection entityData = getModel().getEntryEntity(PACK_SCHEME_ENTRY);
        List<Object> allRelyIds = new ArrayList<>(10);
        for (int rowIndex : selectRows) {
            DynamicObject packRow = (DynamicObject) entityData.get(rowIndex);
            DynamicObject itemConfig = (DynamicObject) packRow.get(ITEM);
            allRelyIds.addAll(getAllRelyPkList(itemConfig));
        }
        if (allRelyIds.isEmpty()) {
            return;
        }
        Map<Object, DynamicObject> allRelyItems = BusinessDataServiceHelper.loadFromCache(
                "ricc_configitems", new QFilter[]{new QFilter("id", "in", allRelyIds)});
        int levelAddRows = 0;
        List<Integer> newSelectRowsList = new ArrayList<>(10);
        for (int rowIndex : selectRows) {
            entityData = getModel().getDataEntity(true).getDynamicObjectCollection(PACK_SCHEME_ENTRY);
            // Each replacement changes the row count, so later selected indexes are shifted by the
            // running difference. For example, selected rows [0,3] where row 0 had 2 children and
            // gains 3: the offset becomes 1 and row 3 is handled as 4.
            rowIndex += levelAddRows;
            newSelectRowsList.add(rowIndex);
            int[] entryNextRows = getEntryNextRows(entityData, rowIndex);
            // Descendants are deleted under the SCHEME_ROW_DELETE flag so afterDeleteRow does not
            // refresh after every deletion.
            getView().getPageCache().put(SCHEME_ROW_DELETE, "sys");
            getModel().deleteEntryRows(PACK_SCHEME_ENTRY, entryNextRows);
            getPageCache().remove(SCHEME_ROW_DELETE);
            DynamicObject schemeRow = (DynamicObject) entityData.get(rowIndex);
            int newCreateRows = createSubLevelRowAndSetVal(allRelyItems, rowIndex, schemeRow);
            levelAddRows += newCreateRows - entryNextRows.length;
        }
        // Expands the processed rows at their shifted positions.
        entryGrid.expandOne(newSelectRowsList.stream().mapToInt(Integer::intValue).toArray());
    }

    /**
     * 创建依赖配置项分录,并根据实体特殊配置中的取数关系自动勾选数据
     *
     * @param rowIndex  操作行索引
     * @param schemeRow 方案行data
     * @return 创建的新行数
     */
    private int createSubLevelRowAndSetVal(Map<Object, DynamicObject> allRelyItems, int rowIndex, DynamicObject schemeRow) {
        DynamicObject configItem = (DynamicObject) schemeRow.get(ITEM);
        String entityNumber = configItem.getString(PAGE_NUMBER);
        entityNumber = getVchTemplateEntity(entityNumber);
        String configItemPageType = PageChangeUtil.getConfigItemPageType(entityNumber);
        MainEntityType entityType = null;
        if ("PCLayout".equals(configItemPageType)) {
            String entityTypeId = FormMetadataCache.getFormConfig(entityNumber).getEntityTypeId();
            entityNumber = entityTypeId;
            entityType = EntityMetadataCache.getDataEntityType(entityTypeId);
        } else {
            entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        }
        DataEntityPropertyCollection properties = entityType.getProperties();
        Map<String, IDataEntityProperty> entityBasePropMap = getBaseDataPropMap(properties, "");
        DynamicObjectCollection relyItemEntry = configItem.getDynamicObjectCollection(RELYITEMENTRY);
        StringBuilder relyRelationField = new StringBuilder();
        // relyrelationfield texts of all dependency rows are joined with commas and then split
        // on commas to form one field list for the load.
        for (DynamicObject relyRow : relyItemEntry) {
            relyRelationField.append(relyRow.getString("relyrelationfield")).append(',');
        }
        String[] split = relyRelationField.toString().split(",");
        String queryF = getQueryFields(entityBasePropMap, split);
        String manualSelectData = schemeRow.getString(MANUAL_SELECT_DATA_TAG);
        // The row must already hold a manual selection; callers ensure this through
        // whetherSmartAddData or by setting it in addRelyDataFromTransfer.
        Map<Object, String> data = JSON.parseObject(manualSelectData, Map.class);
        List<Object> ids = new ArrayList<>(data.keySet());
        QFilter qFilter = new QFilter("id", "in", ids);
        DynamicObject[] loadRowData = BusinessDataServiceHelper.load(entityNumber, queryF, qFilter.toArray());
        int newRelyRow = 0;
        for (DynamicObject relyRow : relyItemEntry) {
            DynamicObject relyItemRow = (DynamicObject) relyRow.get(RELYITEM);
            if (relyItemRow == null) {
                continue;
            }
            Object relyItemId = relyItemRow.getPkValue();
            DynamicObject relyItem = allRelyItems.get(relyItemId);
            // Every non-null dependency id was loaded by the caller, so the map lookup finds it.
            // Dependencies that cannot be fully exported get no child row.
            boolean canPackAll = relyItem.getBoolean("canexportall");
            if (canPackAll) {
                int newCreateRow = createRowAndSetVal(relyItem, rowIndex, true);
                String relyField = relyRow.getString("relyrelationfield");
                String relyPageNumber = relyItem.getString(PAGE_NUMBER);
                // Only this dependency row's own relation field is used to pick values for its
                // child row.
                HashMap<Object, String> dataIdNumberMap = getDataIdNumberMap(properties, entityBasePropMap,
                        loadRowData, relyField, relyPageNumber);
                setManualInfo(newCreateRow, dataIdNumberMap);
                newRelyRow++;
            }
        }
        return newRelyRow;
    }

    /**
     * 遍历所有的数据，如果取到的值符合依赖配置项的主实体，那么就会将值添加到map上，提供给智能添加依赖后带入选中
     *
     * @param properties          实体属性的集合
     * @param entityBasePropMap   静态属性对应的map
     * @param loadRowData         加载行数据
     * @param relyField           配置项上的依赖关系字段
     * @param relyPageNumber      关联的数据实体
     */
    private HashMap<Object, String> getDataIdNumberMap(DataEntityPropertyCollection properties, Map<String, IDataEntityProperty> entityBasePropMap,
                                                       DynamicObject[] loadRowData, String relyField, String relyPageNumber) {
        HashMap<Object, String> dataIdNumberMaps = new HashMap<>(16);
        if (relyField.length() > 0) {
            String[] rowFieldsArr = relyField.split(",");
            String fullNameField = getFilterFields(entityBasePropMap, rowFieldsArr);
            if (StringUtils.isBlank(fullNameField)) {
                return dataIdNumberMaps;
            }
            String[] queryRowFieldArr = fullNameField.split(",");
            for (DynamicObject oneData : loadRowData) {
                for (String field : queryRowFieldArr) {
                    IDataEntityProperty property = entityBasePropMap.get(field);
                    String[] dotFieldArr = field.split("\\.");
                    boolean containsKey = properties.containsKey(dotFieldArr[dotFieldArr.length - 1]);
                    if (containsKey) {
                        getDataValueToMap(oneData, field, dataIdNumberMaps, property, relyPageNumber);
                    } else {
                        List<ICollectionProperty> collectionProperties = properties.getCollectionProperties(false);
                        getMatchValueFromDynamicCollection(oneData, field, dotFieldArr[dotFieldArr.length - 1], dataIdNumberMaps,
                                collectionProperties, property, relyPageNumber);
                    }
                }
            }
        }
        return dataIdNumberMaps;
    }

    /**
     * 对数据进行遍历，在动态字段中寻找能匹配到的关联字段的最后一层
     *
     * @param dataObj              数据行
     * @param field                最开始传入的从原始数据获得的字段
     * @param matchKey             目前遍历出来最后一个的字段
     * @param dataIdNumberMaps     添加处理数据的key-value map
     * @param collectionProperties 解析出来的动态字段
     * @param property             关联的字段属性
     * @param relyPageNumber       关联的数据实体
     */
    private void getMatchValueFromDynamicCollection(DynamicObject dataObj, String field, String matchKey,
                                                    Map<Object, String> dataIdNumberMaps,
                                                    List<ICollectionProperty> collectionProperties,
                                                    IDataEntityProperty property, String relyPageNumber) {
        List<String> splitFields = new ArrayList<>(Arrays.asList(field.split("\\.")));
        // Removing the last segment leaves the entry names in the path, so "e1.e2.material" with
        // key "material" keeps e1 and e2 as the collections to follow.
        splitFields.remove(matchKey);
        for (ICollectionProperty collectionProperty : collectionProperties) {
            String collectionKey = collectionProperty.getName();
            boolean match = false;
            if (collectionProperty instanceof EntryProp) {
                for (String splitField : splitFields) {
                    if (collectionKey.equals(splitField)) {
                        match = true;
                        break;
                    }
                }
            }
            if (!match) {
                continue;
            }
            DynamicObjectCollection dynamicObjectCollection = dataObj.getDynamicObjectCollection(collectionKey);
            DynamicObjectType entryItemPropertyType =
                    ((EntryProp) collectionProperty).getDynamicCollectionItemPropertyType();
            DataEntityPropertyCollection entryDynamicProperties = entryItemPropertyType.getProperties();
            if (entryDynamicProperties.containsKey(matchKey)) {
                for (DynamicObject dynamicObject : dynamicObjectCollection) {
                    getDataValueToMap(dynamicObject, matchKey, dataIdNumberMaps, property, relyPageNumber);
                }
                return;
            }
            // The key is not at this level, so each row's nested entries are searched with the
            // same path.
            List<ICollectionProperty> entryCollectionProperties = entryDynamicProperties.getCollectionProperties(false);
            if (!entryCollectionProperties.isEmpty()) {
                for (DynamicObject dynamicObject : dynamicObjectCollection) {
                    getMatchValueFromDynamicCollection(dynamicObject, field, matchKey, dataIdNumberMaps, entryCollectionProperties,
                            property, relyPageNumber);
                }
            }
        }
    }

    /**
     * 遍历获取到的数据值满足条件的放入map
     *
     * @param oneData          每一行数据
     * @param matchKey         在原始字段数据中需要找到匹配路径的key
     * @param dataIdNumberMaps 添加处理数据的key-value map
     * @param property         关联的字段属性
     * @param relyPageNumber   依赖数据实体
     */
    private void getDataValueToMap(DynamicObject oneData, String matchKey, Map<Object, String> dataIdNumberMaps,
                                   IDataEntityProperty property, String relyPageNumber) {
        Object keyValueObj = oneData.get(matchKey);
        if (Objects.isNull(keyValueObj)) {
            return;
        }
        if (keyValueObj instanceof DynamicObjectCollection) {
            String numberProp = ((MulBasedataProp) property).getNumberProp();
            for (DynamicObject oneMulRelyData : (DynamicObjectCollection) keyValueObj) {
                DynamicObject oneMulRelyDataValue = oneMulRelyData.getDynamicObject("fbasedataid");
                String name = oneMulRelyDataValue.getDataEntityType().getName();
                MainEntityType entityType = EntityMetadataCache.getDataEntityType(name);
                if (entityType instanceof BasedataEntityType) {
                    BasedataEntityType dt = (BasedataEntityType) entityType;
                    numberProp = dt.getNumberProperty();
                }
                if (StringUtils.equals(name, relyPageNumber)) {
                    dataIdNumberMaps.put(oneMulRelyDataValue.getPkValue(), oneMulRelyDataValue.getString(numberProp));
                }
            }
        } else if (keyValueObj instanceof DynamicObject) {
            DynamicObject relyData = (DynamicObject) keyValueObj;
            MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(relyPageNumber);
            String numberProperty = ((BasedataEntityType) dataEntityType).getNumberProperty();
            if (StringUtils.equals(relyData.getDataEntityType().getName(), relyPageNumber)) {
                dataIdNumberMaps.put(relyData.getPkValue(), relyData.getString(numberProperty));
            }
        }
    }

    /**
     * 遍历获取到的数据值存储到map中
     *
     * @param newRelyRow       每一行数据
     * @param dataIdNumberMaps 添加处理数据的key-value map
     */
    private void setManualInfo(int newRelyRow, Map<Object, String> dataIdNumberMaps) {
        String msg;
        if (dataIdNumberMaps.isEmpty()) {
            msg = ResManager.loadKDString("待选择",
                    "BatchPackSchemePlugin_3", "sys-ricc-platform", new Object[0]);
        } else {
            String dataStr = JSON.toJSONString(dataIdNumberMaps);
            msg = String.format(ResManager.loadKDString("已选%d条", "BatchPackSchemePlugin_11",
                    "sys-ricc-platform", new Object[0]), dataIdNumberMaps.size());
            getModel().setValue(MANUAL_SELECT_DATA_TAG, dataStr, newRelyRow);
        }
        getModel().setValue(MANUAL_SEL, msg, newRelyRow);
        getPageCache().put(MARK_DATASELCTION, "sys");
        getModel().setValue(DATA_SELECTION, DataSelectWayEnum.MANUAL_SELECT_WAY.getVal(), newRelyRow);
        getPageCache().remove(MARK_DATASELCTION);
        selectMethodChangedClearData(newRelyRow, MANUAL_SEL, FILTER_TERM, FILTER_TERM_STORE);
    }

    /**
     * 获取查询的过滤数据的所有的字段名称
     *
     * @param entityAllPropMap 解析出来的所有字段
     * @param split            配置项上的数据
     */
    private String getFilterFields(Map<String, IDataEntityProperty> entityAllPropMap, String[] split) {
        StringBuilder selectFields = new StringBuilder();
        for (String field : split) {
            if (StringUtils.isNotBlank(field)) {
                for (Map.Entry<String, IDataEntityProperty> entry : entityAllPropMap.entrySet()) {
                    IDataEntityProperty prop = entry.getValue();
                    if (StringUtils.equals(field, prop.getName())) {
                        String key = entry.getKey();
                        selectFields.append(key).append(',');
                    }
                }
            }
        }
        return selectFields.length() > 0 ? selectFields.deleteCharAt(selectFields.lastIndexOf(",")).toString() : "";
    }

    /**
     * 获取查询的所有的字段名称
     *
     * @param entityAllPropMap 解析出来的所有字段
     * @param split            配置项上的数据
     */
    private String getQueryFields(Map<String, IDataEntityProperty> entityAllPropMap, String[] split) {
        StringBuilder selectFields = new StringBuilder();
        for (String field : split) {
            if (StringUtils.isNotBlank(field)) {
                for (Map.Entry<String, IDataEntityProperty> entry : entityAllPropMap.entrySet()) {
                    IDataEntityProperty prop = entry.getValue();
                    if (StringUtils.equals(field, prop.getName())) {
                        String key = entry.getKey();
                        String[] keyArr = key.split("\\.");
                        if (keyArr.length == 3) {
                            selectFields.append(keyArr[0]).append('.').append(keyArr[1]).append(',');
                            selectFields.append(keyArr[1]).append('.').append(keyArr[2]).append(',');
                        }
                        selectFields.append(key).append(',');
                    }
                }
            }
        }
        return selectFields.length() > 0 ? selectFields.deleteCharAt(selectFields.lastIndexOf(",")).toString() : "";
    }

    /**
     * 获取实体静态基础属性
     *
     * @param properties       属性集合
     * @param parentEntityName 主实体
     */
    private HashMap<String, IDataEntityProperty> getBaseDataPropMap(DataEntityPropertyCollection properties, String parentEntityName) {
        HashMap<String, IDataEntityProperty> result = new HashMap<>(16);
        for (IDataEntityProperty prop : properties) {
            if (prop instanceof EntryProp) {
                EntryProp entryProp = (EntryProp) prop;
                String entryEntityName = "";
                if (StringUtils.isBlank(parentEntityName)) {
                    entryEntityName = entryProp.getName();
                } else {
                    entryEntityName = parentEntityName + "." + entryProp.getName();
                }
                DataEntityPropertyCollection entryProperties = entryProp.getDynamicCollectionItemPropertyType().getProperties();
                HashMap<String, IDataEntityProperty> entryPropMap = getBaseDataPropMap(entryProperties, entryEntityName);
                result.putAll(entryPropMap);
                continue;
            }

            boolean isBaseProp = prop instanceof BasedataProp || prop instanceof MulBasedataProp;
            if (isBaseProp) {
                result.put(StringUtils.isBlank(parentEntityName) ? prop.getName() : parentEntityName + "." + prop.getName(), prop);
            }
        }
        return result;
    }

    /**
     * 创建一行并且赋值
     *
     * @param item 配置项
     */
    private int createRowAndSetVal(DynamicObject item, int index, boolean isLower) {
        getPageCache().put("sysCreateRow", "syscreate");
        int newRow;
        if (isLower) {
            newRow = getModel().insertEntryRow(PACK_SCHEME_ENTRY, index);
        } else {
            newRow = getModel().createNewEntryRow(PACK_SCHEME_ENTRY, index, null);
        }
        getPageCache().remove("sysCreateRow");
        getPageCache().put(ITEM_CHANGED, "sys");
        getModel().setValue(ITEM, item, newRow);
        getPageCache().remove(ITEM_CHANGED);
        // propertyChanged has already reset the row to filter selection and copied filter values
        // from a cached load; they are set again here from the passed item.
        String relyItemName = getRelyItemNameStr(item);
        getModel().setValue(RELY_CONFIG_ITEM, relyItemName, newRow);
        getModel().setValue(FILTER_TERM, item.get("exportfiltersdesc_l"), newRow);
        getModel().setValue(FILTER_TERM_L, item.get("exportfiltersdesc_l"), newRow);
        getModel().setValue(FILTER_TERM_STORE, item.get(FILTER_TERM_STORE), newRow);
        getModel().setValue(FILTER_TERM_STORE_TAG, item.get(FILTER_TERM_STORE_TAG), newRow);
        return newRow;
    }

    /**
     * Returns indexes of all descendants of a row by following pid links, assuming descendants
     * come after the row. For example, row 0 with id 100, row 1 with pid 100 and id 101, and row 2
     * with pid 101 give [1,2]; row 2 is found through the recursion on row 1.
     */
    private static int[] getEntryNextRows(DynamicObjectCollection entryRows, int row) {
        List<Integer> nextRows = new ArrayList<>();
        //一级分录行pid为0,二级分录pid为一级id,三级分录pid为二级分录id，依此类推
        Object id = entryRows.get(row).get("id");
        for (int i = row + 1; i < entryRows.size(); ++i) {
            if (!id.equals(entryRows.get(i).get("pid"))) {
                continue;
            }
            nextRows.add(i);
            nextRows.addAll(Arrays.stream(getEntryNextRows(entryRows, i)).boxed().collect(Collectors.toList()));
        }
        return nextRows.stream().mapToInt(Integer::intValue).toArray();
    }

    /**
     * For each row, finds its exportable dependencies (one query per row). A row with none gets a
     * disabled dependency cell; otherwise setIconVisibleAndCol colours and enables the cell
     * according to whether all of them appear in the grid.
     */
    private void refreshItemRely() {
        DynamicObjectCollection packEntity = getModel().getDataEntity(true).getDynamicObjectCollection(PACK_SCHEME_ENTRY);
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl(PACK_SCHEME_ENTRY);
        for (int i = 0; i < packEntity.size(); i++) {
            DynamicObject packItem = (DynamicObject) packEntity.get(i);
            DynamicObject itemConfig = (DynamicObject) packItem.get(ITEM);
            ArrayList<Object> relyPk = getCanBatchPackRelyPkList(itemConfig);
            if (relyPk.isEmpty()) {
                getView().setEnable(Boolean.FALSE, i, new String[]{RELY_CONFIG_ITEM});
            } else {
                entryGrid.setCellStyle(setIconVisibleAndCol(i, relyPk));
            }
        }
    }
    /**
     * ai_vchtemplate模板实体对应的配置项的配置表单是 ai_vchtemplate_configs
     *
     * @param entityNumber 表单标识
     */
    private String getVchTemplateEntity(String entityNumber) {
        if (StringUtils.equals("ai_vchtemplate_configs", entityNumber)) {
            entityNumber = "ai_vchtemplate";
        }
        return entityNumber;
    }

    /**
     * Dependencies count as present when their item appears on any row of the grid, not only under
     * this row.
     */
    private List<CellStyle> setIconVisibleAndCol(int indexRow, ArrayList<Object> relyPk) {
        ArrayList<Object> entryItemPk = getEntryItemPkList();
        List<CellStyle> cellStyles;
        if (entryItemPk.containsAll(relyPk)) {
            this.getView().setEnable(Boolean.FALSE, indexRow, new String[]{RELY_CONFIG_ITEM});
            cellStyles = setForeColor(COLOR_BLACK, indexRow);
        } else {
            this.getView().setEnable(Boolean.TRUE, indexRow, new String[]{RELY_CONFIG_ITEM});
            cellStyles = setForeColor(COLOR_CANARY, indexRow);
        }
        return cellStyles;
    }


    /**
     * Enables the field of the new way, disables the old way's field, and clears the old field and
     * its stored value.
     */
    private void selectMethodChangedClearData(int rowIndex, String changedType, String changedBeforeType, String changedBeforeTypeStore) {
        this.getView().setEnable(Boolean.TRUE, rowIndex, new String[]{changedType});
        this.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{changedBeforeType});
        getModel().setValue(changedBeforeType, null, rowIndex);
        getModel().setValue(changedBeforeTypeStore, null, rowIndex);
    }

    /**
     * Collects non-null dependency ids and shows a tip for each empty dependency row with its
     * 1-based number, then keeps only ids whose item allows full export. A null item or no
     * dependencies still runs the query with an empty id list.
     */
    private ArrayList<Object> getCanBatchPackRelyPkList(DynamicObject itemConfig) {
        ArrayList<Object> relyPkList = new ArrayList<>();
        if (itemConfig != null) {
            DynamicObjectCollection relyConfigItem = itemConfig.getDynamicObjectCollection(RELYITEMENTRY);
            for (int i = 0; i < relyConfigItem.size(); i++) {
                DynamicObject relyRow = (DynamicObject) relyConfigItem.get(i);
                DynamicObject relyItem = (DynamicObject) relyRow.get(RELYITEM);
                if (relyItem == null) {
                    this.getView().showTipNotification(CommonConstant.getRelyItemIsNullTip(itemConfig.getString("name"), i + 1));
                } else {
                    relyPkList.add(relyItem.getPkValue());
                }
            }
        }
        QFilter qFilterId = new QFilter("id", "in", relyPkList);
        QFilter qFilterCanExportAll = new QFilter("canexportall", "=", Boolean.TRUE);
        DynamicObjectCollection canExportRelys = QueryServiceHelper.query("ricc_configitems",
                "id,canexportall", new QFilter[]{qFilterId.and(qFilterCanExportAll)});
        relyPkList.clear();
        for (DynamicObject canExportRely : canExportRelys) {
            relyPkList.add(canExportRely.get("id"));
        }
        return relyPkList;
    }

    /**
     * Non-null dependency ids of an item with no export filter; used to test whether smart add has
     * anything to do and to collect ids to load.
     */
    private ArrayList<Object> getAllRelyPkList(DynamicObject itemConfig) {
        ArrayList<Object> relyPkList = new ArrayList<>();
        if (itemConfig != null) {
            DynamicObjectCollection relyConfigItem = itemConfig.getDynamicObjectCollection(RELYITEMENTRY);
            for (DynamicObject relyRow : relyConfigItem) {
                DynamicObject relyItem = (DynamicObject) relyRow.get(RELYITEM);
                if (relyItem != null) {
                    relyPkList.add(relyItem.getPkValue());
                }
            }
        }
        return relyPkList;
    }

    /**
     * Item ids of every non-empty row in the whole grid, used by setIconVisibleAndCol.
     */
    private ArrayList<Object> getEntryItemPkList() {
        DynamicObjectCollection packEntity = getModel().getDataEntity(true).getDynamicObjectCollection(PACK_SCHEME_ENTRY);
        ArrayList<Object> entryItemPk = new ArrayList<>();
        for (DynamicObject packItem : packEntity) {
            DynamicObject item = (DynamicObject) packItem.get(ITEM);
            if (item != null) {
                entryItemPk.add(item.getPkValue());
            }
        }
        return entryItemPk;
    }

    /**
     * Comma-joined localized names of the item's non-null dependencies, for example
     * "Customer,Material"; no dependencies give an empty string.
     */
    private String getRelyItemNameStr(DynamicObject item) {
        DynamicObjectCollection relyConfigItem = item.getDynamicObjectCollection(RELYITEMENTRY);
        StringBuilder relyItemName = new StringBuilder();
        for (DynamicObject rely : relyConfigItem) {
            DynamicObject relyItem = (DynamicObject) rely.get(RELYITEM);
            if (relyItem != null) {
                relyItemName.append(relyItem.getLocaleString("name").getLocaleValue()).append(',');
            }
        }
        if (relyItemName.length() > 0) {
            relyItemName.deleteCharAt(relyItemName.lastIndexOf(","));
        }
        return relyItemName.toString();
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String fieldKey = evt.getFieldName();
        if (MANUAL_SEL.equals(fieldKey)) {
            int rowKey = getEntryOperationRowKey();
            boolean isPreset = (boolean) getModel().getValue(ISPRESET);
            if (isPreset) {
                getView().showTipNotification(ResManager.loadKDString("预置数据不允许修改",
                        "BatchPackSchemePlugin_15", "sys-ricc-platform", new Object[0]));
                return;
            }
            FormConfig listFormConfig = getFormConfigByEntryItem(rowKey);
            if (listFormConfig == null) {
                return;
            }
            String entityNumber = listFormConfig.getEntityTypeId();
            String f7ListFormId = listFormConfig.getF7ListFormId();
            // The cts_layoutscheme list form is replaced with the standard list form for picking.
            if ("cts_layoutscheme_listf7".equals(f7ListFormId)) {
                f7ListFormId = "bos_listf7";
            }
            ListShowParameter listShowParameter = ShowParameterUtil.listShowParameter(entityNumber,
                    f7ListFormId, ShowType.Modal, null, null, "",
                    "kd.bd.gbs.plugin.imsc.ricc.form.f7ext.ManualSelectDataLimitPlugin");
            DynamicObject itemConfig = (DynamicObject) getModel().getValue("item", rowKey);
            String pageParam = (String) itemConfig.get("pageenterparam");
            ShowParameterUtil.setPageEnterParam(listShowParameter, pageParam);
            listShowParameter.setMultiSelect(true);
            listShowParameter.setShowApproved(false);
            listShowParameter.setF7Style(0);
            StyleCss style = new StyleCss();
            style.setWidth("1000");
            style.setHeight("600");
            listShowParameter.getOpenStyle().setInlineStyleCss(style);
            listShowParameter.setShowTitle(false);
            listShowParameter.setLookUp(true);
            List<Object> selectPks = null;
            selectPks = getManualSelectedPks(rowKey);
            ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
            selectPks.forEach(pk -> selectedRows.add(new ListSelectedRow(pk)));
            listShowParameter.setListSelectedRowCollection(selectedRows);
            listShowParameter.setCustomParam("entityNumber", entityNumber);
            listShowParameter.setCloseCallBack(new CloseCallBack(this, MANUAL_SELECT_CLOSE_ACTION));
            getView().showForm(listShowParameter);
        }
    }
}
