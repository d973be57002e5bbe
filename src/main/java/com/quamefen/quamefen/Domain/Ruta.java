/*
 * Gson-mapped route record: each field is filled from the JSON key named in its SerializedName
 * annotation and read back through plain getters. Nearly all values, including flags, coordinates
 * and counts, stay as the raw strings the JSON carried. Only getPublico and getCiclismo turn "1"
 * into true, and getFotos reduces the nested image list to plain file strings. Nested lists hold
 * route stats, categorized places, comments, track points and images, and their getters hand out
 * the stored lists themselves. Setters only assign, so any value, null included, is accepted
 * without checks.
 */
package com.quamefen.quamefen.Domain;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Implementing Serializable means standard Java serialization writes every non-transient field, so
 * each non-null nested object (bike, stats, places, comments, points, images) must itself be
 * serializable or writing fails.
 */
public class Ruta implements Serializable, Route {
    @SerializedName("id")
    private String id;
    @SerializedName("slug")
    private String slug;
    @SerializedName("idmunicipio")
    private String idmunicipio;
    @SerializedName("iddeporte")
    private String iddeporte;
    @SerializedName("idrutascategoriassub")
    private String idrutascategoriassub;
    @SerializedName("idrutasterrenos")
    private String idrutasterrenos;
    @SerializedName("ibplevel")
    private String ibplevel;
    @SerializedName("idfranquicia")
    private String idfranquicia;
    @SerializedName("nombre")
    private String nombre;
    @SerializedName("descripcion")
    private String descripcion;
    @SerializedName("shared")
    private String shared;
    @SerializedName("clon")
    private String clon;
    @SerializedName("ciclismo")
    private String ciclismo;
    @SerializedName("usuario")
    private String usuario;
    @SerializedName("webslug")
    private String webslug;

    @SerializedName("bike")
    private Bike bike;

    @SerializedName("favorito")
    private String favorito;

    public String getTrack_url() {
        return track_url;
    }

    @SerializedName("track_url")
    private String track_url;

    public Bike getBike() {
        return bike;
    }

    public void setBike(Bike bike) {
        this.bike = bike;
    }

    /**
     * Calls equals on the field itself, so a null publico raises NullPointerException; only the
     * exact string "1" gives true, while "0", "true" or any other text gives false.
     */
    public boolean getPublico() {
        if (this.publico.equals("1")) return true;
        else return false;
    }

    public String getFavorito() {
        return favorito;
    }

    /**
     * Comparing from the literal side makes a missing or null ciclismo read as false instead of
     * throwing, unlike getPublico.
     */
    public boolean getCiclismo() {
        return "1".equals(ciclismo);
    }

    public void setFavorito(String favorito) {
        this.favorito = favorito;
    }

    public String getUsuario() {
        return usuario;
    }

    public String getClon() {
        return this.clon;
    }

    public String getIbplevel() {
        return this.ibplevel;
    }

    public String getTerreno() {
        return this.terreno;
    }

    public String getIddeporte(){
        return this.iddeporte;
    }

    public String getWebslug() {
        return this.webslug;
    }

    public String getSlug() {
        return this.slug;
    }

    public String getId(){
        return id;
    }
    /**
     * The route name arrives under the nombre key and is exposed here as the title.
     */
    public String getTitle() {return nombre;}
    public String getDescripcion() {return descripcion;}
    public String getDistancia() {return distancia;}
    /**
     * These three values are kept as the raw JSON strings and returned unparsed by their getters.
     */
    @SerializedName("nivel")
    private String nivel;
    @SerializedName("desnivel")
    private String desnivel;
    @SerializedName("tiempo")
    private String tiempo;
    @SerializedName("idusuario")
    private String idusuario;

    /**
     * Filled from the route_stats key; read through getRouteStats and written through
     * setRoute_stats, whose names differ from the field's.
     */
    @SerializedName("route_stats")
    private ArrayList<NewRouteStats> route_stats;

    public ArrayList<NewRouteStats> getRouteStats() {
        return this.route_stats;
    }

    public String getIdusuario() {
        return this.idusuario;
    }
    @SerializedName("distancia")
    private String distancia;
    @SerializedName("terreno")
    private String terreno;
    public String getNivel() {return nivel;}
    public String getDesnivel() { return desnivel;}
    public String getTiempo() { return tiempo;}
    @SerializedName("dificultad")
    private String dificultad;
    @SerializedName("eliminado")
    private String eliminado;
    @SerializedName("validado")
    private String validado;

    /**
     * Builds a new list of file strings from fotos, skipping entries with no image, so it can be
     * shorter than getFotosObjects; images "a.jpg", "" and null yield ["a.jpg"]. Entries flagged
     * as video are kept as well. The loop reads fotos directly, so a null fotos list throws
     * NullPointerException.
     */
    public ArrayList<String> getFotos() {
        ArrayList<String> fotos=new ArrayList<>();
        for (ImagenRuta imagenRuta:this.fotos){
            // Both null and "" are skipped, but a whitespace-only name such as " " is kept.
            if(imagenRuta.getImage()==null||imagenRuta.getImage().equals(""))continue;
            fotos.add(imagenRuta.getImage());
        }
        return fotos;
    }

    /**
     * Returns the stored list unfiltered, including empty-image and video entries; changes made
     * through it change this route.
     */
    public ArrayList<ImagenRuta> getFotosObjects() {
        return this.fotos;
    }

    @SerializedName("valoracion")
    private String valoracion;
    public String getDificultad(){return dificultad;}
    @SerializedName("categorizedPlacesRoutes")
    private ArrayList<NewCategorizedPlacesRoute> categorizedPlacesRoutes;

    public ArrayList<NewCategorizedPlacesRoute> getCategorizedPlacesRoutes() {
        return categorizedPlacesRoutes;
    }

    public ArrayList<NewComment> getComentarios() {
        return comentarios;
    }

    public ArrayList<LatLong> getRuta() {
        return ruta;
    }

    public String getLat_inicio() {
        return lat_inicio;
    }

    public String getLong_inicio() {
        return long_inicio;
    }

    public String getLat_fin() {
        return lat_fin;
    }

    public String getLong_fin() {
        return long_fin;
    }

    public String getShared() {
        return shared;
    }

    /**
     * The JSON key valoraciones fills the field named comentarios, read by getComentarios; the
     * single valoracion string is a separate key.
     */
    @SerializedName("valoraciones")
    private ArrayList<NewComment> comentarios;
    /**
     * Track points in the order the JSON lists them, returned as stored by getRuta.
     */
    @SerializedName("ruta")
    private ArrayList<LatLong> ruta;
    /**
     * Start and end coordinates stay as the strings that were sent; callers must parse them before
     * doing any arithmetic.
     */
    @SerializedName("lat_inicio")
    private String lat_inicio;
    @SerializedName("long_inicio")
    private String long_inicio;
    @SerializedName("lat_fin")
    private String lat_fin;
    @SerializedName("long_fin")
    private String long_fin;
    @SerializedName("destacado")
    private String destacado;
    /**
     * Stored as text and read only through getPublico, which needs it non-null.
     */
    @SerializedName("publico")
    private String publico;
    @SerializedName("fechaalta")
    private String fechaalta;
    @SerializedName("ideventousuario")
    private String ideventousuario;

    @SerializedName("file_kml")
    private String file_kml;
    @SerializedName("file_mapa")
    private String file_mapa;

    /**
     * Raw image entries: getFotos filters them, while getFotosObjects returns them as they are.
     */
    @SerializedName("fotos")
    private ArrayList<ImagenRuta> fotos;

    /**
     * Setters only assign the given value, with no parsing or checks, so any string, null
     * included, is accepted.
     */
    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public void setIdmunicipio(String idmunicipio) {
        this.idmunicipio = idmunicipio;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setDescripcion(String descripcion) {
        this.descripcion = descripcion;
    }

    public void setDesnivel(String desnivel) {
        this.desnivel = desnivel;
    }

    public void setDificultad(String dificultad) {
        this.dificultad = dificultad;
    }

    public void setDestacado(String destacado) {
        this.destacado = destacado;
    }

    public void setCategorizedPlacesRoutes(ArrayList<NewCategorizedPlacesRoute> categorizedPlacesRoutes) {
        this.categorizedPlacesRoutes = categorizedPlacesRoutes;
    }

    public void setCiclismo(String ciclismo) {
        this.ciclismo = ciclismo;
    }

    public void setComentarios(ArrayList<NewComment> comentarios) {
        this.comentarios = comentarios;
    }

    public void setDistancia(String distancia) {
        this.distancia = distancia;
    }

    public void setFechaalta(String fechaalta) {
        this.fechaalta = fechaalta;
    }

    public void setEliminado(String eliminado) {
        this.eliminado = eliminado;
    }

    public void setFile_kml(String file_kml) {
        this.file_kml = file_kml;
    }

    public void setFile_mapa(String file_mapa) {
        this.file_mapa = file_mapa;
    }

    public void setIdeventousuario(String ideventousuario) {
        this.ideventousuario = ideventousuario;
    }

    /**
     * getFotos iterates this list, so passing null here makes a later getFotos call throw.
     */
    public void setFotos(ArrayList<ImagenRuta> fotos) {
        this.fotos = fotos;
    }

    public void setIddeporte(String iddeporte) {
        this.iddeporte = iddeporte;
    }

    public void setIdfranquicia(String idfranquicia) {
        this.idfranquicia = idfranquicia;
    }

    public void setIdrutascategoriassub(String idrutascategoriassub) {
        this.idrutascategoriassub = idrutascategoriassub;
    }

    public void setIdrutasterrenos(String idrutasterrenos) {
        this.idrutasterrenos = idrutasterrenos;
    }

    public void setIdusuario(String idusuario) {
        this.idusuario = idusuario;
    }

    public void setLat_fin(String lat_fin) {
        this.lat_fin = lat_fin;
    }

    public void setLat_inicio(String lat_inicio) {
        this.lat_inicio = lat_inicio;
    }

    public void setLong_fin(String long_fin) {
        this.long_fin = long_fin;
    }

    public void setLong_inicio(String long_inicio) {
        this.long_inicio = long_inicio;
    }

    public void setNivel(String nivel) {
        this.nivel = nivel;
    }

    /**
     * Only "1" later makes getPublico return true, and null here makes getPublico throw.
     */
    public void setPublico(String publico) {
        this.publico = publico;
    }

    public void setRoute_stats(ArrayList<NewRouteStats> route_stats) {
        this.route_stats = route_stats;
    }

    public void setRuta(ArrayList<LatLong> ruta) {
        this.ruta = ruta;
    }

    public void setTiempo(String tiempo) {
        this.tiempo = tiempo;
    }

    public void setShared(String shared) {
        this.shared = shared;
    }

    public void setValidado(String validado) {
        this.validado = validado;
    }

    public void setValoracion(String valoracion) {
        this.valoracion = valoracion;
    }

    /**
     * A non-static inner class, so each instance carries a hidden reference to an enclosing Ruta,
     * and serializing an image also writes that route.
     */
    public class ImagenRuta implements Serializable{
        @SerializedName("id")
        private String id;
        @SerializedName("isVideo")
        private String isVideo;
        /**
         * The JSON key imagen is stored in a field named file and returned by getImage.
         */
        @SerializedName("imagen")
        private String file;

        /**
         * A missing flag (null) reads as false, and only "1" reads as true; for example "0" or
         * "true" both give false.
         */
        public boolean isVideo(){
            if (isVideo==null) return  false;
            return (isVideo.equals("1"));
        }

        public String getImage(){
            return this.file;
        }
    }

}
