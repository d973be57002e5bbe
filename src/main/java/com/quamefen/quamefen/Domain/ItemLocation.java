/*
 * Four-level tree filled by Gson: ItemLocation holds a ccaa list, each Ccaa a provincias list,
 * each Provincia a municipios list, and every level has a string id and nombre. LocationsService
 * stores a list of these as one JSON string.
 */
package com.quamefen.quamefen.Domain;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

import lombok.Getter;

/**
 * A country with its regions (ccaa), provinces and municipalities.
 */
@Getter
public class ItemLocation implements Serializable {

    @SerializedName("id")
    private String id;

    @SerializedName("nombre")
    private String nombre;

    @SerializedName("ccaa")
    private ArrayList<Ccaa> ccaa;

    @Getter
    public static class Ccaa implements Serializable {

        @SerializedName("id")
        private String id;

        @SerializedName("nombre")
        private String nombre;

        @SerializedName("provincias")
        private ArrayList<Provincia> provincias;

        @Getter
        public static class Provincia implements Serializable {

            @SerializedName("id")
            private String id;

            @SerializedName("nombre")
            private String nombre;

            @SerializedName("municipios")
            private ArrayList<Municipio> municipios;

            @Getter
            public static class Municipio implements Serializable {

                @SerializedName("id")
                private String id;

                @SerializedName("nombre")
                private String nombre;
            }
        }
    }
}
