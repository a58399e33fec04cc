/* Stand-in for the host platform: one reference to a base data entity (referencing entity, its column). */
package kd.bos.basedataref;

import java.io.Serializable;

public class BaseDataRefenceKey implements Serializable {

    private static final long serialVersionUID = 1L;

    private String baseEntityKey;
    private String refEntityKey;
    private String refCol;

    public BaseDataRefenceKey(String baseEntityKey, String refEntityKey, String refCol) {
        this.baseEntityKey = baseEntityKey;
        this.refEntityKey = refEntityKey;
        this.refCol = refCol;
    }

    public String getBaseEntityKey() {
        return baseEntityKey;
    }

    public String getRefEntityKey() {
        return refEntityKey;
    }

    public String getRefCol() {
        return refCol;
    }

    @Override
    public String toString() {
        return baseEntityKey + "<-" + refEntityKey + "." + refCol;
    }
}
