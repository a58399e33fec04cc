/* Stand-in for the host platform: the common part of designer metadata (id, number, name, inheritance path). */
package kd.bos.metadata;

import kd.bos.dataentity.entity.LocaleString;

public abstract class AbstractMetadata {

    private String id;
    private String key;
    private LocaleString name;
    private String inheritPath;
    private String bizappId;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /** The number (key) of the form or entity. */
    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    /** Ids of the ancestors this metadata inherits from, comma separated (or null). */
    public String getInheritPath() {
        return inheritPath;
    }

    public void setInheritPath(String inheritPath) {
        this.inheritPath = inheritPath;
    }

    public String getBizappId() {
        return bizappId;
    }

    public void setBizappId(String bizappId) {
        this.bizappId = bizappId;
    }
}
