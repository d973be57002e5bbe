/*
 * Lombok @Data adds getters, setters, equals, hashCode and toString, and the nested Athlete has
 * its own @Data. The fields keep Strava's snake_case key names, so the getters read
 * getAccess_token and similar.
 */
package com.quamefen.quamefen.Domain;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import lombok.Data;

/**
 * Strava's token answer (tokens, expiry in epoch seconds) with the athlete it belongs to.
 */
@Data
public class StravaUserResponse implements Serializable {

    @SerializedName("token_type")
    private String token_type;

    @SerializedName("access_token")
    private String access_token;

    @SerializedName("refresh_token")
    private String refresh_token;

    /**
     * Counted in seconds, so compare it with System.currentTimeMillis() / 1000, not with
     * milliseconds.
     */
    @SerializedName("expires_at")
    private long expires_at;

    @SerializedName("athlete")
    private Athlete athlete;

    @Data
    public static class Athlete implements Serializable {

        @SerializedName("username")
        private String username;

        @SerializedName("firstname")
        private String firstname;

        @SerializedName("lastname")
        private String lastname;

        @SerializedName("profile_medium")
        private String profile_medium;
    }
}
