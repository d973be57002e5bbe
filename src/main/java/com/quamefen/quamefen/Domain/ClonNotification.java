/*
 * Read-only Gson model of one notification with id, title, message and date strings plus a numeric
 * timestamp.
 */
package com.quamefen.quamefen.Domain;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ClonNotification implements Serializable {

    @SerializedName("id")
    private String id;
    /**
     * Boxed Integer, so a missing timestamp reads as null rather than 0.
     */
    @SerializedName("timestamp")
    private Integer timestamp;
    @SerializedName("mensaje")
    private String mensaje;
    @SerializedName("titulo")
    private String titulo;
    @SerializedName("fecha")
    private String fecha;

    public String getId() {
        return id;
    }

    public Integer getTimestamp() {
        return timestamp;
    }

    public String getMensaje() {
        return mensaje;
    }

    public String getTitulo() {
        return titulo;
    }

    public String getFecha() {
        return fecha;
    }

}
