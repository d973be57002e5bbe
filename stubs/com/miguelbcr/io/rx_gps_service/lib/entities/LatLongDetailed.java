// Stand-in for com.miguelbcr.io.rx_gps_service.lib.entities.LatLongDetailed: the latest position, marked when it completes a stage (checkpoint).
package com.miguelbcr.io.rx_gps_service.lib.entities;

public class LatLongDetailed extends LatLong {

    private final boolean checkPoint;

    public LatLongDetailed(double latitude, double longitude, double altitude, boolean checkPoint) {
        super(latitude, longitude, altitude);
        this.checkPoint = checkPoint;
    }

    public boolean isCheckPoint() {
        return checkPoint;
    }
}
