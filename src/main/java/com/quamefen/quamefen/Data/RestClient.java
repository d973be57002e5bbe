package com.quamefen.quamefen.Data;

import android.os.Handler;
import android.os.Looper;

import com.quamefen.quamefen.Presentation.ui.utilities.MyConfig;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Retrofit client of the club's backend. The system property "quamefen.server" (a base URL ending
 * in '/') replaces the backend address; answers are delivered on the main thread.
 */
public class RestClient {

    static final String SERVER_PROPERTY = "quamefen.server";

    private static final OkHttpClient httpClient = new OkHttpClient();

    private final ApiService apiService;

    public RestClient() {
        apiService = build(System.getProperty(SERVER_PROPERTY, MyConfig.getUrlClon() + "/"))
                .create(ApiService.class);
    }

    public ApiService getApiService() {
        return apiService;
    }

    static Retrofit build(String baseUrl) {
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(httpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(cmd -> new Handler(Looper.getMainLooper()).post(cmd))
                .build();
    }
}
