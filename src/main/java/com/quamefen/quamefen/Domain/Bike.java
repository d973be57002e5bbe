/*
 * Serializable Gson model of one bike and its maintenance data, with its parts in nested Component
 * objects; the nested BikeType is the element type of Clon's bikesType list. Flags that arrive as
 * strings are turned into booleans by isEditable and isNueva, while distances and dates stay as
 * raw strings. Only id and nombre can be set after parsing; every other field is filled by Gson.
 */
package com.quamefen.quamefen.Domain;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class Bike implements Serializable {
    /**
     * Totals held as numbers, unlike kmrecorridos and kmrevision below, which arrive as strings.
     */
    @SerializedName("accumulatedKms")
    private double accumulatedKms;
    @SerializedName("accumulatedTime")
    private int accumulatedTime;
    /**
     * Plain string list; null when the key is absent.
     */
    @SerializedName("actividades")
    private ArrayList<String> actividades;
    @SerializedName("editable")
    private String editable;
    @SerializedName("fechacompra")
    private String fechacompra;
    @SerializedName("fecharevision")
    private String fecharevision;
    @SerializedName("fechaultimarevision")
    private String fechaultimarevision;
    @SerializedName("mantenimiento")
    private boolean mantenimiento;
    @SerializedName("id")
    private String id;
    @SerializedName("idusuario")
    private String idusuario;
    @SerializedName("kmrecorridos")
    private String kmrecorridos;
    @SerializedName("kmrevision")
    private String kmrevision;
    @SerializedName("marca")
    private String marca;
    @SerializedName("material")
    private String material;
    @SerializedName("modelo")
    private String modelo;
    @SerializedName("nombre")
    private String nombre;
    @SerializedName("objeto")
    private String objeto;
    @SerializedName("tipo")
    private String tipo;
    @SerializedName("imagen")
    private String imagen;
    @SerializedName("nueva")
    private String nueva;

    /**
     * Parts fitted to the bike; null, not empty, when the JSON has no piezas key.
     */
    @SerializedName("piezas")
    private ArrayList<Component> piezas;

    /**
     * Only the exact string "1" counts as editable; null, "0", "true" or any other value gives
     * false.
     */
    public boolean isEditable() {
        if (editable == null) return false;
        if (editable.equals("1")){
            return true;
        }else return false;
    }

    public String getImagen () {return imagen;}

    public ArrayList<String> getActividades () {return actividades;}

    /**
     * Opposite default to isEditable: a missing value counts as new, so null and "1" give true,
     * and any other string, e.g. "0", gives false.
     */
    public boolean isNueva() {
        if (nueva == null) return true;
        if (nueva.equals("1")){
            return true;
        }else return false;
    }

    /**
     * One of only two setters; every other field changes only through Gson.
     */
    public void setId(String id) {
        this.id = id;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public String getTipo() {
        return tipo;
    }

    public String getFechaultimarevision() {
        return fechaultimarevision;
    }

    public String getId() {
        return id;
    }

    public ArrayList<Component> getPiezas() { return piezas; }

    public String getFechacompra() {
        return fechacompra;
    }

    public String getFecharevision() {
        return fecharevision;
    }

    public String getIdusuario() {
        return idusuario;
    }

    public String getKmrecorridos() {
        return kmrecorridos;
    }

    public String getKmrevision() {
        return kmrevision;
    }

    public String getMarca() {
        return marca;
    }

    public String getMaterial() {
        return material;
    }

    public String getModelo() {
        return modelo;
    }

    public String getNombre() {
        return nombre;
    }

    public String getObjeto() {
        return objeto;
    }

    /**
     * Returns the raw mantenimiento flag, false when the key is absent.
     */
    public boolean needsMantenimiento() {
        return mantenimiento;
    }

    public double getAccumulatedKms() {
        return accumulatedKms;
    }

    public int getAccumulatedTime() {
        return accumulatedTime;
    }

    /**
     * Non-static inner class for one bike type entry, held by Clon in its bikesType list.
     */
    public class BikeType implements Serializable {
        @SerializedName("id")
        private String id;
        @SerializedName("nombre")
        private String nombre;
        /**
         * The JSON key kmsrevision is read into kms and exposed by getKms.
         */
        @SerializedName("kmsrevision")
        private String kms;


        public String getId() {
            return id;
        }

        public String getKms() {
            return kms;
        }

        public String getNombre() {
            return nombre;
        }
    }

    /**
     * Non-static inner class for one part, mirroring the bike's own purchase, revision and
     * distance fields, all as strings.
     */
    public class Component implements Serializable {
        @SerializedName("descripcion")
        private String descripcion;
        @SerializedName("fechacompra")
        private String fechacompra;
        @SerializedName("fecharevision")
        private String fecharevision;
        @SerializedName("id")
        private String id;
        @SerializedName("idmantenimiento")
        private String idmantenimiento;
        @SerializedName("kmrecorridos")
        private String kmrecorridos;
        @SerializedName("kmrevision")
        private String kmrevision;
        @SerializedName("marca")
        private String marca;
        @SerializedName("material")
        private String material;
        @SerializedName("modelo")
        private String modelo;
        @SerializedName("nombre")
        private String nombre;
        @SerializedName("recorrido")
        private String recorrido;
        @SerializedName("tamanyo")
        private String tamanyo;
        @SerializedName("tipo")
        private String tipo;

        public String getNombre() {
            return nombre;
        }

        public String getModelo() {
            return modelo;
        }

        public String getMaterial() {
            return material;
        }

        public String getMarca() {
            return marca;
        }

        public String getKmrevision() {
            return kmrevision;
        }

        public String getKmrecorridos() {
            return kmrecorridos;
        }

        public String getFecharevision() {
            return fecharevision;
        }

        public String getFechacompra() {
            return fechacompra;
        }

        public String getId() {
            return id;
        }

        public String getDescripcion() {
            return descripcion;
        }

        public String getIdmantenimiento() {
            return idmantenimiento;
        }

        public String getRecorrido() {
            return recorrido;
        }

        public String getTamanyo() {
            return tamanyo;
        }

        public String getTipo() {
            return tipo;
        }
    }
}
