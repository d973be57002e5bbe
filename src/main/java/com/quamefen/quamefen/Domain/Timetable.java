/*
 * openingHours is a list, so one day can hold several ranges, for example 09:00 to 14:00 and 17:00
 * to 20:00.
 */
package com.quamefen.quamefen.Domain;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

/**
 * Opening hours of one weekday (Monday=1 ... Sunday=7), times as HH:mm.
 */
@Data
public class Timetable implements Serializable {

    @SerializedName("dia")
    private int day;

    @SerializedName("horas")
    private List<OpeningHours> openingHours;

    /**
     * Has no accessors and package-private fields, so outside this package only reflection, as
     * Gson uses, reads them.
     */
    public static class OpeningHours implements Serializable {

        @SerializedName("inicio")
        String timestampStart;

        @SerializedName("fin")
        String timestampEnd;
    }
}
