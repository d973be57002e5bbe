/*
 * Describes a filter that Gson decodes from JSON, and it can nest child filters of the same type
 * under subFilter.
 */
package com.quamefen.quamefen.Domain;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import lombok.Data;

@Data
public class Filter  {
    @SerializedName("id")
    private int id;
    @SerializedName("nombre")
    private String name;
    @SerializedName("nombre_es")
    private String nameEs;
    @SerializedName("id_type")
    private int id_type;
    @SerializedName("subfiltros")
    private List<Filter> subFilter;
    @SerializedName("activo")
    private int active;
    /**
     * Because it is transient, Gson never reads or writes selected, so the field starts false
     * after every decode.
     */
    private transient boolean selected;
}
