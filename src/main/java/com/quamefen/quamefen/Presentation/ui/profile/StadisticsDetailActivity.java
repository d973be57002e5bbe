/*
 * Shows per-sport statistics for the signed-in user, or for a friend passed in the intent, and
 * opens a route detail when a row is tapped. getStadisticsBySport downloads the list, replaces
 * stadistics and nulls mAdapter so refreshData builds a new adapter around the new list. The
 * download runs in onCreate, again when a local "refresh_stadistics" broadcast with its true extra
 * arrives while the activity is started, and in onResume when the "routeEdited" preference flag is
 * set. A tapped row is fetched through getRouteDetail, and the first returned route is shown in a
 * RouteFragment.
 */
package com.quamefen.quamefen.Presentation.ui.profile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.reflect.TypeToken;
import com.quamefen.quamefen.Data.RestClient;
import com.quamefen.quamefen.Data.UserService;
import com.quamefen.quamefen.Domain.NewUser;
import com.quamefen.quamefen.Domain.Ruta;
import com.quamefen.quamefen.Domain.UserStadistics;
import com.quamefen.quamefen.Presentation.ui.dashboard.ItemClickListener;
import com.quamefen.quamefen.Presentation.ui.route.RouteFragment;
import com.quamefen.quamefen.Presentation.ui.utilities.BaseActivity;
import com.quamefen.quamefen.R;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class StadisticsDetailActivity extends BaseActivity {

    private Toolbar toolbar;
    private RecyclerView rv_values;
    private RecyclerView.Adapter mAdapter;
    /**
     * Sport option from the intent, 0 when absent; it is sent to the server as a string.
     */
    private int optionSelected;
    /**
     * A null friend means the signed-in user's own statistics are shown.
     */
    private NewUser friend;
    private String userId;
    private String image;
    private ArrayList<UserStadistics.Stadistics> stadistics;
    /**
     * Created in onCreate but registered only between onStart and onStop.
     */
    public BroadcastReceiver receiverStadistics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stadistics_detail);

        optionSelected = this.getIntent().getIntExtra("optionSelected",0);
        friend = (NewUser)this.getIntent().getSerializableExtra("friend");
        image = (String)this.getIntent().getSerializableExtra("image");
        this.toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(this.toolbar);
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.custom_toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ImageView locationFilterIv = (ImageView) findViewById(R.id.location_filter_iv);
        ImageView friendsFilterIv = (ImageView) findViewById(R.id.friends_filter_iv);
        ImageView sosIv = (ImageView) findViewById(R.id.sos_iv);
        // The shared custom toolbar's location filter, friends filter and SOS icons are hidden on
        // this screen.
        locationFilterIv.setVisibility(View.GONE);
        friendsFilterIv.setVisibility(View.GONE);
        sosIv.setVisibility(View.GONE);
        // Picks whose statistics to load; this userId is fixed for the life of the activity.
        if( friend == null)
            userId = UserService.getNewUser(this).getId();
        else
            userId = friend.getId();
        rv_values = findViewById(R.id.rv_values);

        getStadisticsBySport();

        receiverStadistics = new BroadcastReceiver() {
            @Override
            public void onReceive(Context arg0, Intent intent) {
                // Matching the action is not enough; the "refresh_stadistics" boolean extra must
                // also be true to reload.
                boolean refreshActivity = intent.getBooleanExtra("refresh_stadistics", false);
                if(refreshActivity)
                    getStadisticsBySport();
            }
        };
    }

    @Override
    public void onStart() {
        super.onStart();

        // onStart runs after onCreate, so the receiver already exists here; broadcasts sent while
        // the activity is stopped are not received.
        LocalBroadcastManager.getInstance(this).registerReceiver((receiverStadistics),
                new IntentFilter("refresh_stadistics")
        );
    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiverStadistics);
    }

    @Override
    public void onResume(){
        super.onResume();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        boolean routeEdited = preferences.getBoolean("routeEdited", false);
        // The flag is cleared before reloading, so one route edit triggers one reload.
        if(routeEdited) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("routeEdited", false);
            editor.commit();
            getStadisticsBySport();
        }
    }

    public void getStadisticsBySport(){
        showProgress();
        String language = Locale.getDefault().getLanguage();
        RestClient restClient = new RestClient();
        // The int option becomes text by concatenation, for example 2 becomes "2"; the last
        // argument is a fixed 19.
        Call<JsonArray> call = restClient.getApiService().getUserStadisticsBySport(language, userId, optionSelected + "", 19);
        call.enqueue(new Callback<JsonArray>() {
            @Override
            public void onResponse(Call<JsonArray> call, Response<JsonArray> response) {
                dismissProgress();
                if (response.body()==null) {
                    try {
                        // A missing body shows the server's error text; an IOException while
                        // reading that text is only printed.
                        showAlertDialog(response.errorBody().string());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    return;
                }
                final String jsonArray = response.body().toString();
                final Type type = new TypeToken<List<UserStadistics.Stadistics>>() {}.getType();
                final ArrayList<UserStadistics.Stadistics> received = new Gson().fromJson(jsonArray, type);
                stadistics = received;
                // An empty result keeps the previous list and adapter on screen.
                if(stadistics.size()>0) {
                    // Nulling the adapter makes refreshData build a new one around the new list
                    // instead of notifying the old one.
                    mAdapter = null;
                    refreshData();
                }
            }

            @Override
            public void onFailure(Call<JsonArray> call, Throwable t) {
                dismissProgress();
                Log.e("onFailure", t.toString());
                showAlertDialog(t.toString());
            }
        });
    }

    public void refreshData() {
        if( rv_values ==null) return;
        if (mAdapter == null)  {
            GridLayoutManager mLayoutManager = new GridLayoutManager(this,1);
            rv_values.setLayoutManager(mLayoutManager);
            mAdapter = new UserStadisticsDetailAdapter(this, stadistics, image,
                    new ItemClickListener() {
                        @Override
                        public void onItemClick(View view, int position) {
                            // Null elements are skipped, so tapping such a row does nothing.
                            if( stadistics.get(position) != null)
                                getRouteDetail(stadistics.get(position).getIdruta(), stadistics.get(position).getIdclon());
                        }
                    }
            );
            rv_values.setHasFixedSize(true);
            rv_values.setAdapter(mAdapter);
        }
        else  mAdapter.notifyDataSetChanged();
    }

    public void getRouteDetail(String idRuta, String clon){
        NewUser user = UserService.getNewUser(this);
        // 19 is used when the row has no clone value; otherwise the text is parsed, so "7" becomes
        // 7, and non-numeric text throws NumberFormatException.
        int clonInt = 19;
        if(clon != null && !clon.equals(""))
            clonInt = Integer.valueOf(clon);

        String language = Locale.getDefault().getLanguage();
        RestClient restClient = new RestClient();
        // The route request carries the signed-in user's id, even when the statistics shown belong
        // to a friend.
        Call<JsonArray> call = restClient.getApiService().getRouteDetail(language, idRuta, user.getId(), clonInt);
        showProgress();
        call.enqueue(new Callback<JsonArray>() {
            @Override
            public void onResponse(Call<JsonArray> call, Response<JsonArray> response) {
                // A null body or an empty list ends the call silently, with only the progress
                // dismissed.
                if (response.body() == null) {
                    dismissProgress();
                    return;
                }
                String jsonArray = response.body().toString();
                final Type type = new TypeToken<List<Ruta>>() {}.getType();
                final ArrayList<Ruta> routes = new Gson().fromJson(jsonArray, type);
                if (routes.isEmpty()) {
                    dismissProgress();
                    return;
                }
                // Only the first returned route is shown; it is handed to RouteFragment through
                // its arguments bundle.
                Ruta route = routes.get(0);
                Bundle bundle = new Bundle();
                bundle.putSerializable("route",route);
                RouteFragment newFragment = new RouteFragment();
                newFragment.setArguments(bundle);
                addDetailFragment(newFragment);
                dismissProgress();
            }

            @Override
            public void onFailure(Call<JsonArray> call, Throwable t) {
                // A network failure is only logged; unlike the statistics download, no dialog is
                // shown.
                dismissProgress();
                Log.e("onFailure", t.toString());
            }
        });
    }
}
