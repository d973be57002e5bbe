/*
 * Shows one saved route on a child map fragment, together with its recorded statistics, a list of
 * its categorized points of interest, and like, comment, favourite and share actions for the news
 * item attached to it. The route comes from the "route" argument or, if that is missing, from the
 * route stored in UserService for viewing, and that stored route is cleared once read.
 * onCreateView binds the views, the MainActivity toolbar icons and the map fragment. onResume then
 * fills those views from the route and attaches the click listeners, so the views must already
 * exist when it runs. Each server call goes through RestClient's API service, with showProgress
 * before the call and dismissProgress in its callbacks. Editing runs from the edit dialog through
 * the image pickers and onActivityResult, which stores the chosen file path in the preview's tag;
 * the send button reads that tag and passes it to the request that uploads the edit.
 */
package com.quamefen.quamefen.Presentation.ui.route;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.maps.GoogleMap;
import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.quamefen.quamefen.Data.RestClient;
import com.quamefen.quamefen.Data.UserService;
import com.quamefen.quamefen.Domain.New;
import com.quamefen.quamefen.Domain.NewCategorizedPlacesRoute;
import com.quamefen.quamefen.Domain.NewRouteStats;
import com.quamefen.quamefen.Domain.NewUser;
import com.quamefen.quamefen.Domain.Punto;
import com.quamefen.quamefen.Domain.Route;
import com.quamefen.quamefen.Domain.Ruta;
import com.quamefen.quamefen.Domain.TypePlace;
import com.quamefen.quamefen.Presentation.ui.MainActivity;
import com.quamefen.quamefen.Presentation.ui.chats.ChatItemClickListener;
import com.quamefen.quamefen.Presentation.ui.dashboard.PlaceMapFragment;
import com.quamefen.quamefen.Presentation.ui.news.NewDetailActivity;
import com.quamefen.quamefen.Presentation.ui.news.PublishActivity;
import com.quamefen.quamefen.Presentation.ui.poi.PoiFragment;
import com.quamefen.quamefen.Presentation.ui.utilities.BaseApp;
import com.quamefen.quamefen.Presentation.ui.utilities.BaseFragment;
import com.quamefen.quamefen.Presentation.ui.utilities.FilePath;
import com.quamefen.quamefen.Presentation.ui.utilities.MyConfig;
import com.quamefen.quamefen.Presentation.ui.utilities.recyclerview_adapter.decorators.DividerItemDecoration;
import com.quamefen.quamefen.R;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RouteMapFragment extends BaseFragment {

    protected TextView like_tv;
    protected ImageView like_iv;
    protected ImageView comment_iv;
    protected ImageView fav_iv;
    protected ImageView share_iv;
    protected CardView options_cv;
    protected TextView bt_how_to_arrive;

    protected View separator_speed_min;
    protected View ib_menu;
    protected TextView tv_speed;
    protected TextView tv_speed_average;
    protected TextView tv_time;
    protected TextView tv_slope;
    protected TextView tv_distance_traveled;
    protected TextView tv_speed_max;
    protected TextView tv_speed_min;

    protected TextView tv_speed_min_title;
    protected ImageView fab_lock;
    protected View ib_stop;
    protected ImageView ib_play;
    protected RecyclerView rv_values;
    protected View vg_velocity_current;
    protected View vg_velocity_stats;
    protected View vg_separator_stop;
    protected LinearLayout vg_data;
    protected View content_map;
    protected View vg_screen_lock;
    /**
     * Resolved once in onCreateView and applied by tintGray to the score icons that are not
     * selected.
     */
    protected int grey_semi_translucent;

    private Route route;
    /**
     * These come from MainActivity's toolbar and stay null when the fragment is hosted by any
     * other activity, which is why onPause and onResume check for null before touching them.
     */
    private ImageView sos_iv;
    private ImageView delete_iv;
    private ImageView edit_iv;
    /**
     * Kept from onCreateOptionsMenu. The shown code does not read it again.
     */
    private Menu menu;
    /**
     * The news item from the "new" argument. When it is null, onCreateView hides the whole options
     * card (likes, comment, favourite, share).
     */
    private New mNew;
    /**
     * The route on display. The favourite reply and the edit reply both change it in place, so
     * later onResume passes show the updated values.
     */
    private Ruta newRoute;

    /**
     * Created by the first refreshCategorizedPois call that finds it null. Later calls reuse it
     * and do not replace its data.
     */
    private RecyclerView.Adapter mAdapter;
    private PlaceMapFragment placeMapFragment;
    /**
     * The difficulty level sent as "nivel" when an edit is sent. editRoute() seeds it from the
     * route and handleScore overwrites it with 1 to 6 when a score icon is tapped.
     */
    private int score;
    private TextView layers_tv;

    /**
     * Pops the whole child back stack (null name plus the inclusive flag) and then replaces the
     * container's content. The fragment is tagged with its simple class name. commit() schedules
     * the transaction rather than running it right away.
     */
    protected void replaceFragment(int layout, Fragment fragment) {
        FragmentManager fragmentManager = getChildFragmentManager();
        fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        fragmentManager.beginTransaction()
                .replace(layout, fragment, fragment.getClass().getSimpleName())
                .commit();
    }

    /**
     * Binds the views and the toolbar icons, mounts the map fragment and, for a route that has a
     * start point, wires the directions button. Route data and most listeners are set later, in
     * onResume.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.route_map_fragment, container, false);

        like_tv = (TextView) v.findViewById(R.id.like_tv);
        like_iv = (ImageView) v.findViewById(R.id.like_iv);
        comment_iv = (ImageView) v.findViewById(R.id.comment_iv);
        fav_iv = (ImageView) v.findViewById(R.id.fav_iv);
        share_iv = (ImageView) v.findViewById(R.id.share_iv);
        options_cv = (CardView) v.findViewById(R.id.options_cv);
        bt_how_to_arrive = (TextView) v.findViewById(R.id.bt_how_to_arrive);

        separator_speed_min = v.findViewById(R.id.separator_speed_min);
        tv_speed = (TextView) v.findViewById(R.id.tv_speed);
        tv_speed_average = (TextView) v.findViewById(R.id.tv_speed_average);
        tv_time = (TextView) v.findViewById(R.id.tv_time);
        tv_slope = (TextView) v.findViewById(R.id.tv_slope);
        tv_distance_traveled = (TextView) v.findViewById(R.id.tv_distance_traveled);
        tv_speed_max = (TextView) v.findViewById(R.id.tv_speed_max);
        tv_speed_min = (TextView) v.findViewById(R.id.tv_speed_min);

        vg_data = (LinearLayout) v.findViewById(R.id.vg_data);
        rv_values = (RecyclerView) v.findViewById(R.id.rv_values);

        layers_tv = (TextView) v.findViewById(R.id.layers_tv);
        grey_semi_translucent = ContextCompat.getColor(getActivity(), R.color.grey_semi_translucent);

        // The layers button opens a three-button dialog, and each button sets a different map type
        // on the map fragment's GoogleMap: positive gives normal, negative gives satellite and
        // neutral gives hybrid.
        layers_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom);
                // The title is left empty, so the dialog shows only its three buttons.
                builder.setTitle("");
                builder.setPositiveButton(R.string.map_standard, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        placeMapFragment.googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    }
                });
                builder.setNegativeButton(R.string.map_satellite, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        placeMapFragment.googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                    }
                });
                builder.setNeutralButton(R.string.map_hybrid, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        placeMapFragment.googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                    }
                });

                builder.show();
            }
        });
        // Only a MainActivity host provides a toolbar with these icons. Under any other host the
        // icon fields stay null.
        if (getActivity() instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) getActivity();
            mainActivity.tintToolbar();

            Toolbar toolbar = mainActivity.getToolbar();
            sos_iv = (ImageView) toolbar.findViewById(R.id.sos_iv);
            sos_iv.setVisibility(View.GONE);

            delete_iv = (ImageView) toolbar.findViewById(R.id.delete_iv);
            delete_iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showDeletePopup();
                }
            });
            // The toolbar's friends filter icon is reused as the edit button by swapping its
            // drawable. onPause puts the filter_user drawable back.
            edit_iv = (ImageView) toolbar.findViewById(R.id.friends_filter_iv);
            edit_iv.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.edit));
            edit_iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    editRoute();
                }
            });
            // Both icons start hidden. onResume shows them only when the route belongs to the
            // signed-in user.
            delete_iv.setVisibility(View.GONE);
            edit_iv.setVisibility(View.GONE);
        }

        // Without a news item there is no like count to show, so the options card is hidden
        // instead.
        if (mNew != null) {
            String likes = "" + mNew.getLikes();
            like_tv.setText(likes);
        } else {
            options_cv.setVisibility(View.GONE);
        }

        // The map fragment goes into the map_fragment container, and the field is kept so that
        // later steps can draw on it and change its map type.
        placeMapFragment = PlaceMapFragment.getInstance();
        replaceFragment(R.id.map_fragment, placeMapFragment);

        if (newRoute != null) {
            // Draws the route on the map using its own id and turns off the navigation controls,
            // because this screen only displays the route.
            placeMapFragment.showNewPlace(newRoute, null, true, newRoute.getId(), null);
            placeMapFragment.disableNavigationControls();

            // An empty start latitude means the route has no start point, and the directions
            // button then gets no listener. Otherwise both coordinates are parsed once: for
            // example "40.41" becomes 40.41, and the button opens navigation to that point.
            if (!newRoute.getLat_inicio().isEmpty()) {
                final double lat = Double.parseDouble(newRoute.getLat_inicio());
                final double lon = Double.parseDouble(newRoute.getLong_inicio());

                bt_how_to_arrive.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        placeMapFragment.navigateTo(lat, lon);
                    }
                });
            }

        }
        return v;
    }

    /**
     * setHasOptionsMenu(true) is what makes the framework call onCreateOptionsMenu for this
     * fragment.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        Bundle bundle = this.getArguments();
        if (bundle != null) {
            // Both values are optional. A missing key leaves the field null.
            newRoute = (Ruta) bundle.getSerializable("route");
            mNew = (New) bundle.getSerializable("new");
        }

        // The stored route is read once and then cleared, so a later opening without arguments
        // does not pick up the same route again.
        if (newRoute == null) {
            newRoute = UserService.getRouteForView(getActivity());
            UserService.setRouteForView(getActivity(), null);
        }
    }

    /**
     * Edit and delete start hidden and are shown only when the route's owner id equals the
     * signed-in user's id. A route with no owner id keeps both hidden.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_route_detail, menu);
        this.menu = menu;
        super.onCreateOptionsMenu(menu, inflater);

        // Despite its name, this variable holds the edit item.
        MenuItem share = menu.findItem(R.id.action_edit);
        share.setVisible(false);
        MenuItem delete = menu.findItem(R.id.action_delete);
        delete.setVisible(false);

        NewUser user = UserService.getNewUser(getActivity());
        String idUsuario = user.getId();
        if (newRoute != null) {
            if (newRoute.getIdusuario() != null) {
                if (newRoute.getIdusuario().equals(idUsuario)) {
                    if (menu != null) {
                        if (share != null) {
                            share.setVisible(true);
                            delete.setVisible(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Both menu items lead to the same actions as the toolbar icons: a delete confirmation or the
     * edit dialog.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_delete:
                showDeletePopup();
                return true;
            case R.id.action_edit:
                editRoute();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Asks for confirmation first. Only the "si" button goes on to deleteRoute; "no" just cancels
     * the dialog.
     */
    private void showDeletePopup() {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom);
        builder.setTitle(R.string.eliminar_ruta);

        builder.setPositiveButton(R.string.si, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                deleteRoute();
            }
        });

        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * Sends the delete request as JSON with the user id, the device language, the route id and the
     * route's clon value. The reply is used only to hide the progress indicator.
     */
    private void deleteRoute() {
        NewUser user = UserService.getNewUser(getActivity());
        String userId = null;

        if (user != null && user.getId() != null) {
            userId = user.getId();
        }

        if (userId == null) {
            userId = UserService.getNewUser(getActivity()).getId();
        }

        // getLanguage gives the lowercase language code of the default locale, for example "es" on
        // a device set to Spanish.
        Locale locale = Locale.getDefault();
        String lang = locale.getLanguage();

        final JsonObject newJsonObject = new JsonObject();
        try {

            newJsonObject.addProperty("idusuario", userId);
            newJsonObject.addProperty("lang", lang);
            newJsonObject.addProperty("idruta", newRoute.getId());
            newJsonObject.addProperty("clon", newRoute.getClon());

        } catch (JsonIOException e) {
            e.printStackTrace();
        }

        // Shown before the request is queued. Both the success and the failure callbacks dismiss
        // it.
        showProgress();
        Call<JsonObject> call = new RestClient().getApiService().deleteRoute(newJsonObject);

        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                dismissProgress();
                if (response.body() == null) {
                    return;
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
     * Puts the shared toolbar back for other screens: the filter drawable returns, the SOS button
     * follows MyConfig.showSosButton(), and edit and delete are hidden. The edit_iv check skips
     * all of this when the host is not MainActivity.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (edit_iv != null) {
            edit_iv.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.filter_user));
            sos_iv.setVisibility(MyConfig.showSosButton() ? View.VISIBLE : View.INVISIBLE);
            edit_iv.setVisibility(View.GONE);
            delete_iv.setVisibility(View.GONE);
        }
    }

    /**
     * Runs on every return to the screen. It refreshes the favourite icon, the owner icons, the
     * POI list, the stats panel and the map, and it rebinds the click listeners each time.
     */
    @Override
    public void onResume() {

        super.onResume();

        if (getActivity() instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) getActivity();
            mainActivity.tintToolbar();
        }

        // The SOS button is hidden again here, because onPause may have made it visible.
        if (sos_iv != null) {
            sos_iv.setVisibility(View.GONE);
        }

        // A favorito of "0" shows the empty icon and any other non-null value shows the full one.
        // A null value leaves the icon as it is.
        if (newRoute != null) {
            if (newRoute.getFavorito() != null) {
                if (newRoute.getFavorito().equals("0")) {
                    fav_iv.setImageDrawable(getResources().getDrawable(R.drawable.fav));
                } else {
                    fav_iv.setImageDrawable(getResources().getDrawable(R.drawable.fav_full));
                }
            }

            // The same ownership test as in the options menu, applied here to the toolbar icons.
            // It also restores the edit drawable after onPause swapped it out.
            NewUser user = UserService.getNewUser(getActivity());
            String idUsuario = user.getId();
            if (newRoute != null) {
                if (newRoute.getIdusuario() != null) {
                    if (newRoute.getIdusuario().equals(idUsuario)) {
                        if (edit_iv != null) {
                            delete_iv.setVisibility(View.VISIBLE);
                            edit_iv.setVisibility(View.VISIBLE);
                            edit_iv.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.edit));
                        }
                    }
                }
            }

            // The categorized POI list is built only when the route has at least one category.
            if (newRoute.getCategorizedPlacesRoutes() != null) {
                if (newRoute.getCategorizedPlacesRoutes().size() > 0) {
                    refreshCategorizedPois(newRoute.getCategorizedPlacesRoutes());
                }
            }

            // Only the first stats entry is shown. When the route has no stats, or an empty list,
            // the whole vg_data panel is hidden.
            if (newRoute.getRouteStats() != null) {
                if (newRoute.getRouteStats().size() > 0) {
                    NewRouteStats routeStats = newRoute.getRouteStats().get(0);

                    // tv_speed is bound in onCreateView, so this check means the stats views
                    // exist.
                    if (tv_speed != null) {
                        // The slope is cut toward zero: "12.7" is shown as "12 m". The distance
                        // string is shown unchanged, followed by " km".
                        int slope = (int) Double.valueOf(routeStats.getSlope()).doubleValue();
                        tv_slope.setText(slope + " m");
                        tv_distance_traveled.setText(routeStats.getDistance() + " km");

                        // The speeds are cut the same way: "23.9" is shown as "23 km/h".
                        int speedAverage = (int) Double.parseDouble(routeStats.getSpeedAverage());
                        tv_speed_average.setText(speedAverage + " km/h");
                        int speedMax = (int) Double.parseDouble(routeStats.getSpeedMax());
                        tv_speed_max.setText(speedMax + " km/h");

                        // The raw value is shown first and then replaced by the formatted one
                        // whenever it is not null.
                        tv_time.setText(routeStats.getTime());
                        if (routeStats.getTime() != null) {
                            // Time arrives in seconds; show it as hh:mm:ss
                            int time_entero_x_segundos = (int) Float.valueOf(routeStats.getTime()).floatValue();
                            // For example, "3725" seconds gives 3725 / 3600 = 1 hour, (3725 %
                            // 3600) / 60 = 125 / 60 = 2 minutes and 3725 % 60 = 5 seconds. A
                            // fractional input such as "3725.9" is cut to 3725 first.
                            int horas = time_entero_x_segundos / 3600;
                            int minutos = time_entero_x_segundos % 3600 / 60;
                            int segundos = time_entero_x_segundos % 60;

                            // %02d pads each part to two digits, giving "01:02:05" for the example
                            // above. Hours of 100 or more simply print more digits, for example
                            // "100:00:00".
                            String tiempo = String.format("%02d:%02d:%02d", horas, minutos, segundos);

                            tv_time.setText(tiempo);
                        }

                    }
                } else {
                    vg_data.setVisibility(View.GONE);
                }
            } else {
                vg_data.setVisibility(View.GONE);
            }

            if (mNew != null) {
                placeMapFragment.setNewRoute(newRoute);
            } else {
                placeMapFragment.setNewRoute(newRoute);
            }

            // Sets up the map's views with the color that BaseApp.getColor returns for the
            // colorPrimaryDark attribute and the trackColor resource.
            placeMapFragment.setupViews(BaseApp.getColor(getContext(), R.attr.colorPrimaryDark, R.color.trackColor));
        }
        // The icon starts filled when the user's recorded action on this item is a like.
        if (mNew != null && mNew.getUserAction() != null && mNew.getUserAction() == New.Interaccion.like) {
            like_iv.setImageDrawable(getResources().getDrawable(R.drawable.like));
        }


        // Tapping the like count opens the news detail screen and passes both the news item and
        // the route, just as the comment icon does.
        like_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent detailIntent = new Intent(getActivity(), NewDetailActivity.class);
                detailIntent.putExtra("new", mNew);
                detailIntent.putExtra("route", newRoute);

                startActivity(detailIntent);
            }
        });

        // The like icon works as a toggle. An existing like sends "none" and anything else sends
        // "like". The icon and count change only after the server answers, in sendAction.
        like_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mNew.getUserAction() != null && mNew.getUserAction() == New.Interaccion.like) {
                    sendAction(New.Interaccion.none, mNew);
                } else {
                    sendAction(New.Interaccion.like, mNew);
                }
            }
        });

        comment_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent detailIntent = new Intent(getActivity(), NewDetailActivity.class);
                detailIntent.putExtra("new", mNew);
                detailIntent.putExtra("route", newRoute);
                startActivity(detailIntent);
            }
        });

        // Tapping the favourite icon sends the state the route should end up in. A favorito of "0"
        // or null sends true and anything else sends false; for example "1" sends false. The route
        // id goes as "idruta" and the clon value as "idclon".
        fav_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NewUser user = UserService.getNewUser(getActivity());
                String userId = null;

                if (user != null && user.getId() != null) {
                    userId = user.getId();
                }

                if (userId == null) {
                    userId = UserService.getNewUser(getActivity()).getId();
                }
                Locale locale = Locale.getDefault();
                String lang = locale.getLanguage();

                final JsonObject newJsonObject = new JsonObject();
                try {

                    newJsonObject.addProperty("idusuario", userId);
                    newJsonObject.addProperty("lang", lang);
                    newJsonObject.addProperty("idruta", newRoute.getId());

                    if (newRoute.getFavorito() != null) {
                        if (newRoute.getFavorito().equals("0")) {
                            newJsonObject.addProperty("favorito", true);
                        } else {
                            newJsonObject.addProperty("favorito", false);
                        }
                    } else {
                        newJsonObject.addProperty("favorito", true);
                    }

                    newJsonObject.addProperty("idclon", newRoute.getClon());

                } catch (JsonIOException e) {
                    e.printStackTrace();
                }

                // The progress indicator covers the request and is dismissed in both callbacks.
                showProgress();
                Call<JsonObject> call = new RestClient().getApiService().setFavorite(newJsonObject);

                call.enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        dismissProgress();
                        if (response.body() == null) {
                            return;
                        }

                        // The local state and icon flip only after a reply with a body. A null
                        // favorito counts as "0", as it did in the request.
                        if (newRoute.getFavorito() == null) {
                            newRoute.setFavorito("0");
                        }
                        // After the null case is turned into "0", this branch always runs and
                        // flips the value: "0" becomes "1" with the full icon, and any other value
                        // becomes "0" with the empty icon.
                        if (newRoute.getFavorito() != null) {
                            if (newRoute.getFavorito().equals("0")) {
                                newRoute.setFavorito("1");
                                fav_iv.setImageDrawable(getResources().getDrawable(R.drawable.fav_full));
                            } else {
                                newRoute.setFavorito("0");
                                fav_iv.setImageDrawable(getResources().getDrawable(R.drawable.fav));
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        dismissProgress();
                        Log.e("onFailure", t.toString());
                    }
                });
            }
        });


        // Sharing works on the news item, and the button sits in the options card that is visible
        // only when mNew is set.
        share_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                shareItem(mNew);
            }
        });

    }

    /**
     * Shows the route's POI categories as a horizontal list. The adapter, layout manager and
     * divider are set up only on the first call, so repeated onResume passes do not stack extra
     * divider decorations.
     */
    private void refreshCategorizedPois(final ArrayList<NewCategorizedPlacesRoute> categorizedPlacesRoutes) {
        if (rv_values == null) {
            return;
        }
        rv_values.setVisibility(View.VISIBLE);
        if (mAdapter == null) {

            rv_values.setHasFixedSize(true);
            rv_values.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
            rv_values.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.HORIZONTAL, R.drawable.list_divider_white));
            // Tapping a category zooms the map to level 9, draws the route again with id "0", and
            // then draws that category's associated places. Tapping one of those places fetches
            // its details through getPoint, using the route's clon value parsed as an int.
            mAdapter = new NewCategorizedPlacesAdapter(getActivity(), categorizedPlacesRoutes, new ChatItemClickListener() {
                @Override
                public void onItemClick(View v, int position, boolean isLongClick) {

                    List<Punto> associatedPlaces = categorizedPlacesRoutes.get(position).getAssociatedPlaces();
                    placeMapFragment.applyZoom(9);
                    placeMapFragment.showNewPlace(newRoute, null, true, "0", null);
                    placeMapFragment.showNewPlaces(associatedPlaces, false, 0,
                            punto -> getPoint(punto.getId(), Integer.parseInt(newRoute.getClon())));
                }
            });
            rv_values.setAdapter(mAdapter);
        }
    }

    /**
     * Fetches one point's details for the current language and user, then opens them in a
     * PoiFragment. Gson turns the reply body into a Punto, and the bundle carries the POI type's
     * ordinal under "1" and the point under "poi".
     */
    public void getPoint(String idPunto, int clon) {
        Locale locale = Locale.getDefault();
        String lang = locale.getLanguage();
        NewUser user = UserService.getNewUser(getActivity());

        Call<JsonObject> call = new RestClient().getApiService().getPoint(lang, idPunto, user.getId(), "0", "0", clon);
        // The indicator is shown before the call is queued, and each exit path of the callbacks
        // dismisses it, including the early return on an empty body.
        showProgress();

        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.body() == null) {
                    dismissProgress();
                    return;
                }
                // The body is serialized back to a JSON string so that Gson can map it onto Punto.
                String jsonString = response.body().toString();

                Type type = new TypeToken<Punto>() {
                }.getType();
                Punto punto = new Gson().fromJson(jsonString, type);

                Bundle bundle = new Bundle();
                bundle.putInt("1", TypePlace.poi.ordinal());
                bundle.putSerializable("poi", punto);

                PoiFragment poiFragment = new PoiFragment();
                poiFragment.setArguments(bundle);

                // addDetailFragment is handed the fragment, and the indicator is dismissed only
                // after that.
                addDetailFragment(poiFragment);
                dismissProgress();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                dismissProgress();
                Log.e("onFailure", t.toString());
            }
        });
    }

    private void setUpRecyclerView() {

    }

    /**
     * An app-named dialog with the message and an "Ok" button that just closes it. sendAction uses
     * it to show error bodies and failures.
     */
    @Override
    public void showAlert(String message) {
        new android.app.AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom)
                .setTitle(getResources().getString(R.string.app_name))
                .setMessage(message)
                .setPositiveButton("Ok", null)
                .show();
    }

    /**
     * Offers to share the item to another app or to publish it on, or remove it from, the user's
     * wall. The item type decides which id is filled and the others stay empty: "ruta", "punto",
     * "evento" and "viaje" take getIdItem(), "comentario" takes the item's own id as idmuro, and
     * an unknown type leaves all of them empty.
     */
    public void shareItem(final New mNew) {
        String clon = "" + MyConfig.getClon();
        String idClon = mNew.getIdclon();
        String idruta = "", idpunto = "", idevento = "", idviaje = "", idmuro = "";

        if (mNew.getType().equals("ruta")) {
            idruta = mNew.getIdItem();
        } else if (mNew.getType().equals("punto")) {
            idpunto = mNew.getIdItem();
        } else if (mNew.getType().equals("evento")) {
            idevento = mNew.getIdItem();
        } else if (mNew.getType().equals("comentario")) {
            idmuro = mNew.getId();
        } else if (mNew.getType().equals("viaje")) {
            idviaje = mNew.getIdItem();
        }

        // A shared value of "1" means the item is already on the wall. The positive button then
        // removes it; otherwise it opens the publish screen.
        String publicado = mNew.getShared();
        final boolean isPublicado = publicado.equals("1");

        // Final copies, so that the dialog's anonymous listeners can capture the ids.
        final String idMuro = idmuro;
        final String idRuta = idruta;
        final String idViaje = idviaje;
        final String idPunto = idpunto;
        final String idEvento = idevento;

        new android.app.AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom)
                .setTitle(getResources().getString(R.string.app_name))
                .setMessage(R.string.queQuieresHacer)
                .setNegativeButton(getResources().getString(R.string.compartirEnOtraApp), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The shared text is the web slug, or an empty string when the slug is
                        // null or empty.
                        String slug = "";
                        if (mNew.getWebslug() != null && !mNew.getWebslug().equals("")) {
                            slug = mNew.getWebslug();
                        }

                        Intent sharingIntent = new Intent();
                        sharingIntent.setAction(Intent.ACTION_SEND);
                        sharingIntent.putExtra(Intent.EXTRA_TEXT, slug);
                        sharingIntent.setType("text/plain");
                        startActivity(sharingIntent);
                    }
                })
                .setPositiveButton(getResources().getString(isPublicado ? R.string.eliminarMuro : R.string.publicarMuro), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Removal sends deleteShare with the user id, the one filled item id,
                        // empty idgrupo, idquedada and comentario, the language and the item's
                        // clon id. Nothing in the reply is read.
                        if (isPublicado) {
                            if (UserService.getNewUser(getActivity()) != null) {
                                NewUser user = UserService.getNewUser(getActivity());
                                final JsonObject newJsonObject = new JsonObject();
                                String lang = Locale.getDefault().getLanguage();
                                try {
                                    newJsonObject.addProperty("idUser", user.getId());
                                    newJsonObject.addProperty("idruta", idRuta);
                                    newJsonObject.addProperty("idpunto", idPunto);
                                    newJsonObject.addProperty("idevento", idEvento);
                                    newJsonObject.addProperty("idgrupo", "");
                                    newJsonObject.addProperty("idquedada", "");
                                    newJsonObject.addProperty("idviaje", idViaje);
                                    newJsonObject.addProperty("comentario", "");
                                    newJsonObject.addProperty("idmuro", idMuro);
                                    newJsonObject.addProperty("lang", lang);
                                    newJsonObject.addProperty("clon", idClon);
                                } catch (JsonIOException e) {
                                    e.printStackTrace();
                                }
                                Call<JsonObject> call = new RestClient().getApiService().deleteShare(newJsonObject);
                                call.enqueue(new Callback<JsonObject>() {
                                    @Override
                                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                                        if (response.body() == null) {
                                            return;
                                        }
                                    }


                                    @Override
                                    public void onFailure(Call<JsonObject> call, Throwable t) {
                                    }
                                });
                            }
                        } else {
                            // When the item is not yet on the wall, the news item and all five ids
                            // go to PublishActivity, which handles the rest.
                            Intent publishIntent = new Intent(getActivity(), PublishActivity.class);
                            publishIntent.putExtra("new", mNew);
                            publishIntent.putExtra("idPunto", idPunto);
                            publishIntent.putExtra("idRuta", idRuta);
                            publishIntent.putExtra("idEvento", idEvento);
                            publishIntent.putExtra("idMuro", idMuro);
                            publishIntent.putExtra("idviaje", idViaje);

                            startActivity(publishIntent);
                        }

                    }
                })
                .show();
    }

    /**
     * Opens the route edit dialog, filled with the current title and description. The score
     * starts at the route's current level, so the level sent stays unless a score icon is tapped.
     */
    private void editRoute() {
        // A null or empty nivel starts the score at 0, and "3" starts it at 3.
        score = newRoute.getNivel() == null || newRoute.getNivel().isEmpty() ? 0 : Integer.valueOf(newRoute.getNivel());
        // The dialog reuses the route creation layout. Its spinners are only opened from their
        // icons, and the bike label is hidden.
        final ViewGroup viewGroup = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.create_route_dialog, null);

        final Spinner spinner_ground = (Spinner) viewGroup.findViewById(R.id.spinner_ground);
        final Spinner spinner_categories = (Spinner) viewGroup.findViewById(R.id.spinner_categories);
        final View iv_ground = viewGroup.findViewById(R.id.iv_ground);
        final View iv_categories = viewGroup.findViewById(R.id.iv_categories);
        final View bt_add_photo = viewGroup.findViewById(R.id.bt_add_photo);
        final View view_photo = viewGroup.findViewById(R.id.view_photo);
        final TextView tv_bike = (TextView) viewGroup.findViewById(R.id.tv_bike);
        final EditText et_title = (EditText) viewGroup.findViewById(R.id.et_title);
        final EditText et_body = (EditText) viewGroup.findViewById(R.id.et_body);

        et_title.setText(newRoute.getTitle());
        et_body.setText(newRoute.getDescripcion());
        ((CheckBox) viewGroup.findViewById(R.id.cb_is_public)).setChecked(newRoute.getPublico());

        final ImageView iv_preview = (ImageView) viewGroup.findViewById(R.id.iv_preview);

        // The photo button offers camera or gallery, and the result ends up in iv_preview through
        // onActivityResult and loadImage.
        viewGroup.findViewById(R.id.bt_add_photo).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showDialogTakeImage(iv_preview);
                    }
                }
        );
        handleScore(viewGroup);

        // post queues this on the view's UI thread. Each icon then opens its spinner's dropdown,
        // as a tap on the spinner would.
        viewGroup.post(new Runnable() {
            @Override
            public void run() {
                iv_ground.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        spinner_ground.performClick();
                    }
                });
                iv_categories.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        spinner_categories.performClick();
                    }
                });
            }
        });
        tv_bike.setVisibility(View.GONE);

        final int primaryResId = BaseApp.getColor(getContext(), R.attr.colorPrimary, R.color.colorPrimaryDefault);
        // autoDismiss(false) keeps the dialog open when a button is tapped, so both the cancel and
        // the send callbacks dismiss it themselves.
        new MaterialDialog.Builder(getActivity())
                .backgroundColorRes(R.color.white)
                .titleColor(primaryResId)
                .contentColorRes(R.color.grey)
                .widgetColor(primaryResId)
                .title(R.string.create_route)
                .customView(viewGroup, true)
                .autoDismiss(false)
                .negativeText(android.R.string.cancel)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .positiveText(R.string.send)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // The values are read from the dialog's own views at send time. The image
                        // path is the preview's tag set by loadImage, and it stays null when no
                        // image was chosen.
                        String title = ((EditText) viewGroup.findViewById(R.id.et_title)).getText().toString();

                        String body = ((EditText) viewGroup.findViewById(R.id.et_body)).getText().toString();

                        CheckBox cb_is_public = (CheckBox) viewGroup.findViewById(R.id.cb_is_public);
                        boolean isPublic = cb_is_public.isChecked();
                        String imagePath = (String) iv_preview.getTag();
                        dialog.dismiss();
                        editRoute(title, body, imagePath, isPublic);
                    }
                })
                .show();
    }

    /**
     * A small chooser: the positive button opens the camera and the negative button opens the
     * gallery. Both are given the same preview view so that the result can be shown there.
     */
    private void showDialogTakeImage(final ImageView iv_preview) {
        final int primaryResId = BaseApp.getColor(getContext(), R.attr.colorPrimary, R.color.colorPrimaryDefault);

        new MaterialDialog.Builder(getActivity())
                .backgroundColorRes(R.color.white)
                .titleColor(primaryResId)
                .contentColorRes(R.color.grey)
                .widgetColor(primaryResId)
                .cancelable(true)
                .content(R.string.attach_image_from)
                .buttonsGravity(GravityEnum.END)
                .neutralText(android.R.string.cancel)
                .positiveText(R.string.camera)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        launchCamera(iv_preview);
                    }
                })
                .negativeText(R.string.gallery)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        pickImage(iv_preview);
                    }
                })
                .show();
    }

    private void loadImage(ImageView iv_preview, String imagePath) {
        iv_preview.setTag(imagePath);
        Picasso.with(getContext())
                .load("file://" + imagePath)
                .into(iv_preview);
    }

    /**
     * Six icons form a level picker. Tapping icon k sets score to k + 1, colors icons 0 to k with
     * tintOrange and colors the rest grey. For example, tapping iv_score_2 gives score 3, with
     * icons 0 to 2 colored and 3 to 5 grey.
     */
    private void handleScore(ViewGroup viewGroup) {
        final ImageView iv_score_0 = (ImageView) viewGroup.findViewById(R.id.iv_score_0);
        final ImageView iv_score_1 = (ImageView) viewGroup.findViewById(R.id.iv_score_1);
        final ImageView iv_score_2 = (ImageView) viewGroup.findViewById(R.id.iv_score_2);
        final ImageView iv_score_3 = (ImageView) viewGroup.findViewById(R.id.iv_score_3);
        final ImageView iv_score_4 = (ImageView) viewGroup.findViewById(R.id.iv_score_4);
        final ImageView iv_score_5 = (ImageView) viewGroup.findViewById(R.id.iv_score_5);
        iv_score_0.setOnClickListener(new View.OnClickListener() {
                                          @Override
                                          public void onClick(View v) {
                                              score = 1;
                                              tintOrange(iv_score_0);
                                              tintGray(iv_score_1);
                                              tintGray(iv_score_2);
                                              tintGray(iv_score_3);
                                              tintGray(iv_score_4);
                                              tintGray(iv_score_5);
                                          }
                                      }

        );
        iv_score_1.setOnClickListener(new View.OnClickListener() {
                                          @Override
                                          public void onClick(View v) {
                                              score = 2;
                                              tintOrange(iv_score_0);
                                              tintOrange(iv_score_1);
                                              tintGray(iv_score_2);
                                              tintGray(iv_score_3);
                                              tintGray(iv_score_4);
                                              tintGray(iv_score_5);
                                          }
                                      }

        );
        iv_score_2.setOnClickListener(new View.OnClickListener() {
                                          @Override
                                          public void onClick(View v) {
                                              score = 3;
                                              tintOrange(iv_score_0);
                                              tintOrange(iv_score_1);
                                              tintOrange(iv_score_2);
                                              tintGray(iv_score_3);
                                              tintGray(iv_score_4);
                                              tintGray(iv_score_5);
                                          }
                                      }

        );
        iv_score_3.setOnClickListener(new View.OnClickListener() {
                                          @Override
                                          public void onClick(View v) {
                                              score = 4;
                                              tintOrange(iv_score_0);
                                              tintOrange(iv_score_1);
                                              tintOrange(iv_score_2);
                                              tintOrange(iv_score_3);
                                              tintGray(iv_score_4);
                                              tintGray(iv_score_5);
                                          }
                                      }

        );
        iv_score_4.setOnClickListener(new View.OnClickListener() {
                                          @Override
                                          public void onClick(View v) {
                                              score = 5;
                                              tintOrange(iv_score_0);
                                              tintOrange(iv_score_1);
                                              tintOrange(iv_score_2);
                                              tintOrange(iv_score_3);
                                              tintOrange(iv_score_4);
                                              tintGray(iv_score_5);
                                          }
                                      }

        );
        iv_score_5.setOnClickListener(new View.OnClickListener() {
                                          @Override
                                          public void onClick(View v) {
                                              score = 6;
                                              tintOrange(iv_score_0);
                                              tintOrange(iv_score_1);
                                              tintOrange(iv_score_2);
                                              tintOrange(iv_score_3);
                                              tintOrange(iv_score_4);
                                              tintOrange(iv_score_5);
                                          }
                                      }

        );
    }

    /**
     * SRC_ATOP recolors only the icon's opaque pixels, so its shape stays and just the color
     * changes.
     */
    private void tintGray(ImageView imageView) {
        imageView.setColorFilter(grey_semi_translucent, PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * The color comes from BaseApp.getColor with the colorPrimary attribute and
     * grey_semi_translucent as arguments.
     */
    private void tintOrange(ImageView imageView) {
        imageView.setColorFilter(BaseApp.getColor(getContext(), R.attr.colorPrimary, R.color.grey_semi_translucent), PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * The preview waiting for an image. It is kept in a field because onActivityResult only
     * receives the request code and the data.
     */
    private ImageView iv_preview2;
    /**
     * Where the camera is told to write. It is used when the camera result arrives without a Uri.
     */
    private String currentPhotoPath;
    /**
     * These two codes tell the camera and gallery results apart in onActivityResult.
     */
    private int REQUEST_TAKE_PHOTO = 5123;
    private int REQUEST_PICK_PHOTO = 5124;

    /**
     * The camera writes into a file of our own (its path kept for onActivityResult). Without the
     * camera and storage permissions they are requested and the camera is not opened.
     */
    private void launchCamera(ImageView iv_preview) {
        // Stored before the permission check, so the preview target is set even when the method
        // returns early to ask for permissions.
        iv_preview2 = iv_preview;
        // If either permission is missing, both are requested together and this call ends without
        // opening the camera.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED
                || ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 730);
            return;
        }
        try {
            // createTempFile gives a unique name that starts with "JPEG_" and ends in ".jpg",
            // inside the app's external Pictures directory.
            File photoFile = File.createTempFile("JPEG_", ".jpg", getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES));
            currentPhotoPath = photoFile.getAbsolutePath();
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The camera gets a FileProvider content Uri for that file rather than a raw path, and
            // the absolute path is kept for the result.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getActivity(), "com.quamefen.mm93.fileprovider", photoFile));
            startActivityForResult(intent, REQUEST_TAKE_PHOTO);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void pickImage(ImageView iv_preview) {
        iv_preview2 = iv_preview;
        // The gallery needs read permission only. When it is missing, the permission is requested
        // and the picker is not opened on this call.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 730);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, REQUEST_PICK_PHOTO);
    }

    /**
     * A returned Uri gives the picked or taken image; a camera that returns none wrote into
     * currentPhotoPath. loadImage puts the path on the dialog's preview.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results, and results that arrive with no preview to fill, are ignored.
        if (resultCode != Activity.RESULT_OK || iv_preview2 == null) return;
        // A Uri in the result is turned into a path through FilePath.getPath, for either request.
        // A camera result without a Uri falls back to the file that was prepared earlier.
        if ((requestCode == REQUEST_PICK_PHOTO || requestCode == REQUEST_TAKE_PHOTO) && data != null && data.getData() != null) {
            loadImage(iv_preview2, FilePath.getPath(getActivity(), data.getData()));
        } else if (requestCode == REQUEST_TAKE_PHOTO) {
            loadImage(iv_preview2, currentPhotoPath);
        }
    }


    /**
     * Sends the edit as a multipart request made of text/plain parts for the route id, user id,
     * title, body, language, clon, public flag, level and an empty category, plus the optional
     * image. On success the local route takes the new values.
     */
    private void editRoute(String title, String body, String imagePath, boolean isPublic) {

        final Gson gson = new Gson();
        final NewUser user = UserService.getNewUser(getActivity());

        RequestBody idruta = RequestBody.create(MediaType.parse("text/plain"), newRoute.getId());
        RequestBody idusuario = RequestBody.create(MediaType.parse("text/plain"), user.getId());
        RequestBody idnombre = RequestBody.create(MediaType.parse("text/plain"), title);
        RequestBody idComentario = RequestBody.create(MediaType.parse("text/plain"), body);
        // The level is sent as text, for example score 4 becomes "4".
        RequestBody nivel = RequestBody.create(MediaType.parse("text/plain"), score + "");
        RequestBody categoria = RequestBody.create(MediaType.parse("text/plain"), "");
        Locale locale = Locale.getDefault();
        String lang = locale.getLanguage();

        // Gson writes the boolean as a JSON literal, so the public part is "true" or "false".
        String json = gson.toJson(isPublic);
        RequestBody publico = RequestBody.create(MediaType.parse("text/plain"), json);
        RequestBody idLang = RequestBody.create(MediaType.parse("text/plain"), lang);
        String clon = newRoute.getClon();
        final RequestBody idClon = RequestBody.create(MediaType.parse("text/plain"), clon);

        HashMap<String, RequestBody> map = new HashMap<>();


        if (!TextUtils.isEmpty(imagePath)) {
            File file = new File(imagePath);
            // The media type is guessed from the file extension, for example ".jpg" gives
            // "image/jpeg". An unknown extension gives null, and the part is then created without
            // a media type.
            String mimeType = URLConnection.guessContentTypeFromName(imagePath);
            RequestBody requestBody = RequestBody.create(mimeType != null ? MediaType.parse(mimeType) : null, file);
            // The map key carries the multipart part name and its file name
            map.put("file\"; filename=\"" + "image", requestBody);
        }

        showProgress();
        Call<JsonObject> call = new RestClient().getApiService().editRoute(idusuario, idruta, idnombre, idComentario, idLang, idClon, publico, nivel, categoria, map);

        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                dismissProgress();
                // For an error reply, the "Message" field of the error body is shown as a toast.
                // Reading or parsing failures are only printed.
                if (response.body() == null) {
                    try {
                        String jsonString = response.errorBody().string();
                        JSONObject jsonObject = new JSONObject(jsonString);
                        String errorMsg = jsonObject.getString("Message");
                        Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_SHORT).show();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    return;
                }
                if (response.body() != null) {
                    try {
                        // The reply's "foto" string is parsed into an ImagenRuta and added at
                        // index 0, so the newest photo comes first. If "foto" is missing, the
                        // JSONException skips only this step and the updates below still run.
                        JSONObject obj = new JSONObject(response.body().toString());
                        String fotoString = obj.getString("foto");

                        Type type = new TypeToken<Ruta.ImagenRuta>() {
                        }.getType();

                        Ruta.ImagenRuta ruta = new Gson().fromJson(fotoString, type);

                        if (ruta != null) {
                            ArrayList<Ruta.ImagenRuta> newFotos = newRoute.getFotosObjects();
                            newFotos.add(0, ruta);
                            newRoute.setFotos(newFotos);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // The local route takes the values that were sent, not values read back from
                    // the server.
                    newRoute.setNombre(title);
                    newRoute.setDescripcion(body);
                    newRoute.setNivel(score + "");

                    // Records in the default preferences that a route was edited. commit writes it
                    // synchronously.
                    final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
                    editor.putBoolean("routeEdited", true);
                    editor.commit();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                dismissProgress();
                Toast.makeText(getActivity(), t.toString(), Toast.LENGTH_SHORT).show();
                Log.e("onFailure", t.toString());
            }
        });
    }

    /**
     * Posts a like action for the news item. The item type picks which id field is filled, as in
     * shareItem, and accion is 1 for like, 2 for unlike and 0 for anything else, so the like
     * icon's "none" sends 0.
     */
    public void sendAction(New.Interaccion interaccion, final New newItem) {
        final NewUser user = UserService.getNewUser(getActivity());
        String idRuta = "", idPunto = "", idEvento = "", idViaje = "", idMuro = "";
        if (newItem.getType().equals("ruta")) {
            idRuta = newItem.getIdItem();
        } else if (newItem.getType().equals("punto")) {
            idPunto = newItem.getIdItem();
        } else if (newItem.getType().equals("evento")) {
            idEvento = newItem.getIdItem();
        } else if (newItem.getType().equals("viaje")) {
            idViaje = newItem.getIdItem();
        } else if (newItem.getType().equals("comentario")) {
            idMuro = newItem.getId();
        }

        // For example, removing an existing like passes none, which leaves accion at 0.
        int accion = 0;
        if (interaccion == New.Interaccion.like) {
            accion = 1;
        } else if (interaccion == New.Interaccion.unlike) {
            accion = 2;
        }

        final JsonObject newJsonObject = new JsonObject();
        Locale locale = Locale.getDefault();
        String lang = locale.getLanguage();

        try {
            newJsonObject.addProperty("idUser", user.getId());
            newJsonObject.addProperty("idruta", idRuta);
            newJsonObject.addProperty("idpunto", idPunto);
            newJsonObject.addProperty("idevento", idEvento);
            newJsonObject.addProperty("idviaje", idViaje);
            newJsonObject.addProperty("accion", accion);
            newJsonObject.addProperty("lang", lang);
            newJsonObject.addProperty("clon", newItem.getIdclon());
            newJsonObject.addProperty("idmuro", idMuro);
        } catch (JsonIOException e) {
            e.printStackTrace();
        }

        showProgress();
        Call<JsonObject> call = new RestClient().getApiService().sendAction(newJsonObject);

        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                dismissProgress();
                // For an error reply, the raw error body text is shown in an alert.
                if (response.body() == null) {
                    try {
                        showAlert(response.errorBody().string());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    return;
                }

                if (response.body() != null) {
                    final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
                    // The flag and the broadcast ask the news list to reload.
                    editor.putBoolean("refreshNews", true);
                    editor.commit();
                    androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("refreshNews"));
                }
                // The icon and count flip based on the mNew field, not on newItem, which is the
                // same object when the call comes from the like icon. For example, 7 likes with an
                // existing like become 6 with the empty icon, and without a like they become 8
                // with the filled icon.
                if (mNew.getUserAction() != null && mNew.getUserAction() == New.Interaccion.like) {
                    like_iv.setImageDrawable(getResources().getDrawable(R.drawable.like_unchecked));
                    mNew.setUserAction(New.Interaccion.none);
                    int likes = mNew.getLikes() - 1;
                    mNew.setLikes(likes);
                    like_tv.setText("" + likes);
                } else {

                    like_iv.setImageDrawable(getResources().getDrawable(R.drawable.like));
                    mNew.setUserAction(New.Interaccion.like);
                    int likes = mNew.getLikes() + 1;
                    mNew.setLikes(likes);
                    like_tv.setText("" + likes);
                }
            }

            // Network failures are logged and also shown to the user through showAlert.
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                dismissProgress();
                Log.e("onFailure", t.toString());
                showAlert(t.toString());
            }
        });
    }
}
