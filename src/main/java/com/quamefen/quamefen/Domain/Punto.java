/*
 * Models a point of interest decoded from a JSON object with Spanish keys through Gson
 * annotations, and implements the Poi interface. Most values, flags included, arrive as strings,
 * so flag checks compare against "1". Photos and services arrive as lists of nested objects, which
 * getFotos and getServicios flatten into plain string lists, leaving out entries without a value.
 */
package com.quamefen.quamefen.Domain;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

import lombok.Getter;
import lombok.Setter;

public class Punto implements Serializable, Poi {

    @Getter
    @SerializedName("id")
    private String id;

    @SerializedName("nombre")
    private String nombre;

    @Getter
    @SerializedName("descripcion")
    private String descripcion;

    @Getter
    @SerializedName("distancia")
    private String distancia;

    @SerializedName("idmunicipio")
    private String idmunicipio;

    @SerializedName("idfranquicia")
    private String idfranquicia;

    @SerializedName("idcomercial")
    private String idcomercial;

    @SerializedName("fechaalta")
    private String fechaalta;

    @SerializedName("fechaapertura")
    private String fechaapertura;

    @SerializedName("fechacierre")
    private String fechacierre;

    @Getter
    @SerializedName("direccion")
    private String direccion;

    @Getter
    @SerializedName("email")
    private String email;

    @SerializedName("valoracion")
    private String valoracion;

    @Getter
    @SerializedName("telefono")
    private String telefono;

    @SerializedName("premium")
    private String premium;

    @Getter
    @SerializedName("web")
    private String web;

    @Getter
    @SerializedName("facebook")
    private String facebook;

    @Getter
    @SerializedName("twitter")
    private String twitter;

    @Getter
    @SerializedName("instagram")
    private String instagram;

    @Getter
    @SerializedName("latitud")
    private String latitud;

    @Getter
    @SerializedName("longitud")
    private String longitud;

    @Getter
    @SerializedName("btn1url")
    private String btn1url;

    @Getter
    @SerializedName("btn2url")
    private String btn2url;

    @Getter
    @SerializedName("btn3url")
    private String btn3url;

    @Getter
    @SerializedName("btn1titulo_es")
    private String btn1titulo_es;

    @Getter
    @SerializedName("btn2titulo_es")
    private String btn2titulo_es;

    @Getter
    @SerializedName("btn3titulo_es")
    private String btn3titulo_es;

    @Getter
    @SerializedName("rutas")
    private ArrayList<Evento.RutaEvento> rutas;

    @SerializedName("fotos")
    private ArrayList<ImagenPunto> fotos;

    @SerializedName("servicios")
    private ArrayList<Punto.ServicePunto> servicios;

    @SerializedName("promocionado")
    private String promocionado;

    @SerializedName("ordenpromocion")
    private String ordenpromocion;

    @SerializedName("activo")
    private String activo;

    @Getter
    @Setter
    @SerializedName("favorito")
    private String favorito;

    @Getter
    @SerializedName("shared")
    private String shared;

    @Getter
    @SerializedName("yourentabike")
    private String yourentabike;

    @Getter
    @SerializedName("yourentabikeplt")
    private String yourentabikeplt;



    @Getter
    @Setter
    @SerializedName("valoraciones")
    private ArrayList<NewComment> comentarios;

    @Getter
    @SerializedName("clon")
    private String clon;

    @SerializedName("slug_es")
    private String slug_es;

    /**
     * Only the exact string "1" counts as premium; null, "0" or any other text gives false.
     */
    public boolean isPremium() {
        if (premium == null) {
            return false;
        }
        return premium.equals("1");
    }

    /**
     * Returns the name, which has no getter of its own.
     */
    public String getTitle() {
        return nombre;
    }

    /**
     * Builds a new list on each call, so changes to it do not reach the stored photos. Entries
     * whose file is null or empty are skipped, and a null photo list gives an empty list, never
     * null.
     */
    public ArrayList<String> getFotos() {
        ArrayList<String> fotos = new ArrayList<>();
        if (this.fotos != null)
            for (ImagenPunto s : this.fotos) {
                if ((s.getImage() != null) && (!s.getImage().equals("")))
                    fotos.add(s.getImage());
            }
        return fotos;
    }

    /**
     * Same filtering as getFotos, applied to service names: a service whose name is null or "" is
     * left out.
     */
    public ArrayList<String> getServicios() {
        ArrayList<String> servicios = new ArrayList<>();
        if (this.servicios != null)
            for (ServicePunto s : this.servicios) {
                if ((s.getTitle() != null) && (!s.getTitle().equals("")))
                    servicios.add(s.getTitle());
            }
        return servicios;
    }

    /**
     * Non-static inner class for one photo or video entry; getFotos reads only its file name.
     */
    public class ImagenPunto implements Serializable {

        @SerializedName("file")
        private String file;

        @SerializedName("id")
        private String id;

        @SerializedName("isVideo")
        private String isVideo;

        /**
         * Same string-flag rule as isPremium: only "1" means video.
         */
        public boolean isVideo() {
            if (isVideo == null) {
                return false;
            }
            return isVideo.equals("1");
        }

        public String getImage() {
            return this.file;
        }
    }

    public class ServicePunto implements Serializable {
        @SerializedName("id")
        private String id;

        @SerializedName("nombre")
        private String nombre;

        public String getTitle() {
            return this.nombre;
        }

    }

    /**
     * Both spellings return the same field; because this method is declared, Lombok's getter on
     * the field adds no second method of this name.
     */
    public String getYourentabikeplt() {
        return yourentabikeplt;
    }

    public String getYourentabikePlt() {
        return yourentabikeplt;
    }

    /**
     * Exposes the Spanish slug under the same accessor name that Place offers for its slug.
     */
    public String getSlug() {
        return slug_es;
    }
}
