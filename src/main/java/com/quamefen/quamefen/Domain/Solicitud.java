/*
 * Gson data class with read-only getters over four strings: pendiente and eliminado are flags, and
 * the other two hold user ids. Flags and ids are strings, so compare them with equals, as in
 * "1".equals(getPendiente()), not with ==.
 */
package com.quamefen.quamefen.Domain;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A follow request between two users; flags are "1" or "0" strings.
 */
public class Solicitud implements Serializable {

    @SerializedName("pendiente")
    private String pendiente;

    @SerializedName("eliminado")
    private String eliminado;

    @SerializedName("idusuarioemisor")
    private String idusuarioemisor;

    @SerializedName("idusuariodestino")
    private String idusuariodestino;

    public String getPendiente() {
        return pendiente;
    }

    public String getEliminado() {
        return eliminado;
    }

    public String getIdusuarioemisor() {
        return idusuarioemisor;
    }

    public String getIdusuariodestino() {
        return idusuariodestino;
    }
}
