/*
 * Gson model of a banner whose accessors come from Lombok's @Data.
 */
package com.quamefen.quamefen.Domain;

import com.google.gson.annotations.SerializedName;

import lombok.Data;

@Data
public class Banner {

    @SerializedName("id")
    private String id;
    @SerializedName("titulo")
    private String title;
    @SerializedName("file")
    private String urlImage;
    @SerializedName("provincia_usuario")
    private String provincia_usuario;
    @SerializedName("updateUrl")
    private String updateUrl;
    @SerializedName("updateText")
    private String updateText;
    private String url;
    private int duration;
    private int elapsedTimeToShowAgain;

}
