/*
 * Gson target for a reply with a message and an error string; either getter returns null when its
 * key is absent.
 */
package com.quamefen.quamefen.Domain;

import com.google.gson.annotations.SerializedName;

public class MessageApiResponse {

    @SerializedName("message")
    private String message;

    @SerializedName("error")
    private String error;

    public String getMessage() {
        return message;
    }

    public String getError() {
        return error;
    }
}
