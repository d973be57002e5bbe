/*
 * Gson data class with Lombok getters; lat and lon are doubles and stay 0.0 when absent from the
 * JSON.
 */
package com.quamefen.quamefen.Domain;

import com.google.gson.annotations.SerializedName;

import lombok.Getter;

/**
 * Last known position of a meeting participant.
 */
@Getter
public class UserLoc {

    @SerializedName("idusuario")
    private String idusuario;

    @SerializedName("nombre")
    private String nombre;

    @SerializedName("lat")
    private double lat;

    @SerializedName("lon")
    private double lon;
}
