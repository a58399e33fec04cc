package kd.sys.ricc.business.metadata.compare;

import java.util.Date;

/**
 * 运行时元数据信息
 * What the metadata compare shows of one form on one side: id, number, name, developer, app,
 * version and modify time. A plain bean (no-arg constructor, getters and setters), because the
 * target data centre returns it as JSON that the caller parses back.
 */
public class RuntimeMetaInfo {

    /** 元数据id */
    private String id;
    /** 元数据编码 */
    private String number;
    /** 元数据名称 */
    private String name;
    /** 开发商标识 */
    private String isv;
    /** 元数据版本 */
    private Long version;
    /** 修改时间 */
    private Date modifyTime;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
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

    public String getIsv() {
        return isv;
    }

    public void setIsv(String isv) {
        this.isv = isv;
    }

    public Long getVersion() {
        return version;
    }

    public void setVersion(Long version) {
        this.version = version;
    }

    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }
}
