/*
 * Shows one place on an embedded map, with a map-type picker and a directions button. onCreateView
 * reads the Punto from the "poi" argument, puts a PlaceMapFragment into the map container through
 * replaceFragment and wires the layers dialog. onResume then shows the place on that map and binds
 * the directions button to its coordinates.
 */
package com.quamefen.quamefen.Presentation.ui.poi;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.maps.GoogleMap;
import com.quamefen.quamefen.Domain.Punto;
import com.quamefen.quamefen.Presentation.ui.dashboard.PlaceMapFragment;
import com.quamefen.quamefen.Presentation.ui.utilities.BaseFragment;
import com.quamefen.quamefen.R;

public class PoiMapFragment extends BaseFragment {

    private TextView layers_tv;

    private PlaceMapFragment placeMapFragment;
    private View bt_how_to_arrive;
    private Punto punto;

    /**
     * The parameters are not stored and the bundle stays empty, so an instance made here has no
     * "poi" argument and onResume skips the place setup.
     */
    public static PoiMapFragment newInstance(String param1, String param2) {
        PoiMapFragment fragment = new PoiMapFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public PoiMapFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_poi_map, container, false);
        bt_how_to_arrive = v.findViewById(R.id.bt_how_to_arrive);
        // Null when the argument is missing, which leaves the map without a place.
        punto = (Punto) getArguments().getSerializable("poi");
        placeMapFragment = PlaceMapFragment.getInstance();
        placeMapFragment.setupViews(R.color.color_bg);
        replaceFragment(R.id.map_fragment, placeMapFragment);

        layers_tv = v.findViewById(R.id.layers_tv);
        layers_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),R.style.AlertDialogCustom);
                builder.setTitle("");
                builder.setPositiveButton(R.string.map_standard, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int which) {
                        // Each button sets the map type on the inner fragment's googleMap, so that
                        // field must be set by then or the call throws.
                        placeMapFragment.googleMap.setMapType (GoogleMap.MAP_TYPE_NORMAL) ;
                    }
                });

                builder.setNegativeButton(R.string.map_satellite, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        placeMapFragment.googleMap.setMapType (GoogleMap.MAP_TYPE_SATELLITE) ;
                    }
                });

                builder.setNeutralButton(R.string.map_hybrid, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        placeMapFragment.googleMap.setMapType (GoogleMap.MAP_TYPE_HYBRID) ;
                    }
                });
                builder.show();
            }
        });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the place is shown again and the button listener is bound again
        // each time the fragment returns.
        if (punto != null) {
            placeMapFragment.showNewPlace(null, punto, true, punto.getId(), null);
            placeMapFragment.setNewPoi(punto);
            placeMapFragment.disableNavigationControls();
            // Coordinates are stored as strings, so "40.4168" parses to 40.4168; a non-numeric
            // value throws NumberFormatException and a null one throws NullPointerException.
            double lat = Double.parseDouble(punto.getLatitud());
            double lon = Double.parseDouble(punto.getLongitud());
            bt_how_to_arrive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    placeMapFragment.navigateTo(lat, lon);
                }
            });
        }
    }

    protected void replaceFragment(int containerId, Fragment fragment) {
        FragmentManager childFragmentManager = getChildFragmentManager();
        // With a null name and POP_BACK_STACK_INCLUSIVE, every entry on the child back stack is
        // popped before the new fragment goes in.
        childFragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        // The fragment is tagged with its simple class name, such as "PlaceMapFragment". commit is
        // asynchronous, so the fragment is attached later, not at this call.
        childFragmentManager.beginTransaction()
                .replace(containerId, fragment, fragment.getClass().getSimpleName()).commit();
    }
}
