/* Stand-in for the host platform: one selected row of a list: pk, number, name, bill number (JSON keys pkv, nu, na, bn). */
package kd.bos.entity.datamodel;

import java.io.Serializable;

import com.alibaba.fastjson.annotation.JSONField;

public class ListSelectedRow implements Serializable {

    private static final long serialVersionUID = 1L;

    private Object primaryKeyValue;
    private String number;
    private String name;
    private String billNo;
    private Object entryPrimaryKeyValue;

    public ListSelectedRow() {
    }

    public ListSelectedRow(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    @JSONField(name = "pkv")
    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    @JSONField(name = "pkv")
    public void setPrimaryKeyValue(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    @JSONField(name = "nu")
    public String getNumber() {
        return number;
    }

    @JSONField(name = "nu")
    public void setNumber(String number) {
        this.number = number;
    }

    @JSONField(name = "na")
    public String getName() {
        return name;
    }

    @JSONField(name = "na")
    public void setName(String name) {
        this.name = name;
    }

    @JSONField(name = "bn")
    public String getBillNo() {
        return billNo;
    }

    @JSONField(name = "bn")
    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    /**
     * No getter goes with this setter, unlike the platform's class, which has
     * getEntryPrimaryKeyValue. So the value can't be read back, and fastjson writes no "epkv" in
     * serialize().
     */
    @JSONField(name = "epkv")
    public void setEntryPrimaryKeyValue(Object entryPrimaryKeyValue) {
        this.entryPrimaryKeyValue = entryPrimaryKeyValue;
    }

    @Override
    public String toString() {
        return "ListSelectedRow[pk=" + primaryKeyValue + ", number=" + number + ", name=" + name + "]";
    }
}
