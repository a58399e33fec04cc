/*
 * Stand-in for the host platform: the data model of an open form. Holds the form's data entity,
 * converts what is set to the field's type, keeps the current row per entry, and tells the view
 * of changed values and added or deleted entry rows (so plugins get propertyChanged, afterAddRow,
 * afterDeleteRow) unless between beginInit and endInit.
 */
package kd.bos.entity.datamodel;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import host.form.FieldMeta;
import host.form.ModelListener;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public abstract class AbstractFormDataModel implements IDataModel {

    protected final String entityName;
    protected DynamicObject dataEntity;
    private boolean dataChanged;
    private int initLevel;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private ModelListener listener;

    protected AbstractFormDataModel(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setModelListener(ModelListener listener) {
        this.listener = listener;
    }

    /** A new, empty data entity of the model's entity. */
    public void createNewData() {
        dataEntity = BusinessDataServiceHelper.newDynamicObject(entityName);
        // new base data starts enabled, as the host's enable field defaults to "1"
        if (getDataEntityType() instanceof BasedataEntityType && getDataEntityType().getProperties().containsKey("enable")) {
            dataEntity.set("enable", "1");
        }
        currentRows.clear();
        dataChanged = false;
    }

    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
        currentRows.clear();
    }

    @Override
    public DynamicObject getDataEntity() {
        if (dataEntity == null) {
            createNewData();
        }
        return dataEntity;
    }

    /**
     * This stub ignores includeEntry and returns the same entity as getDataEntity(). The
     * platform's data model uses the flag to choose whether the entity comes back with its entry
     * rows.
     */
    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return getDataEntity();
    }

    @Override
    public MainEntityType getDataEntityType() {
        return EntityMetadataCache.getDataEntityType(entityName);
    }

    @Override
    public void beginInit() {
        initLevel++;
    }

    @Override
    public void endInit() {
        if (initLevel > 0) {
            initLevel--;
        }
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public void setDataChanged(boolean dataChanged) {
        this.dataChanged = dataChanged;
    }

    // ---- values ----

    @Override
    public Object getValue(String key) {
        List<String> path = FieldMeta.entryPath(entityName, key);
        if (path == null || path.isEmpty()) {
            return getDataEntity().get(key);
        }
        DynamicObject row = currentRowOf(path);
        return row == null ? null : row.get(key);
    }

    @Override
    public Object getValue(String key, int rowIndex) {
        List<String> path = FieldMeta.entryPath(entityName, key);
        if (path == null || path.isEmpty()) {
            return getDataEntity().get(key);
        }
        DynamicObjectCollection rows = rowsOf(path);
        return rowIndex < 0 || rowIndex >= rows.size() ? null : rows.get(rowIndex).get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        List<String> path = FieldMeta.entryPath(entityName, key);
        if (path == null || path.isEmpty()) {
            setOn(getDataEntity(), key, value, -1);
        } else {
            String entry = path.get(path.size() - 1);
            setOn(currentRowOf(path), key, value, getEntryCurrentRowIndex(entry));
        }
    }

    @Override
    public void setValue(String key, Object value, int rowIndex) {
        List<String> path = FieldMeta.entryPath(entityName, key);
        if (path == null || path.isEmpty()) {
            setOn(getDataEntity(), key, value, -1);
            return;
        }
        DynamicObjectCollection rows = rowsOf(path);
        if (rowIndex < 0 || rowIndex >= rows.size()) {
            throw new IndexOutOfBoundsException(key + ": no row " + rowIndex);
        }
        setOn(rows.get(rowIndex), key, value, rowIndex);
    }

    private void setOn(DynamicObject target, String key, Object value, int rowIndex) {
        if (target == null) {
            throw new IllegalStateException(key + ": no current row");
        }
        Object old = target.get(key);
        Object converted = convert(key, value, old);
        if (old == null ? converted == null : (old instanceof String || old instanceof Number
                || old instanceof Boolean) && old.equals(converted)) {
            // the same value again is no change: no change event, as the host does
            return;
        }
        if (converted instanceof List && old instanceof DynamicObjectCollection && converted != old) {
            DynamicObjectCollection coll = (DynamicObjectCollection) old;
            List<?> copy = new ArrayList<Object>((List<?>) converted);
            coll.clear();
            for (Object o : copy) {
                coll.add((DynamicObject) o);
            }
        } else {
            target.set(key, converted);
        }
        dataChanged = true;
        // as the host does, a value set equal to the one held raises no change event
        boolean same = old == null ? target.get(key) == null
                : !(converted instanceof List && converted != old) && old.equals(target.get(key));
        if (listener != null && initLevel == 0 && !same) {
            listener.propertyChanged(key, old, target.get(key), rowIndex < 0 ? 0 : rowIndex);
        }
    }

    /** Converts a value set on a field to what the field holds, by its declared type (or its current value's type). */
    protected Object convert(String key, Object value, Object old) {
        String type = FieldMeta.type(entityName, key);
        if ("id".equals(key)) {
            type = "long";
        }
        if (type == null) {
            if (old instanceof Boolean) {
                type = "boolean";
            } else if (old instanceof Long) {
                type = "long";
            } else if (old instanceof Integer) {
                type = "int";
            } else if (old instanceof BigDecimal) {
                type = "decimal";
            } else if (old instanceof Date) {
                type = "datetime";
            } else {
                return value;
            }
        }
        if (value instanceof String && ((String) value).isEmpty() && !type.startsWith("text")
                && !"combo".equals(type) && !"multilang".equals(type)) {
            value = null;
        }
        if (type.startsWith("basedata:")) {
            return toReference(type.substring("basedata:".length()), value);
        }
        if (type.startsWith("mulbasedata:") && old instanceof DynamicObjectCollection
                && (value instanceof String || value instanceof Object[])) {
            // the ids picked in an F7 (an array, or a comma list typed in): one row per id
            List<DynamicObject> rows = new ArrayList<>();
            Object[] ids = value instanceof String ? ((String) value).split(",") : (Object[]) value;
            for (Object id : ids) {
                Object ref = toReference(type.substring("mulbasedata:".length()), id);
                if (ref != null) {
                    DynamicObject row = new DynamicObject(((DynamicObjectCollection) old).getDynamicObjectType());
                    row.set("fbasedataid", ref);
                    rows.add(row);
                }
            }
            return rows;
        }
        if (value == null) {
            if ("boolean".equals(type)) {
                return Boolean.FALSE;
            }
            if ("int".equals(type)) {
                return 0;
            }
            if ("long".equals(type)) {
                return 0L;
            }
            if ("decimal".equals(type)) {
                return BigDecimal.ZERO;
            }
            return null;
        }
        String s = value.toString().trim();
        switch (type) {
            case "boolean":
                if (value instanceof Boolean) {
                    return value;
                }
                return "1".equals(s) || "true".equalsIgnoreCase(s);
            case "int":
                return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(s);
            case "long":
                return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(s);
            case "decimal":
                return value instanceof BigDecimal ? value : new BigDecimal(s);
            case "date":
            case "datetime":
                if (value instanceof Date) {
                    return value;
                }
                if (value instanceof Number) {
                    return new Date(((Number) value).longValue());
                }
                return parseDate(s);
            case "text":
            case "combo":
                return value instanceof String ? value : s;
            default:
                return value;
        }
    }

    private static Date parseDate(String s) {
        String[] patterns = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd"};
        for (String p : patterns) {
            try {
                return new SimpleDateFormat(p).parse(s);
            } catch (ParseException e) {
                // next pattern
            }
        }
        return new Date(Long.parseLong(s));
    }

    private static Object toReference(String refEntity, Object value) {
        if (value == null || value instanceof DynamicObject) {
            return value;
        }
        Object id = value;
        if (value instanceof String) {
            String s = ((String) value).trim();
            if (s.isEmpty() || "0".equals(s)) {
                return null;
            }
            try {
                id = Long.parseLong(s);
            } catch (NumberFormatException e) {
                id = s;
            }
        }
        if (id instanceof Number && ((Number) id).longValue() == 0L) {
            return null;
        }
        DynamicObject ref = BusinessDataServiceHelper.loadSingle(id, refEntity);
        if (ref == null) {
            ref = BusinessDataServiceHelper.newDynamicObject(refEntity);
            ref.set("id", id);
        }
        return ref;
    }

    // ---- entries ----

    /** The rows of the entry at the path: for a sub-entry, those of the current parent row. */
    private DynamicObjectCollection rowsOf(List<String> path) {
        DynamicObject owner = getDataEntity();
        for (int i = 0; i < path.size() - 1; i++) {
            DynamicObjectCollection rows = owner.getDynamicObjectCollection(path.get(i));
            int cur = getEntryCurrentRowIndex(path.get(i));
            if (cur < 0 || cur >= rows.size()) {
                return new DynamicObjectCollection();
            }
            owner = rows.get(cur);
        }
        return owner.getDynamicObjectCollection(path.get(path.size() - 1));
    }

    private DynamicObject currentRowOf(List<String> path) {
        DynamicObjectCollection rows = rowsOf(path);
        int cur = getEntryCurrentRowIndex(path.get(path.size() - 1));
        return cur < 0 || cur >= rows.size() ? null : rows.get(cur);
    }

    private List<String> pathOfEntry(String entry) {
        List<String> path = FieldMeta.entryOwnPath(entityName, entry);
        if (path == null) {
            path = new ArrayList<>();
            path.add(entry);
        }
        return path;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entry) {
        return rowsOf(pathOfEntry(entry));
    }

    @Override
    public DynamicObject getEntryRowEntity(String entry, int row) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        return row < 0 || row >= rows.size() ? null : rows.get(row);
    }

    @Override
    public int getEntryRowCount(String entry) {
        return getEntryEntity(entry).size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entry) {
        Integer cur = currentRows.get(entry);
        if (cur == null) {
            return getEntryEntity(entry).isEmpty() ? -1 : 0;
        }
        return cur;
    }

    public void setEntryCurrentRowIndex(String entry, int row) {
        currentRows.put(entry, row);
    }

    @Override
    public int createNewEntryRow(String entry) {
        int row = addRow(entry);
        fireRowsAdded(entry, row, 1);
        return row;
    }

    private int addRow(String entry) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        DynamicObject added = rows.addNew();
        int row = rows.size() - 1;
        if (added.getDynamicObjectType().getProperty("seq") != null) {
            // a new row is numbered after the rows before it (1-based), as the host does
            added.set("seq", row + 1);
        }
        treeRowId(added);
        currentRows.put(entry, row);
        dataChanged = true;
        return row;
    }

    private void fireRowsAdded(String entry, int firstRow, int count) {
        if (listener != null && initLevel == 0 && count > 0) {
            listener.rowsAdded(entry, firstRow, count);
        }
    }

    @Override
    public int createNewEntryRow(String entry, int index, DynamicObject rowData) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        DynamicObject row = rowData;
        if (row == null) {
            rows.addNew();
            row = rows.remove(rows.size() - 1);
        }
        int at = index < 0 || index > rows.size() ? rows.size() : index;
        rows.add(at, row);
        treeRowId(row);
        if (row.getDynamicObjectType().getProperty("seq") != null) {
            // rows are numbered by position again (1-based)
            for (int i = 0; i < rows.size(); i++) {
                rows.get(i).set("seq", i + 1);
            }
        }
        currentRows.put(entry, at);
        dataChanged = true;
        fireRowsAdded(entry, at, 1);
        return at;
    }

    @Override
    public int insertEntryRow(String entry, int index) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        if (index < 0 || index >= rows.size() || rows.get(index).getDynamicObjectType().getProperty("pid") == null) {
            return createNewEntryRow(entry, index, null);
        }
        // a tree entry (rows with pid): the new row is a child of the row at index, after its descendants
        DynamicObject parent = rows.get(index);
        treeRowId(parent);
        java.util.Set<Object> branch = new java.util.HashSet<>();
        branch.add(parent.getPkValue());
        int at = index + 1;
        while (at < rows.size() && branch.contains(rows.get(at).get("pid"))) {
            branch.add(rows.get(at).getPkValue());
            at++;
        }
        rows.addNew();
        DynamicObject child = rows.remove(rows.size() - 1);
        treeRowId(child);
        child.set("pid", parent.getPkValue());
        return createNewEntryRow(entry, at, child);
    }

    /** Rows of a tree entry get their id when made, so children can name their parent (pid). */
    private static void treeRowId(DynamicObject row) {
        if (row.getDynamicObjectType().getProperty("pid") == null) {
            return;
        }
        Object id = row.getPkValue();
        if (id == null || (id instanceof Number && ((Number) id).longValue() == 0L)) {
            row.set("id", kd.bos.db.DB.genLongId(row.getDynamicObjectType().getAlias()));
        }
        if (row.get("pid") == null) {
            row.set("pid", 0L);
        }
    }

    @Override
    public int[] batchCreateNewEntryRow(String entry, int count) {
        int[] rows = new int[count];
        for (int i = 0; i < count; i++) {
            rows[i] = addRow(entry);
        }
        fireRowsAdded(entry, count == 0 ? -1 : rows[0], count);
        return rows;
    }

    public int[] batchCreateNewEntryRow(String entry, TableValueSetter setter) {
        int count = setter.getCount();
        int[] rows = new int[count];
        for (int i = 0; i < count; i++) {
            rows[i] = addRow(entry);
            DynamicObject row = getEntryEntity(entry).get(rows[i]);
            for (Map.Entry<String, Object> e : setter.getRow(i).entrySet()) {
                row.set(e.getKey(), convert(e.getKey(), e.getValue(), row.get(e.getKey())));
            }
        }
        fireRowsAdded(entry, count == 0 ? -1 : rows[0], count);
        return rows;
    }

    @Override
    public void deleteEntryData(String entry) {
        getEntryEntity(entry).clear();
        currentRows.remove(entry);
        dataChanged = true;
    }

    @Override
    public void deleteEntryRows(String entry, int[] rowIndexes) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        int[] sorted = rowIndexes.clone();
        java.util.Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] >= 0 && sorted[i] < rows.size()) {
                rows.remove(sorted[i]);
            }
        }
        currentRows.remove(entry);
        dataChanged = true;
        if (listener != null && initLevel == 0 && sorted.length > 0) {
            listener.rowsDeleted(entry, sorted);
        }
    }

    /**
     * This stub ignores the rows passed in and only marks the data as changed. The platform's data
     * model refreshes its cached entry data from those rows.
     */
    @Override
    public void updateEntryCache(DynamicObjectCollection rows) {
        dataChanged = true;
    }
}
