// Stand-in for com.miguelbcr.io.rx_gps_service.lib.entities.RouteStats: one snapshot of a recording (seconds, metres, m/s, waypoints).
package com.miguelbcr.io.rx_gps_service.lib.entities;

import java.util.List;

public class RouteStats {

    private final long time;
    private final long distance;
    private final float speedMax;
    private final float speedMin;
    private final float speedAverage;
    private final float speed;
    private final List<LatLong> latLongs;
    private final LatLongDetailed currentLocation;

    public RouteStats(long time, long distance, float speedMax, float speedMin, float speedAverage, float speed,
                      List<LatLong> latLongs, LatLongDetailed currentLocation) {
        this.time = time;
        this.distance = distance;
        this.speedMax = speedMax;
        this.speedMin = speedMin;
        this.speedAverage = speedAverage;
        this.speed = speed;
        this.latLongs = latLongs;
        this.currentLocation = currentLocation;
    }

    /** Seconds the chrono has played. */
    public long time() { return time; }

    /** Metres along the waypoints. */
    public long distance() { return distance; }

    public float speedMax() { return speedMax; }

    public float speedMin() { return speedMin; }

    /** Distance over chrono time, m/s. */
    public float speedAverage() { return speedAverage; }

    /** The current speed, m/s. */
    public float speed() { return speed; }

    public List<LatLong> latLongs() { return latLongs; }

    public LatLongDetailed currentLocation() { return currentLocation; }

    /** The last waypoint, or 0,0 before the first. */
    public LatLong getLastLatLong() {
        return latLongs.isEmpty() ? new LatLong(0, 0, 0) : latLongs.get(latLongs.size() - 1);
    }
}
