/*
 * Gson target for a track stream: getData returns the stored two-dimensional array itself, so
 * callers share it. type and original_size have no getter here.
 */
package com.quamefen.quamefen.Domain;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class StravaTrack implements Serializable {
    @SerializedName("type")
    private String type;
    @SerializedName("original_size")
    private String original_size;
    @SerializedName("data")
    private double[][] data;

    public double[][] getData() {
        return this.data;
    }
}
