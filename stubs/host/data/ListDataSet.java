/* Stand-in for the host platform: a data set over rows held in a list. */
package host.data;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class ListDataSet implements DataSet {

    private final RowMeta meta;
    private final List<Object[]> rows;
    private int pos;

    public ListDataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    /** The rows of a query, with the selected names as fields. */
    public static ListDataSet of(DynamicObjectCollection objs, List<String> names) {
        Field[] fields = new Field[names.size()];
        for (int i = 0; i < fields.length; i++) {
            // Every field is typed AnyType in this stub, whatever its values hold. The host's data
            // sets give each field the type of its column.
            fields[i] = new Field(names.get(i), DataType.AnyType);
        }
        List<Object[]> rows = new ArrayList<>();
        for (DynamicObject o : objs) {
            Object[] r = new Object[fields.length];
            for (int i = 0; i < r.length; i++) {
                r[i] = o.get(names.get(i));
            }
            rows.add(r);
        }
        return new ListDataSet(new RowMeta(fields), rows);
    }

    public RowMeta getRowMeta() {
        return meta;
    }

    public boolean hasNext() {
        return pos < rows.size();
    }

    public Row next() {
        return new ArrayRow(meta, rows.get(pos++));
    }

    public Iterator<Row> iterator() {
        return this;
    }

    public void close() {
        pos = rows.size();
    }

    /** A row: values by field index or name. */
    public static class ArrayRow implements Row {
        private final RowMeta meta;
        private final Object[] values;

        public ArrayRow(RowMeta meta, Object[] values) {
            this.meta = meta;
            this.values = values;
        }

        public Object get(int index) {
            return index < values.length ? values[index] : null;
        }

        public Object get(String field) {
            return get(meta.getFieldIndex(field));
        }

        public String getString(String field) {
            return DynamicObject.asString(get(field));
        }
    }
}
