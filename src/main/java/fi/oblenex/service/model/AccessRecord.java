package fi.oblenex.service.model;

import fi.oblenex.service.common.Util;

import org.json.JSONObject;

/**
 * One access right to a resource. A default instance, with null data and resource type 0, means
 * no match.
 */
public class AccessRecord {

    private String startTime;
    private String endTime;
    private int resourceType;
    private int protocolType;
    private byte[] data;

    public AccessRecord() {
    }

    /** Missing keys give null or 0. The data is Base64 in the JSON. */
    public static AccessRecord fromJson(JSONObject json) {
        AccessRecord record = new AccessRecord();
        record.setStartTime(json.isNull("startTime") ? null : json.optString("startTime"));
        record.setEndTime(json.isNull("endTime") ? null : json.optString("endTime"));
        record.setResourceType(json.optInt("resourceType"));
        record.setProtocolType(json.optInt("protocolType"));
        record.setData(Util.decodeBase64(json.isNull("data") ? null : json.optString("data")));
        return record;
    }

    /** Epoch milliseconds as text. */
    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    /** Epoch milliseconds as text. */
    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public int getResourceType() {
        return resourceType;
    }

    public void setResourceType(int resourceType) {
        this.resourceType = resourceType;
    }

    public int getProtocolType() {
        return protocolType;
    }

    public void setProtocolType(int protocolType) {
        this.protocolType = protocolType;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}
