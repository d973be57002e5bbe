/*
 * Holds one route's statistics as strings that Gson maps to and from the JSON keys named in each
 * annotation, plus a float speed and two fields of in-memory tracking state. Lombok's @Data
 * generates the accessors, equals and hashCode, and the three explicit setters below take the
 * place of the generated ones.
 */
package com.quamefen.quamefen.Domain;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import lombok.Data;
import lombok.ToString;

@Data
@ToString
public class NewRouteStats implements Serializable {
    @SerializedName("idusuario")
    private String user;
    @SerializedName("tiempo")
    private String time;
    @SerializedName("distancia_recorrida")
    private String distance;
    @SerializedName("velocidad_maxima")
    private String speedMax;
    @SerializedName("velocidad_minima")
    private String speedMin;
    @SerializedName("velocidad_media")
    private String speedAverage;
    @SerializedName("desnivel")
    private String slope;
    private float speed;

    /**
     * transient keeps this field and the next one out of Java serialization and Gson output, and
     * Lombok also leaves transient fields out of equals and hashCode.
     */
    private transient LatLong currentLocation;
    private transient boolean stageDistanceReached;

    public void setCurrentLocation(LatLong currentLocation) {
        this.currentLocation = currentLocation;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public void setStageDistanceReached(boolean stageDistanceReached) {
        this.stageDistanceReached = stageDistanceReached;
    }
}
