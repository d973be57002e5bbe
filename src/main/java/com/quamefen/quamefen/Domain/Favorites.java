/*
 * Gson holder for the "puntos" and "rutas" arrays; each list is null when its key is missing.
 */
package com.quamefen.quamefen.Domain;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import lombok.Getter;

/**
 * The user's favourite points and routes.
 */
@Getter
public class Favorites {

    @SerializedName("puntos")
    private ArrayList<Punto> puntos;

    @SerializedName("rutas")
    private ArrayList<Ruta> rutas;
}
