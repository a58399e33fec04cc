/*
 * Holds one metadata operation log as a JavaBean. One group of fields describes the operation, and
 * another group describes the metadata it touched, including that metadata's content and app. It
 * has no logic: each getter and setter reads or writes its own field.
 */
package kd.sys.ricc.business.metadata.log;

import java.sql.Timestamp;

/**
 * 元数据变更日志
 * One operation log of a metadata version (t_log_metaoperate joined with t_log_metaversion). A plain
 * bean with a no-arg constructor, getters and setters, so it travels as JSON between data centres.
 */
public class MetaLog {

    /** 操作日志id */
    private long id;
    /** 操作版本 */
    private String version;
    /** 开发商标识 */
    private String isv;
    /** 操作类型 */
    private String type;
    /** 操作人 */
    private long operator;
    /** 操作时间 */
    private Timestamp operateTime;
    /** 操作内容 */
    private String content;
    /** 元数据编码 */
    private String metaNumber;
    /** 元数据id */
    private String metaId;
    /** 元数据类型 */
    private String metaType;
    /** 元数据内容 */
    private String data;
    /** 所属应用id */
    private String bizAppId;
    /** 元数据版本 */
    private String metaver;

    /**
     * id and operator are primitive longs, so an unset value reads as 0, not null.
     */
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getIsv() {
        return isv;
    }

    public void setIsv(String isv) {
        this.isv = isv;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public long getOperator() {
        return operator;
    }

    public void setOperator(long operator) {
        this.operator = operator;
    }

    /**
     * java.sql.Timestamp, which can carry nanoseconds beyond the milliseconds of Date.
     */
    public Timestamp getOperateTime() {
        return operateTime;
    }

    public void setOperateTime(Timestamp operateTime) {
        this.operateTime = operateTime;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getMetaNumber() {
        return metaNumber;
    }

    public void setMetaNumber(String metaNumber) {
        this.metaNumber = metaNumber;
    }

    public String getMetaId() {
        return metaId;
    }

    public void setMetaId(String metaId) {
        this.metaId = metaId;
    }

    public String getMetaType() {
        return metaType;
    }

    public void setMetaType(String metaType) {
        this.metaType = metaType;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getBizAppId() {
        return bizAppId;
    }

    public void setBizAppId(String bizAppId) {
        this.bizAppId = bizAppId;
    }

    /**
     * metaver is the metadata's own version, separate from version, which belongs to the
     * operation. Both are strings, unlike the Long version of RuntimeMetaInfo.
     */
    public String getMetaver() {
        return metaver;
    }

    public void setMetaver(String metaver) {
        this.metaver = metaver;
    }
}
