/* Stand-in for the host platform: the properties of a type, by name (case-insensitive). */
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {

    private static final long serialVersionUID = 1L;

    private final transient Map<String, IDataEntityProperty> byName = new LinkedHashMap<>();

    public DataEntityPropertyCollection() {
    }

    @Override
    public synchronized boolean add(IDataEntityProperty p) {
        String key = p.getName().toLowerCase(Locale.ROOT);
        IDataEntityProperty old = byName.put(key, p);
        if (old != null) {
            set(indexOf(old), p);
            return true;
        }
        return super.add(p);
    }

    public IDataEntityProperty get(String name) {
        return name == null ? null : byName.get(name.toLowerCase(Locale.ROOT));
    }

    public boolean containsKey(String name) {
        return name != null && byName.containsKey(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public synchronized boolean remove(Object o) {
        if (o instanceof IDataEntityProperty) {
            byName.remove(((IDataEntityProperty) o).getName().toLowerCase(Locale.ROOT));
        }
        return super.remove(o);
    }

    /**
     * In this stub onlyDbProperty is ignored and every collection property is returned, whereas
     * the host uses the flag to keep only properties stored in the database.
     */
    public List<ICollectionProperty> getCollectionProperties(boolean onlyDbProperty) {
        List<ICollectionProperty> out = new ArrayList<>();
        for (IDataEntityProperty p : this) {
            if (p instanceof ICollectionProperty) {
                out.add((ICollectionProperty) p);
            }
        }
        return out;
    }
}
