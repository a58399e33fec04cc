/* Stand-in for the host platform: a code rule (how an entity's numbers are made). */
package kd.bos.coderule.api;

import java.io.Serializable;

public class CodeRuleInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String number;
    private String name;
    private String bizObjectId;
    private String appId;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setBizObjectId(String bizObjectId) {
        this.bizObjectId = bizObjectId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }
}
