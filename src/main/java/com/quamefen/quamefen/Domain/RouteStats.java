/*
 * Holds the values measured while a route is tracked, as Gson-mapped fields with Lombok setters
 * and explicit getters. Speed and slope are serialized, while currentLocation and
 * stageDistanceReached are transient, so Java serialization and Gson both skip them.
 */
package com.quamefen.quamefen.Domain;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Clase RouteStats que sirve para almacenar las estadisticas medidas por la aplicacion
 * durante el seguimiento.
 */

@Data
@EqualsAndHashCode
@ToString
public class RouteStats implements Serializable {

    @Setter
    @Getter
    @SerializedName("user")
    private String user;

    @Setter
    @Getter
    @SerializedName("time")
    private long time;

    @Setter
    @Getter
    @SerializedName("distance")
    private long distance;

    @Setter
    @SerializedName("speedMax")
    private float speedMax;

    @Setter
    @SerializedName("speedMin")
    private float speedMin;

    @Setter
    @SerializedName("speedAverage")
    private float speedAverage;

    @Setter
    @SerializedName("desnivel")
    private float slope;

    /**
     * Has no serialized name, so Gson uses the key "speed".
     */
    @Setter
    @Getter
    private float speed;

    @Setter
    @Getter
    private transient LatLong currentLocation;

    @Setter
    @Getter
    private transient boolean stageDistanceReached;

    /**
     * Leaves every field at its default: user and location null, numbers zero, the flag false.
     */
    public RouteStats(){

    }

    /**
     * Sets everything except user and slope, which stay null and zero until their setters run.
     */
    public RouteStats(long time, long distance, float speedMax, float speedMin, float speedAverage, float speed, LatLong currentLocation, boolean reached){
        this.time = time;
        this.distance = distance;
        this.speedMax = speedMax;
        this.speedMin = speedMin;
        this.speedAverage = speedAverage;
        this.speed = speed;
        this.currentLocation = currentLocation;
        this.stageDistanceReached = reached;
    }

    public long getDistance(){
        return this.distance;
    }

    public long getTime(){
        return this.time;
    }

    public float getSpeedAverage(){
        return this.speedAverage;
    }

    public float getSpeedMax(){ return this.speedMax;}

    public float getSpeedMin(){
        return this.speedMin;
    }

    public float getSpeed(){
        return this.speed;
    }

    public float getSlope(){ return this.slope;}
}
