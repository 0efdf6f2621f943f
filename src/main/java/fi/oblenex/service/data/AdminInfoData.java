/*
 * Reads the account's administration details from a server JSON object into fields through
 * fromJson, exposes them through getters only, and writes them back as JSON text in toString.
 * There are no setters, so an instance never changes after fromJson has filled it.
 */
package fi.oblenex.service.data;

import fi.oblenex.service.common.Util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Administration information of the account as the server sends it.
 */
public class AdminInfoData {

    private int accountId;
    private String accountName;
    private String city;
    private String country;
    private String streetAddress;
    private String supportEmail;
    private String supportNumber;
    private String zipCode;

    /** Missing keys give null or 0. */
    public static AdminInfoData fromJson(JSONObject json) {
        AdminInfoData data = new AdminInfoData();
        // optInt yields 0 when the key is missing or its value is not numeric, and it parses
        // numeric text, e.g. "17" gives 17.
        data.accountId = json.optInt("accountId");
        // isNull is true both for a missing key and for a JSON null, so both become Java null
        // instead of the fallback text optString would give; any other value, such as a number, is
        // kept as its text.
        data.accountName = json.isNull("accountName") ? null : json.optString("accountName");
        data.city = json.isNull("city") ? null : json.optString("city");
        data.country = json.isNull("country") ? null : json.optString("country");
        data.streetAddress = json.isNull("streetAddress") ? null : json.optString("streetAddress");
        data.supportEmail = json.isNull("supportEmail") ? null : json.optString("supportEmail");
        data.supportNumber = json.isNull("supportNumber") ? null : json.optString("supportNumber");
        data.zipCode = json.isNull("zipCode") ? null : json.optString("zipCode");
        return data;
    }

    public int getAccountId() {
        return accountId;
    }

    public String getAccountName() {
        return accountName;
    }

    public String getCity() {
        return city;
    }

    public String getCountry() {
        return country;
    }

    public String getStreetAddress() {
        return streetAddress;
    }

    public String getSupportEmail() {
        return supportEmail;
    }

    public String getSupportNumber() {
        return supportNumber;
    }

    public String getZipCode() {
        return zipCode;
    }

    /** JSON text with all 8 keys; a null value is written as JSON null. */
    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        try {
            json.put("accountId", accountId);
            // wrap turns a null string into JSONObject.NULL, because put with a plain null would
            // remove the key instead of writing null.
            json.put("accountName", JSONObject.wrap(accountName));
            json.put("city", JSONObject.wrap(city));
            json.put("country", JSONObject.wrap(country));
            json.put("streetAddress", JSONObject.wrap(streetAddress));
            json.put("supportEmail", JSONObject.wrap(supportEmail));
            json.put("supportNumber", JSONObject.wrap(supportNumber));
            json.put("zipCode", JSONObject.wrap(zipCode));
        } catch (JSONException e) {
            // After logging, the keys put so far are still returned as text.
            Util.log("AdminInfoData", e.getMessage(), e);
        }
        return json.toString();
    }
}
