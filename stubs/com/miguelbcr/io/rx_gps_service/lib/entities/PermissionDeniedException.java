// Stand-in for com.miguelbcr.io.rx_gps_service.lib.entities.PermissionDeniedException: the route updates fail with it when location permission is missing.
package com.miguelbcr.io.rx_gps_service.lib.entities;

public class PermissionDeniedException extends Exception {

    public PermissionDeniedException() {
        super("Location permission not granted");
    }
}
