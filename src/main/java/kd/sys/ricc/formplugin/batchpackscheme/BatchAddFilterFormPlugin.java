/*
 * Dialog plugin that lets the user pick one configuration item from the ids the parent form passes
 * as the JSON list itemIdList. It builds a filter on that item's page entity and hands the filter
 * back to the parent. registerListener limits the F7 lookup to those ids. afterCreateNewData
 * preselects the first id, beforeBindData loads the filter columns for the chosen item's entity,
 * and afterBindData clears the grid to an empty condition. Changing the item refreshes the view.
 * The OK button requires at least one filter row and asks for confirmation; confirmCallBack then
 * returns the condition and entity number to the parent and closes the dialog.
 */
package kd.sys.ricc.formplugin.batchpackscheme;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.property.PictureProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.treebuilder.FilterFieldBuildOption;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.orm.query.QFilter;
import kd.sys.ricc.common.util.CommonUtil;
import kd.sys.ricc.common.util.StringUtils;

/**
 * 批量追加过滤条件
 *
 */
public class BatchAddFilterFormPlugin extends AbstractFormPlugin {
    private static final Log logger = LogFactory.getLog(BatchAddFilterFormPlugin.class);
    /**
     * 默认配置项
     */
    private static final String DEFAULT_CONFIG = "defaultconfig";
    /**
     * 过滤器确定弹窗
     */
    private static final String BATCH_ADD_FILTER_CONFIRM = "batchAddFilterConfirm";

    /**
     * 过滤器控件
     */
    private static final String FILTERGRIDAP = "ffiltergrid";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The cast assumes the defaultconfig control is a basedata field; the parsed id list is
        // captured by the listener below and reused on every lookup.
        BasedataEdit defaultConfig = (BasedataEdit) this.getControl(DEFAULT_CONFIG);
        String itemIdListStr = (String) this.getView().getFormShowParameter().getCustomParam("itemIdList");
        List<Object> itemIdList = JSON.parseObject(itemIdListStr, List.class);
        // Each time the lookup opens, an "id in itemIdList" filter is added, so only the items
        // passed by the parent can be chosen.
        defaultConfig.addBeforeF7SelectListener((beforeF7SelectEvent -> {
            QFilter filter = new QFilter("id", "in", itemIdList);
            beforeF7SelectEvent.addCustomQFilter(filter);
        }));
        // Without this registration, click would not receive the OK button.
        this.addClickListeners(new String[]{"btnok"});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String itemIdListStr = (String) this.getView().getFormShowParameter().getCustomParam("itemIdList");
        List<Object> itemIdList = JSON.parseObject(itemIdListStr, List.class);
        // An empty list leaves the field unset, so beforeBindData sees null and the grid gets no
        // columns.
        if (!itemIdList.isEmpty()) {
            this.getModel().setValue(DEFAULT_CONFIG, itemIdList.get(0));
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        DynamicObject defaultConfig = (DynamicObject) this.getModel().getValue(DEFAULT_CONFIG);
        String entityNumber;
        if (defaultConfig == null) {
            entityNumber = "";
        } else {
            // The filter fields come from the page entity referenced by the selected configuration
            // item.
            entityNumber = defaultConfig.getString("page.number");
            // For ai_vchtemplate_configs, columns are built from ai_vchtemplate instead; only this
            // value is remapped.
            if (StringUtils.equals("ai_vchtemplate_configs", entityNumber)) {
                entityNumber = "ai_vchtemplate";
            }
        }
        // An empty entity number yields an empty column list rather than an error.
        setFilterFridValue(entityNumber);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FilterGrid filterGrid = this.getView().getControl(FILTERGRIDAP);
        // Resets the grid to a condition with no rows after every bind, so rows entered for a
        // previous item do not remain.
        filterGrid.SetValue(new FilterCondition());
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = ((Control) evt.getSource());
        String key = control.getKey();
        if (StringUtils.equals(key, "btnok")) {
            FilterGrid filterGrid = this.getControl(FILTERGRIDAP);
            FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
            // With no filter rows, the user gets a tip and no confirmation is shown.
            boolean isNotHasFilter = filterGridState.getFilterCondition().getFilterRow().isEmpty();
            if (isNotHasFilter) {
                String msg = ResManager.loadKDString("请选择过滤条件。", "BatchAddFilterFormPlugin_0", "sys-ricc-platform", new Object[0]);
                this.getView().showTipNotification(msg);
                return;
            }
            String msg = ResManager.loadKDString("将把该过滤条件追加至数据选择方式为“过滤条件选择”的分录过滤条件中，追加后为原过滤条件且追加过滤条件。如配置项没有追加过滤条件中任意一个字段则会忽略跳过该配置项，请确认批量追加吗？", "BatchAddFilterFormPlugin_1", "sys-ricc-platform", new Object[0]);
            // Nothing is returned yet; the work happens in confirmCallBack under the
            // BATCH_ADD_FILTER_CONFIRM id.
            this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(BATCH_ADD_FILTER_CONFIRM, this));
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Proceeds only for this dialog's callback id and a Yes result; any other answer leaves
        // the dialog open with nothing returned.
        if (StringUtils.equals(callBackId, BATCH_ADD_FILTER_CONFIRM) && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            FilterGrid filterGrid = this.getControl(FILTERGRIDAP);
            FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
            FilterCondition filterCondition = filterGridState.getFilterCondition();
            // The parent receives two keys, filterCondition and entityNumber.
            Map<String, Object> returnData = new HashMap<>(2);
            returnData.put("filterCondition", filterCondition);
            DynamicObject defaultConfig = (DynamicObject) this.getModel().getValue(DEFAULT_CONFIG);
            // This is the raw page.number, so for ai_vchtemplate_configs the parent receives that
            // name even though the columns were built from ai_vchtemplate.
            String entityNumber = (String) defaultConfig.get("page.number");
            returnData.put("entityNumber", entityNumber);
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // Same key as DEFAULT_CONFIG; the refresh is what rebuilds the form for the newly selected
        // item.
        if (StringUtils.equals(key, "defaultconfig")) {
            this.getView().updateView();
        }
    }


    /**
     * A blank number or one with no entity type clears the columns and returns early. Otherwise it
     * builds the columns in compatible product mode, strips the invalid ones, and binds the grid
     * to the entity's name.
     */
    private void setFilterFridValue(String entityNumber) {
        FilterGrid filterGrid = this.getView().getControl(FILTERGRIDAP);
        if (StringUtils.isBlank(entityNumber)) {
            filterGrid.setFilterColumns(new ArrayList<>());
            return;
        }
        MainEntityType entityType = CommonUtil.getEntityTypeByFormId(entityNumber);
        if (entityType == null) {
            filterGrid.setFilterColumns(new ArrayList<>());
            return;
        }
        FilterFieldBuildOption option = new FilterFieldBuildOption();
        option.setCompatibleProductMode(true);
        List<Map<String, Object>> cols = FormTreeBuilder.buildFilterColumns(entityType, option);
        removeInvalidFilterColumns(entityType, cols);
        filterGrid.setFilterColumns(cols);
        filterGrid.setEntityNumber(entityType.getName());
    }

    // 去掉空列及图片字段列
    private void removeInvalidFilterColumns(MainEntityType entityType, List<Map<String, Object>> cols) {
        // Drops null columns, columns without fieldName, and those whose field is a PictureProp. A
        // fieldName missing from getAllFields gives null, which fails instanceof, so such a column
        // is kept.
        Map<String, IDataEntityProperty> fields = entityType.getAllFields();
        cols.removeIf((col) -> {
            return col == null || col.get("fieldName") == null || fields.get(col.get("fieldName")) instanceof PictureProp;
        });
    }


}
