/*
 * Describes a menu item that Gson decodes from JSON, with a title, a background image, display
 * flags and a list of options. The hand-written getters add null handling for the image and for
 * the extra-services flag.
 */
package com.quamefen.quamefen.Domain;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import lombok.Data;

@Data
public class NewItemMenu {

    @SerializedName("idpadre")
    private String idpadre; //FK
    @SerializedName("nombre") //title
    private String nombre;
    @SerializedName("imagen") //background
    private String imagen;
    @SerializedName("type")
    private String type;
    @SerializedName("showLocation")
    private boolean showLocation; //show location button

    /**
     * Filled from the newOpciones key, not from the options key.
     */
    @SerializedName("newOpciones")
    private int resourceType;

    @SerializedName("options")
    private ArrayList<Opcion> opciones;
    @SerializedName("mostrartitulo")
    private boolean showTitle=true;// title on or off
    @SerializedName("disenyextra") // "1" marks extra services design
    private String disenyextra = "";

    public String getName()
    { return nombre;
    }

    public String getImage() {
        // Returns an empty string instead of null.
        return imagen == null ? "" : imagen;
    }


    public String getType() {
        return type;
    }

    public  ArrayList<Opcion> getOptions(){return opciones;}

    public boolean isShowLocation() {
        return showLocation;
    }

    public boolean showTitle(){return  showTitle;}

    public boolean isServicesExtra(){
        // Only the exact string "1" gives true; null, "" and "0" all give false.
        if(disenyextra != null){
          return disenyextra.equals("1");
        }
      return false;
    }

    public int getResourceType() {
        return resourceType;
    }
}
