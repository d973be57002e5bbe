/*
 * Gson data class: each field is filled from the JSON key in its annotation, photos and routes
 * arrive as lists, and Lombok generates a getter for every field. Being Serializable, with a
 * Serializable nested RutaEvento, the whole object can go into an Intent or Bundle extra.
 */
package com.quamefen.quamefen.Domain;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

import lombok.Getter;
import lombok.Setter;

/**
 * An event as received; values are kept as strings and flags are "1" or "0".
 */
@Getter
public class Evento implements Serializable {

    @SerializedName("id")
    private String id;

    @SerializedName("clon")
    private String clon;

    /**
     * The one field with a setter; every other value is fixed once Gson fills it.
     */
    @Setter
    @SerializedName("favorito")
    private String favorito;

    @SerializedName("nombre")
    private String nombre;

    @SerializedName("telefono")
    private String telefono;

    @SerializedName("mail")
    private String mail;

    /**
     * btn1url to btn3url pair with btn1titulo_es to btn3titulo_es by number.
     */
    @SerializedName("btn1url")
    private String btn1url;

    @SerializedName("btn2url")
    private String btn2url;

    @SerializedName("btn3url")
    private String btn3url;

    @SerializedName("btn1titulo_es")
    private String btn1titulo_es;

    @SerializedName("btn2titulo_es")
    private String btn2titulo_es;

    @SerializedName("btn3titulo_es")
    private String btn3titulo_es;

    /**
     * Key "fotos" lands in urlsFotos, read through getUrlsFotos; it is null when the key is
     * missing.
     */
    @SerializedName("fotos")
    private ArrayList<String> urlsFotos;

    @SerializedName("informacion")
    private String informacion;

    @SerializedName("urlinscripcion")
    private String urlinscripcion;

    @SerializedName("rutas")
    private ArrayList<RutaEvento> rutas;

    @SerializedName("web")
    private String web;

    @SerializedName("instagram")
    private String instagram;

    @SerializedName("facebook")
    private String facebook;

    @SerializedName("twitter")
    private String twitter;

    @SerializedName("shared")
    private String shared;

    /**
     * The title comes from the "nombre" key.
     */
    public String getTitle() {
        // Returns the same value as the Lombok getNombre.
        return nombre;
    }

    /**
     * A route linked to an event, point or travel, with its own sign-up address.
     */
    @Getter
    public static class RutaEvento implements Serializable {

        @SerializedName("idruta")
        private String idruta;

        @SerializedName("inscripcion")
        private String inscripcion;
    }
}
