/*
 * Finds voucher templates whose fxml text mentions given base-data ids and returns one row per
 * matching template and id. obtainDataRef hands straight to buildVchtemplateCollection. That
 * method asks metadata whether the base-data type has a Long primary key and converts the ids to
 * match. It narrows ai_vchtemplate with a full-text like filter on fxml, then confirms each hit
 * with a standalone-id regex. Only ids found in objectMap produce rows, and that map supplies the
 * base-data number and name.
 */
package kd.sys.ricc.business.dataref;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.property.LongProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sys.ricc.common.util.StringUtils;

import org.apache.commons.beanutils.ConvertUtils;

public class VchtemplateRefQueryBusinessImpl implements IDataRefQueryBusiness {

    private static final Log LOG=LogFactory.getLog(VchtemplateRefQueryBusinessImpl.class);

    @Override
    public Collection<Object[]> obtainDataRef(String basedataType, String[] baseDataIds, Map<Object, DynamicObject> objectMap) {
        return buildVchtemplateCollection(basedataType, baseDataIds, objectMap);
    }

    private static Collection<Object[]> buildVchtemplateCollection(String basedataType, String[] baseDataIds, Map<Object, DynamicObject> objectMap) {
        Collection<Object[]> rows = new ArrayList<>();
        // 是否是Long类型pk
        boolean isLongPk= isLongPk(basedataType);
        // Ids become Long only for Long primary keys, because the objectMap lookups below use
        // these values as keys; the full-text filter still uses the original strings.
        Object[] ids =isLongPk? (Long[]) ConvertUtils.convert(baseDataIds,Long.class):baseDataIds;

        QFilter fxmlQFilter = QFilter.ftlike(baseDataIds, new String[]{"fxml"});
        DataSet dataSet = QueryServiceHelper.queryDataSet("VchtemplateRefQueryBusinessImpl",
                "ai_vchtemplate", "id, number,name, fxml",
                new QFilter[]{fxmlQFilter}, null);
        try {
            // 数据集只能遍历一次，因此每行都与全部id比较
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Arrays.stream(ids).forEach((o) -> {
                    if (StringUtils.isNotBlank(row.getString("fxml"))) {
                        // The id must stand alone in the text, so id 12 does not match 123.
                        if (Pattern.compile("(?<![0-9A-Za-z])" + Pattern.quote(String.valueOf(o)) + "(?![0-9A-Za-z])").matcher(row.getString("fxml")).find()) {
                            if (objectMap.get(o) != null) {
                                DynamicObject baseDataObj = objectMap.get(o);
                                // Each row holds the id, the base data's number and name, the
                                // template entity name, then the template's id, number and name.
                                rows.add(new Object[]{o, baseDataObj.getString(((BasedataEntityType) baseDataObj.getDataEntityType()).getNumberProperty()), baseDataObj.getString(((BasedataEntityType) baseDataObj.getDataEntityType()).getNameProperty()),
                                        "ai_vchtemplate", row.getString("id"), row.getString("number"), row.getString("name")});
                            }
                        }
                    }
                });
            }
        }catch (Exception e){
            // Errors are logged and not rethrown, so the caller gets whatever rows were added
            // before the failure, and the finally still closes the data set.
            LOG.error("VchtemplateRefQueryBusinessImpl构建报表行异常",e);
        }finally {
            dataSet.close();
        }

        return rows;
    }

    private static  boolean isLongPk(String entityName) {
        return MetadataServiceHelper.getDataEntityType(entityName).getPrimaryKey() instanceof LongProp;
    }
}
