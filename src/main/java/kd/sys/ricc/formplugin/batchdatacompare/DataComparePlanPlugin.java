/*
 * Drives the editor for a data compare plan: each row of ricc_compare_entry holds a configuration
 * item, its data selection way, a filter condition or a manual pick list in datastore_tag, and key
 * fields, filled by hand or from a transfer packet's sub-rows. Property-change handlers and modal
 * forms write into these rows, and their close and confirm callbacks find their row through the
 * page cache. A noChangeCache flag in the same cache stops itemEntryChanged from resetting rows
 * while packetChanged fills them. Compare runs only on a saved, unchanged plan; it then dispatches
 * a background job with the returned report id and opens that report.
 */
package kd.sys.ricc.formplugin.batchdatacompare;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormConfig;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.sys.ricc.business.configitem.ConfigItemHelper;
import kd.sys.ricc.business.schedule.ScheduleUtil;
import kd.sys.ricc.common.enums.DataSelectWayEnum;
import kd.sys.ricc.common.enums.PacketEntryStatusEnum;
import kd.sys.ricc.common.helper.DataCompareHelper;
import kd.sys.ricc.common.query.CommonQuery;
import kd.sys.ricc.common.util.OpenFilterFormUtil;
import kd.sys.ricc.common.util.ShowParameterUtil;
import kd.sys.ricc.common.util.StringUtils;
import kd.sys.ricc.exception.RiccBizException;

/**
 * 数据对比计划插件
 *
 */
public class DataComparePlanPlugin extends AbstractBasePlugIn implements HyperLinkClickListener, BeforeF7SelectListener {
    /**
     * 手工选择
     */
    private static final String MANUAL_SELECT_CLOSE_ACTION = "manualselectcloseaction";

    /**
     * 比较
     */
    private static final String COMPARE = "compare";

    /**
     * 查看对比报告
     */
    private static final String COMPARE_REPORT = "comparereport";

    /**
     * 过滤条件隐藏字段
     */
    private static final String FILTER_TERM_L = "filterterm_l";

    /**
     * 批量对比任务
     */
    private static final String DATA_COMPARE_TASK = "kd.sys.ricc.formplugin.batchdatacompare.task.BatchDataCompareTask";

    /**
     * 数据对比计划分录
     */
    private static final String RICC_COMPARE_ENTRY = "ricc_compare_entry";

    /**
     * 配置项分录
     */
    private static final String ITEM_ENTRY = "itemid";

    /**
     * 过滤条件显示
     */
    private static final String FILTER_TERM = "filterterm";

    /**
     * 手工选择显示
     */
    private static final String MANUAL_SEL_ITEM = "manualselitem";

    /**
     * 点击行的缓存
     */
    private static final String CLICK_ROW_INDEX_CACHE = "clickRowIndexCache";

    /**
     * 数据选择类型的缓存
     */
    private static final String DATA_SELECT_TYPE_CACHE = "dataSelectTypeCache";

    /**
     * 更改数据选择
     */
    private static final String DATA_SELECT_ACTION = "dataSelectAction";

    /**
     * 关键词分录
     */
    private static final String KEY_FIELDS_ENTRY = "keyfieldsentry";

    /**
     * 关键词显示分录
     */
    private static final String KEY_FIELDS_ENTRY_SHOW = "keyfieldshow";

    /**
     * Wires up the controls this plugin reacts to; without these registrations click,
     * hyperLinkClick and beforeF7Select would not be called for them.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Clicks on these three controls go to click(), which handles filterterm and keyfieldshow;
        // manual selection is reached through the grid hyperlink registered below instead.
        addClickListeners(FILTER_TERM, MANUAL_SEL_ITEM, KEY_FIELDS_ENTRY_SHOW);
        // Hyperlink cells in the entry grid reach hyperLinkClick, which opens the manual selection
        // list only for the manualselitem column.
        getEntryGrid().addHyperClickListener(this);
        // 给传输包F7加监听
        BasedataEdit fieldEdit = this.getView().getControl("datapacket");
        // Lets beforeF7Select widen the transfer packet lookup to unapproved packets.
        fieldEdit.addBeforeF7SelectListener(this);
    }

    /**
     * For a new plan the target center and user are prefilled before column visibility is set from
     * the default compare type.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        setBeforeCenterAndUser();
        setEntryFieldVisible();
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        // A non-blank header keyfields value marks a plan in the older single-item layout; only a
        // tip is shown and the loaded data is left as it is.
        String keyField = (String) getModel().getValue("keyfields");
        if (StringUtils.isNotBlank(keyField)) {
            String tip = ResManager.loadKDString("数据对比方案已升级为支持多配置项对比，原方案信息不可用，请重新配置方案。", "DataComparePlanPlugin_24",
                    "sys-ricc-platform", new Object[0]);
            this.getView().showTipNotification(tip);
        }
        setEntryFieldVisible();
        // Each row's visible filter text is rebuilt from the locale value of the multilingual
        // filterterm_l field, so the user sees the description in the current language.
        DynamicObjectCollection packEntry = this.getModel().getEntryEntity(RICC_COMPARE_ENTRY);
        for (int i = 0; i < packEntry.size(); i++) {
            String exportFiltersDescMultilingual = ((OrmLocaleValue) this.getModel().getValue(FILTER_TERM_L, i)).getLocaleValue();
            getModel().setValue(FILTER_TERM, exportFiltersDescMultilingual, i);
        }
        // Clears the dirty flag raised by the row refresh above; beforeCompareCheck refuses to
        // compare while getDataChanged is true, so without this a plan just opened could not be
        // compared.
        getModel().setDataChanged(false);
    }

    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        // Clearing header keyfields keeps the copy from carrying the old single-item value that
        // afterLoadData warns about.
        getModel().setValue("keyfields", null);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(RICC_COMPARE_ENTRY);
        // Same locale refresh of the filter text as in afterLoadData, done for every copied row.
        for (int i = 0; i < entryEntity.size(); i++) {
            String exportFiltersDescMultilingual = ((OrmLocaleValue) getModel().getValue(FILTER_TERM_L, i)).getLocaleValue();
            getModel().setValue(FILTER_TERM, exportFiltersDescMultilingual, i);
        }
        setEntryFieldVisible();
    }

    /**
     * 设置目标中心和用户信息
     */
    private void setBeforeCenterAndUser() {
        // Runs only while the target center is empty, so a center already on the plan is never
        // overwritten; the phone is then filled only when it is empty too.
        Object td = (Object) this.getView().getModel().getValue("targetdatacenter");
        if(td == null) {
            long currentUserId = UserServiceHelper.getCurrentUserId();
            long dataCenter = getBeforeDataCenter(currentUserId);
            this.getView().getModel().setValue("targetdatacenter", dataCenter);
            String phone = (String) this.getView().getModel().getValue("targetdatacenteruser");
            if (StringUtils.isEmpty(phone)) {
                // The phone lookup uses the center chosen just above, so the user and the center
                // come from matching report history where one exists.
                this.getView().getModel().setValue("targetdatacenteruser", this.getLatestUserPhone(dataCenter, currentUserId));
            }
        }
    }

    /**
     * 根据查询前一次对比记录，查询出来目标中心
     *
     * @param currentUserId
     * @return
     */
    private long getBeforeDataCenter(long currentUserId) {
        // Takes the target center from the current user's latest compare report, ordered by
        // starttime descending and limited to a single row.
        QFilter creatorFilter = new QFilter("creator.id", "=", currentUserId);
        DynamicObjectCollection rptDyo = QueryServiceHelper.query("ricc_datacompare_rpt", "targetdatacenter", creatorFilter.toArray(), "starttime desc", 1);
        long beforeDataCenter;
        // No report yet, or a latest report whose target center reads as 0, both fall back to the
        // system default center.
        if (rptDyo == null || rptDyo.isEmpty()) {
            //获取系统设置中的默认值
            beforeDataCenter = CommonQuery.getDefaultDataCenter();
        } else {
            beforeDataCenter = ((DynamicObject) rptDyo.get(0)).getLong("targetdatacenter");
            if (beforeDataCenter == 0) {
                //获取系统设置中的默认值
                beforeDataCenter = CommonQuery.getDefaultDataCenter();
            }
        }
        return beforeDataCenter;
    }

    /**
     * 获取当前用户数据中心下，用户最新一次对比记录的目标中心用户手机号
     * @param centerId
     * @param currentUserId
     * @return
     */
    private String getLatestUserPhone(long centerId, long currentUserId) {
        String phone = "";
        // Filters on both creator and target center, so a phone used with another center is not
        // reused; reports are ordered by createtime here rather than starttime.
        QFilter[] idFilter = new QFilter[]{new QFilter("creator.id", "=", currentUserId), new QFilter("targetdatacenter", "=", centerId)};
        DynamicObjectCollection currentUser = QueryServiceHelper.query("ricc_datacompare_rpt", "targetdatacenteruser",  idFilter, "createtime desc", 1);
        if (CollectionUtils.isNotEmpty(currentUser)) {
            phone = ((DynamicObject) currentUser.get(0)).getString("targetdatacenteruser");
        } else {
            // With no matching report the current user's own phone is used.
            phone = CommonQuery.getCurrentUserPhone();
        }
        return phone;
    }

    /**
     * 设置分录字段可见性
     */
    private void setEntryFieldVisible() {
        // isPacket is true only when comparetype equals item; a null or any other compare type
        // gives false, hiding the columns and disabling the entry.
        String compareType = (String) this.getModel().getValue("comparetype");

        boolean isPacket = StringUtils.equals(compareType, "item");
        List<FieldEdit> fieldEdits = getEntryGrid().getFieldEdits();
        for (FieldEdit fieldEdit : fieldEdits) {
            String fieldKey = fieldEdit.getFieldKey();
            // Only the dataselection and filterterm columns follow the flag; every other column
            // keeps its visibility.
            if ("dataselection".equals(fieldKey) || FILTER_TERM.equals(fieldKey)) {
                fieldEdit.setVisible("", isPacket);
            }
        }
        // 高级过滤
        this.getView().setVisible(isPacket, new String[]{"advconbaritemap"});
        // 配置项字段
        this.getView().setEnable(isPacket, RICC_COMPARE_ENTRY);
    }

    /**
     * Dispatches on the changed field; only the first entry of the change set is read, so its row
     * index and new value stand for the whole change.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        //属性名
        String fieldKey = e.getProperty().getName();
        //变更行和数据
        ChangeData changeData = e.getChangeSet()[0];
        int focusRow = changeData.getRowIndex();
        Object newValue = changeData.getNewValue();
        // Changing the compare type resets visibility and then drops the packet and every entry
        // row, so no row built for the previous type survives.
        if (StringUtils.equals(fieldKey, "comparetype")) {
            setEntryFieldVisible();
            //清空传输包
            getModel().setValue("datapacket", null);
            //清空分录
            getModel().deleteEntryData(RICC_COMPARE_ENTRY);
        } else if (StringUtils.equals(fieldKey, "datapacket")) {
            // 传输包
            packetChanged(newValue);
        } else if (StringUtils.equals(fieldKey, "itemid")) {
            // 配置项(项目编号)
            itemEntryChanged(focusRow, newValue);
        } else if (StringUtils.equals(fieldKey, "dataselection")) {
            // 选择数据选择状态
            String dataSelectWay = (String) newValue;
            this.dataSelectionChanged(dataSelectWay, focusRow);
        } else if (StringUtils.equals(fieldKey, FILTER_TERM)) {
            // 点击清除过滤条件
            if (StringUtils.isBlank(newValue)) {
                // A blank filter text means the user cleared the condition, so the multilingual
                // text and both stored condition values on that row are dropped with it.
                getModel().setValue(FILTER_TERM_L, null, focusRow);
                getModel().setValue("datastore", null, focusRow);
                getModel().setValue("datastore_tag", null, focusRow);
            }
        }
    }

    /**
     * 配置项变更时，需要设置关键字段和过滤条件
     *
     * @param focusRow 改变的行
     * @param newValue 配置项
     */
    private void itemEntryChanged(int focusRow, Object newValue) {
        // 缓存中标记不需要清除数据
        String noChangeCache = getView().getPageCache().get("noChangeCache");
        // packetChanged sets this flag while it writes dataselection and itemid on a new row, so
        // that row keeps manual selection and its packet data instead of being reset to the item's
        // export filter below.
        if (StringUtils.equals(noChangeCache, "true")) {
            return;
        }
        // A cleared item also clears the row's filter text, key fields and stored condition, and
        // then still falls through to switch the row to filter selection.
        if (newValue == null) {
            // 清空过滤条件和关键字段
            setEntryStoreIsNull(focusRow);
        } else {
            DynamicObject configItem = (DynamicObject) newValue;
            // 配置项支持对比,普通实体类型配置项可以直接支持
            if (!isCompare(configItem, "item")) {
                String itemName = configItem.getString("name");
                getView().showTipNotification(String.format(ResManager.loadKDString("配置项“%s”不支持数据对比，请检查配置项或数据量。", "DataComparePlanPlugin_0",
                        "sys-ricc-platform", new Object[]{}), itemName));
                // 清空选中的值
                getModel().setValue(ITEM_ENTRY, null, focusRow);
                // 清空过滤条件和关键字段
                setEntryStoreIsNull(focusRow);
                return;
            }
            // Loads the full ricc_configitems record to read importtype, keyfields and the export
            // filter fields; the row's filter text, datastore and datastore_tag then take the
            // item's own export filter, so a newly picked item starts with that condition.
            DynamicObject itemConfig = BusinessDataServiceHelper.loadSingleFromCache(configItem.getPkValue(), "ricc_configitems");
            // 填充关键字段 需要保存文本字段和key字段,不能在获取到时重新转换,最终转换结果以文本字段和key字段相对应即可。
            setKeyFields(focusRow, itemConfig);
            // 给过滤条件赋值
            getModel().setValue(FILTER_TERM, itemConfig.get("exportfiltersdesc_l"), focusRow);
            // 给过滤条件中文赋值
            getModel().setValue(FILTER_TERM_L, itemConfig.get("exportfiltersdesc_l"), focusRow);
            // 过滤条件值
            getModel().setValue("datastore", itemConfig.get("exportfilters"), focusRow);
            // 过滤条件值
            getModel().setValue("datastore_tag", itemConfig.get("exportfilters_tag"), focusRow);

        }
        // Every accepted or cleared item puts the row into filter selection mode with the filter
        // column editable.
        getView().setEnable(Boolean.TRUE, focusRow, new String[]{FILTER_TERM});
        // 切换为过滤条件方式
        getModel().beginInit();
        getModel().setValue("dataselection", DataSelectWayEnum.FILTER_SELECT_WAY.getVal(), focusRow);
        getModel().endInit();
        getView().updateView("dataselection", focusRow);
        // Any earlier manual selection text no longer applies once the row uses a filter.
        getModel().setValue(MANUAL_SEL_ITEM, null, focusRow);
    }

    /**
     * 过滤条件和关键字段为空
     *
     * @param focusRow
     */
    private void setEntryStoreIsNull(int focusRow) {
        // 过滤条件
        getModel().setValue(FILTER_TERM, null, focusRow);
        // 过滤条件(中文)
        getModel().setValue(FILTER_TERM_L, null, focusRow);
        // The key field value and its display text are cleared together so they never disagree.
        getModel().setValue(KEY_FIELDS_ENTRY, null, focusRow);
        getModel().setValue(KEY_FIELDS_ENTRY_SHOW, null, focusRow);
        // 过滤条件(标记)
        getModel().setValue("datastore_tag", null, focusRow);
    }

    /**
     * 设置关键字段，保存内码和文本
     *
     * @param focusRow
     * @param itemConfig
     */
    private void setKeyFields(int focusRow, DynamicObject itemConfig) {
        // Items imported from excel or json get key fields built from their definition; every
        // other import type uses the keyfields stored on the item, and that row's key field
        // display is locked.
        String importType = itemConfig.getString("importtype");
        boolean isGeneral = StringUtils.equals(importType, "excel") || StringUtils.equals(importType, "json");
        String itemKeyFields = "";
        if (isGeneral) {
            try {
                // A failure here is only shown as a tip; the row's key field value is then written
                // as an empty string.
                itemKeyFields = ConfigItemHelper.buildKeyFields(itemConfig.getLong("id"));
            } catch (Exception e) {
                this.getView().showTipNotification(e.getMessage());
            }
        } else {
            // 现有的功能类型关键字必须完全维护
            itemKeyFields = itemConfig.getString("keyfields");
            // Only the given row is locked; other rows keep their own editability.
            getView().setEnable(Boolean.FALSE, focusRow, new String[]{KEY_FIELDS_ENTRY_SHOW});
        }
        // keyfieldsentry keeps the raw key string and keyfieldshow the display name from
        // getKeyFieldMap, written together so the text and key fields match as the note above
        // requires.
        getModel().setValue("keyfieldsentry", itemKeyFields, focusRow);

        // packetChanged passes a record loaded with selected fields only, so importtype, keyfields
        // and id must stay in that query's field list for this method to work.
        String entityNumber = ConfigItemHelper.getEntityNumber(itemConfig.getPkValue());
        // 已选择字段名称
        getModel().setValue(KEY_FIELDS_ENTRY_SHOW,
                ConfigItemHelper.getKeyFieldMap(entityNumber, itemKeyFields).get("displayName"),
                focusRow);
    }

    /**
     * 给分录赋值
     *
     * @param newValue 传输包值
     */
    private void packetChanged(Object newValue) {
        // 清空分录
        getModel().deleteEntryData(RICC_COMPARE_ENTRY);
        // Rows are deleted before anything else, so clearing the packet leaves an empty grid.
        if (newValue == null) {
            return;
        }
        // Loads the packet, collects the config item ids of its sub-rows, dropping null
        // references, and loads all those items in one cached query rather than one per sub-row.
        DynamicObject packetData = BusinessDataServiceHelper.loadSingle(((DynamicObject) newValue).getPkValue(), "ricc_datapacket");
        DynamicObjectCollection subDataPackets = packetData.getDynamicObjectCollection("subdatapacket");
        List<Object> bizObjectPk = subDataPackets.stream().map(y -> y.getDynamicObject("bizobject")).filter(y -> y != null).map(y -> y.getPkValue()).collect(Collectors.toList());
        // The field list covers what the skip test, isCompare and setKeyFields read; a field read
        // later from configItem has to be added here.
        Map<Object, DynamicObject> configMap = BusinessDataServiceHelper.loadFromCache("ricc_configitems", "id,number,name,supportcompare,importtype,keyfields,compareType", new QFilter[]{new QFilter("id", "in", bizObjectPk)});
        StringBuilder noCompareStr = new StringBuilder();
        // index counts every sub-row, skipped ones included, so packindex is the 1-based position
        // in subdatapacket; with sub-rows A skipped and B kept, B gets packindex 2.
        int index = 0;
        for (DynamicObject subDataPacket : subDataPackets) {
            index++;
            DynamicObject configItem = configMap.get(subDataPacket.get("bizobject_id"));
            String entryStatus = (String) subDataPacket.get("entrystatus");
            String subPacketType = (String) subDataPacket.get("subpackettype");
            // Skipped without any tip: sub-rows with no loaded config item, invalid entries,
            // sub-rows of another packet type, and the two hrcc items named here.
            boolean isSkip = configItem == null
                    || StringUtils.equals(PacketEntryStatusEnum.INVALID.getVal(), entryStatus)
                    || !StringUtils.equals(subPacketType, "ricc_configitems")
                    || StringUtils.equals("hrcc_configtree", configItem.getString("number"))
                    || StringUtils.equals("hrcc_configitems", configItem.getString("number"));
            if (isSkip) {
                continue;
            }
            String itemName = configItem.getString("name");
            if (isCompare(configItem, "packet")) {
                int packetNum = subDataPacket.getInt("packetnum");
                // Supported items with packetnum above 10000 are reported like unsupported ones; a
                // count of exactly 10000 is still added.
                if (packetNum > 10000) {
                    noCompareStr.append(itemName).append(',');
                    continue;
                }
                int newEntryRow = getModel().createNewEntryRow(RICC_COMPARE_ENTRY);
                // The flag wraps the two writes below so itemEntryChanged leaves the row alone; it
                // must be removed right after, or later manual item changes would be ignored as
                // well.
                getView().getPageCache().put("noChangeCache", "true");
                getModel().setValue("packindex", index, newEntryRow);
                // 手工选择
                getModel().setValue("dataselection", DataSelectWayEnum.MANUAL_SELECT_WAY.getVal(), newEntryRow);
                getModel().setValue(ITEM_ENTRY, configItem.getPkValue(), newEntryRow);
                getView().getPageCache().remove("noChangeCache");
                // 手工选择需要展示
                getModel().setValue(MANUAL_SEL_ITEM, String.format(ResManager.loadKDString("已选%s条", "DataComparePlanPlugin_1", "sys-ricc-platform", new Object[]{}), packetNum), newEntryRow);
                // configItem comes from the bulk load above, which is why that query must include
                // importtype and keyfields.
                setKeyFields(newEntryRow, configItem);
                String customParam = (String) subDataPacket.get("custparam_tag");
                // The sub-row's custom parameter supplies the picked ids and numbers written to
                // datastore_tag.
                this.setDataStore(newEntryRow, customParam);
            } else {
                // Items failing isCompare for packet are gathered for the same tip as oversized
                // ones.
                noCompareStr.append(itemName).append(',');
            }
        }
        if (noCompareStr.length() > 0) {
            // Drops the trailing comma, so A,B, is shown as A,B.
            noCompareStr.deleteCharAt(noCompareStr.lastIndexOf(","));
            this.getView().showTipNotification(String.format(ResManager.loadKDString("配置项“%s”不支持数据对比，请检查配置项或数据量。", "DataComparePlanPlugin_0",
                    "sys-ricc-platform", new Object[]{}), noCompareStr));
        }
    }

    /**
     * 传输包赋值 保存所有内码
     *
     * @param rowIndex
     * @param customParam
     */
    private void setDataStore(int rowIndex, String customParam) {
        // Returns without writing when the parameter is blank or the literal text null, leaving
        // datastore_tag as it was.
        if (!StringUtils.isNotBlank(customParam) || StringUtils.equals(customParam, "null")) {
            return;
        }
        Map<String, Object> customParamMap = JSON.parseObject(customParam, new TypeReference<Map<String, Object>>() {
        });
        if (customParamMap == null || customParamMap.isEmpty()) {
            return;
        }
        // previewData is read as a list of maps with id and number keys; an absent or empty list
        // writes nothing.
        List<Map<String, Object>> previewData = (List) customParamMap.get("previewData");
        if (previewData == null || previewData.isEmpty()) {
            return;
        }
        // Builds the same id-to-number map that manual selection stores; entries with id a1,
        // number N1 and id a2, number N2 give {"a1":"N1","a2":"N2"}, and a repeated id keeps the
        // last number.
        Map<Object, String> dataIdNumberMaps = new HashMap<>(previewData.size());
        for (Map<String, Object> oneData : previewData) {
            Object id = oneData.get("id");
            String number = (String) oneData.get("number");
            dataIdNumberMaps.put(id, number);
        }
        // getManualSelectedPks later reads the keys of this JSON back as primary keys for
        // preselection.
        getModel().setValue("datastore_tag", JSON.toJSONString(dataIdNumberMaps), rowIndex);
    }

    /**
     * 配置项支持对比,普通实体类型配置项可以直接支持
     *
     * @param configItem
     * @param type
     * @return
     */
    private boolean isCompare(DynamicObject configItem, String type) {
        // Passes only when supportcompare is true and the compareType text contains the given
        // word, so a compareType mentioning both item and packet passes for either call.
        return configItem.getBoolean("supportcompare")
                && configItem.getString("compareType").contains(type);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs event) {
        // Only the compare operation is checked; cancelling here keeps it from running on an
        // unsaved or modified plan.
        super.beforeDoOperation(event);
        AbstractOperate operate = (AbstractOperate) event.getSource();
        String opKey = operate.getOperateKey();
        if (StringUtils.equals(opKey, COMPARE) && !this.beforeCompareCheck()) {
            event.setCancel(true);
        }
    }

    /**
     * 数据预览,传输包类型无预览效果
     */
    private void previewData() {
        // 传输包不支持预览
        String compareType = (String) getModel().getValue("comparetype");
        // Here isPacket is true for every compare type other than item, a null type included, and
        // preview is refused.
        boolean isPacket = !StringUtils.equals(compareType, "item");
        if(isPacket) {
            // 传输包无预览效果
            this.getView().showTipNotification(ResManager.loadKDString("传输包对比时暂不支持数据预览。", "DataComparePlanPlugin_2",
                            "sys-ricc-platform", new Object[]{}));
            return;
        }
        // 获取选中的行
        int rowKey = getEntryGrid().getEntryState().getFocusRow();
        // 获取行上的配置项
        Object selectRowItem = getModel().getValue(ITEM_ENTRY, rowKey);
        // Preview works on the focused row's item; with no item on that row only a tip is shown.
        if (selectRowItem == null) {
            getView().showTipNotification(ResManager.loadKDString("请先选择配置项", "DataComparePlanPlugin_3",
                    "sys-ricc-platform", new Object[]{}));
            return;
        }
        // 行上的配置项
        DynamicObject rowItem = (DynamicObject) selectRowItem;
        // 列表form配置
        FormConfig listFormConfig = ConfigItemHelper.getFormConfig(rowItem.getPkValue());
        // Items without a list form configuration support neither preview nor manual selection.
        if (listFormConfig == null) {
            String showMessage = ResManager.loadKDString("该配置项暂不支持手工选择和数据预览。", "DataComparePlanPlugin_4",
                    "sys-ricc-platform", new Object[]{});
            this.getView().showTipNotification(showMessage);
            return;
        }
        String entityNumber = listFormConfig.getEntityTypeId();
        // 部分form无法进行预览(应该优化为只有f7列表为空时，不支持预览)
        boolean forbiddenPreview =
                StringUtils.equals(entityNumber, "botp_crlist")
                        || StringUtils.equals(entityNumber, "bos_manageprinttpl")
                        || StringUtils.equals(entityNumber, "botp_wrlistcheckin")
                        || StringUtils.equals(entityNumber, "perm_role")
                        || StringUtils.equals(entityNumber, "gl_initbalance");
        // The listed entity numbers are refused before any metadata lookup.
        if (forbiddenPreview) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("该配置项暂不支持数据预览。", "DataComparePlanPlugin_5", "sys-ricc-platform", new Object[]{}));
            return;
        }

        // Finds the properties that identify records: base data uses its number and name
        // properties, bills use the bill number for both.
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        String number = null;
        String name = null;
        // 获取编码和名称字段
        if (entityType instanceof BasedataEntityType) {
            BasedataEntityType basedataEntityType = (BasedataEntityType) entityType;
            number = basedataEntityType.getNumberProperty();
            name = basedataEntityType.getNameProperty();
        } else if (entityType instanceof BillEntityType) {
            BillEntityType billEntityType = (BillEntityType) entityType;
            number = billEntityType.getBillNo();
            name = billEntityType.getBillNo();
        }
        // Entity types that are neither base data nor bills leave both values null and are refused
        // here, as are types whose properties are both blank.
        if (StringUtils.isBlank(number) && StringUtils.isBlank(name)) {
            this.getView().showTipNotification(ResManager.loadKDString("该配置项的配置表单实体没有编码和名称，暂不支持数据预览。", "DataComparePlanPlugin_6",
                    "sys-ricc-platform", new Object[]{}));
            return;
        }

        executePreview(listFormConfig, rowKey);
    }

    private void executePreview(FormConfig listFormConfig, int rowKey) {
        String entityNumber = listFormConfig.getEntityTypeId();
        String dataSelection = (String) getModel().getValue("dataselection", rowKey);
        String dataStore = (String) getModel().getValue("datastore_tag", rowKey);
        // The filter is built from the row's selection way and datastore_tag, so preview shows the
        // data set the row describes.
        QFilter filters = DataCompareHelper.getEntryRowFilters(entityNumber, dataSelection, dataStore);

        // A null filter gives an empty filter array and no serialized filter in the custom
        // parameters.
        QFilter[] filtersArr = filters == null ? new QFilter[]{} : filters.toArray();
        String f7ListFormId = listFormConfig.getF7ListFormId();
        Map<String, Object> customParams = new HashMap<>(2);
        if (filters != null) {
            customParams.put("filter", filters.toSerializedString());
        }
        // Opens the item's F7 list as a modal lookup handled by the preview list plugin named
        // here.
        ListShowParameter listShowParameter = ShowParameterUtil.listShowParameter(entityNumber, f7ListFormId, ShowType.Modal, customParams, Arrays.asList(filtersArr), "",
                "kd.bd.gbs.plugin.imsc.ricc.form.f7ext.DataPreviewListPlugin");
        // Single selection, unapproved records included, shown at 1000 by 600 without a title.
        listShowParameter.setMultiSelect(false);
        listShowParameter.setShowApproved(false);
        listShowParameter.setF7Style(0);
        // 设置入口参数
        DynamicObject itemConfig = (DynamicObject) getModel().getValue(ITEM_ENTRY, rowKey);
        // The item's page entry parameter is passed so the list opens with the entry settings that
        // item defines.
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
     * 获取手工选择数据的主键ID
     *
     * @param rowIndex
     * @return 已选主键
     */
    private List<Object> getManualSelectedPks(int rowIndex) {
        String dataStr = (String) getModel().getValue("datastore_tag", rowIndex);
        // An empty tag means no manual selection yet, so nothing is preselected.
        if (StringUtils.isEmpty(dataStr)) {
            return new ArrayList<>();
        }
        JSONObject selectDatas = JSON.parseObject(dataStr);
        // The "{}" stored after an empty pick also counts as nothing selected.
        if (selectDatas.isEmpty()) {
            return new ArrayList<>();
        }
        // 配置项实体
        DynamicObjectCollection packEntity = getModel().getEntryEntity(RICC_COMPARE_ENTRY);
        DynamicObject row = packEntity.get(rowIndex);
        DynamicObject item = row.getDynamicObject(ITEM_ENTRY);
        // Without an entity number for the row's item no keys are returned.
        String entityNumber = ConfigItemHelper.getEntityNumber(item.getPkValue());
        if (entityNumber == null) {
            return Collections.emptyList();
        }
        // 1:需要获取当前单据主键字段类型，目前支持long和varchar。
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        ISimpleProperty primaryKey = dataEntityType.getPrimaryKey();
        // JSON keys are always text, so they are converted to the entity's key type: "1001"
        // becomes 1001L for a long key and stays "1001" for a varchar key.
        if (primaryKey instanceof LongProp) {
            return selectDatas.keySet().stream().<Object>map(Long::parseLong).collect(Collectors.toList());
        } else if (primaryKey instanceof VarcharProp) {
            return new ArrayList<>(selectDatas.keySet());
        }
        String msgTpl = ResManager.loadKDString("配置项“%s”的主键数据类型不符合苍穹的规范，请修改主键的数据类型为long或者varchar。",
                "DataComparePlanPlugin_7", "sys-ricc-platform", new Object[]{});
        // Any other key type is rejected with an error naming the entity, which also stops
        // showConfigItemListF7 from opening the list.
        throw new RiccBizException(String.format(msgTpl, entityNumber));
    }

    /**
     * 执行对比前校验，方案需已保存且没有未保存的修改
     */
    private boolean beforeCompareCheck() {
        // fromDatabase false means the plan has never been saved, so it has no primary key to pass
        // to the compare job.
        boolean fromDatabase = getModel().getDataEntity().getDataEntityState().getFromDatabase();
        if (!fromDatabase) {
            getView().showTipNotification(ResManager.loadKDString("执行对比失败，请先保存数据对比方案。", "DataComparePlanPlugin_8", "sys-ricc-platform", new Object[0]));
            return false;
        }
        // Any unsaved change, even on a plan that was saved before, blocks the compare until the
        // plan is saved again.
        boolean dataChanged = this.getView().getModel().getDataChanged();
        if (dataChanged) {
            getView().showTipNotification(ResManager.loadKDString("当前页面已发生值改变，请先保存后再执行对比。", "DataComparePlanPlugin_9", "sys-ricc-platform", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * 查看对比结果
     */
    private void openDataCompareRpt() {
        // Lists reports in a new main tab; a saved plan filters them by its own id, while an
        // unsaved plan opens the list without that filter.
        String planNumber = (String) getModel().getValue("number");
        List<QFilter> qFilterList = new ArrayList<>(1);
        boolean fromDatabase = getModel().getDataEntity().getDataEntityState().getFromDatabase();
        if (fromDatabase) {
            // 存在主键则选中主键
            long planId = (Long) getModel().getDataEntity().getPkValue();
            qFilterList.add(new QFilter("datacompareplan.id", "=", planId));
        }
        ListShowParameter showParam = ShowParameterUtil.listShowParameter("ricc_datacompare_rpt", "bos_list", ShowType.MainNewTabPage, null, qFilterList, null, null);

        String pageId = this.getView().getFormShowParameter().getRootPageId();
        // The page id joins plan number and root page id, giving each plan its own fixed id for
        // its report list within this root page.
        showParam.setPageId(planNumber + pageId);
        String parentPageId = ShowParameterUtil.getParentPageId(getView());
        showParam.setParentPageId(parentPageId);
        getView().showForm(showParam);
    }

    /**
     * 数据选择状态改变
     *
     * @param selection
     */
    private void dataSelectionChanged(String selection, int rowIndex) {
        // The row is cached because confirmCallBack receives no row index of its own.
        getPageCache().put(CLICK_ROW_INDEX_CACHE, String.valueOf(rowIndex));
        String filter = ResManager.loadKDString("过滤条件", "DataComparePlanPlugin_15", "sys-ricc-platform", new Object[]{});
        String manual = ResManager.loadKDString("手工选择", "DataComparePlanPlugin_16", "sys-ricc-platform", new Object[]{});
        // 如果之前存在选择数据则给出清空提示
        String datastoreTag = (String) getModel().getValue("datastore_tag", rowIndex);
        boolean isFilterWay = StringUtils.equals(selection, DataSelectWayEnum.FILTER_SELECT_WAY.getVal());
        // With nothing stored on the row the switch happens at once and clears any stored
        // condition without asking.
        if (StringUtils.isBlank(datastoreTag)) {
            // 直接修改选择方式不出现弹出框
            selectMethodChangedClearData(rowIndex, isFilterWay, true);
        } else {
            // The chosen way is cached for confirmCallBack, which either applies it or restores
            // the previous way; the tip names the new way first and the way whose data is lost
            // second.
            getPageCache().put(DATA_SELECT_TYPE_CACHE, selection);
            String tip = isFilterWay ? ResManager.loadKDString("修改数据选择方式为“%1$s”，将清空“%2$s”数据，请确认是否切换？", "DataComparePlanPlugin_17", "sys-ricc-platform", new Object[]{filter, manual}) : ResManager.loadKDString("修改数据选择方式为“%1$s”，将清空“%2$s”数据，请确认是否切换？", "DataComparePlanPlugin_17", "sys-ricc-platform", new Object[]{manual, filter});
            getView().showConfirm(tip, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(DATA_SELECT_ACTION, this));
        }
    }

    /**
     * 数据选择状态改变关联的数据改变(窗体确认后执行)
     *
     * @param rowIndex         行
     * @param isFilterWay      是否是通过过滤条件的方式
     * @param isDeleteFilerTag 是否删除过滤条件标记
     */
    private void selectMethodChangedClearData(int rowIndex, boolean isFilterWay, boolean isDeleteFilerTag) {
        // 需要操作的数据选择
        String changedType = isFilterWay ? FILTER_TERM : MANUAL_SEL_ITEM;
        // 需要清空的数据选择
        String changedBeforeType = isFilterWay ? MANUAL_SEL_ITEM : FILTER_TERM;
        // 切换可编辑的字段
        getView().setEnable(true, rowIndex, new String[]{changedType});
        // Only the column of the chosen way stays editable on this row.
        getView().setEnable(false, rowIndex, new String[]{changedBeforeType});
        // beginInit keeps this write from re-entering propertyChanged and so from calling
        // dataSelectionChanged again; updateView then repaints the cell.
        getModel().beginInit();
        // 设置数据选择方式，不触发值改变事件
        getModel().setValue("dataselection", isFilterWay ? DataSelectWayEnum.FILTER_SELECT_WAY.getVal() : DataSelectWayEnum.MANUAL_SELECT_WAY.getVal(), rowIndex);
        getModel().endInit();
        getView().updateView("dataselection", rowIndex);
        // The display text of the way being left is cleared in every case, even when stored data
        // is kept.
        getModel().setValue(changedBeforeType, null, rowIndex);
        // 清空数据
        if (isDeleteFilerTag) {
            // 删除过滤条件选择内容
            getModel().setValue("datastore", null, rowIndex);
            // Example on confirming filter: filterterm becomes editable, manualselitem is disabled
            // and cleared, and datastore and datastore_tag are emptied; with isDeleteFilerTag
            // false, as on cancel, stored data stays.
            getModel().setValue("datastore_tag", null, rowIndex);
            // 如果是从过滤条件切换到手动选择
            if (!isFilterWay) {
                // 显示待选择提示
                getModel().setValue(MANUAL_SEL_ITEM, getManualSelConditionMes(), rowIndex);
            }
        }
    }

    /**
     * 从cache中获取当前选中的分录index
     *
     * @return
     */
    private int getEntryClickIndexFromCache() {
        // The index must have been cached by dataSelectionChanged, showConfigItemListF7 or the key
        // field click; with no cached entry parseInt throws NumberFormatException.
        String indexStr = getView().getPageCache().get(CLICK_ROW_INDEX_CACHE);
        return Integer.parseInt(indexStr);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        // Only a Yes result counts as confirmation; any other result takes the restore branch.
        boolean isSuccess = event.getResult().equals(MessageBoxResult.Yes);
        if (StringUtils.equals(callBackId, DATA_SELECT_ACTION)) {
            // 前置清理条件
            String dataSelectRow = getPageCache().get(CLICK_ROW_INDEX_CACHE);
            String dataSelectType = getPageCache().get(DATA_SELECT_TYPE_CACHE);
            boolean isFilterWay = StringUtils.equals(dataSelectType, DataSelectWayEnum.FILTER_SELECT_WAY.getVal());
            // On confirmation the cached way is applied and the row's stored data cleared;
            // otherwise the opposite of the requested way is reapplied without clearing stored
            // data.
            if (isSuccess) {
                this.selectMethodChangedClearData(Integer.parseInt(dataSelectRow), isFilterWay, true);
            } else {
                // 还原属性
                this.selectMethodChangedClearData(Integer.parseInt(dataSelectRow), !isFilterWay, false);
            }
        }
    }

    /**
     * 数据过滤条件操作
     */
    private void showDataFilterCondition() {
        // Uses the focused row, whose item must be set before a condition can be edited.
        int row = getEntryGrid().getEntryState().getFocusRow();
        DynamicObject item = (DynamicObject) getModel().getValue(ITEM_ENTRY, row);
        // 未选择配置项时不能设置过滤条件
        if (item == null) {
            getView().showTipNotification(getItemIsNullMessage());
            return;
        }
        DynamicObject configItem = BusinessDataServiceHelper.loadSingleFromCache(item.getPkValue(), "ricc_configitems");
        // The condition form works on the entity behind the item's base data page field;
        // ai_vchtemplate_configs is swapped for ai_vchtemplate.
        String formId = configItem.getString("page.basedatafield.number");
        if (StringUtils.equals("ai_vchtemplate_configs", formId)) {
            formId = "ai_vchtemplate";
        }
        // The row's current condition JSON is passed in so the form opens with it for editing.
        String conditionJson = (String) getModel().getValue("datastore_tag", row);
        // 获取实体元数据
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(formId);
        // A property tree of the entity is serialized and handed to the condition form as its
        // field list.
        TreeNode treeNode = FormTreeBuilder.buildDynamicPropertyTree(dataEntityType, null);
        String flsNodes = SerializationUtils.toJsonString(treeNode);
        // The result comes back through closedCallBack under filtereditaction, where it is written
        // to datastore_tag and both filter text fields.
        OpenFilterFormUtil.showConditionForm(getView(), conditionJson, formId, flsNodes, this.getPluginName(), "filtereditaction");
    }

    /**
     * 展示配置项f7
     */
    private void showConfigItemListF7() {
        // 传输包不允许手工选择
        String compareType = (String) getModel().getValue("comparetype");
        // Manual selection is blocked only for the packet compare type, whose rows already carry
        // the packet's selection.
        if (StringUtils.equals(compareType, "packet")) {
            getView().showTipNotification(
                    ResManager.loadKDString("对比类型为传输包时不允许手工选择数据。", "DataComparePlanPlugin_25",
                            "sys-ricc-platform", new Object[]{}));
            return;
        }
        // 获取选中的行
        int rowKey = getEntryGrid().getEntryState().getFocusRow();
        // Caches the row so setManualSelectData knows where to write when the list closes.
        getView().getPageCache().put(CLICK_ROW_INDEX_CACHE, String.valueOf(rowKey));
        // 获取行上的配置项
        Object selectRowItem = getModel().getValue(ITEM_ENTRY, rowKey);
        if (selectRowItem == null) {
            getView().showTipNotification(getItemIsNullMessage());
            return;
        }
        // 行上的配置项
        DynamicObject rowItem = (DynamicObject) selectRowItem;
        // 列表form配置
        FormConfig listFormConfig = ConfigItemHelper.getFormConfig(rowItem.getPkValue());
        if (listFormConfig == null) {
            String showMessage = ResManager.loadKDString("该配置项暂不支持手工选择和数据预览。", "DataComparePlanPlugin_4",
                    "sys-ricc-platform", new Object[]{});
            this.getView().showTipNotification(showMessage);
            return;
        }
        String entityNumber = listFormConfig.getEntityTypeId();
        String f7ListFormId = listFormConfig.getF7ListFormId();
        // 布局方案F7改用标准F7列表
        if ("cts_layoutscheme_listf7".equals(f7ListFormId)) {
            // The layout scheme F7 list is replaced by the standard F7 list form.
            f7ListFormId = "bos_listf7";
        }
        ListShowParameter listShowParameter = ShowParameterUtil.listShowParameter(entityNumber,
                f7ListFormId, ShowType.Modal, null, null, "",
                "kd.bd.gbs.plugin.imsc.ricc.form.f7ext.ManualSelectDataLimitPlugin");

        // 设置入口参数
        String pageParam = (String) rowItem.get("pageenterparam");
        ShowParameterUtil.setPageEnterParam(listShowParameter, pageParam);
        // 如果已经添加,可选项,则打开后直接回选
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
        // Throws RiccBizException when the entity key is neither long nor varchar, and the list is
        // then not opened.
        selectPks = getManualSelectedPks(rowKey);

        ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
        selectPks.forEach(pk -> selectedRows.add(new ListSelectedRow(pk)));
        listShowParameter.setListSelectedRowCollection(selectedRows);
        listShowParameter.setCustomParam("entityNumber", entityNumber);

        // Closing the list returns through closedCallBack with MANUAL_SELECT_CLOSE_ACTION.
        listShowParameter.setCloseCallBack(new CloseCallBack(this, MANUAL_SELECT_CLOSE_ACTION));
        getView().showForm(listShowParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        // filtereditaction comes from the condition form; receiveCondition writes the returned
        // JSON into datastore_tag together with both filter texts.
        if (StringUtils.equals(actionId, "filtereditaction")) {
            String conditionJson = (String) event.getReturnData();
            OpenFilterFormUtil.receiveCondition(getModel(), conditionJson, RICC_COMPARE_ENTRY,
                    "datastore_tag", FILTER_TERM, FILTER_TERM_L);
        } else if (StringUtils.equals(actionId, MANUAL_SELECT_CLOSE_ACTION)) {
            // 手动选择数据
            setManualSelectData(event);
        } else if (StringUtils.equals(actionId, "keyFieldClose")) {
            // 关键字段
            Map<String, Object> returnData = (Map<String, Object>) event.getReturnData();
            // A key field form closed without returning data leaves the row unchanged.
            if (returnData == null || returnData.isEmpty()) {
                return;
            }
            // Both values go to the row cached in click, which must still be the row the form was
            // opened for.
            getModel().setValue(KEY_FIELDS_ENTRY, returnData.get("keyField"), getEntryClickIndexFromCache());
            getModel().setValue(KEY_FIELDS_ENTRY_SHOW, returnData.get("displayName"),
                    getEntryClickIndexFromCache());
        }
    }

    /**
     * 获取当前行行上的配置项,查询手工选择的数据
     *
     * @param event
     */
    private void setManualSelectData(ClosedCallBackEvent event) {
        int rowIndex = getEntryClickIndexFromCache();
        Object returnData = event.getReturnData();
        // Any return value other than a selected row collection, such as null, leaves the row
        // unchanged.
        if (returnData instanceof ListSelectedRowCollection) {
            ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) returnData;
            this.setManualSelectData(rowIndex, selectedRows);
        }
    }

    /**
     * 手工选择给分录赋值
     *
     * @param rowIndex
     * @param selectedRows
     */
    private void setManualSelectData(int rowIndex, ListSelectedRowCollection selectedRows) {
        // 保存字段主键 代码字段和单据编号需要多注意
        String numberField = null;
        // The number field is decided from the first selected row only: bill number first,
        // replaced by number when that row also has one.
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
        // Keys are primary keys; values are the number, the bill number, or a single space when
        // rows carry neither.
        Map<Object, String> dataIdNumberMaps = new HashMap<>(size);
        // 特殊处理代码
        if ("number".equals(numberField)) {
            if (StringUtils.equals("", "ai_vchtemplate_configs")) {
                selectedRows.forEach(row -> dataIdNumberMaps.put(Long.parseLong(String.valueOf(row.getPrimaryKeyValue())), row.getNumber()));
            } else {
                selectedRows.forEach(row -> dataIdNumberMaps.put(row.getPrimaryKeyValue(), row.getNumber()));
            }
        } else if ("billno".equals(numberField)) {
            selectedRows.forEach(row -> dataIdNumberMaps.put(row.getPrimaryKeyValue(), row.getBillNo()));
        } else {
            // 如果只有主键回传
            selectedRows.forEach(row -> dataIdNumberMaps.put(row.getPrimaryKeyValue(), " "));
        }
        // Example: two rows with numbers A and B give a two-entry map and the text for 2 selected;
        // an empty pick stores "{}" and the text for 0, which getManualSelectedPks treats as
        // nothing selected.
        String dataStr = JSON.toJSONString(dataIdNumberMaps);
        // The count shown is the size of the returned collection, not the number of distinct keys.
        getModel().setValue(MANUAL_SEL_ITEM,
                String.format(ResManager.loadKDString("已选%d条", "DataComparePlanPlugin_18", "sys-ricc-platform", new Object[]{}), size)
                , rowIndex);
        getModel().setValue("datastore_tag", dataStr, rowIndex);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs event) {
        super.afterDoOperation(event);
        // Only three operation keys are handled; any other operation passes through unchanged.
        String operateKey = event.getOperateKey();
        if (StringUtils.equals(operateKey, COMPARE)) {
            // 保存后执行比较任务
            String compareType = (String) getModel().getValue("comparetype");
            DynamicObject dataPacket = (DynamicObject) getModel().getValue("datapacket");
            OperationResult operationResult = event.getOperationResult();
            Map<String, String> customData = operationResult.getCustomData();
            // The compare operation's result carries the new report id under rptId; when it is
            // empty nothing is dispatched or opened.
            String rptId = customData.get("rptId");
            if (StringUtils.isEmpty(rptId)) {
                return;
            }
            // The job is dispatched before the report opens, and both use the same parsed id.
            this.startCompareTask(compareType, dataPacket, Long.parseLong(rptId));
            this.openDataCompareRpt(Long.parseLong(rptId), compareType);
        } else if (StringUtils.equals(operateKey, COMPARE_REPORT)) {
            // 查看对比结果
            this.openDataCompareRpt();
        } else if (StringUtils.equals(operateKey, "datapreview")) {
            // 数据预览
            this.previewData();
        }

    }

    /**
     * 启动对比任务
     *
     * @param compareType
     * @param dataPacket
     * @param dataCompareRptId
     */
    private void startCompareTask(String compareType, DynamicObject dataPacket, Long dataCompareRptId) {
        // The job receives the plan id, compare type, packet id (empty text when there is no
        // packet) and report id.
        Map<String, Object> param = new HashMap<>(4);
        param.put("planId", getModel().getDataEntity().getPkValue());
        param.put("compareType", compareType);
        param.put("dataPacketId", dataPacket == null ? "" : dataPacket.getPkValue());
        param.put("dataCompareRptId", dataCompareRptId);

        String jobName = ResManager.loadKDString("数据对比任务", "DataComparePlanPlugin_19", "sys-ricc-platform", new Object[]{});
        // Builds the job from the task class named in DATA_COMPARE_TASK, bound to this view, and
        // dispatches it under the ricc app so the compare runs in the background.
        JobFormInfo jobFormInfo = ScheduleUtil.buildJobFormInfo(jobName, DATA_COMPARE_TASK, "", this.getView(), param);
        jobFormInfo.getJobInfo().setAppId("ricc");
        ScheduleServiceHelper.dispatch(jobFormInfo.getJobInfo());
    }

    private void openDataCompareRpt(Long dataCompareRptId, String compareType) {
        // Opens the new report record in a main tab and passes compareType to it as a custom
        // parameter.
        BillShowParameter billShowDataDetail = new BaseShowParameter();
        billShowDataDetail.setPkId(dataCompareRptId);
        billShowDataDetail.setFormId("ricc_datacompare_rpt");
        billShowDataDetail.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        billShowDataDetail.setHasRight(false);
        billShowDataDetail.setCustomParam("compareType", compareType);
        this.getView().showForm(billShowDataDetail);
        // The page id is read after showForm so the opened report view can be found; the notice is
        // shown there for 5000 ms and sendFormAction pushes it to the client.
        String pageId = billShowDataDetail.getPageId();
        IFormView view = this.getView().getView(pageId);
        view.showSuccessNotification(ResManager.loadKDString("开始执行数据对比，请手工点击刷新按钮查看对比进度。", "DataComparePlanPlugin_20", "sys-ricc-platform", new Object[]{}), 5000);
        this.getView().sendFormAction(view);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String controlKey = control.getKey();
        // The filterterm click opens the condition editor; the keyfieldshow click opens key field
        // selection for the focused row.
        if (StringUtils.equals(controlKey, FILTER_TERM)) {
            // 新增过滤条件
            showDataFilterCondition();
        } else if (StringUtils.equals(controlKey, KEY_FIELDS_ENTRY_SHOW)) {
            // 选择关键字
            int focusRow = getEntryGrid().getEntryState().getFocusRow();
            // 记录下当前行
            getView().getPageCache().put(CLICK_ROW_INDEX_CACHE, String.valueOf(focusRow));
            // 弹出关键字选择框
            DynamicObject item = (DynamicObject) getModel().getValue(ITEM_ENTRY, focusRow);
            // A row without an item passes null, and a null entity number shows the select-item
            // tip.
            String entityNumber = ConfigItemHelper.getEntityNumber(item == null ? null : item.getPkValue());
            if (entityNumber == null) {
                getView().showTipNotification(getItemIsNullMessage());
                return;
            }
            // The row's current key field string is passed so the selection form can show it; the
            // result returns under keyFieldClose.
            String keyFieldsEntry = (String) getModel().getValue(KEY_FIELDS_ENTRY, focusRow);
            Map<String, Object> param = new HashMap<>(2);
            param.put("entityNumber", entityNumber);
            // 关键字段
            param.put(KEY_FIELDS_ENTRY, keyFieldsEntry);
            CloseCallBack closeCallBack = new CloseCallBack(this, "keyFieldClose");
            FormShowParameter formShowParameter = ShowParameterUtil.formShowParameter("ricc_select_keyfields", ShowType.Modal, param, null, null, closeCallBack);
            getView().showForm(formShowParameter);
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        // 触发超链接事件
        String fieldName = evt.getFieldName();
        // 手工选择字段
        if (StringUtils.equals(fieldName, MANUAL_SEL_ITEM)) {
            // Only the manualselitem column opens the manual selection list; other hyperlinks do
            // nothing here.
            showConfigItemListF7();
        }
    }

    private EntryGrid getEntryGrid() {
        // Every handler takes its current row from this grid's focus row.
        return this.getView().getControl(RICC_COMPARE_ENTRY);
    }

    /**
     * 选择过滤条件前提示选择配置项
     *
     * @return
     */
    private String getItemIsNullMessage() {
        return ResManager.loadKDString("请先选择配置项。", "DataComparePlanPlugin_22", "sys-ricc-platform", new Object[]{});
    }

    private String getManualSelConditionMes() {
        return ResManager.loadKDString("待选择", "DataComparePlanPlugin_23", "sys-ricc-platform", new Object[]{});
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // 触发F7的字段
        String fieldName = evt.getProperty().getName();
        // Only the datapacket lookup is changed; other F7 fields keep their defaults.
        if (StringUtils.equals(fieldName, "datapacket")) {
            ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
            // 选择传输包时不限制只显示已审核数据
            formShowParameter.setShowApproved(false);
        }
    }
}
