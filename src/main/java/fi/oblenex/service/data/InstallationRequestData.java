/*
 * Turns a server installation request JSON object into a read-only holder: fromJson fills every
 * field, and getters expose them without setters. Text fields follow one rule: Java null for a
 * missing or JSON-null key, and the text otherwise. The request id defaults to 0, and the resource
 * id is decoded from Base64 into bytes through Util.
 */
package fi.oblenex.service.data;

import fi.oblenex.service.common.Util;

import org.json.JSONObject;

/**
 * An installation request as the server sends it. The resource id is Base64 in the JSON.
 */
public class InstallationRequestData {

    private int installationRequestId;
    private String doorDescription;
    private String doorId;
    private String installationRequestMessage;
    private String resourceAdditionalInfo;
    private String resourceFirmwareInfo;
    /**
     * Kept as raw bytes decoded from Base64, not as the hex text Database uses for most resource
     * keys.
     */
    private byte[] resourceId;
    private String resourceInstallationStatus;
    private String resourceInstallerAccountName;
    private String resourceMacAddress;
    private String resourceManufacturer;
    private String resourceModelInfo;
    private String resourceSerialNumber;

    /** Missing keys give null or 0. */
    public static InstallationRequestData fromJson(JSONObject json) {
        InstallationRequestData data = new InstallationRequestData();
        // optInt gives 0 for a missing or non-numeric value and parses numeric text, e.g. "42"
        // becomes 42, so a stored 0 cannot be told apart from a missing id.
        data.installationRequestId = json.optInt("installationRequestId");
        // isNull covers a missing key and JSON null alike, both giving Java null; other values
        // keep their text form, e.g. a numeric 12 becomes "12".
        data.doorDescription = json.isNull("doorDescription") ? null : json.optString("doorDescription");
        data.doorId = json.isNull("doorId") ? null : json.optString("doorId");
        data.installationRequestMessage = json.isNull("installationRequestMessage") ? null : json.optString("installationRequestMessage");
        data.resourceAdditionalInfo = json.isNull("resourceAdditionalInfo") ? null : json.optString("resourceAdditionalInfo");
        data.resourceFirmwareInfo = json.isNull("resourceFirmwareInfo") ? null : json.optString("resourceFirmwareInfo");
        // A missing or JSON-null resourceId passes null into Util.decodeBase64, so the field then
        // holds whatever that method returns for null.
        data.resourceId = Util.decodeBase64(json.isNull("resourceId") ? null : json.optString("resourceId"));
        data.resourceInstallationStatus = json.isNull("resourceInstallationStatus") ? null : json.optString("resourceInstallationStatus");
        data.resourceInstallerAccountName = json.isNull("resourceInstallerAccountName") ? null : json.optString("resourceInstallerAccountName");
        data.resourceMacAddress = json.isNull("resourceMacAddress") ? null : json.optString("resourceMacAddress");
        data.resourceManufacturer = json.isNull("resourceManufacturer") ? null : json.optString("resourceManufacturer");
        data.resourceModelInfo = json.isNull("resourceModelInfo") ? null : json.optString("resourceModelInfo");
        data.resourceSerialNumber = json.isNull("resourceSerialNumber") ? null : json.optString("resourceSerialNumber");
        return data;
    }

    public int getInstallationRequestId() {
        return installationRequestId;
    }

    public String getDoorDescription() {
        return doorDescription;
    }

    public String getDoorId() {
        return doorId;
    }

    public String getInstallationRequestMessage() {
        return installationRequestMessage;
    }

    public String getResourceAdditionalInfo() {
        return resourceAdditionalInfo;
    }

    public String getResourceFirmwareInfo() {
        return resourceFirmwareInfo;
    }

    /**
     * Returns the field's own array, so a caller that writes into it changes this object too.
     */
    public byte[] getResourceId() {
        return resourceId;
    }

    public String getResourceInstallationStatus() {
        return resourceInstallationStatus;
    }

    public String getResourceInstallerAccountName() {
        return resourceInstallerAccountName;
    }

    public String getResourceMacAddress() {
        return resourceMacAddress;
    }

    public String getResourceManufacturer() {
        return resourceManufacturer;
    }

    public String getResourceModelInfo() {
        return resourceModelInfo;
    }

    public String getResourceSerialNumber() {
        return resourceSerialNumber;
    }
}
