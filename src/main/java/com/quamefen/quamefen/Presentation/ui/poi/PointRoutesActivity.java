/*
 * Shows a two-column grid of the routes attached to an event, point or trip passed in the
 * launching intent, or the trip's points when the showPois flag is set. Tapping a cell asks the
 * API for that route's or point's full details. When a body arrives, a RouteFragment or
 * PoiFragment is stacked over the grid in host_fragment with a back-stack entry. The grid adapter
 * is built only once, so the first source found in onCreate fills it. The Up button removes the
 * top fragment when it is a BaseFragment and otherwise closes the activity.
 */
package com.quamefen.quamefen.Presentation.ui.poi;

import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.quamefen.quamefen.Data.RestClient;
import com.quamefen.quamefen.Data.UserService;
import com.quamefen.quamefen.Domain.Evento;
import com.quamefen.quamefen.Domain.NewUser;
import com.quamefen.quamefen.Domain.Punto;
import com.quamefen.quamefen.Domain.Ruta;
import com.quamefen.quamefen.Domain.TypePlace;
import com.quamefen.quamefen.Domain.Viaje;
import com.quamefen.quamefen.Presentation.ui.dashboard.ItemClickListener;
import com.quamefen.quamefen.Presentation.ui.dashboard.PuntoItemClickListener;
import com.quamefen.quamefen.Presentation.ui.dashboard.PuntosAdapter;
import com.quamefen.quamefen.Presentation.ui.route.RouteFragment;
import com.quamefen.quamefen.Presentation.ui.utilities.BaseFragment;
import com.quamefen.quamefen.Presentation.ui.utilities.MyConfig;
import com.quamefen.quamefen.R;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PointRoutesActivity extends AppCompatActivity implements PoiActivity {

    private Evento evento;
    private RecyclerView rv_values;
    private GridLayoutManager mLayoutManager;
    /**
     * Null means the grid has not been built yet; once set, later refresh calls leave the grid
     * unchanged.
     */
    private RecyclerView.Adapter mAdapter;
    private Punto poi;
    private Viaje travel;
    private Toolbar toolbar;
    /**
     * Read from the intent, defaulting to false, and only consulted for a trip.
     */
    private boolean showPois = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_point_routes);

        toolbar= (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.custom_toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.findViewById(R.id.location_filter_iv).setVisibility(View.GONE);

        toolbar.findViewById(R.id.friends_filter_iv).setVisibility(View.GONE);
        toolbar.findViewById(R.id.sos_iv).setVisibility(View.GONE);

        rv_values=(RecyclerView) findViewById(R.id.rv_values);
        evento = (Evento) getIntent().getSerializableExtra("evento");
        poi = (Punto) getIntent().getSerializableExtra("poi");
        travel = (Viaje) getIntent().getSerializableExtra("travel");
        showPois = getIntent().getBooleanExtra("showPois", false);

        // The order matters: both refresh methods build only when mAdapter is null, so the
        // earliest non-null source wins. For example, an intent carrying both an event and a trip
        // shows the event's routes.
        if (evento != null && evento.getRutas() != null) {
            refreshDataRoutes(evento.getRutas());
        }
        if (poi != null && poi.getRutas() != null) {
            refreshDataRoutes(poi.getRutas());
        }
        if (travel != null && travel.getRutas() != null) {
            // The points branch sits inside the route-list check, so a trip whose route list is
            // null shows nothing even when showPois is true.
            if (showPois) {
                refreshDataPois(travel.getPuntos());
            } else {
                refreshDataRoutes(travel.getRutas());
            }
        }

    }

    public void refreshDataRoutes(@NonNull final ArrayList<Evento.RutaEvento> options) {

        // If the layout has no rv_values view, nothing is built.
        if (rv_values == null) return;

        if (mAdapter == null) {
            mLayoutManager = new GridLayoutManager(this, 2);
            rv_values.setLayoutManager(mLayoutManager);

            // Click positions index into the same options list handed to the adapter, so both must
            // stay in the same order.
            mAdapter = new PointRoutesAdapter(this, options, new ItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    Evento.RutaEvento rutaEvento = options.get(position);

                    getRoute(rutaEvento);
                }
            });
            rv_values.setAdapter(mAdapter);
        }

    }

    public void refreshDataPois(@NonNull final ArrayList<Punto> options) {

        if (rv_values == null) return;

        if (mAdapter == null) {
            mLayoutManager = new GridLayoutManager(this, 2);
            rv_values.setLayoutManager(mLayoutManager);

            // The snippet flag passed to the click is ignored; every tap loads the full point by
            // its id.
            mAdapter = new PuntosAdapter(this, options, 1, true, new PuntoItemClickListener() {
                @Override
                public void onItemClick(View view, int position, boolean snippet) {

                    Punto pto = options.get(position);
                    getPoint(pto.getId());
                }
            });
            rv_values.setAdapter(mAdapter);

        }

    }

    public void getRoute(Evento.RutaEvento route) {
        final String l = Locale.getDefault().getLanguage();
        final NewUser user = UserService.getNewUser(this);

        // The request carries the device's language code, the stored user's id and the fixed value
        // 19. The reply is a JSON array parsed below as a list of Ruta.
        Call<JsonArray> call = new RestClient().getApiService().getRouteDetail(l, route.getIdruta(), user.getId(), 19);
        call.enqueue(new Callback<JsonArray>() {
            @Override
            public void onResponse(Call<JsonArray> call, Response<JsonArray> response) {

                // A missing body, for example on a non-2xx status, is only logged with its status
                // code, and the grid stays as it is.
                if (response.body() == null) {
                    Log.e("onResponse", "code " + response.code());
                    return;
                }
                String json = response.body().toString();
                Type listType = new TypeToken<List<Ruta>>() {
                }.getType();
                ArrayList<Ruta> routes = (new Gson()).fromJson(json, listType);

                // Only the first route of the list is used. Both the detailed Ruta and the tapped
                // summary go to RouteFragment, under "route" and "routeEvent".
                if (routes != null && routes.size() > 0) {
                    Bundle bundle = new Bundle();

                    bundle.putSerializable("route", routes.get(0));
                    bundle.putSerializable("routeEvent", route);

                    Fragment fragment = new RouteFragment();
                    fragment.setArguments(bundle);

                    FragmentTransaction ft = PointRoutesActivity.this.getSupportFragmentManager().beginTransaction();

                    // Adding rather than replacing keeps the grid underneath, and the back-stack
                    // entry lets back dismiss the fragment.
                    ft.add(R.id.host_fragment, fragment);
                    ft.addToBackStack(null);
                    ft.commit();

                }
            }

            @Override
            public void onFailure(Call<JsonArray> call, Throwable t) {
                Log.e("onFailure", t.toString());
            }
        });
    }

    public void getPoint(String id_poi) {
        final NewUser u = UserService.getNewUser(this);

        final int clon = MyConfig.getClon();
        final String l = Locale.getDefault().getLanguage();

        // The clon value comes from MyConfig, and two fixed "0" strings are sent with the point
        // id.
        Call<JsonObject> call = new RestClient().getApiService().getPoint(l, id_poi, u.getId(), "0", "0", clon);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                if (response.body() == null) {
                    Log.e("onResponse", "code " + response.code());
                    return;
                }
                String json = response.body().toString();
                Type listType = new TypeToken<Punto>() {
                }.getType();
                // The body is parsed as a single Punto. Unlike getRoute, there is no emptiness
                // check, so any non-null body opens a PoiFragment.
                Punto p = (new Gson()).fromJson(json, listType);

                FragmentTransaction ft = PointRoutesActivity.this.getSupportFragmentManager().beginTransaction();

                Bundle bundle = new Bundle();
                // The fragment receives its place type under the key "1", as the ordinal of
                // TypePlace.poi.
                bundle.putInt("1", TypePlace.poi.ordinal());
                bundle.putSerializable("poi", p);

                Fragment fragment = new PoiFragment();
                fragment.setArguments(bundle);

                ft.add(R.id.host_fragment, fragment);

                ft.addToBackStack(null);
                ft.commit();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Log.e("onFailure", t.toString());
            }

        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        //Called when the up button is pressed: removes the top fragment if it is a BaseFragment, otherwise finishes.
        if (this.getSupportFragmentManager().getBackStackEntryCount() > 0) {

            FragmentTransaction tr = this.getSupportFragmentManager().beginTransaction();
            // The last entry of getFragments is taken as the top fragment. Returning false after
            // removing it keeps the activity open, while any other top fragment falls through to
            // finish.
            Fragment fr = this.getSupportFragmentManager().getFragments().get(this.getSupportFragmentManager().getFragments().size() - 1);
            if (fr instanceof BaseFragment) {
                tr.remove(fr).commit();
                return false;
            }

        }
        this.finish();
        return true;
    }
}
