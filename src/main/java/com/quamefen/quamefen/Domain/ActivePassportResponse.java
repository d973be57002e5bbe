/*
 * Read-only Gson model with three string fields (date, message and passport code), each null when
 * its JSON key is missing.
 */
package com.quamefen.quamefen.Domain;

import com.google.gson.annotations.SerializedName;

public class ActivePassportResponse {


    @SerializedName("date")
    private String date;

    @SerializedName("message")
    private String message;

    @SerializedName("passportCode")
    private String passportCode;

    public String getDate() {
        return date;
    }

    public String getMessage() {
        return message;
    }

    public String getPassportCode() {
        return passportCode;
    }

}
