/*
 * Shows the current user's favourite points and routes in two-column grids, fetched in one
 * asynchronous request. onCreateView hides every section, shows the empty message, then starts
 * getFavorites. Its callback adds each non-empty list's size to results, reveals that section and
 * builds its adapter, then calls updateViews to switch between the scroll view and the empty
 * message. Tapping a card opens a PoiFragment or RouteFragment with the item in its arguments.
 * Only points and routes are read from the response, and the events and travels sections stay
 * hidden.
 */
package com.quamefen.quamefen.Presentation.ui.favorites;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.quamefen.quamefen.Data.RestClient;
import com.quamefen.quamefen.Data.UserService;
import com.quamefen.quamefen.Domain.Favorites;
import com.quamefen.quamefen.Domain.NewUser;
import com.quamefen.quamefen.Domain.Punto;
import com.quamefen.quamefen.Domain.Ruta;
import com.quamefen.quamefen.Domain.TypePlace;
import com.quamefen.quamefen.Presentation.ui.dashboard.ItemClickListener;
import com.quamefen.quamefen.Presentation.ui.dashboard.PuntoItemClickListener;
import com.quamefen.quamefen.Presentation.ui.dashboard.PuntosAdapter;
import com.quamefen.quamefen.Presentation.ui.dashboard.RutasAdapter;
import com.quamefen.quamefen.Presentation.ui.poi.PoiFragment;
import com.quamefen.quamefen.Presentation.ui.route.RouteFragment;
import com.quamefen.quamefen.Presentation.ui.utilities.BaseFragment;
import com.quamefen.quamefen.R;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FavoritesFragment extends BaseFragment {

    private TextView routes_title_tv;
    private TextView points_title_tv;
    private TextView events_title_tv;
    private TextView travels_title_tv;

    private TextView empty_tv;

    private ScrollView scroll;

    private RecyclerView routes_rv, points_rv, events_rv, travels_rv;
    /**
     * Shared by both grids: each refresh method stores a new instance here before setting it on
     * its own RecyclerView, so the field holds only the last one.
     */
    private GridLayoutManager mLayoutManager;
    private RecyclerView.Adapter mRoutesAdapter, mPointsAdapter, mEventsAdapter, mTravelsAdapter;

    /**
     * Count of favourite points plus routes received, where zero means the empty message is shown;
     * for 3 points and 2 routes it becomes 5 and the scroll view appears.
     */
    private int results = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_favorites, container, false);

        routes_title_tv = (TextView) v.findViewById(R.id.routes_title_tv);
        routes_rv = (RecyclerView) v.findViewById(R.id.routes_rv);

        points_title_tv = (TextView) v.findViewById(R.id.points_title_tv);
        points_rv = (RecyclerView) v.findViewById(R.id.points_rv);

        events_title_tv = (TextView) v.findViewById(R.id.events_title_tv);
        events_rv = (RecyclerView) v.findViewById(R.id.events_rv);

        travels_title_tv = (TextView) v.findViewById(R.id.travels_title_tv);
        travels_rv = (RecyclerView) v.findViewById(R.id.travels_rv);

        empty_tv = (TextView) v.findViewById(R.id.empty_tv);
        scroll = (ScrollView) v.findViewById(R.id.scroll);

        routes_title_tv.setText(R.string.rutas);
        points_title_tv.setText(R.string.puntos);
        events_title_tv.setText(R.string.eventos);
        travels_title_tv.setText(R.string.viajes);

        // Sections start hidden and are shown only when the response has items for them.
        routes_title_tv.setVisibility(View.GONE);
        points_title_tv.setVisibility(View.GONE);
        events_title_tv.setVisibility(View.GONE);
        travels_title_tv.setVisibility(View.GONE);

        routes_rv.setVisibility(View.GONE);
        points_rv.setVisibility(View.GONE);
        events_rv.setVisibility(View.GONE);
        travels_rv.setVisibility(View.GONE);

        // With results still 0, this shows the empty message while the request runs.
        updateViews();
        getFavorites();

        return v;
    }

    private void updateViews() {

        if (results == 0){
            scroll.setVisibility(View.GONE);
            empty_tv.setVisibility(View.VISIBLE);
        }else{
            scroll.setVisibility(View.VISIBLE);
            empty_tv.setVisibility(View.GONE);
        }
    }

    /**
     * Builds a JSON body with the user id, the device language and a fixed clon value, posts it,
     * and fills the grids from the reply in Retrofit's callback on the main thread.
     */
    private void getFavorites() {
        String idUser = null;
        // If no user is stored, idUser stays null and Gson's addProperty writes it as a JSON null.
        NewUser usuario = UserService.getNewUser(getActivity());
        if (usuario != null && usuario.getId() != null) {
            idUser = usuario.getId();
        }
        if (idUser == null && usuario != null) {
            idUser = usuario.getId();
        }
        // ISO 639 language code of the default locale, such as "es" on a Spanish device.
        String idLang = Locale.getDefault().getLanguage();

        JsonObject jsonDatos = new JsonObject();
        try {
            jsonDatos.addProperty("idusuario", idUser);
            jsonDatos.addProperty("lang", idLang);
            jsonDatos.addProperty("clon", Integer.valueOf(19));
        } catch (JsonIOException e) {
            e.printStackTrace();
        }
        // Each callback path dismisses this progress indicator: success, a missing body, or
        // failure.
        showProgress();
        RestClient restClient = new RestClient();
        Call<JsonObject> call = restClient.getApiService().getFavorites(jsonDatos);

        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                dismissProgress();
                // A reply without a body returns before updateViews, leaving the views as they
                // were last set, which after onCreateView is the empty message.
                if (response.body() == null) {
                    return;
                }
                // The body is turned back into text and parsed again by Gson into a Favorites with
                // typed lists.
                String jsonResponse = response.body().toString();
                Type type = new TypeToken<Favorites>() {
                }.getType();
                Favorites resultado = new Gson().fromJson(jsonResponse, type);

                if (resultado != null) {
                    // Missing or empty lists are skipped, so their section stays hidden and adds
                    // nothing to results.
                    if (resultado.getPuntos() != null && resultado.getPuntos().size() > 0){
                        results += resultado.getPuntos().size();
                        points_title_tv.setVisibility(View.VISIBLE);
                        points_rv.setVisibility(View.VISIBLE);
                        refreshDataPoints(resultado.getPuntos());
                    }
                    if (resultado.getRutas() != null && resultado.getRutas().size() > 0){
                        results += resultado.getRutas().size();
                        routes_title_tv.setVisibility(View.VISIBLE);
                        routes_rv.setVisibility(View.VISIBLE);
                        refreshDataRoutes(resultado.getRutas());
                    }
                }
                // Runs after both lists are counted; if neither had items, results is still 0 and
                // the empty message remains.
                updateViews();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // On failure only a log entry is written, and the empty message stays.
                dismissProgress();
                Log.e("onFailure", t.toString());

            }
        });
    }

    /**
     * Builds the points grid on the first call only; while mPointsAdapter is set, later calls
     * leave the shown list unchanged. The click handler indexes the list passed in here, so
     * adapter positions must match that list.
     */
    public void refreshDataPoints(final ArrayList<Punto> options) {

        if (points_rv != null) {
            if (mPointsAdapter == null) {
                mLayoutManager = new GridLayoutManager(getActivity(), 2);
                points_rv.setLayoutManager(mLayoutManager);
                mPointsAdapter = new PuntosAdapter(getActivity(), options, 0,true, new PuntoItemClickListener() {
                    @Override
                    public void onItemClick(View v, int position, boolean isFav) {
                        // The chosen Punto is passed whole as a Serializable under "poi", with the
                        // place type's ordinal under "1".
                        Punto am = options.get(position);
                        Bundle data = new Bundle();
                        data.putInt("1", TypePlace.poi.ordinal());
                        data.putSerializable("poi", am);

                        PoiFragment page = new PoiFragment();
                        page.setArguments(data);
                        addDetailFragment(page);

                    }
                });

                points_rv.setAdapter(mPointsAdapter);
            }
        }
    }

    /**
     * Same one-time setup as refreshDataPoints, for routes in a two-column grid.
     */
    public void refreshDataRoutes(final ArrayList<Ruta> options) {

        if (routes_rv != null) {
            if (mRoutesAdapter == null) {
                mLayoutManager = new GridLayoutManager(getActivity(), 2);
                routes_rv.setLayoutManager(mLayoutManager);
                mRoutesAdapter = new RutasAdapter(getActivity(), options, new ItemClickListener() {
                    @Override
                    public void onItemClick(View v, int position) {
                        Ruta am = options.get(position);

                        if (am.getClon() != null) {
                            Integer.parseInt(am.getClon());
                        }
                        // Only the route's id and clon go to RouteFragment, not the whole Ruta,
                        // with the route type's ordinal under "1".
                        Bundle data = new Bundle();
                        data.putInt("1", TypePlace.route.ordinal());
                        data.putSerializable("routeId", am.getId());
                        // A null clon stays null, and RouteFragment then uses 19.
                        data.putSerializable("idclon", am.getClon());

                        RouteFragment page = new RouteFragment();
                        page.setArguments(data);
                        addDetailFragment(page);

                    }
                });

                routes_rv.setAdapter(mRoutesAdapter);
            }
        }
    }
}
