/*
 * Holds one review entry that Gson decodes from Spanish-keyed JSON; Lombok's @Data generates its
 * accessors, equals, hashCode and toString.
 */
package com.quamefen.quamefen.Domain;

import com.google.gson.annotations.SerializedName;

import lombok.Data;

@Data
public class Comment {

    @SerializedName("fecha")
    private String date;
    @SerializedName("titulo")
    private String title;
    @SerializedName("comentario")
    private String message;
    @SerializedName("nombre")
    private String userName;
    @SerializedName("valoracion")
    private int score;
}
