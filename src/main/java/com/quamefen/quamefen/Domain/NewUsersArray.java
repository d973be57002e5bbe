/*
 * Wraps a list of NewUser read from the JSON key users. Lombok's @Getter generates getUsers, which
 * returns the same list passed in.
 */
package com.quamefen.quamefen.Domain;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

import lombok.Getter;

@Getter
public class NewUsersArray implements Serializable {
    @SerializedName("users")
    private ArrayList<NewUser> users;

    public NewUsersArray(ArrayList<NewUser> users) {
        this.users = users;
    }
}
