package com.quamefen.quamefen.Domain;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

import lombok.Getter;

/**
 * One category of points near a route, with the icon drawn for the route.
 */
@Getter
public class NewCategorizedPlacesRoute implements Serializable {

    @SerializedName("puntos")
    private ArrayList<Punto> associatedPlaces;

    @SerializedName("imagen")
    private String urlImage;
}
