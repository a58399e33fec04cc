/* Stand-in for the host platform: builders of client actions (row styles of a grid). */
package kd.bos.form;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ClientActions {

    private ClientActions() {
    }

    public static RowStyleBuilder createRowStyleBuilder() {
        return new RowStyleBuilder();
    }

    /** One row style: the rows and their colours. */
    public static class RowStyleBuilder {

        private int[] rows = new int[0];
        private String backColor;
        private String foreColor;

        public RowStyleBuilder setRows(int[] rows) {
            this.rows = rows == null ? new int[0] : rows.clone();
            return this;
        }

        public RowStyleBuilder setBackColor(String backColor) {
            this.backColor = backColor;
            return this;
        }

        public RowStylesBuilder buildStyle() {
            return new RowStylesBuilder().add(this);
        }

        Map<String, Object> toMap() {
            Map<String, Object> map = new LinkedHashMap<>();
            List<Integer> list = new ArrayList<>();
            for (int r : rows) {
                list.add(r);
            }
            map.put("rows", list);
            if (backColor != null) {
                map.put("bc", backColor);
            }
            if (foreColor != null) {
                map.put("fc", foreColor);
            }
            return map;
        }
    }

    /** Several row styles, built into one client action. */
    public static class RowStylesBuilder {

        private final List<RowStyleBuilder> styles = new ArrayList<>();

        public RowStylesBuilder add(RowStyleBuilder style) {
            styles.add(style);
            return this;
        }

        public ClientAction build() {
            List<Map<String, Object>> list = new ArrayList<>();
            for (RowStyleBuilder s : styles) {
                list.add(s.toMap());
            }
            return new ClientAction("setRowStyle", list);
        }
    }

    /** A client method call with its argument, sent to a control through the client proxy. */
    public static class ClientAction {

        private final String methodName;
        private final Object arg;

        public ClientAction(String methodName, Object arg) {
            this.methodName = methodName;
            this.arg = arg;
        }

        public void invokeControlMethod(IClientViewProxy proxy, String key) {
            proxy.invokeControlMethod(key, methodName, arg);
        }
    }
}
