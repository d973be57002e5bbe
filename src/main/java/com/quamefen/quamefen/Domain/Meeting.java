/*
 * Read-only model of a group meeting that Gson decodes from Spanish-keyed JSON. The class offers
 * only getters, so its values change only through decoding or Java deserialization. Times, counts
 * and ids stay as strings, and any parsing is left to callers.
 */
package com.quamefen.quamefen.Domain;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Because the class is Serializable, serializing a Meeting also writes its Ruta and each NewUser,
 * so those types must be serializable for this to succeed.
 */
public class Meeting implements Serializable {
    @SerializedName("idgrupo")
    private String idgrupo;
    @SerializedName("titulo")
    private String titulo;
    @SerializedName("descripcion")
    private String descripcion;
    @SerializedName("imagen")
    private String imagen;
    @SerializedName("iddeporte")
    private String iddeporte;
    @SerializedName("horainicio")
    private String horainicio;
    @SerializedName("horafinprevista")
    private String horafinprevista;
    /**
     * Kept as a string such as "10", so callers must parse it before comparing it as a number.
     */
    @SerializedName("maxparticipantes")
    private String maxparticipantes;
    @SerializedName("idrutaprevista")
    private String idrutaprevista;
    @SerializedName("ruta")
    private Ruta ruta;
    @SerializedName("id")
    private String id;
    @SerializedName("usuarios")
    private ArrayList<NewUser> usuarios;
    @SerializedName("track_url")
    private String track_url;
    @SerializedName("fechaquedada")
        private String fechaquedada;
    @SerializedName("idadminquedada")
        private String idadminquedada;
    public String getTrack_url() {
        return track_url;
    }

    public String getId() {
        return id;
    }


    public String getIdgrupo() {
        return idgrupo;
    }

    public String getTitulo() {
        return titulo;
    }

    public String getDescripcion() {
        return descripcion;
    }


    public String getImagen() {
        return imagen;
    }


    public String getIddeporte() {
        return iddeporte;
    }


    public String getHorainicio() {
        return horainicio;
    }


    public String getHorafinprevista() {
        return horafinprevista;
    }


    public String getMaxparticipantes() {
        return maxparticipantes;
    }


    public String getIdrutaprevista() {
        return idrutaprevista;
    }


    public Ruta getRuta() {
        return ruta;
    }


    /**
     * Returns the list that this object holds, so changes made through it also change this
     * Meeting.
     */
    public ArrayList<NewUser> getUsuarios() {
        return usuarios;
    }
    public String getFechaquedada() { return fechaquedada; }

    public String getIdadminquedada() {
        return idadminquedada;
    }
}
