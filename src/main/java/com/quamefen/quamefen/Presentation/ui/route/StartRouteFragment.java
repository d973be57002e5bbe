/*
 * Records a GPS track with RxGpsService, shows live figures and the path on a child
 * PlaceMapFragment, and uploads the result. The play, stop and auto/manual controls and the
 * service's listener all lead to startLocationService, continueRoute and
 * stopListenForLocationUpdates, which start the service, subscribe to its stats stream and pause
 * its chronometer. Each stats emission is converted to the domain RouteStats and LatLong lists,
 * stored in routeStats and waypoints, formatted by refreshDashboard and pushed through
 * populateDashboard, which writes the views and redraws the thinned path. Those two fields are the
 * shared state that isThereDataToSend, the dialogs and saving read. Saving either posts stats for
 * a followed route or, after a form dialog, creates a new route with an optional photo. Place
 * categories near the user, meeting participants' positions and an emergency location-and-call
 * sheet are fetched alongside.
 */
package com.quamefen.quamefen.Presentation.ui.route;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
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
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.miguelbcr.io.rx_gps_service.lib.RxGpsService;
import com.miguelbcr.io.rx_gps_service.lib.entities.PermissionDeniedException;
import com.quamefen.quamefen.Data.QuironRestClient;
import com.quamefen.quamefen.Data.RestClient;
import com.quamefen.quamefen.Data.UserService;
import com.quamefen.quamefen.Domain.Bike;
import com.quamefen.quamefen.Domain.LatLong;
import com.quamefen.quamefen.Domain.Meeting;
import com.quamefen.quamefen.Domain.NewCategorizedPlacesRoute;
import com.quamefen.quamefen.Domain.NewRouteStats;
import com.quamefen.quamefen.Domain.NewUser;
import com.quamefen.quamefen.Domain.Punto;
import com.quamefen.quamefen.Domain.Route;
import com.quamefen.quamefen.Domain.RouteStats;
import com.quamefen.quamefen.Domain.RouteStatsFormatted;
import com.quamefen.quamefen.Domain.Ruta;
import com.quamefen.quamefen.Domain.TypePlace;
import com.quamefen.quamefen.Domain.UserLoc;
import com.quamefen.quamefen.Presentation.ui.MainActivity;
import com.quamefen.quamefen.Presentation.ui.chats.ChatItemClickListener;
import com.quamefen.quamefen.Presentation.ui.dashboard.PlaceMapFragment;
import com.quamefen.quamefen.Presentation.ui.news.PublishActivity;
import com.quamefen.quamefen.Presentation.ui.poi.PoiFragment;
import com.quamefen.quamefen.Presentation.ui.utilities.BaseApp;
import com.quamefen.quamefen.Presentation.ui.utilities.BaseFragment;
import com.quamefen.quamefen.Presentation.ui.utilities.FilePath;
import com.quamefen.quamefen.Presentation.ui.utilities.MyConfig;
import com.quamefen.quamefen.Presentation.ui.utilities.helpers.BitmapHelper;
import com.quamefen.quamefen.Presentation.ui.utilities.recyclerview_adapter.decorators.DividerItemDecoration;
import com.quamefen.quamefen.R;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class StartRouteFragment extends BaseFragment {

  /**
   * Argument key read in onCreateView; when the boolean stored under it is true, the screen calls
   * resetMap(true) before fetching places, stopping any running GPS service and clearing its track
   * and dashboard.
   */
  public static final String ARG_DELETE_PREVIOUS_STARTED_ROUTE = "1";


  private Switch switchAutoManual;
  protected TextView tv_speed;
  protected TextView tv_speed_min_title;
  protected TextView tv_speed_min;
  protected TextView tv_speed_max;
  protected TextView tv_speed_average;
  protected TextView tv_time;
  protected TextView tv_distance_traveled;
  protected TextView tv_slope;
  protected ImageView fab_lock;
  protected View content_map;
  protected View vg_velocity_stats;
  protected View vg_velocity_current;
  protected RecyclerView rv_values;


  protected View vg_separator_stop;
  protected ImageView ib_stop;
  protected ImageView ib_play;
  private MaterialDialog dialogSwitchOff;
  private MaterialDialog dialogSwitchOn;
  private MaterialDialog dialogSwitchOnTrekking;

  protected View vg_screen_lock;
  protected View ib_menu;
  protected TextView layers_tv;

  private MaterialDialog dialogStop;
  private MaterialDialog dialogDelete;
  private MaterialDialog dialogDataPendingToSendWhenExit;
  private MaterialDialog dialogDataPendingToSend;
  private MaterialDialog dialogNotDataEnoughToSend;


  /**
   * Track points in domain form. Each stats emission replaces the list wholesale, drawUserPath
   * then thins it in place, and resetMap and prepareLocationService reset it to empty. Together
   * with routeStats it decides isThereDataToSend.
   */
  private List<LatLong> waypoints;

  /**
   * Latest stats with speeds still in m/s; they become km/h only when formatted or uploaded.
   * onCreateView seeds it with zeros, so it is non-null from then on.
   */
  private RouteStats routeStats;
  /**
   * Last known position for the marker and for the places query; (0,0) means no position, as
   * isEmptyLatLong treats it.
   */
  private LatLong lastLatLong;
  private String lastDistanceFormatted;

  /**
   * Subscription to the service's stats stream. It must be set back to null whenever it is
   * dropped, because startListenForLocationUpdates only subscribes while it is null.
   */
  private Subscription subscription;
  /**
   * Subscription that feeds the views; populateDashboard replaces it on every call and
   * stopListenForLocationUpdates drops it.
   */
  private Subscription subscriptionDashboard;

  private boolean isCycling = true;
  /**
   * -1 until a sport is chosen, then 1, 2 or 3. Value 2 switches startLocationService to slower
   * thresholds and the dashboard's third figure to minutes per km; 2 and 3 both relabel that
   * figure.
   */
  private int sportSelected = -1;

  protected ImageView iv_preview2;
  /**
   * Request codes for startActivityForResult, matched again in onActivityResult.
   */
  private int REQUEST_TAKE_PHOTO = 5123;
  private int REQUEST_PICK_PHOTO = 5124;
  /**
   * True while no route is being followed; decides whether saving creates a new route or posts
   * stats for newRoute. onCreateView sets it false only when newRoute is non-null, so
   * sendRouteStats can rely on newRoute.
   */
  private boolean isCreatingRoute;
  private BitmapHelper bitmapHelper;

  private boolean deletePreviousRouteIfStarted;
  /**
   * When false, the switch listener skips its explanatory dialog once; the listener sets it back
   * to true itself, so resetMap clears it around a programmatic setChecked.
   */
  private boolean showSwitchDialogs;
  private PlaceMapFragment placeMapFragment;

  private Ruta newRoute;
  private Meeting meeting;
  private Route route;
  private Bike bikeSelected;
  /**
   * Difficulty chosen in the save form: 0 when no star is tapped, otherwise 1 to 6 from
   * handleScore.
   */
  private int score;
  /**
   * Set in onCreateView; populateDashboard only clears it once a location with coordinates
   * arrives.
   */
  private boolean forceRefreshCategorizedPois;

  /**
   * Last formatted values the dashboard received; createRoute reads its slope text when routeStats
   * reports a slope of 0.0.
   */
  private RouteStatsFormatted routeStatsFormatted;

  private RecyclerView.Adapter mAdapter;

  /**
   * Swaps in a new subscription so only one source updates the views at a time. Items are
   * delivered on the main thread; each one writes the text views, records a location that has
   * coordinates and redraws the path.
   */
  public void populateDashboard(Observable<RouteStatsFormatted> updates) {
    unsubscribeDashboard();

    subscriptionDashboard = updates.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
        .doOnError((e) -> e.printStackTrace())
        .subscribe((RouteStatsFormatted formatted) -> {
          this.routeStatsFormatted = formatted;
          if (tv_speed != null) {
            try {
              // Shows whole units: "18.0 km/h" splits to "18.0", truncates to 18 and displays
              // "18". Text that does not parse is shown as it came.
              String velocidad = "" + (int) Double.parseDouble(formatted.getSpeed().split(" ")[0]);
              tv_speed.setText(velocidad);
            } catch (Exception e) {
              tv_speed.setText(formatted.getSpeed());
            }

            tv_distance_traveled.setText(formatted.getDistance());

            tv_time.setText(formatted.getTime());
            tv_slope.setText(formatted.getSlope());

            try {
              String velocidadMedia = formatted.getSpeedAverage().split(" ")[0];
              // Keeps the unit: "12.6 km/h" becomes "12 km/h". Text with no space throws on index
              // 1 and falls back to the raw string.
              velocidadMedia = (int) Double.parseDouble(velocidadMedia) + " " + formatted.getSpeedAverage().split(" ")[1];
              tv_speed_average.setText(velocidadMedia);
            } catch (Exception e) {
              tv_speed_average.setText(formatted.getSpeedAverage());
            }
            try {
              String velocidadMax = formatted.getSpeedMax().split(" ")[0];
              velocidadMax = (int) Double.parseDouble(velocidadMax) + " " + formatted.getSpeedMax().split(" ")[1];
              tv_speed_max.setText(velocidadMax);
            } catch (Exception e) {
              tv_speed_max.setText(formatted.getSpeedMax());
            }
            if (routeStats != null) {
              // Sports 2 and 3 relabel the third figure; other values, including -1, keep the
              // minimum speed.
              if (sportSelected != 2 && sportSelected != 3) {
                tv_speed_min_title.setText(R.string.speed_min);
                tv_speed_min.setText(formatted.getSpeedMin());
              } else {
                tv_speed_min_title.setText("Media:");
                long distancia = (this.routeStats.getDistance() / 1000);
                long tiempo = this.routeStats.getTime() / 60;
                if (distancia == 0) {
                  if (sportSelected == 2) {
                    tv_speed_min.setText("- min/km");
                  } else {
                    tv_speed_min.setText("- km/h");
                  }
                } else {
                  // Whole minutes divided by whole km from routeStats: 1800 s and 5200 m give 30 /
                  // 5 = 6 min/km. Under 1000 m the divisor is 0, so the branch above shows a dash
                  // instead of dividing.
                  long calculo = tiempo / distancia;
                  if (sportSelected == 2) {
                    tv_speed_min.setText(String.valueOf(calculo) + " min/km");
                  } else {
                    tv_speed_min.setText(formatted.getSpeedMin());
                  }

                }
              }
            }

          }

          // A null or (0,0) location means no fix, so the previous position is kept; the zero
          // default pushed from onCreateView takes this path.
          if (!isEmptyLatLong(formatted.getCurrentLocation())) {
            this.lastLatLong = formatted.getCurrentLocation();
            this.lastDistanceFormatted = formatted.getDistance();

            // True for the first four points and whenever the count is a multiple of 50, such as
            // 50 or 100; PlaceMapFragment receives it as a flag alongside the position.
            final boolean isAddingFirstPoints = (waypoints != null && (waypoints.size() < 5 || waypoints.size() % 50 == 0));
            placeMapFragment.updateUserLocation(lastLatLong, lastDistanceFormatted, isAddingFirstPoints);

            if (!isEmptyLatLong(lastLatLong)) {
              if (forceRefreshCategorizedPois || formatted.isStageDistanceReached()) {
                forceRefreshCategorizedPois = false;
              }
            }
          }
          // Runs for every item, so each stats update redraws the thinned path even when no
          // location came with it.
          drawUserPath(true);
        });
  }

  /**
   * Turns raw m/s stats into the text populateDashboard expects and feeds them to it as a one-item
   * stream.
   */
  public void refreshDashboard(RouteStats routeStat, List<LatLong> waypointsL) {
    String speed = "";
    String speedAverage = "";
    String speedMax = "";
    String speedMin = "";
    // m/s to km/h: 5 m/s gives 18.0 km/h.
    float speedReal = routeStat.getSpeed() * 3.6f;
    Math.round(speedReal);
    speed = speedReal + " km/h";
    speedAverage = routeStat.getSpeedAverage() * 3.6f + " km/h";
    speedMax = routeStat.getSpeedMax() * 3.6f + " km/h";
    speedMin = routeStat.getSpeedMin() * 3.6f + " km/h";

    // Splits seconds into h:mm:ss: 3725 s gives 1 h with 125 s left, then 2 min and 5 s, formatted
    // as "1:02:05". Hours are not padded.
    long segundos = routeStat.getTime();
    int horas = (int) (segundos / 3600);
    segundos = segundos - (horas * 3600);
    int minutes = (int) segundos / 60;
    int seconds = (int) (segundos - (minutes * (long) 60));
    if (seconds < 0) {
      seconds = 0;
    }
    String time = String.format("%01d:%02d:%02d", horas, minutes, seconds);
    String meters = getResources().getString(R.string.m);
    String km = getResources().getString(R.string.km);
    float distanceR = routeStat.getDistance();
    String distance = "0 " + meters;
    // Below 1000 m the distance is shown in whole metres, for example "850 m". Otherwise it is
    // shown in kilometres with two decimals and a comma: 12345 m gives "12,35" followed by the km
    // label.
    if (distanceR < 1000) {
      distance = String.valueOf(Math.round(distanceR)) + " " + meters;
    } else {
      distanceR = distanceR / 1000;
      distance = String.format("%.2f", distanceR).replace(".", ",") + " " + km;
    }

    populateDashboard(Observable.just(
        new RouteStatsFormatted(
            time, distance, speed, speedAverage, speedMax, speedMin,
            "", routeStat.getSlope() + " m", routeStat.getCurrentLocation(), true)));
  }

  /**
   * Builds the screen in a fixed order: resolve the route, inflate and bind views, attach the map
   * child, seed the dashboard, build dialogs and the list, then wire play and stop. The dialogs
   * must exist before any click handler can show them.
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    this.bitmapHelper = new BitmapHelper();
    isCreatingRoute = true;
    if (getArguments() != null) {
      deletePreviousRouteIfStarted = getArguments().getBoolean(ARG_DELETE_PREVIOUS_STARTED_ROUTE, false);
      this.meeting = (Meeting) getArguments().getSerializable("meeting");
      this.newRoute = (Ruta) getArguments().getSerializable("route");
    }
    // Without a meeting, the route stored by UserService replaces any route from the arguments;
    // with a meeting, that meeting's route wins when it has one.
    if (meeting == null) {
      newRoute = UserService.getRouteForView(getActivity());
    } else {
      if (meeting.getRuta() != null) {
        newRoute = meeting.getRuta();
      }
    }

    if (newRoute != null)
      isCreatingRoute = false;

    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
    isCycling = pref.getBoolean("isCycling", true);
    View view = inflater.inflate(R.layout.start_route_fragment, container, false);

    this.content_map = view.findViewById(R.id.content_map);
    this.vg_velocity_stats = view.findViewById(R.id.vg_velocity_stats);
    this.vg_velocity_current = view.findViewById(R.id.vg_velocity_current);
    this.fab_lock = (ImageView) view.findViewById(R.id.fab_lock);

    this.ib_play = (ImageView) view.findViewById(R.id.ib_play);
    this.ib_stop = (ImageView) view.findViewById(R.id.ib_stop);

    this.rv_values = (RecyclerView) view.findViewById(R.id.rv_values);
    this.tv_time = view.findViewById(R.id.tv_time);
    this.tv_distance_traveled = view.findViewById(R.id.tv_distance_traveled);
    this.tv_speed = view.findViewById(R.id.tv_speed);
    this.tv_speed_max = view.findViewById(R.id.tv_speed_max);
    this.tv_speed_min = view.findViewById(R.id.tv_speed_min);
    this.tv_speed_min_title = view.findViewById(R.id.tv_speed_min_title);
    this.vg_screen_lock = view.findViewById(R.id.vg_screen_lock);
    this.tv_speed_average = view.findViewById(R.id.tv_speed_average);
    this.tv_slope = view.findViewById(R.id.tv_slope);

    this.switchAutoManual = (Switch) view.findViewById(R.id.switchAutoManual);

    layers_tv = (TextView) view.findViewById(R.id.layers_tv);
    // Lets the user switch the child map between normal, satellite and hybrid tiles through the
    // dialog's three buttons.
    layers_tv.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom);
            builder.setTitle("");
            builder.setPositiveButton(R.string.map_standard,
                new DialogInterface.OnClickListener() {
                  public void onClick(
                      DialogInterface dialog,
                      int which) {
                    placeMapFragment.googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                  }
                });

            builder.setNegativeButton(R.string.map_satellite,
                new DialogInterface.OnClickListener() {
                  public void onClick(
                      DialogInterface dialog,
                      int which) {
                    placeMapFragment.googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                  }
                });

            builder.setNeutralButton(R.string.map_hybrid,
                new DialogInterface.OnClickListener() {
                  public void onClick(
                      DialogInterface dialog,
                      int which) {
                    placeMapFragment.googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                  }
                });
            builder.show();


          }
        });

    forceRefreshCategorizedPois = true;

    // Zeroed stats and an empty track are set before the map child and the first dashboard item,
    // since populateDashboard and drawUserPath read them.
    this.routeStats = new RouteStats(0, 0, 0f, 0f, 0f, 0f, new LatLong(0.0, 0.0), false);
    this.waypoints = new ArrayList<>();

    this.showSwitchDialogs = true;

    // The route being followed, if any, is handed to the map child before replaceFragment puts it
    // into map_fragment.
    this.placeMapFragment = PlaceMapFragment.getInstance();
    placeMapFragment.setupViews(R.color.trackColor);
    if (this.newRoute != null) {
      placeMapFragment.setNewRoute(this.newRoute);
    }
    replaceFragment(R.id.map_fragment, this.placeMapFragment);

    // set default values
    populateDashboard(
        Observable.just(
            new RouteStatsFormatted(
                "00:00:00", "0 m", "0", "0 km/h", "0 km/h", "0 km/h",
                "0", "0 m", new LatLong(0.0, 0.0, 0.0f), false)));

    setupDialogs();

    setUpRecyclerView();

    setupLockScreen();

    this.vg_velocity_stats.setVisibility(View.GONE);
    this.vg_velocity_current.setVisibility(View.VISIBLE);
    this.rv_values.setVisibility(View.GONE);
    ib_play.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Play requires both location permissions. With the service running it toggles between
        // pausing and resuming. Without it, a fresh recording starts unless an unsaved track
        // exists, in which case the pending-data dialog offers to save it or discard it.
        if ((ContextCompat.checkSelfPermission(getActivity(),
            Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
            && ContextCompat.checkSelfPermission(getActivity(),
            Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
          if (isGpsTrackerServiceStarted()) {
            if (isChronoPlaying()) {
              stopListenForLocationUpdates();
            } else {
              placeMapFragment.resetLastIndexRoute();
              continueRoute();
            }
          } else {
            if (!isThereDataToSend()) {
              placeMapFragment.resetLastIndexRoute();
              startLocationService(false);
            } else {
              dialogDataPendingToSend.show();
            }
          }
        } else {
          // When Android asks for a rationale for either permission, the explanation dialog
          // requests with code 43211, otherwise with code 4321; both go through
          // requestLocationPermission.
          if (shouldShowRequestPermissionRationale(
              android.Manifest.permission.ACCESS_FINE_LOCATION)) {
            requestLocationPermission(43211);
          } else if (shouldShowRequestPermissionRationale(
              android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
            requestLocationPermission(43211);

          } else {
            requestLocationPermission(4321);
          }

        }
      }
    });
    // Stop pauses first, then asks whether to save, continue or delete; it also turns the
    // service's auto mode off, which the continue button restores from the switch.
    ib_stop.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        stopListenForLocationUpdates();
        dialogStop.show();
        setNavigationModeAuto(false);
      }
    });

    if (deletePreviousRouteIfStarted) {
      resetMap(true);
    }

    // May run while sportSelected is still -1, in which case sport "1" is queried; obtenerDeporte
    // queries again once a sport is known.
    getCategorizedPlaces();

    return view;
  }

  /**
   * Explains the need for location access, then requests only ACCESS_FINE_LOCATION with the given
   * code when the user taps OK. The result goes to the activity, since
   * ActivityCompat.requestPermissions is called on it.
   */
  private void requestLocationPermission(int request) {
    new android.app.AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom)
        .setTitle(getResources().getString(R.string.app_name))
        .setMessage(R.string.permiso_ubicacion).setPositiveButton("OK",
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface arg0, int arg1) {
            ActivityCompat.requestPermissions(
                getActivity(),
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                request);
          }
        }).show();
  }

  /**
   * Enables the options menu that carries the call action and triggers sport setup.
   * placeMapFragment is assigned in onCreateView, which runs after onCreate, so the recolouring
   * here applies only when the field already holds an instance.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setHasOptionsMenu(true);
    if (placeMapFragment != null) {
      placeMapFragment.setupViews(BaseApp.getColor(getContext(), R.attr.colorPrimaryDark, R.color.trackColor));
    }
  }

  /**
   * Clears the child back stack entirely before replacing, so the container ends up with only this
   * fragment, tagged with its simple class name.
   */
  protected void replaceFragment(int resId, Fragment fragment) {
    FragmentManager childFragmentManager = getChildFragmentManager();
    childFragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    childFragmentManager.beginTransaction().replace(resId, fragment, fragment.getClass().getSimpleName()).commit();
  }

  /**
   * Reports this user's position to the meeting and draws the participants the server returns.
   * meeting must be non-null; every caller shown checks it. A null or empty body draws nothing.
   */
  public void updateUsersLocations() {
    // default position when no location is known yet
    double latActual = lastLatLong != null ? lastLatLong.getLatitude() : 39.65350;
    double longActual = lastLatLong != null ? lastLatLong.getLongitude() : 2.834470;

    NewUser user = UserService.getNewUser(getActivity());
    JsonObject jsonObj = new JsonObject();
    final String lang = Locale.getDefault().getLanguage();
    try {
      jsonObj.addProperty("idUser", user.getId());
      jsonObj.addProperty("idquedada", meeting.getId());
      jsonObj.addProperty("lat", latActual);
      jsonObj.addProperty("lon", longActual);
      jsonObj.addProperty("lang", lang);
      jsonObj.addProperty("clon", 19);
    } catch (JsonIOException e) {
      e.printStackTrace();
    }

    // The progress indicator shown here is dismissed in both callbacks.
    showProgress();
    Call<JsonArray> call = new RestClient().getApiService().updateLocation(jsonObj);
    call.enqueue(new Callback<JsonArray>() {
      @Override
      public void onResponse(Call<JsonArray> call, Response<JsonArray> response) {
        dismissProgress();
        if (response.body() == null) {

        } else {
          String json = response.body().toString();

          Type type = new TypeToken<List<UserLoc>>() {
          }.getType();
          ArrayList<UserLoc> placesRoute = new Gson().fromJson(json, type);

          if (placesRoute != null) {
            if (placesRoute.size() > 0) {
              placeMapFragment.showUsersPoints(placesRoute, false, 0, (usuario) -> {

              });
            }
          }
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
   * Coming back to the screen resubscribes to a running service whose chrono is not paused and
   * redraws the path gathered meanwhile. In a meeting it also refreshes the other participants.
   */
  @Override
  public void onResume() {
    super.onResume();

    if (isChronoPlaying()) {
      continueRoute();
    }
    drawUserPathWithDelay(true);

    if (meeting != null) {
      updateUsersLocations();
    }
  }

  /**
   * Redraws the stored path as the fragment becomes visible; drawUserPathWithDelay acts only when
   * the GPS service exists.
   */
  @Override
  public void onStart() {
    super.onStart();
    isGpsTrackerServiceStarted();
    getActivity().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        drawUserPathWithDelay(true);
      }
    });
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  /**
   * Drops both subscriptions so neither stream calls into a destroyed fragment; the GPS service
   * itself is not stopped here.
   */
  @Override
  public void onDestroy() {
    unsubscribe();
    unsubscribeDashboard();
    super.onDestroy();
  }

  /**
   * Handles back. Any elapsed time or unsaved track asks for confirmation to delete. Otherwise
   * tracking stops, the activity finishes and the stored route is cleared. The result is false in
   * every branch.
   */
  public boolean doBack() {
    if (this.routeStats != null && routeStats.getTime() > 0) {
      dialogDelete.show();
    } else {
      if (isThereDataToSend()) {
        dialogDelete.show();
      } else {
        stopListenForLocationUpdates();
        getActivity().finish();
        UserService.setRouteForView(getActivity(), null);
      }
    }
    return false;
  }

  /**
   * Menu from onCreateOptionsMenu, kept so a later sport choice can pass it to
   * setupSwitchAutoManual.
   */
  private Menu menu;

  /**
   * menu is stored before initOptions because the sport prompt it may open reaches
   * setupSwitchAutoManual(menu) later.
   */
  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.menu_route_start, menu);
    this.menu = menu;
    initOptions();
    super.onCreateOptionsMenu(menu, inflater);
  }

  /**
   * When the sport comes from the route, obtenerDeporte sets it at once and this runs
   * setupSwitchAutoManual a second time. When a dialog is needed, sportSelected is still -1 here
   * and setup happens from the dialog instead.
   */
  public void initOptions() {
    obtenerDeporte();
    if (sportSelected != -1) {
      setupSwitchAutoManual(menu);
    }

  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.action_call:
        callButton();
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  /**
   * Bottom sheet with three emergency actions: call directly, send the location with a typed phone
   * number, or send the location and then call.
   */
  public void showEmergencyOptions() {
    final BottomSheetDialog mBottomSheetDialog = new BottomSheetDialog(getActivity());
    View sheetView = getLayoutInflater().inflate(R.layout.bottom_sheet, null);
    mBottomSheetDialog.setContentView(sheetView);
    LinearLayout call = (LinearLayout) sheetView.findViewById(R.id.fragment_history_bottom_sheet_call);
    LinearLayout location = (LinearLayout) sheetView.findViewById(R.id.fragment_history_bottom_sheet_location);
    LinearLayout locationCall = (LinearLayout) sheetView.findViewById(R.id.fragment_history_bottom_sheet_location_call);
    call.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        mBottomSheetDialog.dismiss();
        Intent intent = new Intent(Intent.ACTION_CALL);
        intent.setData(Uri.parse("tel:"
            + "900000000"));

        // Without CALL_PHONE, the permission is requested with code 50 and nothing is dialled; the
        // user has to choose the action again after granting it.
        if (ActivityCompat.checkSelfPermission(getActivity(),
            Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
          ActivityCompat.requestPermissions(getActivity(),
              new String[]{Manifest.permission.CALL_PHONE}, 50);
          return;
        } else {
          startActivity(intent);
        }
      }
    });

    location.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        mBottomSheetDialog.dismiss();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom);
        builder.setTitle("Introduce tu número de teléfono.");

        View viewInflated = LayoutInflater.from(getActivity()).inflate(R.layout.text_input_layout, (ViewGroup) getView(), false);
        // Set up the input
        final EditText input = (EditText) viewInflated.findViewById(R.id.input);
        builder.setView(viewInflated);

        // Set up the buttons
        builder.setPositiveButton("Enviar", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            String m_Text = input.getText().toString();
            // An empty entry still sends the location; the phone is forwarded only when it is
            // non-empty.
            sendLocationToQuiron(m_Text, false);
          }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.cancel();
          }
        });

        builder.show();
      }
    });

    locationCall.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        mBottomSheetDialog.dismiss();
        sendLocationToQuiron("", true);
      }
    });

    mBottomSheetDialog.show();
  }

  /**
   * Sends the device's last known location through QuironRestClient, then either calls or
   * confirms. It proceeds if either location permission is granted; with neither, it requests fine
   * location with code 1 and returns. A null last location ends silently.
   */
  public void sendLocationToQuiron(final String phone, final boolean call) {
    if (ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

      ActivityCompat.requestPermissions(getActivity(),
          new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
          1);
      return;
    }
    FusedLocationProviderClient locationProviderClient = LocationServices.getFusedLocationProviderClient(getActivity());
    locationProviderClient.getLastLocation().addOnSuccessListener(getActivity(), new OnSuccessListener() {
      @Override
      public void onSuccess(Object o) {

        if (o == null)
          return;

        Location location = (Location) o;
        if (location != null) {

          String latitude = "" + location.getLatitude();
          String longitude = "" + location.getLongitude();
          final boolean finalCall = call;
          // Every field goes as a text/plain part; the phone and the two coordinates carry the
          // user's values and the rest are fixed.
          RequestBody mode = RequestBody.create(MediaType.parse("text/plain"), "false");
          RequestBody phonell = RequestBody.create(MediaType.parse("text/plain"), phone.toString());
          RequestBody lat = RequestBody.create(MediaType.parse("text/plain"), latitude.toString());
          RequestBody el = RequestBody.create(MediaType.parse("text/plain"), longitude.toString());
          RequestBody compartir = RequestBody.create(MediaType.parse("text/plain"), "");
          RequestBody apellido = RequestBody.create(MediaType.parse("text/plain"), MyConfig.getAppName().toString());
          RequestBody nombre = RequestBody.create(MediaType.parse("text/plain"), "false");


          Call<ResponseBody> call2 = new QuironRestClient().getApiService()
              .sendLocationQuiron(mode, phonell, lat, el, compartir, apellido, nombre);
          call2.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
              // With call set, the number is dialled once any response arrives, whatever its
              // status; the body is not read.
              if (finalCall) {
                Intent intent = new Intent(Intent.ACTION_CALL);
                intent.setData(Uri.parse("tel:"
                    + "900000000"));
                if (ActivityCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                  ActivityCompat.requestPermissions(getActivity(),
                      new String[]{Manifest.permission.CALL_PHONE}, 50);
                  return;
                } else {
                  startActivity(intent);
                }
              } else {
                if (response.body() != null) {
                  try {
                    // The body text is the identifier that sendPhoneToQuiron pairs with the phone;
                    // OkHttp lets a response body be read only once, so it is read only here.
                    String idquedada = response.body().string();
                    if (phone != null && !phone.equals("")) {
                      sendPhoneToQuiron(idquedada, phone);
                    }
                  } catch (IOException e) {
                    e.printStackTrace();
                  }


                  // The confirmation appears whenever a body came back, even if reading it failed.
                  new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom)
                      .setTitle(getResources().getString(R.string.app_name))
                      .setMessage("Se ha enviado la ubicación correctamente. Si no contactamos con usted en breve, llámenos. ").show();

                } else {
                  new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom)
                      .setTitle(getResources().getString(R.string.app_name))
                      .setMessage("Si no contactamos con usted en breve, llámenos. ").show();
                }
              }
            }

            // On failure only a log line is written; the user sees no dialog and no call is
            // placed.
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
              Log.e("onFailure", t.toString());
            }
          });


        }
      }
    });
  }

  /**
   * Posts the mode argument, which sendLocationToQuiron fills with the identifier from its
   * response, together with the phone. Both outcomes are only logged.
   */
  public void sendPhoneToQuiron(String mode, String phone) {
    RequestBody phonell = RequestBody.create(MediaType.parse("text/plain"), phone);
    RequestBody idquedada = RequestBody.create(MediaType.parse("text/plain"), mode);
    Call<JsonObject> call = new QuironRestClient().getApiService().sendPhoneQuiron(idquedada, phonell);
    call.enqueue(new Callback<JsonObject>() {
      @Override
      public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
        Log.e("onResponse", response.toString());
      }

      @Override
      public void onFailure(Call<JsonObject> call, Throwable t) {
        Log.e("onFailure", t.toString());
      }
    });
  }

  /**
   * Shows the emergency sheet only when MyConfig.callQuiron() is true and the last known position
   * is within 65 km of MyConfig's centre point; otherwise nothing visible happens.
   */
  public void callButton() {
    if (ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

      ActivityCompat.requestPermissions(getActivity(),
          new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
          1);
      return;
    }
    FusedLocationProviderClient locationProviderClient = LocationServices.getFusedLocationProviderClient(getActivity());
    locationProviderClient.getLastLocation().addOnSuccessListener(getActivity(), new OnSuccessListener() {
      @Override
      public void onSuccess(Object o) {

        if (o == null)
          return;

        Location location = (Location) o;
        if (location != null) {

          LatLong userLatLong = new LatLong(location.getLatitude(), location.getLongitude());
          LatLong centerMallorca = MyConfig.getCenterMallorca();
          Location located = new Location("");
          located.setLatitude(centerMallorca.getLatitude());
          located.setLongitude(centerMallorca.getLongitude());
          Location center = new Location("");
          center.setLatitude(userLatLong.getLatitude());
          center.setLongitude(userLatLong.getLongitude());
          // distanceTo returns metres, so 30000 m becomes 30 km, which is under the 65 km limit.
          float distanceInKm = (located.distanceTo(center)) / 1000;

          if (MyConfig.callQuiron() && distanceInKm < 65) {
            showEmergencyOptions();
          }
        }
      }
    });
  }

  /**
   * Sets sportSelected, then sets up the switch and reloads places for that sport. A followed
   * route's id "2" or "3" is kept and anything else becomes 1. Without one, a dialog maps item
   * index 0, 1, 2 to 1, 2, 3. Cancelling leaves -1 but still sets up the switch.
   */
  private void obtenerDeporte() {
    if (this.newRoute == null || this.newRoute.getIddeporte() == null) {
      String[] sports = {getResources().getString(R.string.ciclismo),
          getResources().getString(R.string.senderismo), getResources().getString(R.string.running)};
      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom);

      builder.setTitle(R.string.elige_deporte);
      builder.setOnCancelListener(dialog -> setupSwitchAutoManual(menu));
      builder.setItems(
          sports,
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(
                DialogInterface dialog,
                int which) {
              sportSelected = which + 1;
              setUpRecyclerView();
              // Exceptions from setting up the switch are swallowed so places are still fetched.
              try {
                setupSwitchAutoManual(menu);
              } catch (Exception e) {
              }
              getCategorizedPlaces();
            }
          });
      builder.show();
    } else {
      if (this.newRoute.getIddeporte().equals("2")) {
        sportSelected = 2;
      } else if (this.newRoute.getIddeporte().equals("3")) {
        sportSelected = 3;
      } else {
        sportSelected = 1;
      }
      setUpRecyclerView();
      setupSwitchAutoManual(menu);
      getCategorizedPlaces();
    }
  }

  /**
   * Installs the switch listener, then sets the initial state: true unless a service is running,
   * in which case the service's own auto flag. setChecked only notifies the listener when the
   * state really changes. When it does, the listener runs setNavigationModeAuto with the new
   * value, which can start the service.
   */
  private void setupSwitchAutoManual(Menu menu) {
    switchAutoManual.setOnCheckedChangeListener((compoundButton, checked) -> {
      // Sport 2 gets its own text for auto mode; the dialog is skipped once while
      // showSwitchDialogs is cleared.
      if (showSwitchDialogs) {
        if (checked) {
          if (sportSelected == 2) {
            dialogSwitchOnTrekking.show();
          } else {
            try {
              dialogSwitchOn.show();
            } catch (Exception e) {

            }
          }
        } else {
          dialogSwitchOff.show();
        }
      }
      showSwitchDialogs = true;
      showHideButtonPlayVisibility(checked);
      setNavigationModeAuto(checked);
    });

    boolean mode = true;
    if (isGpsTrackerServiceStarted()) {
      mode = isNavigationModeAuto();
    }
    try {
      switchAutoManual.setChecked(mode);
    } catch (Exception e) {

    }

  }

  /**
   * A long press toggles the lock. The tag holds whether the screen is locked, and null counts as
   * unlocked. From unlocked, lockScreen is false, so the closed-lock icon shows, the list, play,
   * stop and map are disabled, and the tag becomes true. The next long press enables them again.
   */
  private void setupLockScreen() {
    fab_lock.setOnClickListener(view -> {
      fab_lock.setClickable(false);
      boolean lockScreen = fab_lock.getTag() != null ? (boolean) fab_lock.getTag() : false;

      fab_lock.setClickable(true);
    });
    fab_lock.setOnLongClickListener(view -> {
      fab_lock.setClickable(false);
      boolean lockScreen = fab_lock.getTag() != null ? (boolean) fab_lock.getTag() : false;

      fab_lock.setImageResource(lockScreen ? R.drawable.ic_lock_open_24dp : R.drawable.ic_lock_24dp);
      changeScreenStatus(lockScreen);
      rv_values.setEnabled(lockScreen);
      rv_values.setClickable(lockScreen);
      ib_stop.setEnabled(lockScreen);
      ib_stop.setClickable(lockScreen);
      ib_play.setEnabled(lockScreen);
      ib_play.setClickable(lockScreen);
      fab_lock.setTag(!lockScreen);
      fab_lock.setClickable(true);
      placeMapFragment.getView().setClickable(lockScreen);
      placeMapFragment.getView().setEnabled(lockScreen);
      placeMapFragment.setUserInteraction(lockScreen);

      return true;
    });
  }

  /**
   * Enables or disables the map container, the lock overlay and the map child together; true means
   * interactive.
   */
  private void changeScreenStatus(boolean lockScreen) {
    content_map.setClickable(lockScreen);
    content_map.setEnabled(lockScreen);
    vg_screen_lock.setClickable(lockScreen);
    vg_screen_lock.setEnabled(lockScreen);
    placeMapFragment.setEnabled(lockScreen);

  }

  /**
   * Gives the category list a horizontal layout and white dividers; it runs from onCreateView and
   * again on each sport choice.
   */
  private void setUpRecyclerView() {

    rv_values.setHasFixedSize(true);
    LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
    rv_values.setLayoutManager(mLayoutManager);
    rv_values.addItemDecoration(
        new DividerItemDecoration(
            getActivity(), 0, R.drawable.list_divider_white));
  }

  /**
   * Thins the track, shows it on the map and moves the marker to its last point. The thinned list
   * replaces waypoints until the next stats item overwrites it with the service's list.
   */
  public void drawUserPath(boolean forceUpdateEndpointOfPath) {
    if (this.waypoints != null && !this.waypoints.isEmpty()) {
      List<LatLong> filtered = new ArrayList<>();
      for (int i = 0; i < this.waypoints.size(); i++) {
        LatLong point = this.waypoints.get(i);
        // A point is dropped when it is more than 10, in CalculationByDistance's units, from the
        // last kept point and either it is the last point or the next point is back within 10.
        // Example: A is kept, B is 15 away and C is 5 from A, so B is skipped and C kept. If C
        // were 20 from A, B would be kept.
        if (!filtered.isEmpty()) {
          LatLong previous = filtered.get(filtered.size() - 1);
          if (CalculationByDistance(previous, point) > 10
              && (i == this.waypoints.size() - 1
              || CalculationByDistance(previous, this.waypoints.get(i + 1)) <= 10)) {
            continue;
          }
        }
        filtered.add(point);
      }
      this.waypoints = filtered;

      placeMapFragment.drawPathUser(this.waypoints);

      // The marker follows the last surviving point, which the list is never empty of here because
      // the first point is always kept.
      this.lastLatLong = this.waypoints.get(this.waypoints.size() - 1);
      // updateUserLocation gets an empty label instead of null before any distance has been
      // formatted.
      this.lastDistanceFormatted = lastDistanceFormatted == null ? "" : lastDistanceFormatted;

      // The same first-four and every-50 rule as populateDashboard; forceUpdateEndpointOfPath can
      // also set the flag.
      final boolean isAddingFirstPoints = (waypoints != null && (waypoints.size() < 5 || waypoints.size() % 50 == 0));
      placeMapFragment.updateUserLocation(this.lastLatLong, lastDistanceFormatted,
          forceUpdateEndpointOfPath || isAddingFirstPoints);

      placeMapFragment.drawUserRoute(this.waypoints);

      // In a meeting, positions are exchanged when the count is 1, 51, 101 and so on.
      if (meeting != null) {
        if (waypoints.size() % 50 == 1) {
          updateUsersLocations();
        }
      }
    }
  }

  /**
   * Haversine distance on a 6371 km sphere. The returned value is that distance in km taken modulo
   * 1000: two points one degree of latitude apart give about 111.19, which is returned as is. The
   * log prints the full value and its rounded parts.
   */
  public double CalculationByDistance(LatLong StartP, LatLong EndP) {
    double lat1 = StartP.getLatitude();
    double lat2 = EndP.getLatitude();
    double lon1 = StartP.getLongitude();
    double lon2 = EndP.getLongitude();
    int Radius = 6371;// radius of earth in Km
    double dLat = Math.toRadians(lat2 - lat1);
    double dLon = Math.toRadians(lon2 - lon1);
    double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
        + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
        * Math.sin(dLon / 2) * Math.sin(dLon / 2);
    double c = 2 * Math.asin(Math.sqrt(a));
    double valueResult = Radius * c;
    double km = valueResult / 1;
    // The "####" pattern has no grouping, so the rounded text parses with Integer.valueOf; these
    // integers feed only the log.
    DecimalFormat newFormat = new DecimalFormat("####");
    int kmInDec = Integer.valueOf(newFormat.format(km));
    double meter = valueResult % 1000;
    int meterInDec = Integer.valueOf(newFormat
        .format(meter));
    Log.i("Radius Value", valueResult + "   KM  " + kmInDec
        + " Meter   " + meterInDec);

    return meter;
  }

  /**
   * Writes zeroed values straight to the views with the same whole-number formatting as
   * populateDashboard, but synchronously, then clears the route drawn on the map.
   */
  private void clearDashboard() {
    RouteStatsFormatted statsFormatted = new RouteStatsFormatted(
        "00:00:00", "0 m", "0", "0 km/h", "0 km/h", "0 km/h",
        "0", "0 m", new LatLong(0.0, 0.0, 0.0f),
        false);
    try {
      String velocidad = "" + (int) Double.parseDouble(statsFormatted.getSpeed().split(" ")[0]);
      tv_speed.setText(velocidad);
    } catch (Exception e) {
      tv_speed.setText(statsFormatted.getSpeed());
    }

    tv_distance_traveled.setText(statsFormatted.getDistance());

    tv_time.setText(statsFormatted.getTime());
    tv_slope.setText(statsFormatted.getSlope());

    try {
      String velocidadMedia = statsFormatted.getSpeedAverage().split(" ")[0];
      velocidadMedia = (int) Double.parseDouble(velocidadMedia) + " " + statsFormatted.getSpeedAverage().split(" ")[1];
      tv_speed_average.setText(velocidadMedia);
    } catch (Exception e) {
      tv_speed_average.setText(statsFormatted.getSpeedAverage());
    }
    try {
      String velocidadMax = statsFormatted.getSpeedMax().split(" ")[0];
      velocidadMax = (int) Double.parseDouble(velocidadMax) + " " + statsFormatted.getSpeedMax().split(" ")[1];
      tv_speed_max.setText(velocidadMax);
    } catch (Exception e) {
      tv_speed_max.setText(statsFormatted.getSpeedMax());
    }

    tv_speed_min.setText(statsFormatted.getSpeedMin());

    placeMapFragment.clearRoute();
  }

  /**
   * Ends any recording and returns the screen to a fresh state: service stopped, subscriptions
   * dropped, path and marker reset, and stats and track emptied.
   */
  private void resetMap(boolean clearDashboard) {
    stopLocationService();
    stopListenForLocationUpdates();
    resetRoutePath();
    this.routeStats = new RouteStats(0, 0, 0f, 0f, 0f, 0f, new LatLong(0.0, 0.0), false);
    this.waypoints = new ArrayList<>();
    if (clearDashboard) {
      clearDashboard();
    }
    // showSwitchDialogs is cleared so turning the switch off here shows no dialog; the listener
    // still runs setNavigationModeAuto(false), which finds the track just emptied.
    if (switchAutoManual != null) {
      showSwitchDialogs = false;
      switchAutoManual.setChecked(false);
      showSwitchDialogs = true;
    }
  }

  /**
   * With a service, only its auto flag changes. Without one, turning auto on starts a service in
   * auto mode unless an unsaved track exists. An unsaved track shows the pending-data dialog
   * whether auto was asked on or off.
   */
  private void setNavigationModeAuto(boolean auto) {
    if (isGpsTrackerServiceStarted()) {
      RxGpsService.instance().setNavigationModeAuto(auto);
    } else {
      if (auto && !isThereDataToSend()) {
        startLocationService(auto);
      } else {
        if (isThereDataToSend()) {
          dialogDataPendingToSend.show();
        }
      }
    }
  }

  /**
   * Needs both a non-empty track and a positive distance, so a list of points covering 0 m counts
   * as nothing to send.
   */
  private boolean isThereDataToSend() {
    return (this.waypoints != null && this.waypoints.size() > 0)
        && (this.routeStats != null && this.routeStats.getDistance() > 0);
  }

  private boolean isNavigationModeAuto() {
    return isGpsTrackerServiceStarted() && RxGpsService.instance().isNavigationModeAuto();
  }

  /**
   * Sets the play icon even when no service exists, then pauses the service's chronometer; the
   * service keeps running.
   */
  private void stopChono() {
    if (ib_play != null) {
      try {
        ib_play.setImageResource(R.drawable.ic_play_arrow_24dp);
      } catch (Exception e) {
        e.getLocalizedMessage();
      }
    }
    if (isGpsTrackerServiceStarted()) {
      RxGpsService.instance().stopChrono();
    }
  }

  /**
   * Resuming without a sport asks for one first. The pause icon shows only when a service exists.
   */
  private void playChrono() {
    if (sportSelected == -1) {
      obtenerDeporte();
      setupSwitchAutoManual(menu);
    }
    if (ib_play != null) {
      ib_play.setImageResource(
          isGpsTrackerServiceStarted() ? R.drawable.ic_pause_24dp : R.drawable.ic_play_arrow_24dp);
    }
    if (isGpsTrackerServiceStarted()) {
      RxGpsService.instance().playChrono();
    }
  }

  private boolean isChronoPlaying() {
    return isGpsTrackerServiceStarted() && RxGpsService.instance().isChronoPlaying();
  }

  /**
   * The library's singleton is the only record of a running tracker; every mode and chrono query
   * goes through this null check.
   */
  private boolean isGpsTrackerServiceStarted() {
    return RxGpsService.instance() != null;
  }

  /**
   * Redraws with drawUserPath(false) only when a GPS service instance exists.
   */
  protected void drawUserPathWithDelay(boolean forceUpdateEndpoint) {
    if (isGpsTrackerServiceStarted()) {
      drawUserPath(false);
    }
  }

  /**
   * Pauses the chronometer while the instance still exists, then stops the service.
   */
  private void stopLocationService() {
    stopChono();
    RxGpsService.stopService(getContext());
  }

  /**
   * Starts the tracker only when none exists and otherwise resumes the running one. Sport 2
   * replaces the default thresholds before the builder reads them.
   */
  private void startLocationService(boolean isModeAuto) {
    if (!isGpsTrackerServiceStarted()) {

      boolean withDebugMode = false;
      // speeds in m/s, intervals in ms
      float speedMinModeAuto = 1.6f;
      int minDistanceTraveled = 10;
      int priority = 100;
      // 41.666668 m/s is 150 km/h, and sport 2 lowers it to 8.333334 m/s, which is 30 km/h. Sport
      // 2 also lowers the auto-mode minimum from 1.6 m/s (5.76 km/h) to 1.0 m/s (3.6 km/h),
      // samples more often and sets the stage distance to 0.
      float discardSpeedsAbove = 41.666668f;
      int interval = 6000;
      int fastestInterval = 4500;
      int stageDistance = 10;
      if (sportSelected == 2) {
        speedMinModeAuto = 1.0f;
        discardSpeedsAbove = 8.333334f;
        interval = 5000;
        fastestInterval = 4000;
        stageDistance = 0;
        minDistanceTraveled = 8;
      }

      RxGpsService.builder(getActivity())
          .withDebugMode(withDebugMode)
          .withSpeedMinModeAuto(speedMinModeAuto)
          .withStageDistance(stageDistance)
          .withDiscardSpeedsAbove(discardSpeedsAbove)
          .withMinDistanceTraveled(minDistanceTraveled)
          .withPriority(priority)
          .withInterval(interval)
          .withFastestInterval(fastestInterval)
          .withDetailedWaypoints(false)
          .startService(new RxGpsService.Listener() {
            @Override
            public NotificationCompat.Builder notificationServiceStarted(Context context) {
              // The request code is the current time cut to an int. With CLEAR_TOP and SINGLE_TOP,
              // tapping the notification brings an existing MainActivity forward instead of
              // stacking a new one.
              int requestID = (int) System.currentTimeMillis();

              Intent intent = new Intent(context, MainActivity.class);
              int flags = PendingIntent.FLAG_UPDATE_CURRENT;
              intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
              PendingIntent pendingIntent = PendingIntent.getActivity(context, requestID, intent, flags);

              // The extras carry labels for time, distance and the expanded title under the keys
              // given here.
              Bundle extras = new Bundle();
              extras.putBoolean("extrasShowTime", true);
              extras.putString("extrasTextTime", context.getString(R.string.time_elapsed));
              extras.putBoolean("extrasShowDistance", true);
              extras.putString("extrasTextDistance", context.getString(R.string.distance_traveled_));
              extras.putString("extrasBigContentTitle", context.getString(R.string.route_details));

              // The large icon is the place drawable tinted with the theme's primary colour.
              Bitmap notificationIcon = bitmapHelper.getBitmap(getContext(), R.drawable.ic_place_50dp);
              int color = BaseApp.getColor(getContext(), R.attr.colorPrimary, R.color.colorPrimaryDefault);
              notificationIcon = bitmapHelper.getTintedBitmap(notificationIcon, color);

              NotificationCompat.Builder notBuilder = new NotificationCompat.Builder(context)
                  .setTicker(context.getString(R.string.app_name))
                  .setContentTitle(context.getString(R.string.app_name))
                  .setContentText(context.getString(R.string.route_started))
                  .setSmallIcon(R.drawable.ic_place_50dp)
                  .setLargeIcon(notificationIcon)
                  .setContentIntent(pendingIntent)
                  .setSound(null)
                  .setExtras(extras);

              // Android 8.0 and later need a channel, and creating one with an existing id is
              // allowed, so this can run on every start. IMPORTANCE_MIN keeps the notification
              // quiet, and vibration is off.
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager notificationManager =
                    (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);

                String channelId = "10009";
                NotificationChannel channel = new NotificationChannel(channelId, "notifications_route_channel_name", NotificationManager.IMPORTANCE_MIN);
                channel.setDescription("notifications_route_channel_description");
                channel.setLightColor(Color.RED);
                channel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
                channel.enableVibration(false);
                if (notificationManager != null) {
                  notificationManager.createNotificationChannel(channel);
                }
                notBuilder.setChannelId(channelId);
              }

              return notBuilder;
            }

            @Override
            public void onServiceAlreadyStarted() {
              // Resets stats and starts listening; when the start was requested in auto mode, the
              // service is then switched to it.
              prepareLocationService();

              if (isModeAuto) {
                setNavigationModeAuto(true);
              }
            }

            @Override
            public void onNavigationModeChanged(boolean isAutoMode) {
              // Mode changes reported by the service resume or pause listening and the chronometer
              // to match.
              if (isAutoMode) {
                continueRoute();
              } else {
                stopListenForLocationUpdates();
              }
            }
          });
    } else {
      continueRoute();
    }
  }

  /**
   * The order matters. Stats and track are emptied before the dashboard and path are cleared, then
   * the chronometer starts and the stream is subscribed, so the first item lands on empty state.
   */
  protected void prepareLocationService() {
    this.routeStats = new RouteStats(0, 0, 0f, 0f, 0f, 0f, new LatLong(0.0, 0.0, 0.0f), false);
    this.waypoints = new ArrayList<>();
    clearDashboard();
    resetRoutePath();
    playChrono();
    startListenForLocationUpdates();
  }

  /**
   * Clearing the field after unsubscribing is what lets startListenForLocationUpdates subscribe
   * again.
   */
  private void unsubscribe() {
    if (subscription != null) {
      try {
        subscription.unsubscribe();
        subscription = null;
      } catch (Exception ignored) {

      }
    }
  }

  private void unsubscribeDashboard() {
    if (subscriptionDashboard != null) {
      try {
        subscriptionDashboard.unsubscribe();
        subscriptionDashboard = null;
      } catch (Exception ignored) {

      }
    }
  }

  /**
   * Null or exactly (0,0) count as no position; the defaults used across this class are (0,0).
   */
  private boolean isEmptyLatLong(LatLong latLong) {
    return latLong == null || (latLong.getLatitude() == 0 && latLong.getLongitude() == 0);
  }

  /**
   * resetUserPosition receives the old lastLatLong, which is cleared only afterwards.
   */
  private void resetRoutePath() {
    placeMapFragment.drawPathUser(new ArrayList<>());
    placeMapFragment.resetUserPosition(lastLatLong);

    lastDistanceFormatted = "";
    lastLatLong = new LatLong(0, 0);
  }

  /**
   * Shows the live-speed panel when nothing is pending, then subscribes only if no subscription is
   * held. A second call while subscribed only adjusts the panels.
   */
  private void startListenForLocationUpdates() {
    if (!isThereDataToSend()) {
      if (vg_velocity_stats != null) {
        vg_velocity_stats.setVisibility(View.GONE);
        vg_velocity_current.setVisibility(View.VISIBLE);
      }
    }
    if (subscription == null) {
      if (isGpsTrackerServiceStarted()) {
        subscription = RxGpsService.instance().onRouteStatsUpdates()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe((routeStats) -> {
              RouteStats routeStats1 = convertRouteStatsFrom(routeStats);

              // Items that arrive while the activity is not visible are dropped without touching
              // routeStats or waypoints.
              if (BaseApp.isActivityVisible()) {
                List<LatLong> waypoints = convertLatLongsFrom(routeStats.latLongs());
                this.routeStats = routeStats1;
                this.waypoints = waypoints;

                // This runs on the main thread. refreshDashboard passes the values through
                // populateDashboard, which updates the views.
                refreshDashboard(routeStats1, waypoints);
              }
            }, (e) -> {
              // On a stream error with a running service, the chronometer is paused, the
              // subscription is forgotten, and continueRoute subscribes and plays again. A
              // permission error then stops the service, drops the new subscription and tells the
              // user.
              e.printStackTrace();
              if (isGpsTrackerServiceStarted()) {
                RxGpsService.instance().stopChrono();
                subscription = null;
                continueRoute();
              }

              if (e instanceof PermissionDeniedException) {
                stopLocationService();
                unsubscribe();
                Toast.makeText(getContext(), R.string.location_permissions_required, Toast.LENGTH_SHORT).show();
              }
            });
      }
    }
  }

  /**
   * The argument order must match the RouteStats constructor: time, distance, speedMax, speedMin,
   * speedAverage, speed, position and the check-point flag. Speeds stay in m/s.
   */
  private RouteStats convertRouteStatsFrom(com.miguelbcr.io.rx_gps_service.lib.entities.RouteStats routeStats) {
    LatLong latLong = new LatLong(
        routeStats.getLastLatLong().latitude(),
        routeStats.getLastLatLong().longitude(),
        routeStats.getLastLatLong().altitude());
    boolean isCheckPoint = routeStats.currentLocation().isCheckPoint();

    return new RouteStats(routeStats.time(), routeStats.distance(),
        routeStats.speedMax(), routeStats.speedMin(), routeStats.speedAverage(), routeStats.speed(),
        latLong, isCheckPoint);
  }

  protected String getScreenNameForGoogleAnalytics() {
    return null;
  }

  /**
   * Copies each library point into a domain LatLong with latitude, longitude and altitude, keeping
   * the order; an empty list gives an empty list.
   */
  private List<LatLong> convertLatLongsFrom(List<com.miguelbcr.io.rx_gps_service.lib.entities.LatLong> latLongs) {
    List<LatLong> latLongs2 = new ArrayList<>();

    for (com.miguelbcr.io.rx_gps_service.lib.entities.LatLong latLong : latLongs) {
      latLongs2.add(new LatLong(latLong.latitude(), latLong.longitude(), latLong.altitude()));
    }

    return latLongs2;
  }

  /**
   * Pauses rather than stops: the service keeps running while the chronometer halts and both
   * subscriptions are dropped. The next refreshDashboard call subscribes the views again.
   */
  private void stopListenForLocationUpdates() {
    stopChono();
    unsubscribe();
    unsubscribeDashboard();
  }

  protected void ib_menu() {
  }

  protected void vg_screen_lock() {
  }

  /**
   * Same decision as the play button's listener, without the permission check and without
   * resetting the map's route index.
   */
  protected void ib_play() {
    if (isGpsTrackerServiceStarted()) {
      if (isChronoPlaying()) {
        stopListenForLocationUpdates();
      } else {
        continueRoute();
      }
    } else {
      if (!isThereDataToSend()) {
        startLocationService(false);
      } else {
        dialogDataPendingToSend.show();
      }
    }
  }

  /**
   * Same steps as the stop button's listener.
   */
  protected void ib_stop() {
    stopListenForLocationUpdates();
    this.dialogStop.show();
    this.setNavigationModeAuto(false);
  }

  /**
   * The icon shows pause whenever a service exists, regardless of hide, and the button stays
   * visible in every case.
   */
  private void showHideButtonPlayVisibility(boolean hide) {
    ib_play.setImageResource(
        isGpsTrackerServiceStarted()
            ? R.drawable.ic_pause_24dp
            : R.drawable.ic_play_arrow_24dp);
    ib_play.setVisibility(View.VISIBLE);

    if (vg_separator_stop != null) {
      vg_separator_stop.setVisibility(hide ? View.VISIBLE : View.VISIBLE);
    }
  }

  /**
   * With a track, the service is stopped before the upload so no more points arrive, and the
   * summary panel replaces the live speed.
   */
  private void saveRoute() {
    if (!isThereDataToSend()) {
      this.dialogNotDataEnoughToSend.show();
    } else {
      stopLocationService();
      this.vg_velocity_current.setVisibility(View.GONE);
      this.vg_velocity_stats.setVisibility(View.VISIBLE);
      showDialogCommentAndSaveRoute();
    }
  }

  private void deleteRoute() {
    this.dialogDelete.show();
  }

  private void continueRoute() {
    startListenForLocationUpdates();
    playChrono();
  }

  /**
   * Builds every dialog once. Click handlers and callbacks only show them, so this must run before
   * any of them can fire.
   */
  private void setupDialogs() {
    int color = BaseApp.getColor(getContext(), R.attr.colorPrimary, R.color.colorPrimaryDefault);

    this.dialogStop = new MaterialDialog.Builder(getActivity())
        .backgroundColorRes(R.color.black_light)
        .buttonsGravity(GravityEnum.END)
        .btnStackedGravity(GravityEnum.CENTER)
        .cancelable(false)
        .positiveText(R.string.save_route)
        .positiveColorRes(R.color.white)
        .onPositive((materialDialog, dialogAction) -> {
          saveRoute();
          dialogStop.dismiss();
        })
        .negativeText(R.string.continue_route)
        .negativeColorRes(R.color.white)
        .onNegative((materialDialog, dialogAction) -> {
          // Continuing restores auto mode from the switch before resuming, which undoes the
          // auto-off applied when stop was pressed.
          setNavigationModeAuto(switchAutoManual != null && switchAutoManual.isChecked());
          continueRoute();
        })
        .neutralText(R.string.delete)
        .neutralColor(color)
        .onNeutral((materialDialog, dialogAction) -> deleteRoute())
        .build();

    this.dialogDelete = new MaterialDialog.Builder(getActivity())
        .backgroundColorRes(R.color.white)
        .titleColor(color)
        .contentColorRes(R.color.grey)
        .widgetColor(color)
        .cancelable(false)
        .content(R.string.ask_delete_route)
        .positiveText(R.string.delete)
        .onPositive(new MaterialDialog.SingleButtonCallback() {
          @Override
          public void onClick(MaterialDialog dialog, DialogAction which) {
            // Deleting resets everything and forgets the stored route, while the screen stays
            // open.
            resetMap(true);
            stopListenForLocationUpdates();
            UserService.setRouteForView(getActivity(), null);
          }
        })
        .negativeText(android.R.string.cancel)
        .build();

    this.dialogNotDataEnoughToSend = new MaterialDialog.Builder(getActivity())
        .backgroundColorRes(R.color.white)
        .titleColor(color)
        .contentColorRes(R.color.grey)
        .widgetColor(color)
        .cancelable(false)
        .content(R.string.ask_not_enough_data_send_route)
        .positiveText(android.R.string.ok)
        .build();

    this.dialogDataPendingToSend = new MaterialDialog.Builder(getActivity())
        .backgroundColorRes(R.color.white)
        .titleColor(color)
        .contentColorRes(R.color.grey)
        .widgetColor(color)
        .cancelable(false)
        .content(R.string.ask_data_pending_send_route)
        .positiveText(R.string.save_route)
        .onPositive((materialDialog, dialogAction) -> {
          saveRoute();
        })
        .negativeText(R.string.start_route)
        .onNegative((materialDialog, dialogAction) -> {
          // Starting anew discards the unsaved track and begins a recording in manual mode.
          resetMap(true);
          startLocationService(false);
        })
        .neutralText(android.R.string.cancel)
        .build();

    this.dialogDataPendingToSendWhenExit = new MaterialDialog.Builder(getActivity())
        .backgroundColorRes(R.color.white)
        .titleColor(color)
        .contentColorRes(R.color.grey)
        .widgetColor(color)
        .cancelable(true)
        .content(R.string.ask_data_pending_send_route_when_exit)
        .positiveText(android.R.string.ok)
        .onPositive((materialDialog, dialogAction) -> {
          saveRoute();
        })
        .negativeText(R.string.delete_and_exit)
        .onNegative((materialDialog, dialogAction) -> {
          // Delete and exit clears the track, then forwards a back press to the activity.
          resetMap(true);
          getActivity().onBackPressed();
        })
        .build();

    this.dialogSwitchOn = new MaterialDialog.Builder(getActivity())
        .backgroundColorRes(R.color.white)
        .titleColor(color)
        .contentColorRes(R.color.grey)
        .widgetColor(color)
        .cancelable(false)
        .title(R.string.titleOn)
        .content(R.string.modeOn)
        .positiveText(android.R.string.ok)
        .build();

    this.dialogSwitchOff = new MaterialDialog.Builder(getActivity())
        .backgroundColorRes(R.color.white)
        .titleColor(color)
        .contentColorRes(R.color.grey)
        .widgetColor(color)
        .cancelable(false)
        .title(R.string.titleOff)
        .content(R.string.modeOff)
        .positiveText(android.R.string.ok)
        .build();

    this.dialogSwitchOnTrekking = new MaterialDialog.Builder(getActivity())
        .backgroundColorRes(R.color.white)
        .titleColor(color)
        .contentColorRes(R.color.grey)
        .widgetColor(color)
        .cancelable(false)
        .title(R.string.titleOn)
        .content(R.string.modeOnTrekking)
        .positiveText(android.R.string.ok)
        .build();
  }

  /**
   * A followed route has its stats posted directly. When creating, a form collects title,
   * description, visibility, photo, score and bike, and createRoute sends them.
   */
  private void showDialogCommentAndSaveRoute() {

    if (!this.isCreatingRoute) {
      sendRouteStats(this.routeStats);
    } else {
      this.score = 0;
      final ContextThemeWrapper ctw = new ContextThemeWrapper(getActivity(), R.style.myDialogtheme);

      ViewGroup view = (ViewGroup) LayoutInflater.from(ctw).inflate(R.layout.create_route_dialog, null);
      ImageView iv_preview = (ImageView) view.findViewById(R.id.iv_preview);
      // The same preview is kept in iv_preview2 so onActivityResult can show the chosen photo
      // there and store its path in the tag that the send button reads.
      iv_preview2 = (ImageView) view.findViewById(R.id.iv_preview);
      Spinner spinner = (Spinner) view.findViewById(R.id.spinner_ground);
      Spinner spinner2 = (Spinner) view.findViewById(R.id.spinner_categories);
      View iv_ground = (View) view.findViewById(R.id.iv_ground);
      View iv_categories = (View) view.findViewById(R.id.iv_categories);
      TextView tv_bike = (TextView) view.findViewById(R.id.tv_bike);
      //Set Listener to ImageView
      view.findViewById(R.id.bt_add_photo).setOnClickListener(v -> showDialogTakeImage(iv_preview));
      handleScore(view);

      // The image-to-spinner listeners are attached in a runnable posted to the view, so each
      // image opens its spinner's dropdown.
      view.post(() -> {
        iv_ground.setOnClickListener(v -> {                              // SetUp Spinner Dropped down on click of Image
          spinner.performClick();
        });
        iv_categories.setOnClickListener(v -> {                              // SetUp Spinner Dropped down on click of Image
          spinner2.performClick();
        });

      });
      tv_bike.setVisibility(View.GONE);
      final NewUser user = UserService.getNewUser(getActivity());
      // The bike row appears only when the user has at least one bike.
      if (user.getBikes() != null) {
        if (user.getBikes().size() > 0) {
          tv_bike.setVisibility(View.VISIBLE);
          tv_bike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              showBikeSelector(user, tv_bike);
            }
          });
        }
      }
      int color = BaseApp.getColor(getContext(), R.attr.colorPrimary, R.color.grey);

      // With autoDismiss off, each button dismisses the dialog itself, and send reads the fields
      // before dismissing.
      new MaterialDialog.Builder(ctw)
          .backgroundColorRes(R.color.white)
          .titleColor(color)
          .contentColorRes(R.color.color_text_over_bg)
          .widgetColor(color)
          .title(R.string.create_route)
          .customView(view, true)
          .autoDismiss(false)
          .negativeText(android.R.string.cancel)
          .onNegative((materialDialog, dialogAction) -> {
            materialDialog.dismiss();
          })
          .positiveText(R.string.send)
          .onPositive((materialDialog, dialogAction) -> {
            String title = ((EditText) view.findViewById(R.id.et_title)).getText().toString();
            String body = ((EditText) view.findViewById(R.id.et_body)).getText().toString();
            boolean isPublic = ((CheckBox) view.findViewById(R.id.cb_is_public)).isChecked();
            // Null when no photo was chosen; createRoute then sends no file part.
            String imagePath = (String) iv_preview2.getTag();

            materialDialog.dismiss();

            createRoute(title, body, imagePath, isPublic);
          })
          .show();
    }
  }

  /**
   * Lists the user's bikes in order, then a final "none" entry. Picking "none" sets a Bike with id
   * "0" and leaves the label unchanged. Any other index maps straight back to user.getBikes()
   * because the order is the same.
   */
  private void showBikeSelector(NewUser user, TextView tv_bike) {
    AlertDialog.Builder builderSingle = new AlertDialog.Builder(getActivity());
    builderSingle.setTitle("");
    final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.select_dialog_singlechoice);
    for (Bike b : user.getBikes()) {
      arrayAdapter.add(b.getMarca() + " " + b.getModelo());
    }
    arrayAdapter.add(getActivity().getResources().getString(R.string.ninguna));
    builderSingle.setAdapter(
        arrayAdapter,
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(
              DialogInterface dialog,
              int which) {
            String strName = arrayAdapter.getItem(which);
            if (strName.equals(getActivity().getResources().getString(R.string.ninguna))) {
              bikeSelected = new Bike();
              bikeSelected.setId("0");
              bikeSelected.setNombre("");
            } else {
              bikeSelected = (Bike) user.getBikes().get(which);
              tv_bike.setText(bikeSelected.getMarca() + " " + bikeSelected.getModelo());
            }
          }
        });
    final AlertDialog dialog = builderSingle.create();
    dialog.setCanceledOnTouchOutside(false);
    dialog.show();
  }

  /**
   * Uploads the stats for a route that is being followed, with that route's id. Success resets
   * the screen. A failure response shows the "Message" field of the error body.
   */
  private void sendRouteStats(RouteStats routeStats) {
    final NewUser user = UserService.getNewUser(getActivity());

    final Gson gson = new Gson();
    // Speeds are sent in km/h and the position is zeroed, through getRouteStatsKmH.
    final String jsonRuta = gson.toJson(getRouteStatsKmH(routeStats));
    final String lang = Locale.getDefault().getLanguage();
    HashMap<String, Object> params = new HashMap<String, Object>() {{
      put("user_email", user.getLogin());
      put("user_id", user.getId());
      put("route_stats", jsonRuta);
      // newRoute is non-null here, since this path runs only when isCreatingRoute is false, and
      // onCreateView sets that only together with a route.
      put("idruta", newRoute.getId());
      put("lang", lang);
      put("clon", 19);
    }};

    showProgress();
    retrofit2.Call<JsonObject> call = new RestClient().getApiService().sendRouteStats(params);
    call.enqueue(new retrofit2.Callback<JsonObject>() {
      @Override
      public void onResponse(Call<JsonObject> call, retrofit2.Response<JsonObject> response) {
        dismissProgress();
        // A null body means an error status, and the JSON "Message" field of the error body is
        // shown. An error body without that field only prints the exception.
        if (response.body() == null) {
          try {
            String errorBody = response.errorBody().string();
            JSONObject jsonError = new JSONObject(errorBody);
            String message = jsonError.getString("Message");
            showAlert(message);
          } catch (JSONException e) {
            e.printStackTrace();
          } catch (IOException e) {
            e.printStackTrace();
          }
        } else {
          if (response.body() != null) {
            // On success the recording is wiped without any message.
            resetMap(true);

          }
        }
      }

      @Override
      public void onFailure(Call<JsonObject> call, Throwable t) {
        dismissProgress();
        showAlert(t.toString());
        Log.e("onFailure", t.toString());
      }
    });


  }

  /**
   * Copy of the stats with every speed multiplied by 3.6, so 5 m/s becomes 18 km/h. Time and
   * distance are kept, and the position becomes (0,0).
   */
  private RouteStats getRouteStatsKmH(RouteStats routeStats) {
    return new RouteStats(
        routeStats.getTime(),
        routeStats.getDistance(),
        routeStats.getSpeedMax() * 3.6f,
        routeStats.getSpeedMin() * 3.6f,
        routeStats.getSpeedAverage() * 3.6f,
        routeStats.getSpeed() * 3.6f,
        new LatLong(0, 0), false);
  }

  /**
   * Uploads a new route as multipart text parts: route JSON with the track, stats JSON,
   * visibility, language, a fixed value and the bike, plus an optional image. With a meeting, the
   * meeting endpoint is called instead, with the meeting id and without the bike part.
   */
  private void createRoute(String title, String body, String imagePath, boolean isPublic) {

    final Gson gson = new Gson();
    NewUser userData = UserService.getNewUser(getActivity());

    RequestBody user_id = RequestBody.create(MediaType.parse("text/plain"), userData.getId());

    Ruta ruta = new Ruta();
    LatLong localizacionInicio = null;
    if (this.waypoints != null && this.waypoints.size() >= 1) {
      localizacionInicio = new LatLong(this.waypoints.get(0).getLatitude(), this.waypoints.get(0).getLongitude(), this.waypoints.get(0).getHight());
    } else {
      localizacionInicio = new LatLong(0.0, 0.0);
    }
    LatLong localizacionFin = null;
    if (this.waypoints != null && this.waypoints.size() > 1) {
      localizacionFin = new LatLong(this.waypoints.get(this.waypoints.size() - 1).getLatitude(), this.waypoints.get(this.waypoints.size() - 1).getLongitude(), this.waypoints.get(this.waypoints.size() - 1).getHight());
    } else {
      localizacionFin = new LatLong(0.0, 0.0);
    }

    // The track goes in as a new ArrayList, so later changes to waypoints do not alter the ruta
    // being serialised.
    ruta.setRuta(new ArrayList<>(this.waypoints));
    ruta.setDistancia(String.valueOf(routeStats.getDistance()));
    String slope = String.valueOf(routeStats.getSlope());
    // A slope of exactly 0.0 falls back to the number in the last dashboard text, so "12 m" gives
    // "12".
    if (slope.equals("0.0")) {
      slope = routeStatsFormatted.getSlope().split(" ")[0];
    }
    ruta.setDesnivel(slope);
    ruta.setNombre(title);
    ruta.setDescripcion(body);
    ruta.setNivel(score + "");
    // Without a chosen sport, 1 is sent.
    if (sportSelected != -1) {
      ruta.setIddeporte(sportSelected + "");
    } else {
      ruta.setIddeporte("1");
    }

    String jsonRuta = gson.toJson(ruta);

    RequestBody ruta2 = RequestBody.create(MediaType.parse("text/plain"), jsonRuta);

    NewRouteStats stats = new NewRouteStats();
    stats.setDistance(routeStats.getDistance() + "");
    stats.setTime(routeStats.getTime() + "");
    stats.setSlope(slope + "");
    // The stats strings carry speeds in km/h, so 5 m/s is stored as "18.0".
    float speedMax = (routeStats.getSpeedMax() * 3.6f);
    float speedMin = (routeStats.getSpeedMin() * 3.6f);
    stats.setSpeedAverage((routeStats.getSpeedAverage() * 3.6f) + "");
    stats.setSpeedMax(speedMax + "");
    stats.setSpeedMin(speedMin + "");

    String stats2 = gson.toJson(stats);
    RequestBody routeStats2 = RequestBody.create(MediaType.parse("text/plain"), stats2);
    gson.toJson(isPublic);
    final String lang = Locale.getDefault().getLanguage();
    // isPublic serialises to the text true or false.
    final String jsonRuta2 = gson.toJson(isPublic);
    RequestBody routeStatsString = RequestBody.create(MediaType.parse("text/plain"), jsonRuta2);
    RequestBody language = RequestBody.create(MediaType.parse("text/plain"), lang);
    RequestBody clon = RequestBody.create(MediaType.parse("text/plain"), "19");
    RequestBody bikeId = RequestBody.create(MediaType.parse("text/plain"), "");

    RequestBody bikeId2 = RequestBody.create(MediaType.parse("text/plain"), "");
    if (ruta.getBike() != null) {
      bikeId2 = RequestBody.create(MediaType.parse("text/plain"), ruta.getBike().getId());
    }
    bikeId = bikeId2;
    // A bike picked in the form overrides any bike on the ruta, and choosing "none" sends id "0".
    if (bikeSelected != null) {
      bikeId = RequestBody.create(MediaType.parse("text/plain"), bikeSelected.getId());
    }

    HashMap<String, RequestBody> map = new HashMap<>();
    if (!TextUtils.isEmpty(imagePath)) {
      File file = new File(imagePath);
      // Retrofit puts this PartMap key inside the part's Content-Disposition, so the part is named
      // file with filename image. The media type is guessed from the path's extension and left
      // null when unknown.
      String imageName = "file\"; filename=\"image";
      String mimeType = URLConnection.guessContentTypeFromName(imagePath);
      RequestBody requestFile = RequestBody.create(mimeType != null ? MediaType.parse(mimeType) : null, file);
      map.put(imageName, requestFile);
    }

    showProgress();
    retrofit2.Call<JsonObject> call = new RestClient().getApiService()
        .createRoute(user_id, ruta2, routeStats2, routeStatsString, language, clon, bikeId, map);
    if (meeting != null) {
      RequestBody body5 = RequestBody.create(MediaType.parse("text/plain"), meeting.getId());
      call = new RestClient().getApiService()
          .sendMeeting(user_id, ruta2, body5, routeStats2, routeStatsString, language, clon, map);
    }
    call.enqueue(new retrofit2.Callback<JsonObject>() {
      @Override
      public void onResponse(Call<JsonObject> call, retrofit2.Response<JsonObject> response) {
        dismissProgress();
        // Same error handling as sendRouteStats: the "Message" field of the error body is shown
        // when present.
        if (response.body() == null) {
          try {
            String errorBody = response.errorBody().string();
            JSONObject jsonError = new JSONObject(errorBody);
            String message = jsonError.getString("Message");
            showAlert(message);
          } catch (JSONException e) {
            e.printStackTrace();

          } catch (IOException e) {
            e.printStackTrace();
          }
        } else {
          if (response.body() != null) {
            // Success clears the recording first, then offers to share the new route using the id
            // and name from the response.
            resetMap(true);
            try {
              String jsonRespuesta = response.body().toString();
              // getString throws for a missing key, which lands in the catch and skips the share
              // prompt.
              JSONObject object = new JSONObject(jsonRespuesta);
              String routeId = object.getString("id_ruta");
              String routeName = object.getString("nombre_ruta");
              if (routeId != null && routeName != null) {
                new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom).setTitle(getResources().getString(R.string.app_name))
                    .setMessage(R.string.compartir_ruta_popup).setNegativeButton(getResources().getString(R.string.no),
                    new DialogInterface.OnClickListener() {
                      public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                      }
                    }).setPositiveButton(getResources().getString(R.string.si),
                    new DialogInterface.OnClickListener() {
                      public void onClick(DialogInterface dialog, int id) {
                        showShareRoute(routeId, routeName);
                      }
                    }).show();
              }
            } catch (JSONException e) {
              e.printStackTrace();
            }


          }
        }
      }

      @Override
      public void onFailure(Call<JsonObject> call, Throwable t) {
        dismissProgress();
        showAlert(t.toString());
        Log.e("onFailure", t.toString());
      }
    });

  }

  /**
   * Builds a Ruta holding only id and name, and opens the publish screen with it under "route";
   * any exception is ignored.
   */
  private void showShareRoute(String idRuta, String nombreRuta) {
    try {
      Ruta ruta = new Ruta();
      ruta.setId(idRuta);
      ruta.setNombre(nombreRuta);
      Intent intent = new Intent(getActivity(), PublishActivity.class);
      intent.putExtra("route", ruta);
      startActivity(intent);
    } catch (Exception e) {

    }

  }

  /**
   * Offers camera or gallery; both fill the form's preview through onActivityResult.
   */
  private void showDialogTakeImage(ImageView iv_preview) {
    int color = BaseApp.getColor(getContext(), R.attr.colorPrimary, R.color.colorPrimaryDefault);

    new MaterialDialog.Builder(getActivity())
        .backgroundColorRes(R.color.white)
        .titleColor(color)
        .contentColorRes(R.color.grey)
        .widgetColor(color)
        .cancelable(true)
        .content(R.string.attach_image_from)

        .buttonsGravity(GravityEnum.END)

        .neutralText(android.R.string.cancel)

        .positiveText(R.string.camera)
        .onPositive((materialDialog, dialogAction) -> {
          launchCamera(iv_preview);
        })
        .negativeText(R.string.gallery)
        .onNegative((materialDialog, dialogAction) -> {
          pickImage(iv_preview);
        })
        .show();
  }

  /**
   * Both CAMERA and WRITE_EXTERNAL_STORAGE are required. If either is missing, both are requested
   * with code 730, and the camera opens only when the user tries again.
   */
  private void launchCamera(ImageView iv_preview) {
    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED
        || ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
      ActivityCompat.requestPermissions(getActivity(),
          new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
          730);
    } else {

      Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

      // Create the File where the photo should go
      File photoFile = null;
      try {
        photoFile = createImageFile();

      } catch (IOException ex) {
        ex.getLocalizedMessage();
      }
      // Continue only if the File was successfully created
      if (photoFile != null) {
        // The authority must match a FileProvider declared for the app, or getUriForFile throws.
        // The camera writes the photo to this URI.
        Uri photoURI = FileProvider.getUriForFile(getActivity(),
            "com.quamefen.mm93.fileprovider",
            photoFile);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
        startActivityForResult(cameraIntent, REQUEST_TAKE_PHOTO);
      }

    }
  }

  String currentPhotoPath;

  /**
   * Creates a uniquely named .jpg in the app's external Pictures folder and records its path in
   * currentPhotoPath for onActivityResult.
   */
  private File createImageFile() throws IOException {
    // Create an image file name
    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
    // The timestamp forms the prefix and createTempFile appends random digits, so two photos in
    // the same second still get distinct files.
    String imageFileName = "JPEG_" + timeStamp + "_";
    File storageDir = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
    File image = File.createTempFile(
        imageFileName,  /* prefix */
        ".jpg",         /* suffix */
        storageDir      /* directory */
    );

    currentPhotoPath = image.getAbsolutePath();
    return image;
  }

  /**
   * READ_EXTERNAL_STORAGE is requested with code 730 when denied. When it is granted but Android
   * still asks for a rationale, an explanation is shown and no picker opens.
   */
  private void pickImage(ImageView iv_preview) {
    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
      ActivityCompat.requestPermissions(getActivity(),
          new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
          730);
    } else {
      if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
          Manifest.permission.READ_EXTERNAL_STORAGE)) {
        showAlert(getActivity().getResources().getString(R.string.permiso_multimedia));
      } else {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, REQUEST_PICK_PHOTO);
      }

    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // A gallery pick is resolved to a file path through FilePath.getPath; that path goes into the
    // preview's tag and is loaded as a file URL.
    if (requestCode == REQUEST_PICK_PHOTO && resultCode == Activity.RESULT_OK) {
      if (data != null && data.getData() != null) {
        Uri selectedImageURI = data.getData();
        String realPath = FilePath.getPath(getActivity(), selectedImageURI);
        iv_preview2.setTag(realPath);
        Picasso.with(getContext()).load("file://" + realPath).into(iv_preview2);

      }
    }
    if (requestCode == REQUEST_TAKE_PHOTO && resultCode == Activity.RESULT_OK) {
      try {
        // When the camera returns no data, the photo is the file made by createImageFile, whose
        // path was kept in currentPhotoPath.
        if (data != null && data.getData() != null) {

          Uri selectedImageURI = data.getData();
          String realPath = FilePath.getPath(getActivity(), selectedImageURI);
          iv_preview2.setTag(realPath);
          Picasso.with(getContext()).load("file://" + realPath).into(iv_preview2);
        } else {
          iv_preview2.setTag(currentPhotoPath);
          Picasso.with(getContext()).load("file://" + currentPhotoPath).into(iv_preview2);
        }
      } catch (Exception e) {
        showAlert(e.getLocalizedMessage());
      }
    }
  }

  private void loadImage(ImageView iv_preview, String path) {
    iv_preview.setTag(path);
    Picasso.with(getContext()).load("file://" + path).into(iv_preview);
  }

  /**
   * Loads place categories for the current sport near the best known position. It uses the last
   * fix when its latitude is non-zero, else the followed route's start when both coordinates are
   * non-empty, else the default position.
   */
  public void getCategorizedPlaces() {
    String deporte = "";
    if (sportSelected != -1) {
      deporte = sportSelected + "";
    } else {
      deporte = "1";
    }
    // default position when neither a location nor a route start is known
    double latitude = 39.65350;
    double longitude = 2.834470;
    if (lastLatLong != null) {
      if (lastLatLong.getLatitude() != 0) {
        latitude = lastLatLong.getLatitude();
        longitude = lastLatLong.getLongitude();
      } else {
        if (newRoute != null) {
          if (newRoute.getLat_inicio() != null && newRoute.getLong_inicio() != null) {
            if (!newRoute.getLat_inicio().equals("")
                && !newRoute.getLong_inicio().equals("")) {
              latitude = Double.parseDouble(this.newRoute.getLat_inicio());
              longitude = Double.parseDouble(this.newRoute.getLong_inicio());
            }
          }
        }
      }
    } else {
      if (newRoute != null) {
        if (newRoute.getLat_inicio() != null && newRoute.getLong_inicio() != null) {
          if (!newRoute.getLat_inicio().equals("")
              && !newRoute.getLong_inicio().equals("")) {
            latitude = Double.parseDouble(this.newRoute.getLat_inicio());
            longitude = Double.parseDouble(this.newRoute.getLong_inicio());
          }
        }
      }
    }
    int clon = 19;
    showProgress();
    final String lang = Locale.getDefault().getLanguage();
    // A null body changes nothing; a non-empty list replaces the category list.
    Call<JsonArray> call = new RestClient().getApiService().getPlacesRoute(latitude, longitude, deporte, lang, clon);
    try {
      call.enqueue(new Callback<JsonArray>() {
        @Override
        public void onResponse(Call<JsonArray> call, Response<JsonArray> response) {
          dismissProgress();
          if (response.body() == null) {

          } else {
            String json = response.body().toString();

            Type type = new TypeToken<List<NewCategorizedPlacesRoute>>() {
            }.getType();
            ArrayList<NewCategorizedPlacesRoute> placesRoute = new Gson().fromJson(json, type);

            if (placesRoute != null) {
              if (placesRoute.size() > 0) {
                refreshCategorizedPois(placesRoute);
              }
            }
          }
        }

        @Override
        public void onFailure(Call<JsonArray> call, Throwable t) {
          dismissProgress();
          Log.e("onFailure", t.toString());
        }
      });
    } catch (JsonIOException e) {
      e.toString();
    } catch (NullPointerException e2) {
      e2.toString();
    }

  }

  /**
   * The first non-empty result also sets up the layout and divider. Every call makes the list
   * visible and shows the new categories.
   */
  private void refreshCategorizedPois(ArrayList<NewCategorizedPlacesRoute> categorizedPlacesRoutes) {
    // Returns without change when the list view is not bound.
    if (rv_values == null)
      return;

    rv_values.setVisibility(View.VISIBLE);
    if (mAdapter == null) {
      rv_values.setHasFixedSize(true);
      LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
      rv_values.setLayoutManager(mLayoutManager);
      rv_values.addItemDecoration(
          new DividerItemDecoration(
              getActivity(), 0, R.drawable.list_divider_white));
    }
      // A new adapter is built on each call over the received list.
      mAdapter = new NewCategorizedPlacesAdapter(getActivity(), categorizedPlacesRoutes, new ChatItemClickListener() {
        @Override
        public void onItemClick(View view, int position, boolean isFlag) {
          // Tapping a category resets the map icons, sets zoom 10, redraws the followed route,
          // uses the category's image as icon and shows its places. Tapping one of those places
          // opens PoiFragment with the poi ordinal under key "1" and the place under "poi".
          List<Punto> places = categorizedPlacesRoutes.get(position).getAssociatedPlaces();
          String urlImage = categorizedPlacesRoutes.get(position).getUrlImage();


          placeMapFragment.resetIcon();
          placeMapFragment.applyZoom(10f);
          placeMapFragment.showNewPlace(newRoute, null, true, "0", null);
          placeMapFragment.setRutaIcono(urlImage);
          placeMapFragment.showNewPlaces(places, false, 0, (punto) -> {
            Bundle argsPlaceFragment = new Bundle();
            argsPlaceFragment.putInt("1", TypePlace.poi.ordinal());
            argsPlaceFragment.putSerializable("poi", punto);
            Fragment fr1 = new PoiFragment();
            fr1.setArguments(argsPlaceFragment);
            addDetailFragment(fr1);
          });
        }
      });
    rv_values.setAdapter(mAdapter);
  }

  /**
   * Six star images act as a rating. Tapping the star at index i sets score to i + 1, tints stars
   * 0 to i with the primary colour and greys the rest. Tapping iv_score_2 gives score 3 and three
   * coloured stars.
   */
  private void handleScore(ViewGroup view) {
    ImageView iv_score_0 = (ImageView) view.findViewById(R.id.iv_score_0);
    ImageView iv_score_1 = (ImageView) view.findViewById(R.id.iv_score_1);
    ImageView iv_score_2 = (ImageView) view.findViewById(R.id.iv_score_2);
    ImageView iv_score_3 = (ImageView) view.findViewById(R.id.iv_score_3);
    ImageView iv_score_4 = (ImageView) view.findViewById(R.id.iv_score_4);
    ImageView iv_score_5 = (ImageView) view.findViewById(R.id.iv_score_5);
    iv_score_0.setOnClickListener(v -> {
      StartRouteFragment.this.score = 1;
      tintOrange(iv_score_0);
      tintGray(iv_score_1);
      tintGray(iv_score_2);
      tintGray(iv_score_3);
      tintGray(iv_score_4);
      tintGray(iv_score_5);
    });
    iv_score_1.setOnClickListener(v -> {
      StartRouteFragment.this.score = 2;
      tintOrange(iv_score_0);
      tintOrange(iv_score_1);
      tintGray(iv_score_2);
      tintGray(iv_score_3);
      tintGray(iv_score_4);
      tintGray(iv_score_5);
    });
    iv_score_2.setOnClickListener(v -> {
      StartRouteFragment.this.score = 3;
      tintOrange(iv_score_0);
      tintOrange(iv_score_1);
      tintOrange(iv_score_2);
      tintGray(iv_score_3);
      tintGray(iv_score_4);
      tintGray(iv_score_5);
    });
    iv_score_3.setOnClickListener(v -> {
      StartRouteFragment.this.score = 4;
      tintOrange(iv_score_0);
      tintOrange(iv_score_1);
      tintOrange(iv_score_2);
      tintOrange(iv_score_3);
      tintGray(iv_score_4);
      tintGray(iv_score_5);
    });
    iv_score_4.setOnClickListener(v -> {
      StartRouteFragment.this.score = 5;
      tintOrange(iv_score_0);
      tintOrange(iv_score_1);
      tintOrange(iv_score_2);
      tintOrange(iv_score_3);
      tintOrange(iv_score_4);
      tintGray(iv_score_5);
    });
    iv_score_5.setOnClickListener(v -> {
      StartRouteFragment.this.score = 6;
      tintOrange(iv_score_0);
      tintOrange(iv_score_1);
      tintOrange(iv_score_2);
      tintOrange(iv_score_3);
      tintOrange(iv_score_4);
      tintOrange(iv_score_5);
    });
  }

  /**
   * Tints with the theme's colorPrimary, falling back to grey_semi_translucent. SRC_ATOP keeps the
   * image's shape and replaces its colour.
   */
  private void tintOrange(ImageView iv_preview) {
    ImageView iv = iv_preview;
    iv.setColorFilter(BaseApp.getColor(getActivity(), R.attr.colorPrimary, R.color.grey_semi_translucent), PorterDuff.Mode.SRC_ATOP);
  }

  /**
   * Resets a star to the grey colour with the same blend mode.
   */
  private void tintGray(ImageView iv_preview) {
    ImageView iv = iv_preview;
    iv.setColorFilter(getResources().getColor(R.color.grey), PorterDuff.Mode.SRC_ATOP);
  }
}
