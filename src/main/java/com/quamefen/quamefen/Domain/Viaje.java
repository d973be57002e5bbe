/*
 * Gson data class whose routes reuse Evento.RutaEvento and whose points are Punto objects; both
 * lists are null when their keys are missing.
 */
package com.quamefen.quamefen.Domain;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

import lombok.Getter;

/**
 * A travel: its routes and points.
 */
@Getter
public class Viaje implements Serializable {

    @SerializedName("id")
    private String id;

    @SerializedName("titulo")
    private String titulo;

    @SerializedName("rutas")
    private ArrayList<Evento.RutaEvento> rutas;

    @SerializedName("puntos")
    private ArrayList<Punto> puntos;
}
