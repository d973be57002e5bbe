/*
 * The fields have no setters, so a LatLong is fixed once built; Gson maps latitud, longitud and
 * altitud onto them.
 */
package com.quamefen.quamefen.Domain;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A position in degrees, with an optional height in metres (0 when not given).
 */
public class LatLong implements Serializable {

    @SerializedName("latitud")
    private double latitude;

    @SerializedName("longitud")
    private double longitude;

    @SerializedName("altitud")
    private double hight;

    /**
     * hight is left at Java's default 0.0, as it also is when the JSON has no altitud key.
     */
    public LatLong(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public LatLong(double latitude, double longitude, double hight) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.hight = hight;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getHight() {
        return hight;
    }
}
