/*
 * Gson fills email and code from the JSON reply; fields missing from the reply stay null, and
 * there are no setters.
 */
package com.norlanex.link.registration.model;

import com.google.gson.annotations.SerializedName;

public class RegistrationResponse {

    @SerializedName("email")
    private String email;

    @SerializedName("code")
    private String code;

    public String getEmail() {
        return email;
    }

    public String getCode() {
        return code;
    }

}
