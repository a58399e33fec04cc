/*
 * Finds every entity field that refers to a given base data entity. getAllRefKeys reads all form
 * numbers from bos_formmeta and loads each entity's metadata. collectRefCols walks that metadata's
 * properties, recursing into entries, to gather the aliases of matching base data fields. Each
 * alias becomes one BaseDataRefenceKey, and forms whose metadata cannot be read are logged and
 * skipped.
 */
package kd.sys.ricc.business.dataref;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.basedataref.BaseDataRefenceKey;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sys.ricc.common.util.StringUtils;

/**
 * 基础资料被引用关系查询
 * <p>
 * Lists every reference to a base data entity: each form registered in bos_formmeta is read, and
 * each base data field (header, entry or sub-entry) that refers to the entity gives one key with
 * the referencing entity and the field's column (alias), which the reference report resolves back
 * to a field path.
 */
public class BaseDataCheckRefrenceBusiness {

    private static final Log logger = LogFactory.getLog(BaseDataCheckRefrenceBusiness.class);

    private BaseDataCheckRefrenceBusiness() {
    }

    /**
     * 获取引用该基础资料的全部实体与字段
     *
     * @param baseDataType 基础资料实体
     * @return 引用关系
     */
    public static List<BaseDataRefenceKey> getAllRefKeys(MainEntityType baseDataType) {
        List<BaseDataRefenceKey> refKeys = new ArrayList<>();
        // A null entity yields an empty list rather than an error.
        if (baseDataType == null) {
            return refKeys;
        }
        String baseEntity = baseDataType.getName();
        // The linked set drops duplicate numbers and keeps query order, so each entity is examined
        // once.
        Set<String> entityNumbers = new LinkedHashSet<>();
        for (DynamicObject form : QueryServiceHelper.query("bos_formmeta", "number", new QFilter[0])) {
            String number = form.getString("number");
            if (StringUtils.isNotBlank(number)) {
                entityNumbers.add(number.trim());
            }
        }
        for (String entityNumber : entityNumbers) {
            // A RuntimeException while loading or walking one entity is logged at info level and
            // only that entity is skipped, so one broken form does not stop the whole search.
            try {
                MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
                if (entityType == null) {
                    continue;
                }
                // Per-entity set, so an alias found twice, e.g. in the header and in an entry,
                // produces a single key.
                Set<String> refCols = new LinkedHashSet<>();
                collectRefCols(entityType, baseEntity, refCols);
                for (String refCol : refCols) {
                    refKeys.add(new BaseDataRefenceKey(baseEntity, entityType.getName(), refCol));
                }
            } catch (RuntimeException e) {
                logger.info("读取实体引用关系失败：" + entityNumber + "，" + e.getMessage());
            }
        }
        return refKeys;
    }

    /**
     * Each entry's item type is walked the same way as the header, so entries nested in entries
     * are covered by the recursion.
     */
    private static void collectRefCols(IDataEntityType type, String baseEntity, Set<String> refCols) {
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof EntryProp) {
                IDataEntityType itemType = ((EntryProp) property).getItemType();
                if (itemType != null) {
                    collectRefCols(itemType, baseEntity, refCols);
                }
            } else if (property instanceof BasedataProp
                    && baseEntity.equalsIgnoreCase(((BasedataProp) property).getBaseEntityId())
                    && StringUtils.isNotBlank(property.getAlias())) {
                // Only base data fields are kept whose referenced entity matches ignoring case
                // (e.g. "BD_Currency" against "bd_currency") and that have a non-blank column
                // alias; fields without an alias are left out.
                refCols.add(property.getAlias());
            }
        }
    }
}
