/*
 * Loads three lists for one user (followers, accounts followed and pending follow requests) by
 * chaining three asynchronous REST calls. Each call is started from the previous one's callback
 * whether that call parsed a body, got no body or failed. The progress indicator is shown once
 * before the first call and dismissed only in the third call's callbacks, so one spinner covers
 * the whole chain. Each JSON array is parsed with Gson into NewUser objects and pushed to the `ui`
 * contract.
 */
package com.quamefen.quamefen.Presentation.ui.friends;

import android.util.Log;

import androidx.lifecycle.ViewModel;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.reflect.TypeToken;
import com.quamefen.quamefen.Data.RestClient;
import com.quamefen.quamefen.Domain.NewUser;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FriendsViewModel extends ViewModel {

    /**
     * Implemented by the screen. showProgress and dismissProgress bracket the whole three-call
     * chain, not each call.
     */
    interface Contract {
        void showFollowers(ArrayList<NewUser> followers);
        void showFollowing(ArrayList<NewUser> following);
        void showFollowRequests(ArrayList<NewUser> requests);
        void showProgress();
        void dismissProgress();
    }

    /**
     * Dereferenced without a null check in every step, so it must be assigned before getFriends is
     * called.
     */
    public Contract ui;

    public void getFriends(final String userId) {

        String idioma = Locale.getDefault().getLanguage();
        // Each call builds its own RestClient and passes the user id twice, the device language
        // code (such as "es") and the fixed value 19.
        Call<JsonArray> apiService = new RestClient().getApiService().getFollowers(userId, userId, idioma, 19);

        ui.showProgress();

        apiService.enqueue(new Callback<JsonArray>() {
            @Override
            public void onResponse(final Call<JsonArray> call, final Response<JsonArray> response) {

                // With no body, parsing is skipped but the chain still moves on, so the spinner is
                // still dismissed at the end.
                if(response.body() == null){
                    getFollowing(userId);
                    return;
                }

                String jsonInString = response.body().toString();

                // The TypeToken carries the generic List<NewUser> type to Gson, which builds an
                // ArrayList of NewUser from the array re-serialized to text.
                Type listType = new TypeToken<List<NewUser>>(){}.getType();
                Gson gson = new Gson();

                ArrayList<NewUser> respuesta = gson.fromJson(jsonInString, listType);

                // An empty list is shown too, so a reload drops what was shown before and the
                // refresh spinner stops.
                if(respuesta != null){
                    ui.showFollowers(respuesta);
                }

                getFollowing(userId);

            }

            @Override
            public void onFailure(Call<JsonArray> call, Throwable t) {
                // A failed call also continues the chain, so one network error does not leave the
                // spinner running.
                getFollowing(userId);
                Log.e("onFailure", t.toString());
            }
        });

    }

    public void getFollowing(final String userId) {

        String idioma = Locale.getDefault().getLanguage();
        Call<JsonArray> apiService = new RestClient().getApiService().getFollowing(userId, userId, idioma, 19);

        apiService.enqueue(new Callback<JsonArray>() {
            @Override
            public void onResponse(final Call<JsonArray> call, final Response<JsonArray> response) {

                if(response.body() == null){
                    getFollowRequests(userId);
                    return;
                }

                String jsonInString = response.body().toString();

                Type listType = new TypeToken<List<NewUser>>(){}.getType();
                Gson gson = new Gson();

                ArrayList<NewUser> respuesta = gson.fromJson(jsonInString, listType);



                // Here an empty list is not pushed, so whatever following list was shown before
                // stays on screen.
                if(respuesta != null && respuesta.size() > 0){

                    ui.showFollowing(respuesta);
                }

                getFollowRequests(userId);

            }

            @Override
            public void onFailure(Call<JsonArray> call, Throwable t) {
                getFollowRequests(userId);
                Log.e("onFailure", t.toString());
            }
        });

    }

    public void getFollowRequests(final String userId) {

        String idioma = Locale.getDefault().getLanguage();
        Call<JsonArray> apiService = new RestClient().getApiService().getFollowRequests(userId, userId, idioma, 19);

        apiService.enqueue(new Callback<JsonArray>() {
            @Override
            public void onResponse(final Call<JsonArray> call, final Response<JsonArray> response) {


                // Last link of the chain: every exit path, including no body and failure, ends by
                // dismissing the progress.
                if(response.body() == null){
                    ui.dismissProgress();
                    return;
                }

                String jsonInString = response.body().toString();

                Type listType = new TypeToken<List<NewUser>>(){}.getType();
                Gson gson = new Gson();

                ArrayList<NewUser> respuesta = gson.fromJson(jsonInString, listType);

                if(respuesta != null && respuesta.size() > 0){

                    ui.showFollowRequests(respuesta);
                }

                ui.dismissProgress();

            }

            @Override
            public void onFailure(Call<JsonArray> call, Throwable t) {
                ui.dismissProgress();
                Log.e("onFailure", t.toString());
            }
        });

    }

}
