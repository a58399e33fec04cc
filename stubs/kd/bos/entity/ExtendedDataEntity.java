/* Stand-in for the host platform: a data entity as an operation's validators see it. */
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

public class ExtendedDataEntity {

    private final DynamicObject dataEntity;
    private final int dataEntityIndex;
    private final int rowIndex;
    private String billNo;

    public ExtendedDataEntity(DynamicObject dataEntity, int dataEntityIndex, int rowIndex) {
        this.dataEntity = dataEntity;
        this.dataEntityIndex = dataEntityIndex;
        this.rowIndex = rowIndex;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public int getDataEntityIndex() {
        return dataEntityIndex;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public Object getBillPkId() {
        return dataEntity == null ? null : dataEntity.getPkValue();
    }

    public Object getValue(String key) {
        return dataEntity == null ? null : dataEntity.get(key);
    }

    public String getBillNo() {
        if (billNo == null && dataEntity != null) {
            for (String key : new String[] {"billno", "number"}) {
                try {
                    Object v = dataEntity.get(key);
                    if (v != null) {
                        return v.toString();
                    }
                } catch (RuntimeException e) {
                    // the entity has no such field
                }
            }
        }
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }
}
