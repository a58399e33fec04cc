/* Stand-in for the host platform: a label; its text is kept and shown through the view. */
package kd.bos.form.control;

import java.util.HashMap;
import java.util.Map;

public class Label extends Control {

    private String text;

    public Label() {
    }

    public void setText(String text) {
        this.text = text;
        if (view != null) {
            Map<String, Object> map = new HashMap<>();
            map.put("text", text);
            view.updateControlMetadata(key, map);
        }
    }
}
