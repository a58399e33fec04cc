/* Stand-in for the host platform: an app's design (number, name, cloud, inheritance, function packets). */
package kd.bos.metadata.devportal;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.devportal.AppFunctionPacketElement;
import kd.bos.metadata.AbstractMetadata;

public class AppMetadata extends AbstractMetadata {

    private String number;
    private String bizCloudID;
    private String masterId;
    private String devType;
    private String industryId;
    private final List<AppFunctionPacketElement> appFunctionPackets = new ArrayList<>();

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getBizCloudID() {
        return bizCloudID;
    }

    public void setBizCloudID(String bizCloudID) {
        this.bizCloudID = bizCloudID;
    }

    /** The app this one extends ("" or null for an original app). */
    public String getMasterId() {
        return masterId;
    }

    public void setMasterId(String masterId) {
        this.masterId = masterId;
    }

    /** "1" an original app, "2" an extension of the master app. */
    public String getDevType() {
        return devType;
    }

    public void setDevType(String devType) {
        this.devType = devType;
    }

    public String getIndustryId() {
        return industryId;
    }

    public void setIndustryId(String industryId) {
        this.industryId = industryId;
    }

    /** The function packets (a live list). */
    public List<AppFunctionPacketElement> getAppFunctionPackets() {
        return appFunctionPackets;
    }
}
