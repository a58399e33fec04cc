/* Stand-in for the host platform: the common part of designer metadata (name, inheritance path). */
package kd.bos.metadata;

import kd.bos.dataentity.entity.LocaleString;

public abstract class AbstractMetadata {

    private LocaleString name;
    private String inheritPath;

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
}
