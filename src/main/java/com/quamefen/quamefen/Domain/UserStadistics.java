/*
 * Gson data class whose values stay strings as received, so summing or sorting by distancia or
 * tiempo needs parsing first.
 */
package com.quamefen.quamefen.Domain;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import lombok.Getter;

/**
 * One row of a user's statistics (one per sport), and the routes behind it.
 */
@Getter
public class UserStadistics implements Serializable {

    @SerializedName("imagen")
    private String image;

    @SerializedName("distancia")
    private String distancia;

    @SerializedName("tiempo")
    private String tiempo;

    @Getter
    public static class Stadistics implements Serializable {

        @SerializedName("idruta")
        private String idruta;

        @SerializedName("idclon")
        private String idclon;

        @SerializedName("titulo")
        private String titulo;

        @SerializedName("fecha")
        private String fecha;

        @SerializedName("distancia")
        private String distancia;

        @SerializedName("tiempo")
        private String tiempo;
    }
}
