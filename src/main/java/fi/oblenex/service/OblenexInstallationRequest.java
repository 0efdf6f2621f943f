package fi.oblenex.service;

import fi.oblenex.service.data.InstallationRequestData;

/**
 * Contains data about installation request
 */
public class OblenexInstallationRequest {
    /**
     * Every getter reads through this object without a null check, so it must be non-null.
     */
    private InstallationRequestData data = null;

    /**
     * Protected, so only this package or subclasses can create instances.
     */
    protected OblenexInstallationRequest(InstallationRequestData data) {
        this.data = data;
    }

    /**
     * gets description of the door to be installed
     *
     * @return description of the door to be installed
     */
    public String getDoorDescription() {
        // Like every getter in this class, this returns the data object's value unchanged, with no
        // defaulting of null.
        return data.getDoorDescription();
    }

    /**
     * gets id of the door to be installed
     *
     * @return id of the door to be installed
     **/
    public String getDoorId() {
        return data.getDoorId();
    }

    /**
     * gets the installation request id
     *
     * @return installation request id
     */
    public int getInstallationRequestId() {
        return data.getInstallationRequestId();
    }

    /**
     * gets the message created for the installer
     *
     * @return message created for the installer
     */
    public String getInstallationRequestMessage() {
        return data.getInstallationRequestMessage();
    }

    /**
     * gets additional information about the resource to be installed
     *
     * @return additional information about the resource to be installed
     */
    public String getResourceAdditionalInfo() {
        return data.getResourceAdditionalInfo();
    }

    /**
     * gets firmware information of the resource to be installed
     *
     * @return firmware information of the resource to be installed
     */
    public String getResourceFirmwareInfo() {
        return data.getResourceFirmwareInfo();
    }

    /**
     * gets resource id of the resource to be installed
     *
     * @return resource id of the resource to be installed
     *
     */
    public byte[] getResourceId() {
        return data.getResourceId();
    }

    /**
     * gets the current installation status of the resource
     *
     * @return current installation status of the resource
     */
    public String getResourceInstallationStatus() {
        return data.getResourceInstallationStatus();
    }

    /**
     * gets the name of the resource installer
     *
     * @return name of the resource installer
     */
    public String getResourceInstallerAccountName() {
        return data.getResourceInstallerAccountName();
    }

    /**
     * gets the mac address of the resource to be installed
     *
     * @return mac address of the resource to be installed
     */
    public String getResourceMacAddress() {
        return data.getResourceMacAddress();
    }

    /**
     * gets the manufacturer of the resource to be installed
     *
     * @return manufacturer of the resource to be installed
     */
    public String getResourceManufacturer() {
        return data.getResourceManufacturer();
    }

    /**
     * gets the model info of the resource to be installed
     *
     * @return model info of the resource to be installed
     */
    public String getResourceModelInfo() {
        return data.getResourceModelInfo();
    }

    /**
     * gets the serial number of the resource to be installed
     *
     * @return serial number of the resource to be installed
     */
    public String getResourceSerialNumber() {
        return data.getResourceSerialNumber();
    }
}
