/* Stand-in for the host platform: loads and creates data entities (full objects, entries included). */
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import host.data.Orm;
import host.data.Types;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(Types.of(entityName), 0L);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return load(entityName, selectProperties, filters, null, -1);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        return load(entityName, selectProperties, filters, orderBy, -1);
    }

    /**
     * selectProperties is ignored here, so objects come back whole, while the platform's load
     * fills only the listed properties.
     */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy,
            int top) {
        return Orm.load(entityName, filters, orderBy, top).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        if (pks == null || pks.length == 0) {
            return new DynamicObject[0];
        }
        return Orm.loadByIds(Types.main(type.getRootType().getName()), Arrays.asList(pks)).toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        if (pk == null) {
            return null;
        }
        List<DynamicObject> found = Orm.loadByIds(Types.main(entityName), Arrays.asList(pk));
        return found.isEmpty() ? null : found.get(0);
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        return loadSingle(entityName, null, filters);
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        List<DynamicObject> found = Orm.load(entityName, filters, null, 1);
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * No cache is kept here, so each call reads the store again, while the platform serves these
     * calls from its cache.
     */
    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        return loadSingle(entityName, null, filters);
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadSingle(entityName, selectProperties, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        return loadFromCache(entityName, null, filters, null);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadFromCache(entityName, selectProperties, filters, null);
    }

    /**
     * Ignores selectProperties and keeps no cache, so every call reads the store and returns whole
     * objects.
     */
    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters,
            String orderBy) {
        return byPk(Orm.load(entityName, filters, orderBy, -1));
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, DynamicObjectType type) {
        return byPk(Arrays.asList(load(pks, type)));
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
        return loadFromCache(pks, Types.main(entityName));
    }

    private static Map<Object, DynamicObject> byPk(List<DynamicObject> objs) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject o : objs) {
            map.put(o.getPkValue(), o);
        }
        return map;
    }
}
