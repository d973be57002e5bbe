/*
 * Holds route statistics already rendered as display strings, together with the current position
 * and a stage-distance flag; Lombok generates the accessors, equals, hashCode and both
 * constructors.
 */
package com.quamefen.quamefen.Domain;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@NoArgsConstructor
@Data
public class RouteStatsFormatted {

    private String time;
    private String distance;
    private String speed;
    private String speedAverage;
    private String speedMax;
    private String speedMin;
    private String user;
    private String slope;

    private LatLong currentLocation;
    private boolean stageDistanceReached;


}
