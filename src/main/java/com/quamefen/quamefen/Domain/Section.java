package com.quamefen.quamefen.Domain;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import lombok.Data;

/**
 * A named group of places in a list.
 */
@Data
public class Section {

    @SerializedName("nombre")
    private String name;

    @SerializedName("lugares")
    private List<Place> places;
}
