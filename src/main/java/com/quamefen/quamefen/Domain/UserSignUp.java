/*
 * Every value is set once by the constructor and never changed. Only five fields have getters;
 * country, zip, emailConfirm and confirmPassword are reachable only by serializing the object,
 * under the keys pais, cp, usuario_confirm and pass_confirm.
 */
package com.quamefen.quamefen.Domain;

import com.google.gson.annotations.SerializedName;

/**
 * The sign-up form as typed; register sends email, password, name, last name and municipio.
 */
public class UserSignUp {

    /**
     * Serialized under "usuario", not "email".
     */
    @SerializedName("usuario")
    private String email;
    @SerializedName("pass")
    private String password;
    @SerializedName("nombre")
    private String name;
    @SerializedName("apellidos")
    private String lastName;
    @SerializedName("pais")
    private String country;
    @SerializedName("cp")
    private String zip;
    @SerializedName("usuario_confirm")
    private String emailConfirm;
    @SerializedName("pass_confirm")
    private String confirmPassword;
    @SerializedName("idmunicipio")
    private String municipio;

    /**
     * All nine parameters are strings, so swapping two, such as zip and country, still compiles;
     * keep the declared order.
     */
    public UserSignUp(String email, String password, String name, String lastName, String country,
                      String zip, String emailConfirm, String confirmPassword, String municipio) {
        this.email = email;
        this.password = password;
        this.name = name;
        this.lastName = lastName;
        this.country = country;
        this.zip = zip;
        this.emailConfirm = emailConfirm;
        this.confirmPassword = confirmPassword;
        this.municipio = municipio;
    }

    public String getEmail() {
        return email;
    }

    public String getPassword() {
        return password;
    }

    public String getName() {
        return name;
    }

    public String getLastName() {
        return lastName;
    }

    public String getMunicipio() {
        return municipio;
    }
}
