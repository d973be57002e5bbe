package com.quamefen.quamefen.Domain;

import com.google.gson.annotations.SerializedName;

/**
 * Body of updateUser: the whole user plus the device language.
 */
public class UpdateUser {

    @SerializedName("usuario")
    private NewUser user;

    @SerializedName("lang")
    private String lang;

    public UpdateUser(NewUser user, String lang) {
        this.user = user;
        this.lang = lang;
    }
}
