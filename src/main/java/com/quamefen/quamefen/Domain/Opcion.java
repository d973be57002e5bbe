/*
 * Describes a menu option mapped from JSON by Gson that can nest further options. It implements
 * the expandable RecyclerView library's Parent, so each option acts as an expandable group whose
 * children are its own opciones list. Lombok's @Data adds accessors, and getName, getImage,
 * getOptions and showTitle are extra names for titulo, imagen, opciones and showTitle.
 */
package com.quamefen.quamefen.Domain;

import com.bignerdranch.expandablerecyclerview.model.Parent;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class Opcion implements Parent<Opcion> {

    @SerializedName("id")
    private String id;
    @SerializedName("titulo")
    private String titulo;
    @SerializedName("imagen")
    private String imagen;
    @SerializedName("options")
    private ArrayList<Opcion> opciones;
    @SerializedName("type")
    private String type;
    @SerializedName("showLocation")
    private boolean showLocation;
    /**
     * Defaults to true when an instance is built with the constructor below.
     */
    @SerializedName("mostrartitulo")
    private boolean showTitle = true;
    @SerializedName("url")
    private String url;
    /**
     * The JSON key opciones fills this boolean, while the child list itself comes from the key
     * options above.
     */
    @SerializedName("opciones")
    private boolean hasOptions;
    /**
     * The JSON key newOpciones fills this int named resourceType.
     */
    @SerializedName("newOpciones")
    private int resourceType;
    @SerializedName("imagen_menu")
    private String imagen_menu;

    /**
     * The only constructor. It sets just the title and leaves opciones null.
     */
    public Opcion(String tutorial) {
        this.titulo = tutorial;
    }

    public String getName(){
        return titulo;
    }

    public String getImage(){
        return imagen;
    }

    public ArrayList<Opcion> getOptions(){
        return opciones;
    }

    public boolean showTitle() {
        return showTitle;
    }

    /**
     * Returns opciones itself, which is null when the JSON has no options key.
     */
    @Override
    public List<Opcion> getChildList() {
        return opciones;
    }

    /**
     * Each group starts collapsed.
     */
    @Override
    public boolean isInitiallyExpanded() {
        return false;
    }
}
