/*
 * Holds one country's two-letter code, name and first calling code, read from a JSON object.
 */
package com.fenrebex.country;

import org.json.JSONException;
import org.json.JSONObject;

public class CountryInfo {
    private String code;
    private String name;
    private String callingCode;

    public CountryInfo(JSONObject country) {
        // optString gives "" when the key is missing.
        this.code = country.optString("cca2");
        this.name = country.optString("name");
        try {
            // Only the first entry of the "callingCode" array is kept; an empty array gives "". If
            // the key is missing or is not an array, the exception is printed and callingCode
            // stays null.
            this.callingCode = country.getJSONArray("callingCode").optString(0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getCallingCode() {
        return callingCode;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
