/*
 * Gson data class with one WeatherDay per key dia1 to dia5, kept as five fields rather than a
 * list, so each day has its own getter, getWeatherDay1 to getWeatherDay5.
 */
package com.quamefen.quamefen.Domain;

import com.google.gson.annotations.SerializedName;

import lombok.Getter;

/**
 * Five-day forecast for a place; image is a weather code named like a drawable.
 */
@Getter
public class ReportWeather {

    @SerializedName("lugar")
    private String place;

    @SerializedName("fecha")
    private String date;

    @SerializedName("dia1")
    private WeatherDay weatherDay1;

    @SerializedName("dia2")
    private WeatherDay weatherDay2;

    @SerializedName("dia3")
    private WeatherDay weatherDay3;

    @SerializedName("dia4")
    private WeatherDay weatherDay4;

    @SerializedName("dia5")
    private WeatherDay weatherDay5;

    @Getter
    public static class WeatherDay {

        @SerializedName("temperatura")
        private String temperature;

        @SerializedName("dia")
        private String day;

        @SerializedName("imagen")
        private String image;
    }
}
