/*
 * Connects a Strava account, lists that account's activities that carry a GPS track, and lets the
 * user either view one on a map or import it as a route on the app's own server. onCreate picks
 * one of three entry paths: exchange an authorization code passed in the arguments, refresh an
 * expired token, or fetch the athlete with the stored token. Each successful path stores the
 * StravaUserResponse through UserService, fills the user header and loads the first page of
 * activities. Later pages load through a scroll listener that shares currentPage, isLoading and
 * isLastPage with getStravaActivities. Tapping an activity fetches its latlng stream and builds a
 * Ruta with stats, then opens RouteMapFragment or checks with the server, uploads the route and
 * offers to share it.
 */
package com.quamefen.quamefen.Presentation.ui.dashboard;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.quamefen.quamefen.Data.RestClient;
import com.quamefen.quamefen.Data.StravaClient;
import com.quamefen.quamefen.Data.UserService;
import com.quamefen.quamefen.Domain.Bike;
import com.quamefen.quamefen.Domain.LatLong;
import com.quamefen.quamefen.Domain.NewRouteStats;
import com.quamefen.quamefen.Domain.NewUser;
import com.quamefen.quamefen.Domain.Ruta;
import com.quamefen.quamefen.Domain.StravaActivity;
import com.quamefen.quamefen.Domain.StravaTrack;
import com.quamefen.quamefen.Domain.StravaUserResponse;
import com.quamefen.quamefen.Presentation.ui.MainActivity;
import com.quamefen.quamefen.Presentation.ui.home.PaginationListener;
import com.quamefen.quamefen.Presentation.ui.news.PublishActivity;
import com.quamefen.quamefen.Presentation.ui.route.RouteMapFragment;
import com.quamefen.quamefen.Presentation.ui.utilities.BaseFragment;
import com.quamefen.quamefen.R;

import java.io.IOException;
import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class StravaFragment extends BaseFragment {

    private TextView user_tv, logout_tv;
    private ImageView user_iv;
    private RecyclerView values_rv;
    private GridLayoutManager mLayoutManager;
    /**
     * Built once by refreshActsData on the first page; later pages reuse it and only notify it of
     * changes.
     */
    private StravaActsAdapter mAdapter;

    /**
     * Authorization code read from the "code" argument; set only when that argument is present.
     */
    private String stravaCode;

    /**
     * Null until the first page arrives. getStravaActivities uses that null state to decide
     * between setting up the list and appending to it.
     */
    private ArrayList<StravaActivity> stravaActivities;

    /**
     * One-based page index sent with the activities request. It is raised before each further load
     * and lowered again if that load fails.
     */
    private int currentPage = 1;
    private boolean isLastPage = false, isLoading = false;
    /**
     * Number of activities asked for per page. Activities without a track are dropped afterwards,
     * so a page can add fewer rows than this.
     */
    private int PAGE_RESULTS = 30;

    /**
     * The manager is cast to GridLayoutManager, so any other manager type throws here. It is
     * called only from the first-page branch, so a single listener is attached.
     */
    public void setupPagination(RecyclerView.LayoutManager manager) {
        PaginationListener paginationListener = new PaginationListener((GridLayoutManager) manager) {
            @Override
            protected void loadMoreItems() {
                // Set before the request starts so the listener does not start a second load while
                // this one is pending; both response callbacks clear it.
                isLoading = true;
                // For example, once page 1 is shown, scrolling near the end requests page 2.
                currentPage += 1;
                getStravaActivities();
            }

            @Override
            public boolean isLastPage() {
                return isLastPage;
            }

            @Override
            public boolean isLoading() {
                return isLoading;
            }
        };
        values_rv.addOnScrollListener(paginationListener);
    }


    /**
     * Neither parameter is put into the bundle. The fragment therefore gets empty arguments, and
     * onCreate takes the stored-token path rather than the code exchange.
     */
    public static StravaFragment newInstance(String needed, String anyParam) {
        StravaFragment fragment = new StravaFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The code-exchange path runs only when a "code" argument was supplied. Otherwise a Strava
        // user must already be stored, because its expiry is read directly.
        if (getArguments() != null && getArguments().getString("code") != null) {
            stravaCode = getArguments().getString("code");
            getStravaUserFromCode();
        } else {

            // expires_at is compared in whole seconds, so milliseconds are divided by 1000 with
            // integer division; for example 5,999 ms becomes 5 s.
            Long nowSeconds = System.currentTimeMillis() / 1000;

            // A token whose expiry equals or precedes the current second counts as expired. In
            // that case it is refreshed first, and the refresh then continues to
            // getAuthenticatedStravaUser itself.
            if (UserService.getStravaUser(getActivity()).getExpires_at() <= nowSeconds) {
                refreshStravaToken();
            } else {
                getAuthenticatedStravaUser();
            }

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_strava, container, false);

        // Network callbacks started in onCreate write to these views, so they rely on this method
        // having run before a response arrives.
        values_rv = view.findViewById(R.id.values_rv);
        user_tv = view.findViewById(R.id.user_tv);
        user_iv = view.findViewById(R.id.user_iv);
        logout_tv = view.findViewById(R.id.logout_tv);
        logout_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the positive button logs out; the negative button just closes the dialog.
                new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom)
                        .setTitle(getResources().getString(R.string.app_name))
                        .setMessage(getResources().getString(R.string.logoutTextStrava))
                        .setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Disallow
                            }
                        }).setPositiveButton(getResources().getString(R.string.si), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Allow
                        logoutStrava();

                    }
                }).show();
            }
        });
        return view;
    }


    /**
     * Joins username, first name and last name, skipping any that are null, with a newline after
     * each of the first two. For example, username "U", first name "F" and a null last name give
     * "U\nF\n".
     */
    private void setupUserView() {
        StravaUserResponse stravaUser = UserService.getStravaUser(getActivity());

        if (UserService.getStravaUser(getActivity()) != null) {

            if (stravaUser.getAthlete() != null) {

                StravaUserResponse.Athlete user = stravaUser.getAthlete();

                String userText = "";

                if (user.getUsername() != null) {
                    userText += user.getUsername() + "\n";
                }

                if (user.getFirstname() != null) {
                    userText += user.getFirstname() + "\n";
                }

                if (user.getLastname() != null) {
                    userText += user.getLastname();
                }

                user_tv.setText(userText);

                // The avatar is loaded only for a non-empty URL; Glide fetches it asynchronously
                // into user_iv.
                if (user.getProfile_medium() != null && !user.getProfile_medium().equals("")) {
                    Glide.with(getActivity())
                            .load(user.getProfile_medium())
                            .into(user_iv);
                }
            }
        }

    }

    /**
     * Sends the stored access token as a text/plain part. Any response, including an HTTP error
     * status, clears the stored Strava user and navigates back through MainActivity. A network
     * failure leaves the stored user in place.
     */
    private void logoutStrava() {

        RequestBody token = RequestBody.create(MediaType.parse("text/plain"), UserService.getStravaUser(getActivity()).getAccess_token());

        StravaClient client = new StravaClient();

        Call<JsonObject> call = client.getApiService().logoutStrava(token);

        // Each request here shows the progress indicator before enqueueing, and both callbacks
        // dismiss it.
        showProgress();
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                dismissProgress();
                // The stored user is cleared before leaving, so opening this fragment again will
                // not find the old token.
                UserService.setStravaUser(getActivity(), null);

                ((MainActivity) getActivity()).onBackPressed();

            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                dismissProgress();
                Log.e("onFailure", t.toString());
            }
        });


    }

    /**
     * Exchanges the authorization code for tokens and athlete data. Four text parts carry client
     * id, client secret, the code and the grant type "authorization_code". The parsed response
     * replaces whatever Strava user was stored before.
     */
    private void getStravaUserFromCode() {

        RequestBody codeRequestNumber = RequestBody.create(MediaType.parse("text/plain"), stravaCode);

        RequestBody clientIdBody = RequestBody.create(MediaType.parse("text/plain"), "YOUR_STRAVA_CLIENT_ID");

        RequestBody clientSecretBody = RequestBody.create(MediaType.parse("text/plain"), "YOUR_STRAVA_CLIENT_SECRET");

        RequestBody grantTypeBody = RequestBody.create(MediaType.parse("text/plain"), "authorization_code");

        StravaClient client = new StravaClient();

        Call<JsonObject> call = client.getApiService().getStravaUser(clientIdBody, clientSecretBody, codeRequestNumber, grantTypeBody);

        showProgress();
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                dismissProgress();

                // Retrofit leaves body null for non-success statuses, so an error response stops
                // here silently and nothing is stored.
                if (response.body() == null) {
                    return;
                }

                // The Gson JsonObject is turned back into text and parsed again into the typed
                // response.
                String jsonResult = response.body().toString();

                Type type = new TypeToken<StravaUserResponse>() {
                }.getType();

                StravaUserResponse stravaUser = new Gson().fromJson(jsonResult, type);

                if (stravaUser != null) {

                    UserService.setStravaUser(getActivity(), stravaUser);

                    setupUserView();

                    getStravaActivities();

                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                dismissProgress();
                Log.e("onFailure", t.toString());
            }
        });
    }

    /**
     * Uses the headers UserService builds for the stored user. The reply holds only the athlete,
     * so it is merged into the stored response rather than replacing it, which keeps the tokens.
     */
    private void getAuthenticatedStravaUser() {
        Map<String, String> headers = UserService.getStravaHeaders(getActivity());
        StravaClient client = new StravaClient();

        Call<JsonObject> call = client.getApiService().getGetAuthenticatedStravaUser(headers);

        showProgress();
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                dismissProgress();

                if (response.body() == null) {
                    return;
                }

                String jsonResult = response.body().toString();

                Type type = new TypeToken<StravaUserResponse.Athlete>() {
                }.getType();

                StravaUserResponse.Athlete stravaUser = new Gson().fromJson(jsonResult, type);

                if (stravaUser != null) {

                    // A stored Strava user must exist here, since the athlete is set on it
                    // directly.
                    StravaUserResponse stravaUserExists = UserService.getStravaUser(getActivity());
                    stravaUserExists.setAthlete(stravaUser);

                    UserService.setStravaUser(getActivity(), stravaUserExists);

                    setupUserView();

                    getStravaActivities();

                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                dismissProgress();
                Log.e("onFailure", t.toString());
            }
        });
    }

    /**
     * Requests page currentPage with PAGE_RESULTS items and keeps only activities with a track.
     * The first call sets up the list; later calls append to it.
     */
    private void getStravaActivities() {
        Map<String, String> headers = UserService.getStravaHeaders(getActivity());

        StravaClient client = new StravaClient();

        Call<JsonArray> call = client.getApiService().getStravaActivities(headers, currentPage, PAGE_RESULTS);

        showProgress();
        call.enqueue(new Callback<JsonArray>() {
            @Override
            public void onResponse(Call<JsonArray> call, Response<JsonArray> response) {
                dismissProgress();
                // Cleared before the body check so that an empty or error response does not block
                // later scroll loads.
                isLoading = false;

                if (response.body() == null) {
                    return;
                }

                String jsonResult = response.body().toString();
                Type type = new TypeToken<ArrayList<StravaActivity>>() {
                }.getType();
                ArrayList<StravaActivity> result = new Gson().fromJson(jsonResult, type);

                // For example, 30 returned activities of which 12 lack a track add 18 rows.
                ArrayList<StravaActivity> resultFiltered = new ArrayList<>();
                for (StravaActivity sAct : result) {
                    if (sAct.hasTrack()) {
                        resultFiltered.add(sAct);
                    }
                }

                if (stravaActivities == null) {
                    stravaActivities = resultFiltered;
                    // A span count of 1 makes the grid a single-column list. GridLayoutManager is
                    // used because PaginationListener is built on one.
                    mLayoutManager = new GridLayoutManager(getActivity(), 1);

                    values_rv.setLayoutManager(mLayoutManager);
                    setupPagination(mLayoutManager);
                    refreshActsData(stravaActivities);

                } else {
                    // next page: append activities not already listed
                    for (StravaActivity object : resultFiltered) {
                        // Duplicates are detected with StravaActivity's equals, so activities
                        // already listed from an overlapping page are skipped.
                        if (!stravaActivities.contains(object)) {
                            stravaActivities.add(object);
                        }
                    }
                    // The adapter was built from this same list on the first page, so notifying it
                    // shows the appended rows.
                    mAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure(Call<JsonArray> call, Throwable t) {
                isLoading = false;
                // Undoes the page increment so the next scroll retries the same page. For example,
                // if page 3 fails, currentPage returns to 2 and the next load asks for 3 again;
                // page 1 is never lowered below 1.
                if (currentPage > 1) {
                    currentPage -= 1;
                }
                dismissProgress();
                Log.e("onFailure", t.toString());
            }
        });
    }

    /**
     * Trades the stored refresh token for new tokens using grant type "refresh_token". Only fields
     * the response actually carries are copied onto the stored user, and an expires_at of 0 counts
     * as absent, so omitted values keep their old ones. It then loads the athlete and activities
     * with the updated token.
     */
    private void refreshStravaToken() {

        StravaUserResponse stravaUser = UserService.getStravaUser(getActivity());

        RequestBody refreshTokenBody = RequestBody.create(MediaType.parse("text/plain"), stravaUser.getRefresh_token());

        RequestBody clientIdBody = RequestBody.create(MediaType.parse("text/plain"), "YOUR_STRAVA_CLIENT_ID");

        RequestBody clientSecretBody = RequestBody.create(MediaType.parse("text/plain"), "YOUR_STRAVA_CLIENT_SECRET");

        RequestBody grantTypeBody = RequestBody.create(MediaType.parse("text/plain"), "refresh_token");

        StravaClient client = new StravaClient();

        Call<JsonObject> call = client.getApiService().refreshStravaToken(clientIdBody, clientSecretBody, refreshTokenBody, grantTypeBody);

        showProgress();
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                dismissProgress();

                if (response.body() == null) {
                    return;
                }

                String jsonResult = response.body().toString();

                Type type = new TypeToken<StravaUserResponse>() {
                }.getType();

                StravaUserResponse stravaUserResult = new Gson().fromJson(jsonResult, type);

                if (stravaUserResult != null) {


                    if (stravaUserResult.getRefresh_token() != null) {
                        stravaUser.setRefresh_token(stravaUserResult.getRefresh_token());
                    }

                    if (stravaUserResult.getAccess_token() != null) {
                        stravaUser.setAccess_token(stravaUserResult.getAccess_token());
                    }

                    if (stravaUserResult.getExpires_at() != 0) {
                        stravaUser.setExpires_at(stravaUserResult.getExpires_at());
                    }

                    if (stravaUserResult.getToken_type() != null) {
                        stravaUser.setToken_type(stravaUserResult.getToken_type());
                    }
                    UserService.setStravaUser(getActivity(), stravaUser);

                    // Chained after storing so the athlete and activity requests build their
                    // headers from the refreshed token.
                    getAuthenticatedStravaUser();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                dismissProgress();
                Log.e("onFailure", t.toString());
            }
        });
    }

    /**
     * Creates the adapter only once. When an adapter already exists it does nothing, so appended
     * pages are shown through notifyDataSetChanged instead. It returns early while the view is not
     * yet created.
     */
    private void refreshActsData(final ArrayList<StravaActivity> acts) {

        if (values_rv == null) {
            return;
        }

        if (mAdapter == null) {
            mAdapter = new StravaActsAdapter(getActivity(), acts, new StravaActsClickListener() {

                @Override
                public void onItemClick(View view, int position, boolean importRoute, boolean showRoute) {
                    // position indexes acts, the list passed in on the first page. That is the
                    // same stravaActivities list later pages append to, so appended rows resolve
                    // here too.
                    StravaActivity act = acts.get(position);
                    getTrack(act, importRoute, showRoute);
                }
            });

            //set the adapter
            values_rv.setAdapter(mAdapter);
        }
    }


    private void getTrack(final StravaActivity act, final boolean importRoute, final boolean showRoute) {
        Map<String, String> headers = UserService.getStravaHeaders(getActivity());
        String url = System.getProperty("quamefen.server", "https://www.strava.com/") + "api/v3/activities/"+act.getId()+"/streams/latlng";
        StravaClient client = new StravaClient();

        Call<JsonArray> call = client.getApiService().getStravaActivitiyTrack(headers, url);

        showProgress();
        call.enqueue(new Callback<JsonArray>() {
            @Override
            public void onResponse(Call<JsonArray> call, Response<JsonArray> response) {
                dismissProgress();

                if (response.body() == null) {
                    return;
                }

                // get array
                JSONArray array = null;
                try {
                    // The body is re-read as an org.json array and each element is parsed on its
                    // own into a StravaTrack. Every non-null track calls createRoute, so a
                    // response with several stream objects triggers it several times. A failure on
                    // one element is swallowed and does not stop the others.
                    array = new JSONArray(response.body().toString());
                    for (int j = 0; j < array.length(); j++) {
                        try {
                            JSONObject obj = array.getJSONObject(j);

                            String jsonResult = obj.toString();

                            Type type = new TypeToken<StravaTrack>() {
                            }.getType();

                            StravaTrack track = new Gson().fromJson(jsonResult, type);

                            // each stream object holds a type and a list of [lat, lng] pairs
                            if (track!=null){
                                createRoute(act, track, importRoute, showRoute);

                            }
                        } catch (Exception e){

                        }
                    }


                } catch (JSONException e) {

                }

            }

            @Override
            public void onFailure(Call<JsonArray> call, Throwable t) {
                dismissProgress();
                Log.e("onFailure", t.toString());
            }
        });
    }

    /**
     * Maps one activity and its track into a Ruta with a single NewRouteStats entry. The route id
     * "0" is fixed here, and the final flag chooses between import and map view.
     */
    private void createRoute(StravaActivity act, StravaTrack track, boolean importRoute, boolean showRoute) {
        Ruta ruta = new Ruta();

        ruta.setId("0");
        ruta.setNombre(act.getName());

        // The pattern keeps exactly three decimals with DecimalFormat's default half-even
        // rounding. Ruta gets the raw distance, such as 12345.6 giving "12345.600", while the
        // stats get it divided by 1000, giving "12.346".
        DecimalFormat decimalF = new DecimalFormat("0.000");

        ruta.setDistancia(decimalF.format(act.getDistance()));
        ruta.setDesnivel(act.getTotal_elevation_gain() + "");
        ruta.setTiempo(act.getMoving_time() + "");
        // Sport id defaults to "1". The activity type is matched case-insensitively by substring
        // and the first match wins: "Run" or "TrailRun" gives "3", "Walk" gives "2", "Swim" gives
        // "4", and a type such as "Ride" keeps "1". getType must not be null.
        ruta.setIddeporte("1");

        if (act.getType().toLowerCase().contains("run")) {
            ruta.setIddeporte("3");
        } else if (act.getType().toLowerCase().contains("walk")) {
            ruta.setIddeporte("2");
        } else if (act.getType().toLowerCase().contains("swim")) {
            ruta.setIddeporte("4");
        }

        ArrayList<LatLong> latlongs = new ArrayList<>();

        // Each data element is a [lat, lng] pair, and the first pair also becomes the start point.
        // With empty data, no start coordinates are set and the path is empty.
        for (int i = 0; i < track.getData().length; i++) {
            double[] latLngStrava = track.getData()[i];
            if (i == 0) {
                ruta.setLat_inicio("" + latLngStrava[0]);
                ruta.setLong_inicio("" + latLngStrava[1]);
            }
            latlongs.add(new LatLong(latLngStrava[0], latLngStrava[1]));
        }

        ruta.setRuta(latlongs);

        NewRouteStats stats = new NewRouteStats();

        stats.setDistance(decimalF.format(act.getDistance() / 1000.0));
        stats.setTime(act.getMoving_time() + "");
        // A stored app user is required here; its name labels the stats.
        stats.setUser(UserService.getNewUser(getActivity()).getNombre());
        stats.setSlope(act.getTotal_elevation_gain() + "");
        // The factor 3.6 converts m/s to km/h; for example, 10 m/s gives "36.0".
        stats.setSpeedMax((act.getMax_speed() * 3.6) + "");
        stats.setSpeedAverage((act.getAverage_speed() * 3.6) + "");

        ArrayList<NewRouteStats> routeStats = new ArrayList<>();
        routeStats.add(stats);

        ruta.setRoute_stats(routeStats);

        // Only importRoute is checked, so any click without it opens the map, whatever showRoute
        // holds.
        if (importRoute) {
            showConfirmAlertImportRoute(ruta, act, stats);
        } else {
            showMapRoute(ruta);
        }

    }


    /**
     * RouteMapFragment receives the route through UserService, which is set before the fragment is
     * added through MainActivity.
     */
    private void showMapRoute(Ruta ruta) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("route", ruta);
        UserService.setRouteForView(getActivity(), ruta);
        RouteMapFragment mapFragment = new RouteMapFragment();
        ((MainActivity) getActivity()).addFragment(mapFragment);
    }


    /**
     * The import goes ahead only after the user confirms; the negative button just closes the
     * dialog.
     */
    private void showConfirmAlertImportRoute(final Ruta ruta, StravaActivity act, final NewRouteStats statsS) {
        new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom)
                .setTitle(getResources().getString(R.string.app_name))
                .setMessage(getResources().getString(R.string.importarAlert))
                .setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Disallow
                    }
                }).setPositiveButton(getResources().getString(R.string.si), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Allow
                importRoute(ruta, act, statsS);

            }
        }).show();

    }

    /**
     * Asks the server whether this Strava activity was already imported for the user. The payload
     * holds idusuario, idstrava, clon 19 and the device language. A reply carrying an "error"
     * string shows that message; otherwise the route is uploaded.
     */
    private void importRoute(final Ruta ruta, StravaActivity act, final NewRouteStats stats) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("idusuario", UserService.getNewUser(getActivity()).getId());
        jsonObject.addProperty("idstrava", Long.valueOf(act.getId()));
        jsonObject.addProperty("clon", Integer.valueOf(19));
        jsonObject.addProperty("lang", Locale.getDefault().getLanguage());

        showProgress();

        new RestClient().getApiService().checkIfStravaRouteExists(jsonObject).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                dismissProgress();

                if (response.body() != null) {
                    String responseText = response.body().toString();

                    try {
                        JSONObject json = new JSONObject(responseText);
                        // getString throws JSONException when "error" is absent. That lands in the
                        // catch below and continues the upload, so an absent key means proceed.
                        String errorMessage = json.getString("error");

                        if (errorMessage != null) {
                            showAlert(errorMessage);
                        } else {
                            // no error, go on
                            requestAddBike(ruta, stats);

                        }
                    } catch (JSONException exc) {
                        // no error, go on
                        requestAddBike(ruta, stats);

                    }

                } else {
                    // Non-success replies have a null body, so the error body is handed to
                    // parseErrorMessage instead.
                    parseErrorMessage(response.errorBody());
                }

            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                dismissProgress();
                Toast.makeText(getActivity(), t.toString(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Uploads straight away with an empty bike name and requestSent true. No bike is chosen on
     * this path, so the bike part is sent empty unless the route already has one.
     */
    private void requestAddBike(Ruta ruta, NewRouteStats stats) {

        uploadRoute(ruta, stats, "", true);
    }

    /**
     * Lists the user's bikes as "marca modelo" in their list order, followed by one extra
     * "ninguna" entry. The chosen index therefore matches the bike index, and the extra entry maps
     * to a placeholder bike with id "0".
     */
    private void showBikeSelector(final Ruta ruta, final NewRouteStats statsS) {
        androidx.appcompat.app.AlertDialog.Builder builderSingle = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
        builderSingle.setTitle("");


        final NewUser user = UserService.getNewUser(getActivity());

        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.select_dialog_singlechoice);

        for (Bike bike : user.getBikes()) {
            arrayAdapter.add(bike.getMarca() + " " + bike.getModelo());
        }

        arrayAdapter.add(getActivity().getResources().getString(R.string.ninguna));

        builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                String strName = arrayAdapter.getItem(which);

                // Matching is by label text, so a bike whose label equals that string would also
                // be treated as no bike.
                if (strName.equals(getActivity().getResources().getString(R.string.ninguna))) {

                    Bike bike = new Bike();
                    bike.setId("0");
                    bike.setNombre("");

                    ruta.setBike(bike);


                } else {


                    // which lines up with getBikes because the labels were added in the same order
                    // before the extra entry.
                    ruta.setBike(user.getBikes().get(which));
                }
                uploadRoute(ruta, statsS, "", true);

            }
        });

        androidx.appcompat.app.AlertDialog dialog = builderSingle.create();
        // Touching outside does not close the dialog, so only picking an entry continues to the
        // upload.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Sends a multipart request: user id, the Ruta and the stats as Gson JSON, two
     * language-related parts, "19", the bike id and an empty file map. The part held in lang
     * carries requestSent as JSON, and the part held in both carries the language code.
     */
    private void uploadRoute(Ruta ruta, NewRouteStats statsS, String namebike, boolean requestSent) {
        Gson gson = new Gson();
        final NewUser user = UserService.getNewUser(getActivity());

        RequestBody usuario = RequestBody.create(MediaType.parse("text/plain"), user.getId());

        String valore = gson.toJson(ruta);
        RequestBody route = RequestBody.create(MediaType.parse("text/plain"), valore);

        String valors = gson.toJson(statsS);
        RequestBody stats = RequestBody.create(MediaType.parse("text/plain"), valors);

        gson.toJson(requestSent);

        String mdir = Locale.getDefault().getLanguage();
        // gson.toJson(true) yields the text "true".
        RequestBody lang = RequestBody.create(MediaType.parse("text/plain"), gson.toJson(requestSent));

        // Locale language code of the device, for example "es".
        RequestBody both = RequestBody.create(MediaType.parse("text/plain"), mdir);

        RequestBody clone = RequestBody.create(MediaType.parse("text/plain"), "19");

        // Stays empty unless the route has a bike, in which case it carries that bike's id.
        RequestBody bikeMarca = RequestBody.create(MediaType.parse("text/plain"), "");

        if (ruta.getBike() != null) {

            bikeMarca = RequestBody.create(MediaType.parse("text/plain"), ruta.getBike().getId());
        }

        HashMap<String, RequestBody> fileUpload = new HashMap<>();

        showProgress();
        new RestClient().getApiService()
                .createRoute(usuario, route, stats, lang, both, clone, bikeMarca, fileUpload)
                .enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        dismissProgress();

                        // On an error status, the "Message" field of the error body is shown in an
                        // alert. JSON or read failures only print a stack trace, and either way
                        // the method returns here.
                        if (response.body() == null) {

                            try {
                                String errorText = response.errorBody().string();

                                JSONObject jsonObject = new JSONObject(errorText);
                                String errorMessage = jsonObject.getString("Message");

                                showAlert(errorMessage);


                            } catch (JSONException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            return;
                        }

                        // get body
                        if (response.body() != null) {
                            try {
                                // get json
                                String responseText = response.body().toString();
                                JSONObject jsonObject = new JSONObject(responseText);
                                // getString throws when a key is missing; that is caught below, so
                                // no share prompt appears.
                                String idRuta = jsonObject.getString("id_ruta");
                                String nombreRuta = jsonObject.getString("nombre_ruta");

                                if (idRuta == null || nombreRuta == null) {
                                    return;
                                }

                                // ask whether to share the new route
                                new androidx.appcompat.app.AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom)
                                        .setTitle(getResources().getString(R.string.app_name))
                                        .setMessage(R.string.compartir_ruta_popup)
                                        .setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                                            // Declining just closes the dialog; the route stays
                                            // uploaded.
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                // Disallow
                                                dialog.dismiss();
                                            }
                                        }).setPositiveButton(getResources().getString(R.string.si), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // Allow
                                        showShareRoute(idRuta, nombreRuta);


                                    }
                                }).show();


                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }

                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        // Network failures are both shown to the user and logged.
                        dismissProgress();
                        showAlert(t.toString());
                        Log.e("onFailure", t.toString());
                    }
                });
    }

    /**
     * Builds a minimal Ruta holding only the server id and name, then hands it to PublishActivity
     * as the "route" extra. Any exception while starting the activity is ignored.
     */
    private void showShareRoute(String routeId, String nombreRuta) {
        try {

            Ruta ruta = new Ruta();
            ruta.setId(routeId);
            ruta.setNombre(nombreRuta);

            Intent i = new Intent(getActivity(), PublishActivity.class);
            i.putExtra("route", ruta);
            startActivity(i);


        } catch (Exception e) {

        }
    }


}
