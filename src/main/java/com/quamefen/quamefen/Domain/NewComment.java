package com.quamefen.quamefen.Domain;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import lombok.Data;

/**
 * A rating comment on a point or route; valoracion is the score as text.
 */
@Data
public class NewComment implements Serializable {

    @SerializedName("titulo")
    private String titulo;

    @SerializedName("comentario")
    private String comentario;

    @SerializedName("valoracion")
    private String valoracion;

    @SerializedName("idusuario")
    private String idusuario;
}
