/* Stand-in for the host platform: one row of a filter condition: brackets, field, compare type (QFilter operator text), values and the logic joining it to the next row ("and"/"or", or "0"/"1"). */
package kd.bos.entity.filter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SimpleFilterRow implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String leftBracket = "";
    private String fieldName;
    private String compareType;
    private List<Object> value = new ArrayList<>();
    private List<Object> baseDataIds = new ArrayList<>();
    private String rightBracket = "";
    private String logic = "and";

    public SimpleFilterRow() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLeftBracket() {
        return leftBracket;
    }

    public void setLeftBracket(String leftBracket) {
        this.leftBracket = leftBracket;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getCompareType() {
        return compareType;
    }

    public void setCompareType(String compareType) {
        this.compareType = compareType;
    }

    public List<Object> getValue() {
        return value;
    }

    public void setValue(List<Object> value) {
        this.value = value == null ? new ArrayList<>() : value;
    }

    public List<Object> getBaseDataIds() {
        return baseDataIds;
    }

    public void setBaseDataIds(List<Object> baseDataIds) {
        this.baseDataIds = baseDataIds == null ? new ArrayList<>() : baseDataIds;
    }

    public String getRightBracket() {
        return rightBracket;
    }

    public void setRightBracket(String rightBracket) {
        this.rightBracket = rightBracket;
    }

    public String getLogic() {
        return logic;
    }

    public void setLogic(String logic) {
        this.logic = logic;
    }
}
