/*
 * Supplies the rows for a report on where base data is referenced, in one of two modes picked by
 * the querytype filter. In mode "2" it lists, once per referencing entity, which entities depend
 * on the chosen base data type. Otherwise it lists, for each selected record, every record of
 * another entity whose referencing field holds that record's id. For that detail mode it gets the
 * type's reference keys and works out a field path plus id, number and name columns for each
 * referencing entity. It then queries the matches and appends rows from special-type services.
 * getColumns hides the other mode's columns, so it and query must read the same filter value.
 */
package kd.sys.ricc.report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.algo.input.CollectionInput;
import kd.bos.basedataref.BaseDataRefenceKey;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.sys.ricc.business.dataref.BaseDataCheckRefrenceBusiness;
import kd.sys.ricc.business.dataref.IDataRefQueryBusiness;
import kd.sys.ricc.common.enums.DataRefSpecailTypeEnum;
import kd.sys.ricc.common.util.StringUtils;

/**
 * 基础资料被引用报表Query类
 *
 */
public class DataReferenceRptQuery extends AbstractReportListDataPlugin {
    private static final Log LOG = LogFactory.getLog(DataReferenceRptQuery.class);
    private static final String ENTITY_DEPENDENCY = "2";
    /**
     * Column keys of the detail mode, paired by position with DATA_TYPES; each row built in
     * buildCollection must hold its seven values in this order.
     */
    private static String[] FIELDS = new String[]{"id", "referencednumber", "referencedname", "datatype", "referenceid", "referencenumber", "referencename"};
    /**
     * Column keys of the dependency mode, paired with DEPENDENCY_TYPES; rows from
     * buildDependencyCollection hold the base entity key and then the referencing entity key.
     */
    private static String[] DEPENDENCY_FIELDS = new String[]{"basetype", "dependency"};
    private static DataType[] DEPENDENCY_TYPES = new DataType[]{DataType.StringType, DataType.StringType};
    private static DataType[] DATA_TYPES = new DataType[]{DataType.StringType, DataType.StringType, DataType.StringType, DataType.StringType, DataType.StringType, DataType.StringType, DataType.StringType};

    public DataSet query(ReportQueryParam reportQueryParam, Object o) {
        String queryType = this.getQueryParam().getFilter().getString("querytype");
        Collection<Object[]> rows = new ArrayList<>(0);
        RowMeta rowMeta = new RowMeta(new Field[0]);

        // Any querytype other than "2", including a missing one, falls to the detail mode.
        if (StringUtils.equals("2", queryType)) {
            rows = this.buildDependencyCollection(reportQueryParam);
            rowMeta = RowMetaFactory.createRowMeta(DEPENDENCY_FIELDS, DEPENDENCY_TYPES);
        } else {
            rows = this.buildCollection(reportQueryParam);
            rowMeta = RowMetaFactory.createRowMeta(FIELDS, DATA_TYPES);
        }

        // The row meta and the rows come from the same branch, so each Object[] has as many
        // entries as the meta has fields.
        CollectionInput inputs = new CollectionInput(rowMeta, rows);
        return Algo.create(this.getClass().getName()).createDataSet(new Input[]{inputs});
    }

    private Collection<Object[]> buildCollection(ReportQueryParam reportQueryParam) {
        Collection<Object[]> rows = new ArrayList<>(0);
        FilterInfo filterInfo = reportQueryParam.getFilter();
        // Without a filter there is nothing to look up, so an empty result is returned.
        if (filterInfo == null) {
            return rows;
        } else {
            // The selected ids arrive as one string separated by semicolons, for example
            // "101;102".
            String referencedDataId = (String) filterInfo.getValue("referenceddataid");
            DynamicObject baseDataType = (DynamicObject) filterInfo.getValue("basedatatype");
            boolean isLongPk = isLongPk(baseDataType.getString("number"));
            String[] splitIds = referencedDataId.split(";");
            Object[] ids;
            // When the type's primary key is a LongProp, "101;102" becomes 101L and 102L, so the
            // load, the later "in" filter and the objectMap lookups all use values of the key's
            // own type.
            if (isLongPk) {
                ids = Arrays.stream(splitIds).map(Long::parseLong).toArray(Long[]::new);
            } else {
                ids = splitIds;
            }

            BasedataEntityType dataEntityType = (BasedataEntityType) EntityMetadataCache.getDataEntityType(baseDataType.getString("number"));
            DynamicObject[] dataObjs = BusinessDataServiceHelper.load(ids, dataEntityType);
            // Maps each loaded record by its primary key so each referencing row can find the
            // number and name of the record it points at.
            Map<Object, DynamicObject> objectMap = Arrays.stream(dataObjs).collect(Collectors.toMap(DataEntityBase::getPkValue, (p) -> {
                return p;
            }));
            // An entity that refers through several columns may appear once per column here, which
            // gives one query per column.
            List<BaseDataRefenceKey> baseDataRefenceKeys = BaseDataCheckRefrenceBusiness.getAllRefKeys(dataEntityType);
            StringBuilder selectKey = new StringBuilder();

            for (BaseDataRefenceKey refrenceKey : baseDataRefenceKeys) {
                try {
                    MainEntityType entityType = EntityMetadataCache.getDataEntityType(refrenceKey.getRefEntityKey());
                    String key = this.generateKey(refrenceKey.getRefEntityKey(), refrenceKey.getRefCol());
                    String idKey = entityType.getPrimaryKey().getName();
                    // The builder is reused across iterations, so it is cleared before each key's
                    // select list is assembled.
                    selectKey.setLength(0);
                    String numberKey;
                    String nameKey;

                    // For base data the number and name properties are used; each falls back to
                    // the primary key when it is blank, unknown to the type or has no column
                    // alias.
                    if ((Object) entityType instanceof BasedataEntityType) {
                        numberKey = ((BasedataEntityType) (Object) entityType).getNumberProperty();
                        nameKey = ((BasedataEntityType) (Object) entityType).getNameProperty();
                        IDataEntityProperty property = entityType.findProperty(numberKey);
                        if (StringUtils.isBlank(numberKey) || property == null || StringUtils.isBlank(property.getAlias())) {
                            numberKey = entityType.getPrimaryKey().getName();
                        }

                        IDataEntityProperty nameProperty = entityType.findProperty(nameKey);
                        if (StringUtils.isBlank(nameKey) || nameProperty == null || StringUtils.isBlank(nameProperty.getAlias())) {
                            nameKey = entityType.getPrimaryKey().getName();
                        }

                        // The select list names each distinct column once: with pk "id", number
                        // "number" and name "name" it is "id,number,name"; if only number fell
                        // back to "id" it is "id,name"; if both fell back it is just "id".
                        if (!StringUtils.equals(numberKey, nameKey)) {
                            if (entityType.getPrimaryKey().getName().equals(numberKey) || entityType.getPrimaryKey().getName().equals(nameKey)) {
                                selectKey.append(numberKey).append(',').append(nameKey);
                            } else {
                                selectKey.append(entityType.getPrimaryKey().getName()).append(',').append(numberKey).append(',').append(nameKey);
                            }
                        } else if (!entityType.getPrimaryKey().getName().equals(numberKey) && !entityType.getPrimaryKey().getName().equals(nameKey)) {
                            selectKey.append(entityType.getPrimaryKey().getName()).append(',').append(numberKey);
                        } else {
                            selectKey.append(entityType.getPrimaryKey().getName());
                        }
                    } else {
                        // Entities that are neither base data nor bills are skipped, because no
                        // number or name column is known for them.
                        if (!((Object) entityType instanceof BillEntityType)) {
                            numberKey = null;
                            nameKey = null;
                            continue;
                        }

                        // A bill shows its bill number as both number and name, so the select list
                        // is the primary key and the bill number.
                        numberKey = ((BillEntityType) (Object) entityType).getBillNo();
                        nameKey = ((BillEntityType) (Object) entityType).getBillNo();
                        selectKey.append(entityType.getPrimaryKey().getName()).append(',').append(numberKey);
                        IDataEntityProperty property = entityType.findProperty(numberKey);
                        if (StringUtils.isBlank(numberKey) || property == null || StringUtils.isBlank(property.getAlias())) {
                            numberKey = entityType.getPrimaryKey().getName();
                            nameKey = entityType.getPrimaryKey().getName();
                            // Number and name both fall back to the pk, so the pk alone is selected.
                            selectKey.setLength(0);
                            selectKey.append(entityType.getPrimaryKey().getName());
                        }
                    }

                    // A referencing column that generateKey could not locate yields a null key,
                    // and such entries are skipped rather than queried.
                    if (StringUtils.isBlank(key) || StringUtils.isBlank(selectKey) || StringUtils.isBlank(nameKey) || StringUtils.isBlank(numberKey)) {
                        continue;
                    }

                    // The referencing field is added unless it is already selected, since each
                    // result row must carry it to link back to the referenced record.
                    List<String> splitKey = new ArrayList<>(Arrays.asList(selectKey.toString().split(",")));
                    if (!splitKey.contains(key)) {
                        selectKey.append(',').append(key);
                    }

                    // Only records whose referencing field holds one of the selected ids are read,
                    // using the same typed ids as the load.
                    DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), refrenceKey.getRefEntityKey(), selectKey.toString(), new QFilter[]{new QFilter(key, "in", ids)}, (String) null);

                    // A failure while reading stops only this result set; rows already added stay,
                    // and the finally block closes the data set in every case.
                    try {
                        while (dataSet.hasNext()) {
                            Row row = dataSet.next();
                            // Laid out as in FIELDS: referenced id, its number and name from
                            // objectMap, the referencing entity key, then the referencing record's
                            // id, number and name. A row whose value has no entry in objectMap
                            // throws here and is handled by the catch below.
                            rows.add(new Object[]{row.get(key), objectMap.get(row.get(key)).getString(dataEntityType.getNumberProperty()), objectMap.get(row.get(key)).getString(dataEntityType.getNameProperty()), refrenceKey.getRefEntityKey(), row.getString(idKey), row.getString(numberKey), row.getString(nameKey)});
                        }
                    } catch (Exception e) {
                        LOG.error("构建报表行异常", e);
                    } finally {
                        dataSet.close();
                    }
                } catch (Exception e) {
                    // A failure for one reference key, such as a metadata or query error, is
                    // logged so the remaining keys are still processed.
                    LOG.error("查询数据异常", e);
                }
            }

            // Special-type rows are added last and receive the ids as the raw split strings, not
            // the Long values used above.
            buildSpecialCollection(baseDataType.getString("number"), referencedDataId.split(";"), objectMap, rows, filterInfo.getString("specialtype"));
            return rows;
        }
    }

    private Collection<Object[]> buildDependencyCollection(ReportQueryParam reportQueryParam) {
        Collection<Object[]> rows = new ArrayList<>(0);
        FilterInfo filterInfo = reportQueryParam.getFilter();
        if (filterInfo == null) {
            return rows;
        } else {
            // Only the base data type is read in this mode; the selected ids play no part.
            DynamicObject baseDataType = (DynamicObject) filterInfo.getValue("basedatatype");
            BasedataEntityType dataEntityType = (BasedataEntityType) EntityMetadataCache.getDataEntityType(baseDataType.getString("number"));
            List<BaseDataRefenceKey> baseDataRefenceKeys = BaseDataCheckRefrenceBusiness.getAllRefKeys(dataEntityType);
            // one row per referencing entity
            baseDataRefenceKeys = new ArrayList<>(baseDataRefenceKeys.stream().collect(Collectors.toMap(BaseDataRefenceKey::getRefEntityKey, (r) -> {
                return r;
            }, (r1, r2) -> {
                // When two keys share a referencing entity, the first one met is kept.
                return r1;
            })).values());

            // Row order follows the hash map built above, not the order returned by getAllRefKeys.
            for (BaseDataRefenceKey baseDataRefenceKey : baseDataRefenceKeys) {
                rows.add(new Object[]{baseDataRefenceKey.getBaseEntityKey(), baseDataRefenceKey.getRefEntityKey()});
            }

            return rows;
        }
    }

    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) {
        String queryType = this.getQueryParam().getFilter().getString("querytype");

        // Every top-level column is cast to ReportColumnGroup and each child to ReportColumn, so
        // the layout must hold only groups of plain columns. Mode "2" hides the detail columns and
        // any other mode hides the dependency columns, mirroring the branch chosen in query.
        for (AbstractReportColumn reportColumn : columns) {
            ReportColumnGroup columnGroup = (ReportColumnGroup) reportColumn;
            List<AbstractReportColumn> children = columnGroup.getChildren();

            for (AbstractReportColumn column : children) {
                if (StringUtils.equals("2", queryType)) {
                    if (Arrays.asList(FIELDS).contains(((ReportColumn) column).getFieldKey())) {
                        ((ReportColumn) column).setHide(true);
                    }
                } else if (Arrays.asList(DEPENDENCY_FIELDS).contains(((ReportColumn) column).getFieldKey())) {
                    ((ReportColumn) column).setHide(true);
                }
            }
        }

        return columns;
    }

    private static boolean isLongPk(String entityName) {
        // True when the named entity's primary key property is a LongProp, which decides whether
        // ids are parsed as numbers.
        return MetadataServiceHelper.getDataEntityType(entityName).getPrimaryKey() instanceof LongProp;
    }

    /**
     * Resolves the field path (header, entry or sub-entry level) whose alias matches the referencing column.
     */
    private String generateKey(String mainEntity, String refAlias) {
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(mainEntity);
        // The header level is searched first, so a header field whose alias matches wins over any
        // entry field and its plain name is returned.
        Optional<IDataEntityProperty> first = mainEntityType.getProperties().stream().filter((o) -> {
            return StringUtils.equals(o.getAlias(), refAlias);
        }).findFirst();
        if (first.isPresent()) {
            return first.get().getName();
        } else {
            boolean isExsist = false;

            // Next, each entry's own fields are searched in property order, stopping at the first
            // entry with a match.
            for (IDataEntityProperty property : mainEntityType.getProperties()) {
                if (property instanceof EntryProp) {
                    IDataEntityType itemType = ((EntryProp) property).getItemType();
                    DataEntityPropertyCollection entryProperties = itemType.getProperties();
                    first = entryProperties.stream().filter((s) -> {
                        return StringUtils.equals(s.getAlias(), refAlias);
                    }).findFirst();
                    if (first.isPresent()) {
                        isExsist = true;
                        break;
                    }
                }
            }

            if (isExsist) {
                // An entry match is prefixed with the name of the entity type that owns it, for
                // example "billentry.material".
                return first.get().getParent().getName() + '.' + first.get().getName();
            } else {
                // Last, the sub-entries inside each entry are searched, stopping at the first
                // match.
                for (IDataEntityProperty property : mainEntityType.getProperties()) {
                    if (property instanceof EntryProp) {
                        IDataEntityType itemType = ((EntryProp) property).getItemType();
                        DataEntityPropertyCollection entryProperties = itemType.getProperties();

                        for (IDataEntityProperty entryProperty : entryProperties) {
                            if (entryProperty instanceof SubEntryProp) {
                                IDataEntityType type = ((SubEntryProp) entryProperty).getItemType();
                                DataEntityPropertyCollection subEntryProperties = type.getProperties();
                                first = subEntryProperties.stream().filter((s) -> {
                                    return StringUtils.equals(s.getAlias(), refAlias);
                                }).findFirst();
                                if (first.isPresent()) {
                                    isExsist = true;
                                    break;
                                }
                            }
                        }

                        if (isExsist) {
                            break;
                        }
                    }
                }

                if (isExsist && first.isPresent()) {
                    // A sub-entry match is qualified by two levels of owning type names, such as
                    // "billentry.subentry.material"; when nothing matches, null is returned and
                    // the caller skips that key.
                    return first.get().getParent().getParent().getName() + '.' + first.get().getParent().getName() + '.' + first.get().getName();
                } else {
                    return null;
                }
            }
        }
    }

    private static void buildSpecialCollection(String baseDataType, String[] baseDataIds, Map<Object, DynamicObject> objectMap, Collection<Object[]> rows, String specialType) {
        // specialType is a comma-separated list. Each non-blank entry is mapped by
        // DataRefSpecailTypeEnum to a service, and entries with no service are ignored. Any
        // non-empty rows a service returns are appended to the shared rows.
        if (StringUtils.isNotBlank(specialType)) {
            String[] specialTypes = specialType.split(",");

            for (String type : specialTypes) {
                if (!StringUtils.isBlank(type)) {
                    IDataRefQueryBusiness service = DataRefSpecailTypeEnum.getServiceByType(type);
                    if (service != null) {
                        Collection<Object[]> objects = service.obtainDataRef(baseDataType, baseDataIds, objectMap);
                        if (CollectionUtils.isNotEmpty(objects)) {
                            rows.addAll(objects);
                        }
                    }
                }
            }

        }
    }
}
