/*
 * Gson data class with Lombok getters; ChatsFragment turns a group into a chat by using id as the
 * chat id and titulo as the buddy's name. It is Serializable, and users is a list of NewUser.
 */
package com.quamefen.quamefen.Domain;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

import lombok.Getter;

/**
 * A group; privado is "1" for a private group and "0" for a public one.
 */
@Getter
public class Group implements Serializable {

    @SerializedName("id")
    private String id;

    @SerializedName("titulo")
    private String titulo;

    @SerializedName("descripcion")
    private String descripcion;

    @SerializedName("privado")
    private String privado;

    @SerializedName("imagen")
    private String imagen;

    @SerializedName("idadmingrupo")
    private String idadmingrupo;

    @SerializedName("usuarios")
    private ArrayList<NewUser> users;
}
