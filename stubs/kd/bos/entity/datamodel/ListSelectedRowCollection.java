/* Stand-in for the host platform: the selected rows of a list; serialises to and from a JSON array. */
package kd.bos.entity.datamodel;

import java.math.BigInteger;
import java.util.ArrayList;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {

    private static final long serialVersionUID = 1L;

    public ListSelectedRowCollection() {
    }

    public Object[] getPrimaryKeyValues() {
        Object[] pks = new Object[size()];
        for (int i = 0; i < size(); i++) {
            pks[i] = get(i).getPrimaryKeyValue();
        }
        return pks;
    }

    public String serialize() {
        return JSON.toJSONString(this);
    }

    /** The rows of a serialize() result (whole-number keys come back as Long). */
    public static ListSelectedRowCollection deSerialize(String text) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        if (text == null || text.trim().isEmpty()) {
            return rows;
        }
        JSONArray array = JSON.parseArray(text);
        for (int i = 0; i < array.size(); i++) {
            JSONObject obj = array.getJSONObject(i);
            ListSelectedRow row = new ListSelectedRow(pk(obj.get("pkv")));
            row.setNumber(obj.getString("nu"));
            row.setName(obj.getString("na"));
            row.setBillNo(obj.getString("bn"));
            row.setEntryPrimaryKeyValue(pk(obj.get("epkv")));
            rows.add(row);
        }
        return rows;
    }

    private static Object pk(Object value) {
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof BigInteger) {
            return ((BigInteger) value).longValue();
        }
        return value;
    }
}
