/*
 * Retrofit interface over Strava's OAuth and v3 API: the three OAuth calls post multipart form
 * parts, and the reads pass a caller-built header map. All replies stay raw Gson JsonObject or
 * JsonArray for callers to parse.
 */
package com.quamefen.quamefen.Data;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Map;

import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface StravaService {

    @Multipart
    @POST("oauth/deauthorize")
    Call<JsonObject> logoutStrava(@Part("access_token") RequestBody accessToken);

    @Multipart
    @POST("oauth/token")
    Call<JsonObject> getStravaUser(@Part("client_id") RequestBody clientId, @Part("client_secret") RequestBody clientSecret, @Part("code") RequestBody code, @Part("grant_type") RequestBody grantType);

    /**
     * Same path as getStravaUser, but refresh_token takes the place of code.
     */
    @Multipart
    @POST("oauth/token")
    Call<JsonObject> refreshStravaToken(@Part("client_id") RequestBody clientId, @Part("client_secret") RequestBody clientSecret, @Part("refresh_token") RequestBody refreshToken, @Part("grant_type") RequestBody grantType);

    @GET("api/v3/athlete")
    Call<JsonObject> getGetAuthenticatedStravaUser(@HeaderMap Map<String, String> headers);

    /**
     * page and per_page are sent unchanged as query parameters.
     */
    @GET("api/v3/athlete/activities")
    Call<JsonArray> getStravaActivities(@HeaderMap Map<String, String> headers, @Query("page") int page, @Query("per_page") int perPage);

    @GET
    Call<JsonArray> getStravaActivitiyTrack(@HeaderMap Map<String, String> headers, @Url String url);
}
