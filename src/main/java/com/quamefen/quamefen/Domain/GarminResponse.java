/*
 * Gson target whose fields keep the JSON key names and are only read through the getters; a key
 * missing from the reply leaves its getter returning null.
 */
package com.quamefen.quamefen.Domain;

import com.google.gson.annotations.SerializedName;

public class GarminResponse {

    @SerializedName("oauth_token")
    private String oauth_token;

    @SerializedName("oauth_token_secret")
    private String oauth_token_secret;

    @SerializedName("idusuario_garmin")
    private String idusuario_garmin;

    public String getOauth_token() {
        return oauth_token;
    }

    public String getOauth_token_secret() {
        return oauth_token_secret;
    }

    public String getIdusuario_garmin() {
        return idusuario_garmin;
    }
}
