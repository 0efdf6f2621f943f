/*
 * Holds the installation data for one resource as plain fields whose setters store and getters
 * return values unchanged, with no checks or conversion. The id is the only binary field kept as
 * raw bytes; every other binary value stays a Base64 String.
 */
package fi.oblenex.service.data;

/**
 * Installation data the server returned for a new resource. The String values hold Base64 where
 * they carry binary data.
 */
public class ResourceInstallation {

    /**
     * setResourceId keeps the caller's array itself and getResourceId hands out that same array,
     * so changing it after either call changes what this object holds.
     */
    private byte[] resourceId;
    /**
     * An int, so it reads 0 until it is set.
     */
    private int installationRequestId;
    private String keyUpdate;
    private String setTime;
    private String testToken;
    /**
     * Any text is accepted here; no fixed set of values is checked.
     */
    private String status;
    private String desfireConfiguration;
    private String resourceConfig;
    private String bleConfig;

    public byte[] getResourceId() {
        return resourceId;
    }

    public void setResourceId(byte[] resourceId) {
        this.resourceId = resourceId;
    }

    public int getInstallationRequestId() {
        return installationRequestId;
    }

    public void setInstallationRequestId(int installationRequestId) {
        this.installationRequestId = installationRequestId;
    }

    public String getKeyUpdate() {
        return keyUpdate;
    }

    public void setKeyUpdate(String keyUpdate) {
        this.keyUpdate = keyUpdate;
    }

    public String getSetTime() {
        return setTime;
    }

    public void setSetTime(String setTime) {
        this.setTime = setTime;
    }

    public String getTestToken() {
        return testToken;
    }

    public void setTestToken(String testToken) {
        this.testToken = testToken;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getDesfireConfiguration() {
        return desfireConfiguration;
    }

    public void setDesfireConfiguration(String desfireConfiguration) {
        this.desfireConfiguration = desfireConfiguration;
    }

    public String getResourceConfig() {
        return resourceConfig;
    }

    public void setResourceConfig(String resourceConfig) {
        this.resourceConfig = resourceConfig;
    }

    public String getBleConfig() {
        return bleConfig;
    }

    public void setBleConfig(String bleConfig) {
        this.bleConfig = bleConfig;
    }
}
