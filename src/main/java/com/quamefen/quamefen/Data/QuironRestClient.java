package com.quamefen.quamefen.Data;

/**
 * Retrofit client of the SOS location service (location/addApp, location/addAppPhone);
 * "quamefen.server" replaces its address.
 */
public class QuironRestClient {

    private final ApiService apiService;

    public QuironRestClient() {
        apiService = RestClient.build(System.getProperty(RestClient.SERVER_PROPERTY,
                "https://sos-location.example/")).create(ApiService.class);
    }

    public ApiService getApiService() {
        return apiService;
    }
}
