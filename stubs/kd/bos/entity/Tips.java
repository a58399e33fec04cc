/* Stand-in for the host platform: a tip shown next to a field. */
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class Tips {

    private String type;
    private LocaleString content;

    public void setType(String type) {
        this.type = type;
    }

    public void setContent(LocaleString content) {
        this.content = content;
    }
}
