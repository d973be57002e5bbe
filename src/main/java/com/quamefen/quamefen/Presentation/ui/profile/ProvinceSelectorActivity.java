/*
 * Lets the user pick a municipality by drilling down one list at a time through a location tree:
 * country, then Ccaa, then province, then municipality, all in the same RecyclerView. The tree
 * comes from the LocationsService cache, or is downloaded and cached when the cache returns null.
 * Each refresh method builds a new ItemLocationsAdapter only when mAdapter is null, so every click
 * handler nulls mAdapter before calling the next level's refresh method. Saving writes the chosen
 * municipality into the stored NewUser, sets the "userUpdated" preference flag and closes the
 * screen.
 */
package com.quamefen.quamefen.Presentation.ui.profile;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.reflect.TypeToken;
import com.quamefen.quamefen.Data.LocationsService;
import com.quamefen.quamefen.Data.RestClient;
import com.quamefen.quamefen.Data.UserService;
import com.quamefen.quamefen.Domain.ItemLocation;
import com.quamefen.quamefen.Domain.NewUser;
import com.quamefen.quamefen.Presentation.ui.dashboard.ItemClickListener;
import com.quamefen.quamefen.Presentation.ui.utilities.BaseActivity;
import com.quamefen.quamefen.Presentation.ui.utilities.MyConfig;
import com.quamefen.quamefen.R;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ProvinceSelectorActivity extends BaseActivity {

    private RecyclerView rv_values;
    /**
     * Adapter for the level on screen; null tells the next refresh call to build a fresh adapter
     * for its own level, while non-null only triggers notifyDataSetChanged.
     */
    private RecyclerView.Adapter mAdapter;
    private GridLayoutManager mLayoutManager;
    /**
     * Top-level country list, filled from the cache in onCreate or by a successful download; the
     * country click handler indexes into it by position.
     */
    ArrayList<ItemLocation> locations;
    /**
     * Selection at each level; the save button reads munSelected.
     */
    private ItemLocation countrySelected;
    private ItemLocation.Ccaa ccaaSelected;
    private ItemLocation.Ccaa.Provincia provinceSelected;
    private ItemLocation.Ccaa.Provincia.Municipio munSelected;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_province_selector);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        rv_values = findViewById(R.id.rv_values);
        // A null result means nothing is cached yet, so the tree is downloaded instead of shown
        // directly.
        locations = LocationsService.getAllLocations(this);

        if (locations == null) {
            getLocations();
        } else{
            refreshLocations();
        }
    }

    /**
     * Downloads the full location tree in the device language. A null body or a network failure
     * shows the connection error.
     */
    public void getLocations() {
        // The device language code, such as "en", is sent so the server can return names in that
        // language.
        String language = Locale.getDefault().getLanguage();
        RestClient restClient = new RestClient();
        Call<JsonArray> call = restClient.getApiService().getAllMunicipios(language, MyConfig.getClon());
        // Progress is shown before the call is queued, and both callbacks dismiss it.
        showProgress();
        call.enqueue(new Callback<JsonArray>() {
            @Override
            public void onResponse(Call<JsonArray> call, Response<JsonArray> response) {
                dismissProgress();
                if (response.body()==null) {
                    showAlertDialog(getResources().getString(R.string.errorConexion));
                    return;
                }
                // The Gson JsonArray is turned back into text and parsed into ItemLocation
                // objects; the TypeToken supplies the generic List type that erasure would
                // otherwise lose.
                String jsonArray = response.body().toString();
                final Type type = new TypeToken<List<ItemLocation>>() {}.getType();
                final ArrayList<ItemLocation> allLocations = new Gson().fromJson(jsonArray, type);
                // A null or empty result leaves locations and the cache untouched and shows no
                // dialog, so the screen stays empty.
                if(allLocations != null && allLocations.size()>0) {
                    // Caching the tree lets later openings of this screen skip the download.
                    LocationsService.setAllLocations(ProvinceSelectorActivity.this, allLocations);
                    locations = allLocations;
                    refreshLocations();
                }
            }

            @Override
            public void onFailure(Call<JsonArray> call, Throwable t) {
                dismissProgress();
               Log.e("onFailure", t.toString());
                showAlertDialog(getResources().getString(R.string.errorConexion));
            }
        });
    }

    public void refreshLocations() {
        if( rv_values ==null) return;
        if (mAdapter == null) {
            // A one-column grid behaves as a plain vertical list; the same setup is repeated at
            // every level.
            GridLayoutManager mLayoutManager = new GridLayoutManager(this,1);
            rv_values.setLayoutManager(mLayoutManager);
            // Only the country list is supplied here; the Ccaa, province and municipality slots
            // are null at this level.
            mAdapter = new ItemLocationsAdapter(this, true, this.locations, null,null, null,  new ItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    countrySelected = locations.get(position);
                    // Nulling first is required: otherwise refreshCcaas would only notify the
                    // country adapter and the list would keep showing countries.
                    mAdapter = null;
                    refreshCcaas(countrySelected.getCcaa());
                    String pais = getResources().getString(R.string.paisSeleccionado) + " " + countrySelected.getNombre();
                }
        });
        rv_values.setHasFixedSize(true);
        rv_values.setAdapter(mAdapter);
        }
        else  mAdapter.notifyDataSetChanged();
    }

    public void refreshCcaas(ArrayList<ItemLocation.Ccaa> ccaas) {
        if (mAdapter == null)  {
            GridLayoutManager mLayoutManager = new GridLayoutManager(this,1);
            rv_values.setLayoutManager(mLayoutManager);
            // Both the country list and the chosen country's Ccaa list are passed to the adapter
            // at this level.
            mAdapter = new ItemLocationsAdapter(this, true, this.locations, ccaas, null, null, new ItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    // The listener captures the same ccaas list the adapter was built from, so the
                    // clicked position indexes the row the user saw.
                    ccaaSelected = ccaas.get(position);
                    mAdapter = null;
                    refreshProvincias(ccaaSelected.getProvincias());

                    String ccaa = getResources().getString(R.string.ccaaSeleccionada) + " " + ccaaSelected.getNombre();
                }
            });
            rv_values.setHasFixedSize(true);
            rv_values.setAdapter(mAdapter);
        }
        else  mAdapter.notifyDataSetChanged();
    }

    public void refreshProvincias(ArrayList<ItemLocation.Ccaa.Provincia> prov){
        if (mAdapter == null)  {
            GridLayoutManager mLayoutManager = new GridLayoutManager(this,1);
            rv_values.setLayoutManager(mLayoutManager);
            // Only the province list is passed besides locations; the Ccaa slot is null at this
            // level.
            mAdapter = new ItemLocationsAdapter(this, true, locations, null, prov, null,  new ItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    provinceSelected = prov.get(position);
                    String prov = getResources().getString(R.string.provinciaSeleccionada) + " " + provinceSelected.getNombre();
                    // Resetting the adapter before refreshMunicipios makes it build a municipality
                    // adapter instead of notifying the province one.
                    mAdapter = null;
                    refreshMunicipios(provinceSelected.getMunicipios());
                }
            });
            rv_values.setHasFixedSize(true);
            rv_values.setAdapter(mAdapter);
        }
        else  mAdapter.notifyDataSetChanged();
    }

    public void refreshMunicipios(ArrayList<ItemLocation.Ccaa.Provincia.Municipio> mun){
        if (mAdapter == null)  {
            GridLayoutManager mLayoutManager = new GridLayoutManager(this,1);
            rv_values.setLayoutManager(mLayoutManager);
            mAdapter = new ItemLocationsAdapter(this, true, locations, null, null, mun,  new ItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    // Unlike the upper levels, a municipality click does not change the list; it
                    // asks for confirmation in a dialog.
                    munSelected = mun.get(position);
                    String prov = getResources().getString(R.string.municipioSeleccionado) + " " + munSelected.getNombre();

                    AlertDialog dialog = new AlertDialog.Builder(ProvinceSelectorActivity.this, R.style.AlertDialogCustom)
                            .setTitle(getResources().getString(R.string.app_name))
                            .setMessage(prov)
                            .setNegativeButton(getResources().getString(R.string.delete), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                }
                            })
                            .setPositiveButton(getResources().getString(R.string.guardar), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // Read-modify-write of the stored user: only the municipality
                                    // id and name change before it is written back.
                                    NewUser user = UserService.getNewUser(ProvinceSelectorActivity.this);
                                    user.setIdmunicipio(munSelected.getId());
                                    user.setNombremunicipio(munSelected.getNombre());
                                    UserService.setNewUser(ProvinceSelectorActivity.this, user);
                                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ProvinceSelectorActivity.this);
                                    SharedPreferences.Editor editor = prefs.edit();
                                    // commit() writes synchronously, so the "userUpdated" flag is
                                    // stored before finish() closes the screen.
                                    editor.putBoolean("userUpdated", true);
                                    editor.commit();
                                    finish();
                                }
                            })
                            .show();
                }
            });
            rv_values.setHasFixedSize(true);
            rv_values.setAdapter(mAdapter);
        }
        else  mAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up closes the whole selector rather than stepping back one level.
        finish();
        return true;
    }
}
