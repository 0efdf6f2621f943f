/*
 * Carries the account user's profile between server JSON and Java. fromJson reads twelve string
 * keys into fields, toJson writes the same twelve keys back, and toString is that JSON as text.
 * Eight fields have setters; the role and support fields have none, so only fromJson sets them.
 * Reading toJson's output back with fromJson gives the same values, nulls included, since a null
 * is written as JSON null and read back as null.
 */
package fi.oblenex.service.model;

import fi.oblenex.service.common.Util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The profile of the account user as the server sends it. Only the address, name, email and phone
 * fields are editable.
 */
public class UserProfile {

    private String email;
    private String firstName;
    private String lastName;
    private String phoneNumber;
    private String streetAddress;
    private String zipCode;
    private String city;
    private String country;
    private String userRole;
    private String userRoleName;
    private String supportEmail;
    private String supportNumber;

    public UserProfile() {
    }

    /** Missing keys and JSON null give null. */
    public static UserProfile fromJson(JSONObject json) {
        UserProfile profile = new UserProfile();
        // Fields are assigned directly rather than through setters, because the four fields
        // without setters could not be filled any other way. isNull also covers a missing key.
        profile.email = json.isNull("email") ? null : json.optString("email");
        profile.firstName = json.isNull("firstName") ? null : json.optString("firstName");
        profile.lastName = json.isNull("lastName") ? null : json.optString("lastName");
        profile.phoneNumber = json.isNull("phoneNumber") ? null : json.optString("phoneNumber");
        profile.streetAddress = json.isNull("streetAddress") ? null : json.optString("streetAddress");
        profile.zipCode = json.isNull("zipCode") ? null : json.optString("zipCode");
        profile.city = json.isNull("city") ? null : json.optString("city");
        profile.country = json.isNull("country") ? null : json.optString("country");
        profile.userRole = json.isNull("userRole") ? null : json.optString("userRole");
        profile.userRoleName = json.isNull("userRoleName") ? null : json.optString("userRoleName");
        profile.supportEmail = json.isNull("supportEmail") ? null : json.optString("supportEmail");
        profile.supportNumber = json.isNull("supportNumber") ? null : json.optString("supportNumber");
        return profile;
    }

    /**
     * All 12 keys are always present. A null value is written as JSON null, since put with a
     * plain null would drop the key.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        // If any put throws, the error is logged and the object built so far is returned. It then
        // holds only the keys written before the failure, and the caller gets no exception.
        try {
            // wrap returns a String unchanged and turns null into JSONObject.NULL, so a null email
            // shows as "email":null in the text.
            json.put("email", JSONObject.wrap(email));
            json.put("firstName", JSONObject.wrap(firstName));
            json.put("lastName", JSONObject.wrap(lastName));
            json.put("phoneNumber", JSONObject.wrap(phoneNumber));
            json.put("streetAddress", JSONObject.wrap(streetAddress));
            json.put("zipCode", JSONObject.wrap(zipCode));
            json.put("city", JSONObject.wrap(city));
            json.put("country", JSONObject.wrap(country));
            json.put("userRole", JSONObject.wrap(userRole));
            json.put("userRoleName", JSONObject.wrap(userRoleName));
            json.put("supportEmail", JSONObject.wrap(supportEmail));
            json.put("supportNumber", JSONObject.wrap(supportNumber));
        } catch (JSONException e) {
            Util.log("UserProfile", e.getMessage(), e);
        }
        return json;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getStreetAddress() {
        return streetAddress;
    }

    public void setStreetAddress(String streetAddress) {
        this.streetAddress = streetAddress;
    }

    public String getZipCode() {
        return zipCode;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getUserRole() {
        return userRole;
    }

    /** Same as getUserRole(). */
    public String getRole() {
        // Reads the same field as getUserRole. The session tests expect "ROLE_USER" here after
        // login.
        return userRole;
    }

    public String getUserRoleName() {
        return userRoleName;
    }

    public String getSupportEmail() {
        return supportEmail;
    }

    public String getSupportNumber() {
        return supportNumber;
    }

    /** The JSON text of toJson(). */
    @Override
    public String toString() {
        // A new JSONObject is built on each call, so the text always matches the current fields.
        return toJson().toString();
    }
}
