/*
 * Gson model of the app-wide configuration: colours, texts, landing, entries for two menu slots,
 * and lists used by the bike screens. UserService.setConfig and getConfig cache it as JSON in
 * preferences. Booleans and menu categories have initial values, which survive when the JSON omits
 * them because Gson builds the object through its default constructor. The two materials getters
 * fall back to a fixed list when the server sends none.
 */
package com.quamefen.quamefen.Domain;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

public class Clon implements Serializable {

    @SerializedName("landing")
    private String landing;
    @SerializedName("color_shadow")
    private String color_shadow;
    @SerializedName("color_primary")
    private String color_primary;
    @SerializedName("color_bg")
    private String color_bg;
    @SerializedName("color_text")
    private String color_text;
    @SerializedName("color_text_detail")
    private String color_text_detail;
    @SerializedName("nombre")
    private String name;
    @SerializedName("texts")
    private String texts;
    @SerializedName("urlButton")
    private String urlButton;

    @SerializedName("materialsComponents")
    private ArrayList<String> materialsComponents;

    @SerializedName("materials")
    private ArrayList<String> materials;
    /**
     * Plain names, read by getGarminActivities, and separate from the BikeType objects parsed
     * under bikesType.
     */
    @SerializedName("bikeTypes")
    private ArrayList<String> bikeTypes;

    /**
     * Stays false unless the server sends true; the same holds for show_favorites.
     */
    @SerializedName("show_bikes")
    private boolean show_bikes = false;
    @SerializedName("show_favorites")
    private boolean show_favorites = false;

    public boolean showBikes () {return this.show_bikes;}
    public boolean showFavorites () {return this.show_favorites;}

    /**
     * Returns the parsed BikeType list, or null if the key is absent; unlike the materials getters
     * it has no fallback.
     */
    public ArrayList<Bike.BikeType> getBikesType() {
        return bikesType;
    }

    @SerializedName("bikesType")
    private ArrayList<Bike.BikeType> bikesType;

    @SerializedName("text_menu_0")
    private String text_menu_0;

    /**
     * Menu slot 0: title, link, image, category number and type, and a passport flag; slot 1 below
     * repeats these and adds extra_servicios.
     */
    @SerializedName("menu0_titulo")
    private String menu0_titulo;
    @SerializedName("menu0_url")
    private String menu0_url;
    @SerializedName("menu0_imagen")
    private String menu0_imagen;
    /**
     * Stays 0 when the key is missing.
     */
    @SerializedName("menu0_categoria")
    private int menu0_categoria = 0;
    @SerializedName("menu0_categoria_tipo")
    private String menu0_categoria_tipo;
    @SerializedName("menu0_passport")
    private boolean menu0_passport = false;

    @SerializedName("menu1_titulo")
    private String menu1_titulo;
    @SerializedName("menu1_url")
    private String menu1_url;
    @SerializedName("menu1_imagen")
    private String menu1_imagen;
    @SerializedName("menu1_categoria")
    private int menu1_categoria = 0;
    @SerializedName("menu1_categoria_tipo")
    private String menu1_categoria_tipo;
    @SerializedName("menu1_passport")
    private boolean menu1_passport = false;
    @SerializedName("menu1_extra_servicios")
    private boolean menu1_extra_servicios = false;

    // Activity types are delivered by the server under "bikeTypes"
    public ArrayList<String> getGarminActivities (){
        return this.bikeTypes;
    }

    public String getMenu0_titulo() {
        return menu0_titulo;
    }

    public String getText_menu_0() {
        return text_menu_0;
    }

    public String getMenu0_url() {
        return menu0_url;
    }

    public String getMenu0_imagen() {
        return menu0_imagen;
    }

    public boolean isMenu0_passport() {
        return menu0_passport;
    }

    public int getMenu0_categoria() {
        return menu0_categoria;
    }

    public String getMenu0_categoria_tipo() {
        return menu0_categoria_tipo;
    }

    public String getMenu1_titulo() {
        return menu1_titulo;
    }

    public String getMenu1_url() {
        return menu1_url;
    }

    public String getMenu1_imagen() {
        return menu1_imagen;
    }

    public boolean isMenu1_passport() {
        return menu1_passport;
    }

    public int getMenu1_categoria() {
        return menu1_categoria;
    }

    public String getMenu1_categoria_tipo() {
        return menu1_categoria_tipo;
    }

    public boolean isMenu1_extra_servicios() {
        return menu1_extra_servicios;
    }

    /**
     * Returns the server list when present, otherwise a new four-item default built on each call,
     * so edits to the fallback are lost and two calls return different objects.
     */
    public ArrayList<String> getMaterials() {
        if (materials != null){
            return materials;
        }else
            return new ArrayList<String> (Arrays.asList("Acero", "Aluminio", "Carbono", "Titanio"));
    }

    /**
     * Same fallback as getMaterials, but driven by its own server key.
     */
    public ArrayList<String> getMaterialsComponents() {
        if (materialsComponents != null){
            return materialsComponents;
        }else
            return new ArrayList<String> (Arrays.asList("Acero", "Aluminio", "Carbono", "Titanio"));
    }

}
