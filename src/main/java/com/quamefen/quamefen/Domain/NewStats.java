package com.quamefen.quamefen.Domain;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import lombok.Getter;

/**
 * Stats of the route a post comes from: time in seconds, distance in km, slope in m, speed in km/h.
 */
@Getter
public class NewStats implements Serializable {

    @SerializedName("tiempo")
    private long time;

    @SerializedName("distancia_recorrida")
    private float distance;

    @SerializedName("desnivel")
    private float slope;

    @SerializedName("velocidad_media")
    private float speedAverage;
}
