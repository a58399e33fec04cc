/* Stand-in for the host platform: queries flat rows of an entity (selected fields, filters, order, top). */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.data.ListDataSet;
import host.data.Orm;
import host.data.Types;
import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return Orm.query(entityName, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return Orm.query(entityName, selectFields, filters, orderBy, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy,
            int top) {
        return Orm.query(entityName, selectFields, filters, orderBy, top);
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = Orm.query(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityName, Object pk) {
        if (pk == null) {
            return false;
        }
        return !Orm.loadByIds(Types.main(entityName), Arrays.asList(pk)).isEmpty();
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !Orm.load(entityName, filters, null, 1).isEmpty();
    }

    public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBy, int top) {
        List<Object> pks = new ArrayList<>();
        for (DynamicObject o : Orm.load(entityName, filters, orderBy, top)) {
            pks.add(o.getPkValue());
        }
        return pks;
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBy) {
        return ListDataSet.of(Orm.query(entityName, selectFields, filters, orderBy, -1), Orm.selectNames(entityName, selectFields));
    }
}
