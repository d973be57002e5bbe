/*
 * Maps one user record from the server's JSON through Gson, with each field bound to the key in
 * its @SerializedName. Several flags arrive as strings, and isDestacado, getIsFollowed and
 * getIsFriend turn them into booleans. hasPassport combines the passportActive flag with the
 * passport code. The rest is plain getters and setters. Fields such as message, bikes, followers
 * and solicitud have a getter but no setter, so in this class only deserialization fills them.
 */
package com.quamefen.quamefen.Domain;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class NewUser implements Serializable, User {
    @SerializedName("id")
    private String id;
    @SerializedName("apellidos")
    private String apellidos;
    @SerializedName("deportefavorito")
    private String deportefavorito;
    @SerializedName("descripcion")
    private String descripcion;
    @SerializedName("idmunicipio")
    private String idmunicipio;
    @SerializedName("imagen")
    private String imagen;
    @SerializedName("login")
    private String login;
    @SerializedName("bikes")
    private ArrayList<Bike> bikes;
    @SerializedName("followers")
    private String followers;
    @SerializedName("destacado")
    private String destacado;
    @SerializedName("isFollowed")
    private String isFollowed;
    @SerializedName("isFriend")
    private String isFriend;
    @SerializedName("fechanac")
    private String fechanac;
    /**
     * Together with the next two fields, holds the OAuth token pair and user id of a linked
     * external account, each with its own getter and setter.
     */
    @SerializedName("garmin_oauth_token")
    private String garmin_oauth_token;
    @SerializedName("garmin_oauth_token_secret")
    private String garmin_oauth_token_secret;
    @SerializedName("idusuario_garmin")
    private String idusuario_garmin;
    /**
     * Nested object that Gson builds from the solicitud key. It has a getter only.
     */
    @SerializedName("solicitud")
    private Solicitud solicitud;

    @SerializedName("privado")
    private String privado;
    @SerializedName("genero")
    private String genero;
    @SerializedName("nombre")
    private String nombre;
    /**
     * The Java name password is bound to the JSON key clave. With no getter or setter here, it is
     * set only through deserialization.
     */
    @SerializedName("clave")
    private String password;
    @SerializedName("message")
    private String message;
    /**
     * The Java name differs from the JSON key municipioName, so callers use getNombremunicipio
     * while the server sends municipioName.
     */
    @SerializedName("municipioName")
    private String nombremunicipio;
    /**
     * A primitive boolean, so it stays false when the key is absent.
     */
    @SerializedName("show_send_activate_mail")
    private boolean show_send_activate_mail;
    @SerializedName("passportCode")
    private String passportCode;
    @SerializedName("passportImage")
    private String passportImage;
    @SerializedName("passportDateFinish")
    private String passportDateFinish;
    /**
     * Starts false. Because the class has only the implicit no-arg constructor, this initializer
     * runs and the field stays false when passportActive is missing.
     */
    @SerializedName("passportActive")
    private boolean passportActive = false;

    @SerializedName("emergencias")
    private String emergencias;


    /**
     * Null-safe. A missing value gives false, and only the exact string "1" gives true, so "true"
     * or "0" both read as false.
     */
    public boolean isDestacado(){
        if (destacado == null) {
            return false;
        }
        return destacado.equals("1");
    }

    /**
     * Same rule as isDestacado: a null value is false and only "1" is true.
     */
    public boolean getIsFollowed(){
        if (isFollowed == null) {
            return false;
        }
        return isFollowed.equals("1");
    }

    /**
     * Same rule as isDestacado: a null value is false and only "1" is true.
     */
    public boolean getIsFriend(){
        if (isFriend == null) {
            return false;
        }
        return isFriend.equals("1");
    }

    /**
     * Both conditions must hold. For example, passportActive true with an empty or null code
     * returns false, and a code with the flag false also returns false.
     */
    public boolean hasPassport(){
        if(isPassportActive() && passportCode != null && !passportCode.equals("")) {
            return true;
        }
        return false;
    }

    public String getPrivado() {
        return privado;
    }

    public void setPrivado(String privado) {
        this.privado = privado;
    }

    public String getMessage() {
        return message;
    }

    public boolean isShow_send_activate_mail() {
        return show_send_activate_mail;
    }

    /**
     * Returns the stored list itself, so the caller's changes alter this user's bikes. It is null
     * when the JSON had no bikes key.
     */
    public ArrayList<Bike> getBikes() {
        return bikes;
    }

    public String getFollowers() {
        return followers;
    }

    public String getEmergencias() {
        return emergencias;
    }

    public String getIdusuario_garmin() {
        return idusuario_garmin;
    }

    public void setIdusuario_garmin(String idusuario_garmin) {
        this.idusuario_garmin = idusuario_garmin;
    }

    public String getGarmin_oauth_token() {
        return garmin_oauth_token;
    }

    public void setGarmin_oauth_token(String garmin_oauth_token) {
        this.garmin_oauth_token = garmin_oauth_token;
    }

    public String getGarmin_oauth_token_secret() {
        return garmin_oauth_token_secret;
    }

    public void setGarmin_oauth_token_secret(String garmin_oauth_token_secret) {
        this.garmin_oauth_token_secret = garmin_oauth_token_secret;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Solicitud getSolicitud() {
        return solicitud;
    }

    public String getApellidos() {
        return apellidos;
    }

    public void setApellidos(String apellidos) {
        this.apellidos = apellidos;
    }

    public String getDeportefavorito() {
        return deportefavorito;
    }

    public void setDeportefavorito(String deportefavorito) {
        this.deportefavorito = deportefavorito;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public void setDescripcion(String descripcion) {
        this.descripcion = descripcion;
    }

    public String getFechanac() {
        return fechanac;
    }

    public void setFechanac(String fechanac) {
        this.fechanac = fechanac;
    }

    public String getGenero() {
        return genero;
    }

    public void setGenero(String genero) {
        this.genero = genero;
    }

    public String getIdmunicipio() {
        return idmunicipio;
    }

    public void setIdmunicipio(String idmunicipio) {
        this.idmunicipio = idmunicipio;
    }

    public String getNombremunicipio() {
        return nombremunicipio;
    }

    public void setNombremunicipio(String nombremunicipio) {
        this.nombremunicipio = nombremunicipio;
    }

    public String getImagen() {
        return imagen;
    }

    public void setImagen(String imagen) {
        this.imagen = imagen;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public boolean isPassportActive() {
        return passportActive;
    }

    public void setPassportActive(boolean passportActive) {
        this.passportActive = passportActive;
    }

    public String getPassportCode() {
        return passportCode;
    }

    public void setPassportCode(String passportCode) {
        this.passportCode = passportCode;
    }

    public String getPassportDateFinish() {
        return passportDateFinish;
    }

    public void setPassportDateFinish(String passportDateFinish) {
        this.passportDateFinish = passportDateFinish;
    }

    public String getPassportImage() {
        return passportImage;
    }
}
