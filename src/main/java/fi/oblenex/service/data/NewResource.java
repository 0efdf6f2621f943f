package fi.oblenex.service.data;

/**
 * A newly installed resource to be registered with the server.
 */
public class NewResource {

    private String serialNumber;
    private String firmwareInfo;
    private String buildHash;
    private String resourceId;
    private String macAddress;
    private String protocolVersion;
    private int installationRequestId;

    public NewResource() {
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getFirmwareInfo() {
        return firmwareInfo;
    }

    public void setFirmwareInfo(String firmwareInfo) {
        this.firmwareInfo = firmwareInfo;
    }

    public String getBuildHash() {
        return buildHash;
    }

    public void setBuildHash(String buildHash) {
        this.buildHash = buildHash;
    }

    /** Base64 of the resource id. */
    public String getResourceId() {
        return resourceId;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    /** Null when the protocol version of the resource is unknown. */
    public String getProtocolVersion() {
        return protocolVersion;
    }

    public void setProtocolVersion(String protocolVersion) {
        this.protocolVersion = protocolVersion;
    }

    /** The installation request the resource was installed for; the server needs it to register the resource. */
    public int getInstallationRequestId() {
        return installationRequestId;
    }

    public void setInstallationRequestId(int installationRequestId) {
        this.installationRequestId = installationRequestId;
    }
}
