package com.quamefen.quamefen.Domain;

import com.google.gson.annotations.SerializedName;

/**
 * Answer of getConfig: the club config and, when the request named one, the stored user.
 */
public class ConfigResponse {

    @SerializedName("usuario")
    private NewUser user;

    @SerializedName("config")
    private Clon config;

    public NewUser getUser() {
        return user;
    }

    public Clon getConfig() {
        return config;
    }
}
