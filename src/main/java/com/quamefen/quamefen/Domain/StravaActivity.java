/*
 * Gson-mapped summary of one Strava activity: SerializedName ties each field to a key of the
 * activity JSON, and getters expose the name, distance, speeds, elevation gain, moving time, local
 * start date and type. Primitive fields keep 0 when their key is absent. Coordinates arrive as
 * lists of doubles, and hasTrack uses the start list to tell whether the activity carries a
 * position.
 */
package com.quamefen.quamefen.Domain;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class StravaActivity implements Serializable {
    @SerializedName("id")
    private long id;
    @SerializedName("name")
    private String name;
    @SerializedName("distance")
    private double distance;
    @SerializedName("moving_time")
    private int moving_time;
    @SerializedName("elapsed_time")
    private int elapsed_time;
    @SerializedName("total_elevation_gain")
    private double total_elevation_gain;
    @SerializedName("type")
    private String type;
    @SerializedName("start_date_local")
    private String start_date_local;
    @SerializedName("start_latlng")
    private ArrayList<Double> start_latlng;
    @SerializedName("end_latlng")
    private ArrayList<Double> end_latlng;
    @SerializedName("upload_id")
    private long upload_id;
    @SerializedName("average_speed")
    private double average_speed;
    @SerializedName("max_speed")
    private double max_speed;


    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public double getDistance() {
        return distance;
    }

    public double getAverage_speed() {
        return average_speed;
    }

    public double getMax_speed() {
        return max_speed;
    }

    public double getTotal_elevation_gain() {
        return total_elevation_gain;
    }

    public int getMoving_time() {
        return moving_time;
    }

    public String getStart_date_local() {
        return start_date_local;
    }

    public String getType() {
        return type;
    }

    /**
     * Returns false when start_latlng is missing or empty and true for any non-empty list;
     * end_latlng is never checked.
     */
    public boolean hasTrack() {
        if (start_latlng==null) return false;
        return start_latlng.size() != 0;
    }

}
