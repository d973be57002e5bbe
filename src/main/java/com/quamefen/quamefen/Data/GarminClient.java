package com.quamefen.quamefen.Data;

/**
 * Retrofit client of Garmin's OAuth service (request_token); "quamefen.server" replaces its address.
 */
public class GarminClient {

    private final ApiService apiService;

    public GarminClient() {
        apiService = RestClient.build(System.getProperty(RestClient.SERVER_PROPERTY,
                "https://connectapi.garmin.com/oauth-service/oauth/")).create(ApiService.class);
    }

    public ApiService getApiService() {
        return apiService;
    }
}
