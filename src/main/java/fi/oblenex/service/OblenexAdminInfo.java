package fi.oblenex.service;

import fi.oblenex.service.data.AdminInfoData;

/**
 * Contains administration information of ObleNex service
 *
 */
public class OblenexAdminInfo {
    /**
     * Every getter reads through this object without a null check, so it must be non-null.
     */
    private AdminInfoData data = null;

    /**
     * constructor of the object, requires internal API data object
     *
     * @param data data object of the admin information
     */
    protected OblenexAdminInfo(AdminInfoData data) {
        // Protected, so only this package or subclasses can create instances.
        this.data = data;
    }

    /**
     * gets the account id of running account
     *
     * @return id of account
     */
    public int getAccountId() {
        return data.getAccountId();
    }

    /**
     * gets the account name of running account
     *
     * @return name of account
     */
    public String getAccountName() {
        return data.getAccountName();
    }

    /**
     * gets the city of admin
     *
     * @return city of admin
     */
    public String getCity() {
        return data.getCity();

    }

    /**
     * gets the country of admin
     *
     * @return country of admin
     */
    public String getCountry() {
        return data.getCountry();

    }

    /**
     * gets the street address of admin
     *
     * @return street address of admin
     */
    public String getStreetAddress() {
        return data.getStreetAddress();

    }

    /**
     * gets the support email of admin<br>
     *
     * @return support email of admin<br>
     */
    public String getSupportEmail() {
        return data.getSupportEmail();

    }

    /**
     * gets the support number of admin<br>
     *
     * @return gets the support number of admin<br>
     */
    public String getSupportNumber() {
        return data.getSupportNumber();

    }

    /**
     * gets the zip code of admin<br>
     *
     * @return zip code of admin
     */
    public String getZipCode() {
        return data.getZipCode();

    }

    @Override
    public String toString() {
        // The text comes entirely from the data object's own toString.
        return data.toString();
    }
}
