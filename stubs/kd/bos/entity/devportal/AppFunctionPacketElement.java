/* Stand-in for the host platform: a function packet (business unit) of an app. */
package kd.bos.entity.devportal;

import kd.bos.dataentity.entity.LocaleString;

public class AppFunctionPacketElement {

    private String id;
    private LocaleString name;
    private String type;
    private String parentId;
    private int seq;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    /** The packet kind ("0" an ordinary packet, "1" a packet left out of trees). */
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }
}
