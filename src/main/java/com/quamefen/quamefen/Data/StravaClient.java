package com.quamefen.quamefen.Data;

/**
 * Retrofit client of Strava's API; "quamefen.server" replaces Strava's address.
 */
public class StravaClient {

    private final StravaService apiService;

    public StravaClient() {
        apiService = RestClient.build(System.getProperty(RestClient.SERVER_PROPERTY,
                "https://www.strava.com/")).create(StravaService.class);
    }

    public StravaService getApiService() {
        return apiService;
    }
}
