/*
 * Models one feed item that Gson decodes from JSON, with its author, text, images, like counts and
 * the current user's reaction. The like and unlike counters and the reaction are the only state
 * that setters can change. The reaction is stored as an integer code in userAccion and exposed as
 * the Interaccion enum, with conversion in both directions. A nested Comment class models the
 * comments on an item.
 */
package com.quamefen.quamefen.Domain;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class New implements Serializable {


    @SerializedName("id")
    private String id;
    @SerializedName("type")
    private String type;
    @SerializedName("usuario")
    private NewUser usuario;
    @SerializedName("titulo")
    private String titulo;
    @SerializedName("fecha")
    private String fecha;
    @SerializedName("descripcion")
    private String descripcion;
    @SerializedName("comentario")
    private String comentario;
    @SerializedName("imagenes")
    private ArrayList<String> imagenes;
    @SerializedName("imagen")
    private String imagen;
    @SerializedName("webslug")
    private String webslug;
    @SerializedName("slug")
    private String slug;
    /**
     * Starts at 0, and Gson keeps that value when the likes key is absent, because the class has
     * an implicit no-argument constructor that runs the field initializers.
     */
    @SerializedName("likes")
    private int likes = 0;
    @SerializedName("unlikes")
    private int unlikes = 0;
    @SerializedName("idclon")
    private String idclon;
    @SerializedName("iditem")
    private String iditem;
    @SerializedName("userStats" )
    private NewStats userStats;
    @SerializedName("isVideo")
    private boolean isVideo;

    // 0 none, 1 like, 2 unlike
    @SerializedName("userAccion")
    private int userAccion;
    @SerializedName("numComments")
    private String numComments;
    @SerializedName("hasPlaceholder")
    private boolean hasPlaceholder;

    @SerializedName("timestamp")
    private long timestamp=0;

    @SerializedName("shared")
    private String shared;

    /**
     * Enum view of userAccion; its order none, like, unlike matches the codes 0, 1 and 2.
     */
    public enum Interaccion {none, like, unlike}

  public boolean hasPlaceholder(){return hasPlaceholder;}
   public long getTimestamp(){return timestamp;}

    public boolean isVideo() {
        return isVideo;
    }


    public String getNumComments() {
        return numComments;
    }


    public String getIdclon() {
        return idclon;
    }

    public String getId() {
        return id;
    }

    public String getWebslug() {
        return webslug;
    }

    public String getSlug() {
        return slug;
    }

    public String getIdItem() {
        return iditem;
    }

    public String getTitulo() {
        return titulo;
    }


    public String getFecha() {
        return fecha;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public String getComentario() {
        return comentario;
    }

    /**
     * Joins the first name and the surname with a space and skips null parts. For example, Ana
     * with a null surname gives "Ana", a null name with Ruiz gives " Ruiz" with a leading space,
     * and a missing user gives an empty string.
     */
    public String getUsername() {
        String actualUser = "";
        if (usuario != null) {
            if (usuario.getNombre() != null)
                actualUser+=   usuario.getNombre();
            if (usuario.getApellidos() != null)
                actualUser+=" "+ usuario.getApellidos();

        }

        return actualUser;
    }

    /**
     * Returns null when no user was decoded.
     */
    public NewUser getUser() {
        if (usuario != null) {
            return usuario;
        }

        return null;
    }

    public String getShared() {
        return shared;
    }

    public String getImagen() {
        return imagen;
    }

    public ArrayList<String> getImagenes() {
        return imagenes;
    }
    public String getType() {
        return type;
    }

    public int getLikes() {
        return likes;
    }

    public void setLikes(int likes) {
        this.likes = likes;
    }

    public int getUnlikes() {
        return unlikes;
    }

    public void setUnlikes(int unlikes) {
        this.unlikes = unlikes;
    }

    // get routeStats
    public NewStats getRouteStats() {
        return userStats;
    }

    // get userAction
    public Interaccion getUserAction() {
        // Any code other than 0 or 1 maps to unlike, so an unexpected 3 reads back as unlike.
        return userAccion == 0 ? Interaccion.none : userAccion == 1 ? Interaccion.like : Interaccion.unlike;
    }

    // set userAction
    public void setUserAction(Interaccion userAction) {

        if (userAction == Interaccion.none) {
            userAccion = 0;
        } else if (userAction == Interaccion.like) {
            userAccion = 1;
        } else {
            userAccion = 2;
        }
    }

    /**
     * As a non-static inner class, each instance holds a reference to an enclosing New, and Java
     * serialization writes that reference along with the comment.
     */
    public class Comment implements Serializable {
        @SerializedName("id")
        private String id;

        @SerializedName("usuario")
        private NewUser usuario;
        @SerializedName("comentario")
        private String comentario;
        @SerializedName("fecha")
        private String fecha;

        public String getId() { return id; }

        public String getComentario() {
            return comentario;
        }
        public String getFecha() {
            return fecha;
        }
        public NewUser getUsuario() {
            return usuario;
        }

    }



}
