/* Stand-in for the host platform: builds an entity's property tree and filter columns from its fields. */
package kd.bos.metadata.treebuilder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import host.misc.Rows;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;

public final class FormTreeBuilder {

    private FormTreeBuilder() {
    }

    private static String caption(IDataEntityProperty prop, String fallback) {
        Object dn = prop == null ? null : prop.getDisplayName();
        String text = dn == null ? null : Rows.locale(dn).getLocaleValue();
        return text == null || text.isEmpty() ? fallback : text;
    }

    /** The entity as a root node with a child node per field (id = field name, data = property type). */
    public static TreeNode buildDynamicPropertyTree(MainEntityType entityType, FilterFieldBuildOption option) {
        String entity = entityType.getName();
        TreeNode root = new TreeNode("", entity, String.valueOf(Rows.locale(entityType.getDisplayName()).getLocaleValue()));
        root.setData(entity);
        for (Map.Entry<String, IDataEntityProperty> f : entityType.getAllFields().entrySet()) {
            IDataEntityProperty prop = f.getValue();
            TreeNode node = new TreeNode(entity, f.getKey(), caption(prop, f.getKey()));
            node.setData(prop == null ? null : prop.getClass().getSimpleName());
            root.addChild(node);
        }
        return root;
    }

    /** One column map per field: fieldName, caption, type (the property's kind), entityNumber. */
    public static List<Map<String, Object>> buildFilterColumns(MainEntityType entityType, FilterFieldBuildOption option) {
        List<Map<String, Object>> cols = new ArrayList<>();
        for (Map.Entry<String, IDataEntityProperty> f : entityType.getAllFields().entrySet()) {
            IDataEntityProperty prop = f.getValue();
            Map<String, Object> col = new LinkedHashMap<>();
            col.put("fieldName", f.getKey());
            col.put("caption", caption(prop, f.getKey()));
            col.put("type", prop == null ? null : prop.getClass().getSimpleName());
            col.put("entityNumber", entityType.getName());
            cols.add(col);
        }
        return cols;
    }
}
