/* Stand-in for the host platform: the fields of a data set's rows. */
package kd.bos.algo;

public class RowMeta {

    private final Field[] fields;

    public RowMeta(Field[] fields) {
        this.fields = fields == null ? new Field[0] : fields;
    }

    public String[] getFieldNames() {
        String[] names = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            names[i] = fields[i].getName();
        }
        return names;
    }

    public int getFieldIndex(String name) {
        return getFieldIndex(name, true);
    }

    public int getFieldIndex(String name, boolean mustExist) {
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getName().equalsIgnoreCase(name)) {
                return i;
            }
        }
        if (mustExist) {
            throw new IllegalArgumentException("no field " + name);
        }
        return -1;
    }
}
