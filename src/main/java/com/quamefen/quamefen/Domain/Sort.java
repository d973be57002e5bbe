package com.quamefen.quamefen.Domain;

import com.google.gson.annotations.SerializedName;

import lombok.Data;

/**
 * A sort order offered by a menu item.
 */
@Data
public class Sort {

    @SerializedName("id")
    private int id;

    @SerializedName("nombre")
    private String name;
}
