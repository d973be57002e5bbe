/*
 * Gson-mapped tutorial entry holding one image value from the imagen key; Lombok adds the
 * remaining accessors.
 */
package com.quamefen.quamefen.Domain;

import com.google.gson.annotations.SerializedName;

import lombok.Data;

@Data
public class Tutorial {
    public String getImagen() {
        return this.imagen;
    }

    @SerializedName("imagen")
    private String imagen;
}
