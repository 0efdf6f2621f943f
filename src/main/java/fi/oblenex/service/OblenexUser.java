package fi.oblenex.service;

import fi.oblenex.service.model.UserProfile;

/**
 * The profile of the user of the Oblenex account.
 */
public class OblenexUser {

    private UserProfile details = null;

    /**
     * Every getter and setter delegates to details, so a null profile makes any of them throw
     * NullPointerException.
     */
    protected OblenexUser(UserProfile details) {
        this.details = details;
    }

    protected UserProfile getDetails() {
        return details;
    }

    /** The city part of the user's address. */
    public String getCity() {
        return details.getCity();
    }

    /** The country part of the user's address. */
    public String getCountry() {
        return details.getCountry();
    }

    /** The email address of the user. */
    public String getEmail() {
        return details.getEmail();
    }

    /** The first name of the user. */
    public String getFirstName() {
        return details.getFirstName();
    }

    /** The last name of the user. */
    public String getLastName() {
        return details.getLastName();
    }

    /** The phone number of the user. */
    public String getPhoneNumber() {
        return details.getPhoneNumber();
    }

    /**
     * The role identifier of the user.
     */
    public String getUserRole() {
        return details.getUserRole();
    }

    /**
     * The human readable name of the role of the user.
     */
    public String getUserRoleName() {
        return details.getUserRoleName();
    }

    /** The street address part of the user's real address. */
    public String getStreetAddress() {
        return details.getStreetAddress();
    }

    /**
     * The support email address.
     */
    public String getSupportEmail() {
        return details.getSupportEmail();
    }

    /**
     * The support phone number.
     */
    public String getSupportNumber() {
        return details.getSupportNumber();
    }

    /** The zip code part of the user's real address. */
    public String getZipCode() {
        return details.getZipCode();
    }

    /**
     * Setters change the wrapped profile in place. Any code holding the same UserProfile sees the
     * change.
     */
    public void setCity(String city) {
        details.setCity(city);
    }

    public void setCountry(String country) {
        details.setCountry(country);
    }

    public void setEmail(String email) {
        details.setEmail(email);
    }

    public void setFirstName(String firstName) {
        details.setFirstName(firstName);
    }

    public void setLastName(String lastName) {
        details.setLastName(lastName);
    }

    public void setPhoneNumber(String phoneNumber) {
        details.setPhoneNumber(phoneNumber);
    }

    public void setStreetAddress(String streetAddress) {
        details.setStreetAddress(streetAddress);
    }

    public void setZipCode(String zipCode) {
        details.setZipCode(zipCode);
    }

    @Override
    public String toString() {
        // Delegates to the profile's own text form.
        return details.toString();
    }

    /**
     * Swaps the whole profile and returns this for chaining. Values set earlier stay with the old
     * profile.
     */
    protected OblenexUser setDetails(UserProfile details) {
        this.details = details;
        return this;
    }
}
