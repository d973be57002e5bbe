/*
 * Pairs a LatLong with its accuracy; isEmpty treats a point at exactly 0,0 as empty.
 */
package com.quamefen.quamefen.Domain;

import lombok.Data;

@Data
public class UpdateLocation {
    private LatLong latLong;
    private float accuracy;

    public LatLong getLatLong() {
        return latLong;
    }

    public float getAccuracy() {
        return accuracy;
    }

    /**
     * A null latLong returns false, so only a point that is present and at exactly latitude 0 and
     * longitude 0 counts as empty.
     */
    public boolean isEmpty() {
        if (latLong==null) return false;
        return latLong.getLatitude()==0 && latLong.getLongitude()==0;
    }
}
