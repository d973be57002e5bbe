/*
 * Models a place read from server JSON through Gson field names, and also serves as a section
 * header row when built from a title alone. getPlacesWithSections flattens sections into one list
 * of headers and places, and isSection tells the headers apart. hasTimetable gates isOpened: a
 * place counts as open only when today is within its season and today's opening hours contain the
 * current time.
 */
package com.quamefen.quamefen.Domain;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Data
@EqualsAndHashCode
@ToString
public class Place implements Serializable {

    /**
     * Both patterns give zero-padded strings, so the date and hour checks below compare them by
     * plain string order, which follows time order only when the stored values use the same
     * patterns.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);

    private static final SimpleDateFormat HOUR_FORMAT = new SimpleDateFormat("HH:mm", Locale.ENGLISH);

    @Getter
    @SerializedName("id")
    private final int id;

    @Getter
    @SerializedName("nombre")
    @Setter
    private String name;

    @Getter
    @SerializedName("descripcion")
    @Setter
    private String description;

    @Getter
    @SerializedName("fotos")
    private final List<String> urlsImages;

    @Getter
    @SerializedName("dificultat")
    private final String titleScore;

    @Getter
    @SerializedName("dificultad_id")
    @Setter
    private int score;

    @Getter
    @SerializedName("numero_comentarios")
    @Setter
    private int commentsCount;

    @Getter
    @SerializedName("comentarios")
    @Setter
    private List<Comment> comments;

    @Getter
    @SerializedName("proximidad")
    private final float proximity;

    @Getter
    @SerializedName("distancia")
    @Setter
    private float distance;

    @Getter
    @Setter
    @SerializedName("latLong")
    private LatLong latLong;

    @Getter
    @SerializedName("servicios")
    private final List<String> services;

    @Getter
    @SerializedName("type")
    @Setter
    private int type;

    @Getter
    @SerializedName("url")
    @Setter
    private String web;

    @Getter
    @Setter
    private String formattedDistance;

    @Getter
    @SerializedName("horarios")
    @Setter
    private List<Timetable> timetables;

    @Getter
    @SerializedName("fecha_apertura")
    @Setter
    private String openingDate;

    @Getter
    @SerializedName("fecha_cierre")
    @Setter
    private String endingDate;

    @Getter
    @SerializedName("slug_es")
    @Setter
    private String slug;

    /**
     * Sets only the final fields; name, timetables, dates and the other mutable fields stay null
     * or zero until set.
     */
    public Place(int id, List<String> urlsImages, String titleScore, float proximity, List<String> services) {
        this.id = id;
        this.urlsImages = urlsImages;
        this.titleScore = titleScore;
        this.proximity = proximity;
        this.services = services;
    }

    /**
     * A header has id 0 and a non-empty title, which is what isSection checks, so a null or empty
     * title gives a row for which isSection is false.
     */
    public Place(String title) {
        // For sections
        this.id = 0;
        this.name = title;
        this.urlsImages = null;
        this.titleScore = null;
        this.proximity = 0f;
        this.services = null;
    }

    /**
     * A named section adds a header before its places; an unnamed one adds only its places. For
     * section A (named, two places) and section B (unnamed, one place) the result is header A, A's
     * two places, then B's place.
     */
    public static List<Place> getPlacesWithSections(List<Section> sections) {
        List<Place> places = new ArrayList<>();
        for (Section section : sections) {
            if (section.getName() != null && section.getName().length() > 0) {
                places.add(new Place(section.getName()));
            }
            places.addAll(section.getPlaces());
        }
        return places;

    }

    public boolean isSection() {
        return name != null && name.length() > 0 && id == 0;
    }

    public boolean isTown() {
        return id < 0;
    }

    public boolean hasTimetable() {
        boolean hasTimetable = true;
        Calendar calendar = Calendar.getInstance();
        String currentDate = DATE_FORMAT.format(calendar.getTime());

        // The season check applies only when both dates are set, and both bounds are inclusive,
        // because today is rejected only when it sorts before the opening date or after the ending
        // date.
        if ((openingDate != null && endingDate != null) &&
                (currentDate.compareTo(openingDate) < 0 || currentDate.compareTo(endingDate) > 0)) {
            hasTimetable = false;
        }

        return hasTimetable && (timetables != null && !timetables.isEmpty());
    }

    public boolean isOpened() {
        boolean isOpened = false;
        Calendar calendar = Calendar.getInstance();
        String currentHour = HOUR_FORMAT.format(calendar.getTime());
        // Converts Calendar's weekday number to the Monday-first number that Timetable days are
        // compared with.
        int day = this.getOpeningHoursByDay(calendar.get(Calendar.DAY_OF_WEEK));

        if (hasTimetable()) {
            for (Timetable t : timetables) {
                if (t.getDay() == day) {
                    for (Timetable.OpeningHours o : t.getOpeningHours()) {
                        // Start is inclusive and end exclusive: for hours 09:00 to 14:00, 13:59
                        // counts as open and 14:00 does not. Any matching interval makes the
                        // result true.
                        if (currentHour.compareTo(o.timestampStart) >= 0 &&
                                currentHour.compareTo(o.timestampEnd) < 0) {
                            isOpened = true;
                        }
                    }
                }
            }
        }
        return isOpened;
    }

    /**
     * Calendar numbers Sunday 1 through Saturday 7; this returns Monday 1 through Sunday 7, so
     * Calendar.SUNDAY becomes 7 and Calendar.MONDAY becomes 1. Unknown values fall back to 1.
     */
    private int getOpeningHoursByDay(int day) {
        switch (day) {
            case Calendar.MONDAY:
                day = 1;
                break;
            case Calendar.TUESDAY:
                day = 2;
                break;
            case Calendar.WEDNESDAY:
                day = 3;
                break;
            case Calendar.THURSDAY:
                day = 4;
                break;
            case Calendar.FRIDAY:
                day = 5;
                break;
            case Calendar.SATURDAY:
                day = 6;
                break;
            case Calendar.SUNDAY:
                day = 7;
                break;
            default:
                day = 1;
                break;
        }
        return day;
    }

}
