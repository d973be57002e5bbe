/*
 * Describes a menu entry that Gson decodes from JSON, with its provinces, filters, sort options,
 * place type and banner.
 */
package com.quamefen.quamefen.Domain;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import lombok.Data;

@Data
public class ItemMenu {

    @SerializedName("nombre")
    private String name;
    @SerializedName("provincias")
    private List<Filter> provincias;
    @SerializedName("filtros")
    private List<Filter> filters;
    @SerializedName("sort")
    private List<Sort> sorts;
    @SerializedName("place")
    private TypePlace place;
    /**
     * Read from the idFiltroPorDefecto key; if the JSON lacks that key, Gson leaves the value at
     * 0.
     */
    @SerializedName("idFiltroPorDefecto")
    private int idFilterDefault;
    @SerializedName("banner")
    private String banner;
}
