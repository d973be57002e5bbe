/*
 * Runs the app's main screen: a toolbar, a side drawer list, a bottom navigation bar and one
 * fragment container (host_fragment). Menu choices are routed into that container through
 * setFragment or the add*Fragment helpers this activity inherits. Drawer clicks and bottom-bar
 * clicks share one set of goTo* methods. Some drawer entries reach the services screen only by
 * selecting a bottom-bar item; that item's listener then reads one-shot fields such as
 * goToCategory and goToExtraServices. Location filters live in fields, are saved to default
 * SharedPreferences on apply, and are pushed to any attached DashboardFragment. Separate paths
 * handle the notification badge, FCM token upload, Garmin and Strava linking, and an emergency
 * button that either dials or offers to send the device location.
 */
package com.quamefen.quamefen.Presentation.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.quamefen.quamefen.Data.GarminClient;
import com.quamefen.quamefen.Data.QuironRestClient;
import com.quamefen.quamefen.Data.RestClient;
import com.quamefen.quamefen.Data.UserService;
import com.quamefen.quamefen.Domain.Chat;
import com.quamefen.quamefen.Domain.Clon;
import com.quamefen.quamefen.Domain.ClonNotificationsResponse;
import com.quamefen.quamefen.Domain.GarminResponse;
import com.quamefen.quamefen.Domain.ItemLocation;
import com.quamefen.quamefen.Domain.LatLong;
import com.quamefen.quamefen.Domain.NewUser;
import com.quamefen.quamefen.Presentation.ui.chats.ChatsFragment;
import com.quamefen.quamefen.Presentation.ui.dashboard.DashboardFragment;
import com.quamefen.quamefen.Presentation.ui.dashboard.PassportFragment;
import com.quamefen.quamefen.Presentation.ui.dashboard.StravaFragment;
import com.quamefen.quamefen.Presentation.ui.favorites.FavoritesFragment;
import com.quamefen.quamefen.Presentation.ui.friends.FriendsFragment;
import com.quamefen.quamefen.Presentation.ui.groups.GroupsFragment;
import com.quamefen.quamefen.Presentation.ui.home.HomeFragment;
import com.quamefen.quamefen.Presentation.ui.login.LoginActivity;
import com.quamefen.quamefen.Presentation.ui.maintenance.MaintenanceFragment;
import com.quamefen.quamefen.Presentation.ui.meetings.MeetingsFragment;
import com.quamefen.quamefen.Presentation.ui.notifications.NotificationsFragment;
import com.quamefen.quamefen.Presentation.ui.notifications.SendNotificationsActivity;
import com.quamefen.quamefen.Presentation.ui.profile.NewProfileFragment;
import com.quamefen.quamefen.Presentation.ui.route.StartRouteFragment;
import com.quamefen.quamefen.Presentation.ui.utilities.BaseActivity;
import com.quamefen.quamefen.Presentation.ui.utilities.MyConfig;
import com.quamefen.quamefen.Presentation.ui.utilities.Res;
import com.quamefen.quamefen.Presentation.ui.weather.WeatherFragment;
import com.quamefen.quamefen.Presentation.ui.webview.WebViewFragment;
import com.quamefen.quamefen.R;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Inherits addFragment, addDetailFragment, addWebDetailFragment and updateLatLong, which are
 * called below but not defined in this class.
 */
public class MainActivity extends BaseActivity {
    private BottomNavigationView bottomNavView;

    /**
     * Built in setupMenus from the five bottom-bar ids plus the drawer, and read only by
     * onSupportNavigateUp.
     */
    private androidx.navigation.ui.AppBarConfiguration mAppBarConfiguration;

    /**
     * Created lazily by getResources; once set, every getResources call made by this activity
     * returns this same wrapper.
     */
    private Res res;

    private Toolbar toolbar;
    /**
     * Config loaded in setupMenus. openExtraOption and openExtraOption2 dereference it without a
     * null check. That holds because the drawer items with ids 0 and 11, their only callers, are
     * added only when clon is non-null.
     */
    private Clon clon;
    private ActionBarDrawerToggle toggle;
    private DrawerLayout drawer;
    private NavigationView navigationView;
    private FrameLayout nav_view_filters;
    private LinearLayout terrain_filter_ll;

    private ImageView send_notifications_iv;
    private ImageView notifications_iv;
    private TextView badge_notification;
    private ImageView location_filter_iv;
    private ImageView friends_filter_iv;

    private ImageView sos_iv;
    private ImageView logo_iv;
    private ImageView logo_menu_iv;
    private ImageView bg_iv;
    private ImageView bg_services_iv;
    private ImageView bg_services2_iv;

    private FrameLayout host_fragment;

    private RecyclerView.Adapter mAdapter;
    private RecyclerView terrain_filter_rv;
    private RecyclerView.Adapter mTerrainsAdapter;
    private TextView selection_filter_tv;
    private TextView delete_filter_tv;
    private TextView bg_filter;
    private TextView apply_filter_tv;
    private TextView apply_terrain_filter_tv;

    /**
     * Filter selection, from broadest to narrowest. The apply button saves only the first three
     * levels; munSelected is cleared by removeFilters but never saved.
     */
    private ItemLocation countrySelected;
    private ItemLocation.Ccaa ccaaSelected;
    private ItemLocation.Ccaa.Provincia provinceSelected;
    private ItemLocation.Ccaa.Provincia.Municipio munSelected;
    private ArrayList<ItemLocation> locations;
    private ArrayList<String> terrains;

    private MenuItem nav_custom;
    private MenuItem nav_custom_extra;
    private MenuItem nav_services;
    private MenuItem nav_services_extra;
    private MenuItem nav_maintenance;
    private MenuItem nav_meetings;
    private MenuItem nav_quedadas;
    private int NAV_CUSTOM_INDEX = 0;
    private int NAV_CUSTOM_EXTRA_INDEX= 1;
    private int NAV_SERVICES_INDEX = 2;
    private int NAV_SERVICES_EXTRA_INDEX = 3;
    private int NAV_MAINTENANCE_INDEX = 6;
    private int NAV_QUEDADAS_INDEX = 10;

    private DashboardFragment servicesFragment;
    private HomeFragment newsFragment;
    private StartRouteFragment startRouteFragment;
    private RecyclerView filter_rv;

    private ListView list_slidermenu;

    /**
     * Flipped by each tap on friends_filter_iv and passed to newsFragment.getNews, so the news
     * list and the icon stay in step.
     */
    private boolean isFilterByFriends = false;
    /**
     * Last count received by getNotificationsNumber. setNotificationsVisibility reads it, so the
     * badge only reappears on the home screen when this is above zero.
     */
    private int numberNotifications = 0;

    private GridLayoutManager mLayoutManager;
    /**
     * Both receivers are created in onCreate only after the location permission check passes.
     * Otherwise they stay null and onStart skips registering them.
     */
    public BroadcastReceiver receiver;
    public BroadcastReceiver receiverSocial;

    /**
     * Set in onCreate when a location permission is already granted, or lazily in callButton.
     * sendLocationToQuiron uses it without a null check.
     */
    private FusedLocationProviderClient client;
    private String terrainSelected;

    /**
     * Needs the toolbar navigation icon to exist, which holds once setupMenus has attached the
     * drawer toggle. Tints that icon white, then picks the background and logo pair: true gives
     * background2 with logo_menu_2, false gives background_services with logo_old. Unlike
     * setBackgroundDefault, it swaps the images even when MyConfig.showBgImage is false.
     */
    public void setExtraServicesDesign(boolean isExtraServices){
        toolbar.getNavigationIcon().setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_ATOP);


        if(isExtraServices){
            bg_iv.setImageDrawable(getResources().getDrawable(R.drawable.background2));
            logo_iv.setImageDrawable(getResources().getDrawable(R.drawable.logo_menu_2));
        }else{
            bg_iv.setImageDrawable(getResources().getDrawable((R.drawable.background_services)));
            logo_iv.setImageDrawable(getResources().getDrawable(R.drawable.logo_old));
        }
    }

    /**
     * Swaps the images only when the background image is enabled. It always restores the
     * color_top_nav_bar_tint tint, which undoes the white tint left by setExtraServicesDesign.
     */
    public void setBackgroundDefault(){

        if(MyConfig.showBgImage()) {
            bg_iv.setImageDrawable(getResources().getDrawable((R.drawable.background)));
            logo_iv.setImageDrawable(getResources().getDrawable(R.drawable.logo_menu));
        }

        toolbar.getNavigationIcon().setColorFilter(ContextCompat.getColor(this, R.color.color_top_nav_bar_tint), PorterDuff.Mode.SRC_ATOP);
    }

    public Toolbar getToolbar(){
        return toolbar;
    }

    /**
     * Wraps the platform resources once, so every getDrawable, getString and getColor call in this
     * class goes through Res instead of the plain Resources object.
     */
    @Override
    public Resources getResources() {
        if (res == null) {
            res = new Res(super.getResources());
        }
        return res;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Firebase must be initialised before FirebaseMessaging is used here and in updateFcmToken
        // at the end of onCreate.
        FirebaseApp.initializeApp(MainActivity.this);
        FirebaseMessaging.getInstance().setAutoInitEnabled(true);

        setContentView(R.layout.activity_main);

        toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // DISPLAY_SHOW_CUSTOM makes the action bar show the custom_toolbar layout in place of the
        // default title.
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.custom_toolbar);

        list_slidermenu = (ListView)findViewById(R.id.list_slidermenu);

        logo_iv = (ImageView)findViewById(R.id.logo_iv);
        sos_iv = (ImageView)findViewById(R.id.sos_iv);
        notifications_iv = (ImageView)findViewById(R.id.notifications_iv);
        send_notifications_iv = (ImageView)findViewById(R.id.send_notifications_iv);
        badge_notification = (TextView)findViewById(R.id.badge_notification);

        badge_notification.setVisibility(View.GONE);
        sos_iv.setVisibility(View.INVISIBLE);
        send_notifications_iv.setVisibility(View.GONE);
        notifications_iv.setVisibility(View.GONE);
        // The icon starts INVISIBLE, becomes VISIBLE when showSosButton is true, and the next
        // check turns it GONE whenever notifications are enabled. With both flags on it ends GONE;
        // with only SOS on, VISIBLE; with neither, INVISIBLE, which keeps its layout space.
        sos_iv.setVisibility(MyConfig.showSosButton()?View.VISIBLE:View.INVISIBLE);

        if(MyConfig.showNotificationsOption()){
            sos_iv.setVisibility(View.GONE);
        }

        if(MyConfig.showSosButton()) {
            sos_iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callButton();
                }
            });
        }
        if(MyConfig.showNotificationsOption()){
            send_notifications_iv.setColorFilter(ContextCompat.getColor(this, R.color.color_top_nav_bar_tint));
            notifications_iv.setColorFilter(ContextCompat.getColor(this, R.color.color_top_nav_bar_tint));
            notifications_iv.setVisibility(View.VISIBLE);
            // getNewUser is dereferenced directly, so a stored user must exist at this point. Only
            // users for whom isDestacado is true get the send-notifications button.
            if(UserService.getNewUser(this).isDestacado()){
                send_notifications_iv.setVisibility(View.VISIBLE);
                send_notifications_iv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(MainActivity.this, SendNotificationsActivity.class);
                        startActivity(i);
                    }
                });
            }
            notifications_iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NotificationsFragment notificationsFragment = new NotificationsFragment();
                    addFragment(notificationsFragment);
                    // Opening the list hides the toolbar icons. The back-stack listener brings
                    // them back through setNotificationsVisibility(true) when a HomeFragment is
                    // still attached.
                    setNotificationsVisibility(false);
                }
            });

            // The request is asynchronous; the badge, hidden above, only changes in its callback.
            getNotificationsNumber();
        }

        //Borramos los filtros guardados
        SharedPreferences selectedFilters = PreferenceManager.getDefaultSharedPreferences(this);
        // Writing null with putString removes the key. commit writes synchronously, so each launch
        // starts with no saved location filter.
        SharedPreferences.Editor ed = selectedFilters.edit();
        ed.putString("countrySelected", null);
        ed.putString("ccaaSelected", null);
        ed.putString("provinceSelected", null);
        ed.commit();

        nav_view_filters = (FrameLayout)findViewById(R.id.nav_view_filters);
        location_filter_iv = (ImageView)findViewById(R.id.location_filter_iv);
        friends_filter_iv = (ImageView)findViewById(R.id.friends_filter_iv);

        bg_iv = (ImageView)findViewById(R.id.bg_iv);
        bg_iv.setVisibility(MyConfig.showBgImage()?View.VISIBLE:View.GONE);

        bg_services_iv = (ImageView)findViewById(R.id.bg_services_iv);
        bg_services2_iv = (ImageView)findViewById(R.id.bg_services2_iv);

        bg_services_iv.setVisibility(View.INVISIBLE);
        bg_services2_iv.setVisibility(View.INVISIBLE);

        filter_rv = (RecyclerView)findViewById(R.id.filter_rv);
        terrain_filter_rv = (RecyclerView)findViewById(R.id.terrain_filter_rv);

        bg_filter = (TextView)findViewById(R.id.bg_filter);
        apply_filter_tv = (TextView)findViewById(R.id.apply_filter_tv);
        terrain_filter_ll = (LinearLayout)findViewById(R.id.terrain_filter_ll);
        selection_filter_tv = (TextView)findViewById(R.id.selection_filter_tv);
        delete_filter_tv = (TextView)findViewById(R.id.delete_filter_tv);

        delete_filter_tv.setVisibility(View.GONE);
        terrain_filter_ll.setVisibility(View.GONE);

        // Hidden until showLocationFilter or the back-stack listener shows it.
        location_filter_iv.setVisibility(View.INVISIBLE);

        location_filter_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // servicesFragment is created later in onCreate, before this button can be shown
                // and tapped.
                servicesFragment.showMapServices();
            }
        });

        friends_filter_iv.setVisibility(View.GONE);

        friends_filter_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(newsFragment!=null){
                    // Each tap flips the mode and swaps the icon between the two filter drawables.
                    // newsFragment must already exist, so taps before onCreate creates it do
                    // nothing.
                    isFilterByFriends = !isFilterByFriends;

                    if(isFilterByFriends){
                        friends_filter_iv.setImageDrawable(getResources().getDrawable(R.drawable.filter_location));
                    }else{
                        friends_filter_iv.setImageDrawable(getResources().getDrawable(R.drawable.filter_user));
                    }

                    // Reloads the news with 0 as the first argument and the new mode.
                    newsFragment.getNews(0, isFilterByFriends);

                }
            }
        });

        delete_filter_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeFilters();
            }
        });

        bg_filter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the dimmed area closes the panel without saving. The selections stay in
                // their fields and are saved if apply is pressed later.
                nav_view_filters.setVisibility(View.GONE);
            }
        });

        apply_filter_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //Guardar los filtros seleccionados
                SharedPreferences selectedFilters = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                SharedPreferences.Editor ed = selectedFilters.edit();
                // The delete button is hidden first and shown again if any saved level is
                // non-null. Example: only a country chosen gives countrySelected set, the other
                // two keys removed, and the button visible.
                delete_filter_tv.setVisibility(View.GONE);
                if(countrySelected!=null) {
                    ed.putString("countrySelected", countrySelected.getId());
                    delete_filter_tv.setVisibility(View.VISIBLE);
                }
                else
                    ed.putString("countrySelected", null);
                if(ccaaSelected != null) {
                    ed.putString("ccaaSelected", ccaaSelected.getId());
                    delete_filter_tv.setVisibility(View.VISIBLE);
                }
                else
                    ed.putString("ccaaSelected", null);
                if(provinceSelected != null) {
                    ed.putString("provinceSelected", provinceSelected.getId());
                    delete_filter_tv.setVisibility(View.VISIBLE);
                }
                else
                    ed.putString("provinceSelected", null);
                // commit stores the values synchronously, before any DashboardFragment is asked to
                // reload below.
                ed.commit();

                nav_view_filters.setVisibility(View.GONE);

                // Every attached DashboardFragment is reloaded, not just the visible one.
                for(Fragment fragment : getSupportFragmentManager().getFragments()){
                    if(fragment instanceof  DashboardFragment){
                        DashboardFragment dashboardFragment = (DashboardFragment)fragment;
                        dashboardFragment.getItemsMenu();
                    }
                }
            }
        });

        // Must run after setSupportActionBar, because the drawer toggle built in setupMenus takes
        // the toolbar.
        setupMenus();

        startRouteFragment = new StartRouteFragment();

        getSupportFragmentManager().addOnBackStackChangedListener(
                new FragmentManager.OnBackStackChangedListener() {
                    @Override
                    public void onBackStackChanged() {
                        // One or more back-stack entries: the navigation button becomes an up
                        // arrow that calls onBackPressed. This listener replaces the toolbar's
                        // click handler on every change.
                        if(getSupportFragmentManager().getBackStackEntryCount() >= 1){
                            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                            getSupportActionBar().setDisplayShowHomeEnabled(false);
                            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    onBackPressed();
                                }
                            });
                        }else{
                            // Empty back stack: the drawer indicator returns and a tap opens the
                            // drawer. The toggle must already exist from setupMenus.
                            toggle.setDrawerIndicatorEnabled(true);
                            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                            toggle.syncState();
                            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    drawer.openDrawer(Gravity.START);
                                }
                            });
                            bottomNavView.setVisibility(View.VISIBLE);
                            // Restores the location icon from showingFilterLocation when a
                            // DashboardFragment is attached, and the notification icons when a
                            // HomeFragment is attached.
                            for(Fragment fragment : getSupportFragmentManager().getFragments()){
                                if(fragment instanceof  DashboardFragment) {
                                    if(MyConfig.showFilterLocation())
                                        location_filter_iv.setVisibility(showingFilterLocation?View.VISIBLE:View.INVISIBLE);
                                }
                                if(MyConfig.showNotificationsOption())
                                {
                                    if(fragment instanceof HomeFragment) {
                                        setNotificationsVisibility(true);
                                    }
                                }

                            }
                        }
                    }
                });
            // One HomeFragment instance is kept and reused by the bottom-bar home item, so its
            // list state survives switching tabs.
            newsFragment = new HomeFragment();


        setFragment(newsFragment);
            // The services fragment is likewise created once and reused by goToServices and
            // goToServicesBottomMenu.
            if(servicesFragment==null){
                servicesFragment = new DashboardFragment();
            }

        // Without either location permission onCreate stops here. client stays null, both
        // receivers stay null so onStart registers nothing, and updateFcmToken is not called on
        // this launch.
        if(ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) !=
                        PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) !=
                        PackageManager.PERMISSION_GRANTED){
            return;
        }
        client = LocationServices.getFusedLocationProviderClient(this);
        // Fills BaseActivity's last position, which the weather and the services lists read.
        updateLatLong();

        // Parses the "message" extra as Chat JSON. A malformed message is caught and only printed,
        // so a bad broadcast cannot crash the activity.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    String mensaje = intent.getStringExtra("message");

                    Type type = new TypeToken<Chat>() {}.getType();
                    Chat chat = new Gson().fromJson(mensaje, type);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        receiverSocial = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
            }
        };

        // Requests the current FCM token; upload happens asynchronously in sendTokenToServer.
        updateFcmToken();

    }

    /**
     * Fetches the unread count for the stored user and shows it on the badge. With no stored user,
     * no request is made and the badge stays hidden.
     */
    private void getNotificationsNumber(){
        NewUser newUser = UserService.getNewUser(this);

        if(newUser!=null){
            // Passes the user id and 19, the same value sendTokenToServer sends as its app id
            // part.
            Call<JsonObject> call = new RestClient().getApiService().getNumberNotifications(newUser.getId(), 19);
            call.enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                    if(response.body()!=null){
                        String json = response.body().toString();
                        Type type = new TypeToken<ClonNotificationsResponse>(){}.getType();
                        // The JsonObject body is turned back into a string and parsed by Gson into
                        // ClonNotificationsResponse.
                        ClonNotificationsResponse clonNotificationsResponse = new Gson().fromJson(json, type);
                        // A null result leaves the badge unchanged. Example: 3 gives text "3" and
                        // the badge visible; 0 gives GONE.
                        if(clonNotificationsResponse.getResults()!=null){
                            numberNotifications = clonNotificationsResponse.getResults();
                            badge_notification.setText(""+clonNotificationsResponse.getResults());
                            badge_notification.setVisibility(clonNotificationsResponse.getResults()>0?View.VISIBLE:View.GONE);
                        }
                    }
                }

                // Failures are ignored, so the badge keeps its hidden state from onCreate.
                @Override
                public void onFailure(Call<JsonObject> call, Throwable t) {

                }
            });
        }

    }

    /**
     * One-shot flags set by openExtraOption, openExtraOption2 or goToServicesFromMenuLateral, and
     * read then reset by goToServices.
     */
    private boolean goToExtraServices = false;
    private boolean goToCategory = false;

    /**
     * Category handed to servicesFragment.setCategory on the next goToServices, then cleared to 0
     * and nulls.
     */
    private int categoryId;
    private String categoryName;
    private String categoryType;

    /**
     * Creates the fragment if needed and applies the extra-services flag. It rebuilds the
     * fragment's menu and views, applies any pending category, then swaps the fragment in. Callers
     * set the flags first and rely on this method to clear them.
     */
    private void goToServices(){
        if(servicesFragment==null){
            servicesFragment = new DashboardFragment();
        }

        servicesFragment.setExtraServices(goToExtraServices);

        // setupMenu and initViews run on every visit, so a reused fragment is rebuilt for the
        // current extra-services mode.
        servicesFragment.setupMenu();
        servicesFragment.initViews();
        // The category is consumed once; a later plain services visit shows the unfiltered menu.
        if(goToCategory){
            servicesFragment.setCategory(categoryId, categoryName, categoryType);
            goToCategory = false;
            categoryId = 0;
            categoryName = null;
            categoryType = null;
        }

        // The toolbar goes transparent and the notification icons are hidden for the services
        // screen.
        setFragment(servicesFragment);
        clearToolbar();
        setNotificationsVisibility(false);
        MyConfig.showFilterLocation();

        // Reset here as well as by the bottom-bar listener after it calls this method.
        goToExtraServices = false;

    }

    /**
     * Assumes servicesFragment exists, which onCreate ensures. It clears location filters first,
     * so services reload unfiltered. Unlike goToServices, it does not rebuild the fragment or
     * apply a pending category, and it applies setExtraServicesDesign.
     */
    private void goToServicesBottomMenu(){
        setNotificationsVisibility(false);
        removeFilters();

        setFragment(servicesFragment);
        servicesFragment.setExtraServices(goToExtraServices);

        clearToolbar();

        MyConfig.showFilterLocation();

        setExtraServicesDesign(goToExtraServices);
    }

    /**
     * Public so fragments can toggle the icon. The value is remembered so the back-stack listener
     * can restore it when returning to the root screen.
     */
    public void showLocationFilter(boolean show){
        showingFilterLocation = show;
        location_filter_iv.setVisibility(showingFilterLocation?View.VISIBLE:View.INVISIBLE);
    }

    /**
     * Read by the back-stack listener; only showLocationFilter writes it.
     */
    private boolean showingFilterLocation = false;

    /**
     * Drawer entry 2 passes false and entry 1 passes true.
     */
    private void goToServicesFromMenuLateral(boolean isExtraServices){
        goToExtraServices = isExtraServices;
        goToServices();
    }

    /**
     * Does not swap the fragment itself. Selecting navigation_home runs the installed bottom-bar
     * listener, which sets newsFragment.
     */
    public void goToNewsFromMenuLateral(){
        setBackgroundDefault();
        // Selecting the item programmatically also fires the listener.
        bottomNavView.setSelectedItemId(R.id.navigation_home);
        bottomNavView.setVisibility(View.VISIBLE);
        toolbar.setBackgroundColor(getResources().getColor(R.color.transparent));
        setNotificationsVisibility(true);
        location_filter_iv.setVisibility(View.INVISIBLE);
    }

    /**
     * Each drawer screen method follows the same order: hide notification icons, reset the
     * background, replace the container, tint the toolbar with color_bg, and hide the location
     * icon. Each call creates a new fragment, so these screens keep no state between visits.
     */
    private void goToProfile(){
        setNotificationsVisibility(false);
        setBackgroundDefault();
        setFragment(new NewProfileFragment());
        toolbar.setBackgroundColor(getResources().getColor(R.color.color_bg));
        location_filter_iv.setVisibility(View.INVISIBLE);
    }

    private void goToFollowers(){
        setNotificationsVisibility(false);
        setBackgroundDefault();
        setFragment(new FriendsFragment());
        toolbar.setBackgroundColor(getResources().getColor(R.color.color_bg));
        location_filter_iv.setVisibility(View.INVISIBLE);
    }

    private void goToGroups(){
        setNotificationsVisibility(false);
        setBackgroundDefault();
        setFragment(new GroupsFragment());
        toolbar.setBackgroundColor(getResources().getColor(R.color.color_bg));
        location_filter_iv.setVisibility(View.INVISIBLE);
    }

    private void goToChats(){
        setNotificationsVisibility(false);
        setBackgroundDefault();
        setFragment(new ChatsFragment());
        toolbar.setBackgroundColor(getResources().getColor(R.color.color_bg));
        location_filter_iv.setVisibility(View.INVISIBLE);
    }

    private void goToFavorites(){
        setNotificationsVisibility(false);
        setBackgroundDefault();
        setFragment(new FavoritesFragment());
        toolbar.setBackgroundColor(getResources().getColor(R.color.color_bg));
        location_filter_iv.setVisibility(View.INVISIBLE);
    }

    private void goToManteinance(){
        setNotificationsVisibility(false);
        setBackgroundDefault();
        setFragment(new MaintenanceFragment());
        toolbar.setBackgroundColor(getResources().getColor(R.color.color_bg));
        location_filter_iv.setVisibility(View.INVISIBLE);
    }

    private void goToQuedadas(){
        setNotificationsVisibility(false);
        setBackgroundDefault();
        setFragment(new MeetingsFragment());
        toolbar.setBackgroundColor(getResources().getColor(R.color.color_bg));
        location_filter_iv.setVisibility(View.INVISIBLE);
    }


    /**
     * Same pattern as the others, but the toolbar stays transparent so the weather screen shows
     * behind it.
     */
    private void goToWeather(){
        setNotificationsVisibility(false);
        setBackgroundDefault();
        setFragment(new WeatherFragment());
        toolbar.setBackgroundColor(getResources().getColor(R.color.transparent));
        location_filter_iv.setVisibility(View.INVISIBLE);
    }

    /**
     * Handles drawer item 0 from the clon config, checked in order: category, passport, URL. If
     * none is set, only the icons are hidden.
     */
    private void openExtraOption(String name){
        location_filter_iv.setVisibility(View.INVISIBLE);
        setNotificationsVisibility(false);
        // A non-zero category is stored for goToServices. Selecting navigation_notifications runs
        // the setupMarquezBottomMenu listener, which maps that id to goToServices, so the category
        // is consumed synchronously.
        if(clon.getMenu0_categoria()!=0){
            goToCategory = true;
            categoryId = clon.getMenu0_categoria();
            categoryName = name;
            categoryType = clon.getMenu0_categoria_tipo();
            MyConfig.showFilterLocation();

            if(MyConfig.showSportsOptions()){
                // Both branches select the same item and differ only in toolbar colour. In the
                // second branch color_bg is set after the listener's clearToolbar, so it is the
                // colour left showing.
                bottomNavView.setSelectedItemId(R.id.navigation_notifications);
                bottomNavView.setVisibility(View.VISIBLE);
                clearToolbar();
            }else{
                bottomNavView.setSelectedItemId(R.id.navigation_notifications);
                bottomNavView.setVisibility(View.VISIBLE);
                toolbar.setBackgroundColor(getResources().getColor(R.color.color_bg));
            }

        }else if(clon.isMenu0_passport()){

            // The passport screen is shown through addDetailFragment rather than setFragment.
            PassportFragment fragment = new PassportFragment();
            addDetailFragment(fragment);

            toolbar.setBackgroundColor(getResources().getColor(R.color.color_bg));

        }else if(clon.getMenu0_url()!=null) {
            String url = clon.getMenu0_url();
            // URLs containing either substring open in an external app through ACTION_VIEW; all
            // others open in the in-app web fragment.
            if(url.contains("clicktotravel") || url.contains("rent")){
                startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(url)));
            }
            else{
                addWebDetailFragment(clon.getMenu0_url());
                toolbar.setBackgroundColor(getResources().getColor(R.color.color_bg));
            }

        }
    }

    /**
     * Drawer item 11 counterpart of openExtraOption, with an extra first check for the
     * extra-services flag.
     */
    private void openExtraOption2(String name){
        location_filter_iv.setVisibility(View.INVISIBLE);
        setNotificationsVisibility(false);
        // Sets goToExtraServices before selecting the item, so the listener's goToServices call
        // applies setExtraServices(true).
        if(clon.isMenu1_extra_servicios()){
            goToExtraServices = true;
            if(MyConfig.showSportsOptions()){
                bottomNavView.setSelectedItemId(R.id.navigation_notifications);
                bottomNavView.setVisibility(View.VISIBLE);
                clearToolbar();
            }else{
                bottomNavView.setSelectedItemId(R.id.navigation_notifications);
                bottomNavView.setVisibility(View.VISIBLE);
                toolbar.setBackgroundColor(getResources().getColor(R.color.color_bg));
            }

        }else if(clon.getMenu1_categoria()!=0){
            // Same category hand-off as in openExtraOption, using the menu1 category fields.
            goToCategory = true;
            categoryId = clon.getMenu1_categoria();
            categoryName = name;
            categoryType = clon.getMenu1_categoria_tipo();
            MyConfig.showFilterLocation();
            if(MyConfig.showSportsOptions()){
                bottomNavView.setSelectedItemId(R.id.navigation_notifications);
                bottomNavView.setVisibility(View.VISIBLE);
                clearToolbar();
            }else{
                bottomNavView.setSelectedItemId(R.id.navigation_notifications);
                bottomNavView.setVisibility(View.VISIBLE);
                toolbar.setBackgroundColor(getResources().getColor(R.color.color_bg));
            }
        }else if(clon.isMenu1_passport()){

            PassportFragment fragment = new PassportFragment();
            addDetailFragment(fragment);

            toolbar.setBackgroundColor(getResources().getColor(R.color.color_bg));

        }else if(clon.getMenu1_url()!=null) {
            String url = clon.getMenu1_url();
            if(url.contains("clicktotravel") || url.contains("rent")){
                startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(url)));
            }
            else{
                addWebDetailFragment(clon.getMenu1_url());
                toolbar.setBackgroundColor(getResources().getColor(R.color.color_bg));
            }

        }
    }

    /**
     * Wires the drawer toggle, builds the drawer list from the config and fixed strings, and
     * installs the bottom-bar labels and listener. It must run after the toolbar and
     * list_slidermenu are found.
     */
    private void setupMenus(){
        // Navigation Menu
        drawer = (DrawerLayout)findViewById(R.id.drawer_layout);

        toggle = new ActionBarDrawerToggle(this, drawer,
                toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        // The drawer opens on launch.
        drawer.openDrawer(Gravity.START);

        navigationView = (NavigationView) findViewById(R.id.nav_view);

        // Passing each menu ID as a set of Ids because each
        // menu should be considered as top level destinations.
        mAppBarConfiguration = new AppBarConfiguration.Builder(
                R.id.navigation_home, R.id.navigation_dashboard, R.id.navigation_garmin,
                R.id.navigation_notifications, R.id.navigation_weather)
                .setDrawerLayout(drawer)
                .build();
        bottomNavView = (BottomNavigationView) findViewById(R.id.bottom_nav_view);

        ArrayList<DrawerItem> drawerList = new ArrayList<>();


        // Optional entries 0 and 11 appear only when the config has titles for them. Their ids,
        // not their list positions, pick the action, so missing entries shift nothing.
        clon = UserService.getConfig(this);
        if(clon!=null){
            if(clon.getMenu0_titulo()!=null){
                drawerList.add(new DrawerItem(0, clon.getMenu0_titulo(), R.drawable.domain));
            }
            if(clon.getMenu1_titulo()!=null){
                drawerList.add(new DrawerItem(11, clon.getMenu1_titulo(), R.drawable.domain));
            }
        }

        // Uses the config's text_menu_0 as the services label, and a fixed label when the config
        // or that text is missing.
        String servicesName = UserService.getConfig(this)!=null && UserService.getConfig(this).getText_menu_0()!=null?UserService.getConfig(this).getText_menu_0():"Club Services";
        drawerList.add(new DrawerItem(2, servicesName, R.drawable.logo_menu));
        drawerList.add(new DrawerItem(3, getResources().getString(R.string.noticias), R.drawable.noticias));
        drawerList.add(new DrawerItem(4, getResources().getString(R.string.mi_perfil), R.drawable.mi_perfil));

        // Bikes (id 5), quedadas (id 10) and favourites (id 9) are optional. Favourites is added
        // after quedadas, so list order does not follow id order.
        if(clon != null && clon.showBikes()){
            drawerList.add(new DrawerItem(5, getResources().getString(R.string.misBicicletas), R.drawable.ciclismo));
        }

        drawerList.add(new DrawerItem(6, getResources().getString(R.string.followers), R.drawable.amigos));
        drawerList.add(new DrawerItem(7, getResources().getString(R.string.grupos), R.drawable.grupos));
        drawerList.add(new DrawerItem(8, getResources().getString(R.string.chat), R.drawable.chat));

        if(MyConfig.showQuedadasOption()) {
            drawerList.add(new DrawerItem(10, getResources().getString(R.string.quedadas), R.drawable.quedadas));
        }

        if(clon != null && clon.showFavorites()) {
            drawerList.add(new DrawerItem(9, getResources().getString(R.string.favoritos), R.drawable.fav));
        }

        // CUSTOM DRAWER ADAPTER

        list_slidermenu.setAdapter(new CustomDrawerAdapter(this, R.layout.custom_drawer_item,
                drawerList, new CustomDrawerAdapter.DrawerItemClickListener(){
            @Override
            public void onItemClick(View view, int position, DrawerItem clickedItem) {

                // Dispatches on the DrawerItem id. The ids are unique, so at most one branch runs.
                // Only the news entry shows the notification icons; every other branch hides them.
                // Id 1 is handled here, but this list never contains an item with that id.
                int itemId  = clickedItem.getId();

                if(itemId == 0) {
                    openExtraOption(clickedItem.getItemName());
                    setNotificationsVisibility(false);
                }

                if (itemId == 2) {
                    goToServicesFromMenuLateral(false);
                    setNotificationsVisibility(false);
                }

                if (itemId == 1) {
                    goToServicesFromMenuLateral(true);
                    setNotificationsVisibility(false);
                }

                if (itemId == 3) {
                    goToNewsFromMenuLateral();
                    setNotificationsVisibility(true);
                }

                if (itemId == 4) {
                    goToProfile();
                    setNotificationsVisibility(false);
                }

                if (itemId == 5) {
                    goToManteinance();
                    setNotificationsVisibility(false);
                }

                if (itemId == 6) {
                    goToFollowers();
                    setNotificationsVisibility(false);
                }

                if (itemId == 7) {
                    goToGroups();
                    setNotificationsVisibility(false);
                }

                if (itemId == 8) {
                    goToChats();
                    setNotificationsVisibility(false);
                }

                if (itemId == 9) {
                    goToFavorites();
                    setNotificationsVisibility(false);
                }

                if (itemId == 10) {
                    goToQuedadas();
                    setNotificationsVisibility(false);
                }

                if (itemId == 11) {
                    openExtraOption2(clickedItem.getItemName());
                    setNotificationsVisibility(false);
                }

                // The drawer closes after any click, including ids with no branch.
                drawer.closeDrawer(Gravity.START);

            }}
        ));

        // Installs the bottom-bar labels and listener. Each setup*BottomMenu replaces the previous
        // listener, so the last one called decides what the ids mean.
        setupMarquezBottomMenu();

    }


    /**
     * Retitles the five items by position and dispatches by id, so the ids keep their names while
     * meaning something else. Here navigation_dashboard opens chats, navigation_garmin followers,
     * navigation_notifications groups, and navigation_weather services.
     */
    private void setupBottomMenuWithoutSports(){
        MenuItem navigationHome = bottomNavView.getMenu().getItem(0);
        MenuItem navigationChat = bottomNavView.getMenu().getItem(1);
        MenuItem navigationFollowers = bottomNavView.getMenu().getItem(2);
        MenuItem navigationGroups = bottomNavView.getMenu().getItem(3);
        MenuItem nagivationServices = bottomNavView.getMenu().getItem(4);

        navigationHome.setTitle(getResources().getString(R.string.noticias));
        navigationHome.setIcon(R.drawable.noticias);

        navigationChat.setTitle(getResources().getString(R.string.chat));
        navigationChat.setIcon(R.drawable.chat);

        navigationFollowers.setTitle(getResources().getString(R.string.amigos));
        navigationFollowers.setIcon(R.drawable.amigos);

        navigationGroups.setTitle(getResources().getString(R.string.grupos));
        navigationGroups.setIcon(R.drawable.grupos);

        nagivationServices.setTitle(getResources().getString(R.string.services));
        nagivationServices.setIcon(R.drawable.services_tab);
        // Every selection hides the location icon and resets to the non-extra design before
        // dispatching.
        bottomNavView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull android.view.MenuItem item) {
                location_filter_iv.setVisibility(View.INVISIBLE);

                setExtraServicesDesign(false);

                if (item.getItemId() == R.id.navigation_home) {
                    setFragment(newsFragment);
                    setNotificationsVisibility(true);
                    toolbar.setBackgroundColor(getResources().getColor(R.color.transparent));

                }  else if (item.getItemId() == R.id.navigation_dashboard){
                    goToChats();

                } else if (item.getItemId() == R.id.navigation_garmin){
                    goToFollowers();

                } else if (item.getItemId() == R.id.navigation_notifications){
                    goToGroups();

                } else if (item.getItemId() == R.id.navigation_weather){
                    goToServices();
                    goToExtraServices = false;
                }


                return true;
            }
        });

    }

    /**
     * Variant where navigation_dashboard opens followers, navigation_garmin the connectivity
     * sheet, navigation_notifications services, and navigation_weather the weather screen.
     */
    private void setupNewBottomMenu() {
        MenuItem navigationHome = bottomNavView.getMenu().getItem(0);
        MenuItem navigationDashboard = bottomNavView.getMenu().getItem(1);
        MenuItem navigationNotifications = bottomNavView.getMenu().getItem(2);
        MenuItem navigationServices = bottomNavView.getMenu().getItem(3);
        MenuItem navigationWeather = bottomNavView.getMenu().getItem(4);

        navigationHome.setTitle(getResources().getString(R.string.noticias));
        navigationHome.setIcon(R.drawable.noticias);

        navigationDashboard.setTitle(getResources().getString(R.string.followers));
        navigationDashboard.setIcon(R.drawable.grupos);

        navigationServices.setTitle(getResources().getString(R.string.services));
        navigationServices.setIcon(R.drawable.services_tab);

        bottomNavView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull android.view.MenuItem item) {
                location_filter_iv.setVisibility(View.INVISIBLE);

                setExtraServicesDesign(false);

                if (item.getItemId() == R.id.navigation_home) {
                    setFragment(newsFragment);
                    setNotificationsVisibility(true);
                    toolbar.setBackgroundColor(getResources().getColor(R.color.transparent));

                }  else if (item.getItemId() == R.id.navigation_dashboard){
                    goToFollowers();

                } else if (item.getItemId() == R.id.navigation_garmin){
                    showConnectivityOptions();

                } else if (item.getItemId() == R.id.navigation_notifications){
                    goToServices();
                    goToExtraServices = false;

                } else if (item.getItemId() == R.id.navigation_weather){
                    goToWeather();
                }


                return true;
            }
        });

    }

    /**
     * Variant installed by setupMenus: news, chats, followers, services and a store page.
     * openExtraOption relies on navigation_notifications meaning services here.
     */
    private void setupMarquezBottomMenu() {
        MenuItem navigationHome = bottomNavView.getMenu().getItem(0);
        MenuItem navigationDashboard = bottomNavView.getMenu().getItem(1);
        MenuItem navigationNotifications = bottomNavView.getMenu().getItem(2);
        MenuItem navigationServices = bottomNavView.getMenu().getItem(3);
        MenuItem navigationWeather = bottomNavView.getMenu().getItem(4);

        navigationHome.setTitle(getResources().getString(R.string.noticias));
        navigationHome.setIcon(R.drawable.noticias);

        navigationDashboard.setTitle(R.string.chat);
        navigationDashboard.setIcon(R.drawable.chat);

        navigationNotifications.setTitle(R.string.amigos);
        navigationNotifications.setIcon(R.drawable.amigos);

        // Default title, replaced by text_menu_0 when the config has one.
        navigationServices.setTitle("WE ARE CLUB");

        if(UserService.getConfig(this)!=null && UserService.getConfig(this).getText_menu_0()!=null){
            navigationServices.setTitle(UserService.getConfig(this).getText_menu_0());
        }

        // The icon is set twice; the store icon set after the title is the one shown.
        navigationWeather.setIcon(R.drawable.services_tab);
        navigationWeather.setTitle(R.string.tienda);
        navigationWeather.setIcon(R.drawable.store);
        bottomNavView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull android.view.MenuItem item) {
                location_filter_iv.setVisibility(View.INVISIBLE);

                // Home returns early and so keeps the notification icons. Every other item falls
                // through to hide them.
                if (item.getItemId() == R.id.navigation_home) {
                    setBackgroundDefault();
                    setNotificationsVisibility(true);
                    setFragment(newsFragment);
                    return true;

                }  else if (item.getItemId() == R.id.navigation_dashboard){
                    setBackgroundDefault();
                    goToChats();

                } else if (item.getItemId() == R.id.navigation_garmin){
                    setBackgroundDefault();
                    goToFollowers();

                } else if (item.getItemId() == R.id.navigation_notifications){

                    // goToServices consumes any pending category or extra-services flag set by the
                    // drawer before this selection.
                    goToServices();
                    goToExtraServices = false;

                } else if (item.getItemId() == R.id.navigation_weather){
                    // The store page is opened through addWebDetailFragment, not by replacing the
                    // container.
                    addWebDetailFragment("https://www.rider-shop.example/tienda/");
                }

                // Runs after each non-home branch, so screens that just showed their icons end
                // with them hidden.
                setNotificationsVisibility(false);

                return true;
            }
        });

    }

    /**
     * Variant with news, services, connectivity sheet, a web store and a store call. Titles are
     * set by position while dispatch is by id.
     */
    private void setupLaFugaBottomMenu(){
        MenuItem navigationHome = bottomNavView.getMenu().getItem(0);
        MenuItem navigationDashboard = bottomNavView.getMenu().getItem(1);
        MenuItem navigationNotifications = bottomNavView.getMenu().getItem(2);
        MenuItem navigationWeather = bottomNavView.getMenu().getItem(3);
        MenuItem navigationAssitance = bottomNavView.getMenu().getItem(4);

        navigationHome.setTitle(getResources().getString(R.string.noticias));
        navigationHome.setIcon(R.drawable.noticias);

        navigationDashboard.setTitle("Espacio Club");

        navigationWeather.setTitle(R.string.tienda);
        navigationWeather.setIcon(R.drawable.store);

        navigationAssitance.setIcon(R.drawable.support);
        navigationAssitance.setTitle(R.string.at_client);


        bottomNavView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull android.view.MenuItem item) {
                location_filter_iv.setVisibility(View.INVISIBLE);

                setExtraServicesDesign(false);

                if (item.getItemId() == R.id.navigation_home) {
                    setFragment(newsFragment);
                    toolbar.setBackgroundColor(getResources().getColor(R.color.transparent));

                }  else if (item.getItemId() == R.id.navigation_dashboard){
                    goToServices();
                    goToExtraServices = false;

                } else if (item.getItemId() == R.id.navigation_garmin){
                    showConnectivityOptions();
                } else if (item.getItemId() == R.id.navigation_notifications){
                    // The store page is passed to WebViewFragment in its "url" argument and
                    // replaces the container.
                    WebViewFragment fragment = new WebViewFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("url",
                            "https://tienda.bike-store.example");
                    fragment.setArguments(bundle);
                    setFragment(fragment);

                } else if (item.getItemId() == R.id.navigation_weather){
                    // Asks for confirmation before callLaFugaStore places a direct call.
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, R.style.AlertDialogCustom);
                    builder.setTitle("¿Quieres llamar a tienda?");
                    builder.setPositiveButton("Si", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            callLaFugaStore();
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


                return true;
            }

        });

    }

    /**
     * Clears the stored session, then finishes so Back cannot return to this screen.
     */
    public void logout(){
        UserService.logout(this);
        Intent i = new Intent(this, LoginActivity.class);
        startActivity(i);
        finish();
    }

    /**
     * Fetches the FCM token asynchronously and uploads it when the fetch succeeds.
     */
    public void updateFcmToken(){
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        // A failed token fetch is dropped without a retry.
                        if (!task.isSuccessful()) {
                            return;
                        }

                        // Get new FCM registration token
                        String token = task.getResult();

                        sendTokenToServer(token);

                    }
                });

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        Gson gson = new Gson();
        String json = pref.getString("refreshedFcmToken", "");

        if (json.equals("")) {

        }
    }

    /**
     * Uploads the token for the stored user as four text/plain multipart parts. With no user or no
     * user id it returns without a request.
     */
    private void sendTokenToServer(String fcmToken){
        String idUsuario = null;
        NewUser newUser = UserService.getNewUser(getApplicationContext());

        if(newUser!=null && newUser.getId() != null){
            idUsuario = newUser.getId();
        }

        // The token cannot be linked to an account without the user id.
        if(idUsuario==null)
            return;

        Map<String, RequestBody> partMap = new HashMap<>();

        RequestBody idUsuarioRB = RequestBody.create(
                MediaType.parse("text/plain"), idUsuario);
        RequestBody fcmTokenRB = RequestBody.create(
                MediaType.parse("text/plain"), fcmToken);
        RequestBody androidRB = RequestBody.create(
                MediaType.parse("text/plain"), "android");
        // The platform and app id parts are fixed strings.
        RequestBody idAppRB = RequestBody.create(
                MediaType.parse("text/plain"), "19");

        Call<JsonArray> call = new RestClient().getApiService().updateToken(idUsuarioRB, androidRB, fcmTokenRB, idAppRB);
        // Both success and failure are only logged; nothing is stored locally.
        call.enqueue(new Callback<JsonArray>() {
            @Override
            public void onResponse(Call<JsonArray> call, Response<JsonArray> response) {
                if(response!=null){
                    Log.e("onFailure", ""+response.toString());
                }
            }

            @Override
            public void onFailure(Call<JsonArray> call, Throwable t) {
                Log.e("onFailure", ""+t.toString());
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Registers on every start, and onStop unregisters. Senders must use the exact actions
     * "Chat_message" and "Social" with LocalBroadcastManager; system-wide broadcasts do not reach
     * these receivers.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Null when onCreate returned early for lack of location permission.
        if(receiver != null)
            LocalBroadcastManager.getInstance(this).registerReceiver(
                (receiver), new IntentFilter("Chat_message"));

        if(receiverSocial != null)
            LocalBroadcastManager.getInstance(this).registerReceiver(
                (receiverSocial), new IntentFilter("Social"));
    }

    /**
     * Mirrors onStart, so the receivers only run while the activity is visible.
     */
    @Override
    public void onStop() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiverSocial);
        super.onStop();
    }

    /**
     * Replaces whatever is in host_fragment and makes the new fragment the primary navigation
     * fragment. Nothing is added to the back stack, so Back does not return to the previous screen
     * through this path.
     */
    public void setFragment(Fragment fragment){
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Every fragment is placed under the same "HOME" tag.
        transaction.replace(R.id.host_fragment, fragment, "HOME");
        transaction.setPrimaryNavigationFragment(fragment);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // commit is asynchronous, so the fragment list does not include the new fragment until the
        // transaction runs.
        transaction.commit();
    }

    /**
     * Lets the NavController on host_fragment handle Up first, then falls back to the default.
     */
    @Override
    public boolean onSupportNavigateUp() {
        NavController navController = Navigation.findNavController(this, R.id.host_fragment);
        return NavigationUI.navigateUp(navController, mAppBarConfiguration)
                || super.onSupportNavigateUp();
    }

    /**
     * The parameter means "show". Nothing happens unless notifications are enabled. Example: true
     * with numberNotifications at 0 gives the bell visible and the badge GONE.
     */
    public void setNotificationsVisibility(boolean isHome){
        if(MyConfig.showNotificationsOption()) {
            sos_iv.setVisibility(View.GONE);
            // A stored user must exist, because isDestacado is called on it directly.
            if(UserService.getNewUser(this).isDestacado())
                send_notifications_iv.setVisibility(isHome?View.VISIBLE:View.GONE);
            notifications_iv.setVisibility(isHome?View.VISIBLE:View.GONE);
            // The badge needs both the home state and a positive count.
            badge_notification.setVisibility(isHome && (numberNotifications > 0)?View.VISIBLE:View.GONE);
        }
    }

    /**
     * With an empty back stack nothing happens, so Back on a root screen does not close the
     * activity. After a pop that leaves at most one entry, the toolbar and icons are restored for
     * the HomeFragment or DashboardFragment still attached.
     */
    @Override
    public void onBackPressed() {
        if(getSupportFragmentManager().getBackStackEntryCount() > 0)
        {
            super.onBackPressed();
            // With at most one entry left, the screen underneath is treated as a root screen.
            if(getSupportFragmentManager().getBackStackEntryCount() <= 1){
                for(Fragment fragment : getSupportFragmentManager().getFragments()){
                    if(fragment instanceof  HomeFragment) {
                        clearToolbar();
                        setNotificationsVisibility(true);
                    }
                    if(fragment instanceof DashboardFragment){
                        clearToolbar();
                    }
                }
            }
        }

    }

    public void tintToolbar(){
        toolbar.setBackgroundColor(getResources().getColor(R.color.color_bg));
    }

    public void clearToolbar(){
        toolbar.setBackgroundColor(getResources().getColor(R.color.transparent));
    }

    /**
     * Hiding also hides the location icon; showing does not restore it.
     */
    public void showBottomNavView(boolean show){
        if(show) {
            bottomNavView.setVisibility(View.VISIBLE);
        }else
        {
            location_filter_iv.setVisibility(View.INVISIBLE);
            bottomNavView.setVisibility(View.GONE);
        }
    }

    /**
     * Clears the filter panel, the selection fields, the label and the saved keys, then asks each
     * attached DashboardFragment to reload. It is used by the delete button and
     * goToServicesBottomMenu.
     */
    public void removeFilters(){

        nav_view_filters.setVisibility(View.GONE);
        delete_filter_tv.setVisibility(View.GONE);

        selection_filter_tv.setText("");
        munSelected = null;
        provinceSelected = null;
        ccaaSelected = null;
        countrySelected = null;

        // Dropping the adapter means the next filter list is built fresh.
        mAdapter = null;
        //Borramos los filtros guardados
        SharedPreferences selectedFilters = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor ed = selectedFilters.edit();
        ed.putString("countrySelected", null);
        ed.putString("ccaaSelected", null);
        ed.putString("provinceSelected", null);
        ed.commit();

        // Runs after commit, so the keys are already removed when the reload starts.
        for(Fragment fragment : getSupportFragmentManager().getFragments()){
            if(fragment instanceof  DashboardFragment){
                DashboardFragment dashboardFragment = (DashboardFragment)fragment;
                dashboardFragment.getItemsMenu();
            }
        }

    }

    /**
     * ACTION_CALL needs CALL_PHONE. Without it the method requests the permission and returns, so
     * no call is placed in that pass.
     */
    private void callLaFugaStore(){
        Intent intent = new Intent(Intent.ACTION_CALL);
        intent.setData(Uri.parse("tel:555010100"));

        if (ActivityCompat.checkSelfPermission(this,
                Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            // 50 is the request code used for every CALL_PHONE request in this class.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, 50);
            return;
        }

        startActivity(intent);
    }

    /**
     * Starts the emergency flow from sos_iv: read the last known location, then either dial a
     * number or show the location-sending options.
     */
    public void callButton(){
        //Localización
        if(ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) !=
                        PackageManager.PERMISSION_GRANTED){
            // Returns after the request, so the flow must be started again once the permission is
            // granted.
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, 1);
            return;
        }

        // The client is only created in onCreate when the permission was already granted
        if(client == null){
            client = LocationServices.getFusedLocationProviderClient(this);
        }

        // The callback runs on this activity's lifecycle.
        client.getLastLocation().addOnSuccessListener(MainActivity.this, new OnSuccessListener() {
            @Override
            public void onSuccess(Object o) {
                // getLastLocation can deliver null when there is no cached fix; then nothing
                // happens and no feedback is shown.
                if(o!=null){
                    Location location = (Location)o;
                    if(location!=null){
                        LatLong latLong = new LatLong(location.getLatitude(), location.getLongitude());

                        // Both points are turned into Location objects only so distanceTo can
                        // measure between them.
                        LatLong mallorcaLatLong = MyConfig.getCenterMallorca();

                        Location mallorca = new Location("");
                        mallorca.setLatitude((double) mallorcaLatLong.getLatitude());
                        mallorca.setLongitude((double) mallorcaLatLong.getLongitude());

                        Location current = new Location("");
                        current.setLatitude((double) latLong.getLatitude());
                        current.setLongitude((double) latLong.getLongitude());

                        //Calcula la distancia al centro de la isla
                        float distanceFromMallorca = mallorca.distanceTo(current)/ 1000;

                        //Si la distancia es inferior a 65 km aparecerá la opción de llamar a quiron
                        if(!MyConfig.callQuiron() || distanceFromMallorca >= 65){
                            // Reached when callQuiron is off or the distance is at least 65 km.
                            // distanceTo returns metres, so 80,000 m gives 80 and lands here,
                            // while 40,000 m gives 40 and shows the sheet when callQuiron is on.
                            NewUser newUser = UserService.getNewUser(MainActivity.this);
                            Intent intent = new Intent(Intent.ACTION_DIAL);
                            // ACTION_DIAL only opens the dialer with the number filled in, so no
                            // call permission is needed. It uses the user's emergencias number, or
                            // the hard-coded fallback when that is empty.
                            intent.setData(Uri.parse("tel:"+(TextUtils.isEmpty(newUser.getEmergencias())?"112":newUser.getEmergencias())));
                            startActivity(intent);
                        }
                        else{
                            // Near the centre, the user gets a choice of direct call, sending the
                            // location, or both.
                            showEmergencyOptions();
                        }
                    }
                }
            }
        });
    }

    /**
     * Bottom sheet with Garmin, Strava and cancel rows; each row dismisses the sheet before
     * acting.
     */
    private void showConnectivityOptions(){
        final BottomSheetDialog mBottomSheetDialog = new BottomSheetDialog(this);
        View sheetView = getLayoutInflater().inflate(R.layout.bottom_sheet_connect, null);
        mBottomSheetDialog.setContentView(sheetView);

        LinearLayout v_linear_bottom_sheet_garmin = sheetView.findViewById(R.id.bottom_sheet_garmin);
        LinearLayout v_linear_bottom_sheet_strava = sheetView.findViewById(R.id.bottom_sheet_strava);
        LinearLayout v_linear_bottom_sheet_create_route = sheetView.findViewById(R.id.bottom_sheet_create_route);

        LinearLayout v_linear_bottom_sheet_cancel = sheetView.findViewById(R.id.bottom_sheet_cancel);

        v_linear_bottom_sheet_garmin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mBottomSheetDialog.dismiss();

                connectWithGarmin();
                // The toolbar colour changes right away, while connectWithGarmin's request is
                // still running.
                toolbar.setBackgroundColor(getResources().getColor(R.color.color_bg));


            }
        });

        v_linear_bottom_sheet_strava.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mBottomSheetDialog.dismiss();
                connectWithStrava();

            }
        });

        // The create-route row in the layout stays hidden.
        v_linear_bottom_sheet_create_route.setVisibility(View.GONE);

        v_linear_bottom_sheet_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mBottomSheetDialog.dismiss();
            }
        });

        mBottomSheetDialog.show();
    }

    /**
     * Three rows: call directly, send the location with a typed phone number, or send the location
     * and then call.
     */
    public void showEmergencyOptions(){
        final BottomSheetDialog mBottomSheetDialog = new BottomSheetDialog(this);
        View sheetView = getLayoutInflater().inflate(R.layout.bottom_sheet, null);
        mBottomSheetDialog.setContentView(sheetView);

        LinearLayout v_linear_bottom_sheet_call = sheetView.findViewById(R.id.fragment_history_bottom_sheet_call);
        LinearLayout v_linear_bottom_sheet_location = sheetView.findViewById(R.id.fragment_history_bottom_sheet_location);
        LinearLayout v_linear_bottom_sheet_location_call = sheetView.findViewById(R.id.fragment_history_bottom_sheet_location_call);

        v_linear_bottom_sheet_call.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                mBottomSheetDialog.dismiss();
                //LLAMAR A QUIRON
                Intent intent = new Intent(Intent.ACTION_CALL);
                // Same CALL_PHONE handling as callLaFugaStore, including the request code 50.
                intent.setData(Uri.parse("tel:555020200"));

                if (ActivityCompat.checkSelfPermission(MainActivity.this,
                        Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.CALL_PHONE}, 50);
                    // Without the permission this tap only triggers the request.
                    return;
                }

                startActivity(intent);

            }
        });

        v_linear_bottom_sheet_location.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mBottomSheetDialog.dismiss();

                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, R.style.AlertDialogCustom);
                builder.setTitle("Introduce tu número de teléfono.");

                // Set up the input
                View viewInflated = LayoutInflater.from(MainActivity.this).inflate(R.layout.text_input_layout, (ViewGroup) findViewById(android.R.id.content).getRootView(), false);
                final EditText input = (EditText) viewInflated.findViewById(R.id.input);
                // The root passed to inflate only supplies layout parameters, because attachToRoot
                // is false and the dialog owns the view.
                builder.setView(viewInflated);

                builder.setPositiveButton("Enviar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();

                        // The typed text is passed as is. An empty entry still sends the location
                        // but skips sendPhoneToQuiron.
                        String m_Text = input.getText().toString();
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

        v_linear_bottom_sheet_location_call.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // An empty phone with the call flag set: the location is sent and the call follows
                // once the server answers.
                mBottomSheetDialog.dismiss();
                //LLAMAR A QUIRON
                sendLocationToQuiron("", true);

            }
        });

        mBottomSheetDialog.show();

    }

    /**
     * A stored Strava user opens StravaFragment. Otherwise the Strava authorisation page opens in
     * a WebViewFragment added through addFragment.
     */
    private void connectWithStrava(){
        if(UserService.getStravaUser(this)!=null){
            addFragment(new StravaFragment());
        }else{
            WebViewFragment fragment = new WebViewFragment();
            Bundle bundle = new Bundle();
            bundle.putString("url",
                    "http://www.strava.com/oauth/authorize?client_id=YOUR_STRAVA_CLIENT_ID&response_type=code&redirect_uri=http://localhost/exchange_token&approval_prompt=force&scope=activity:read_all");
            // Sets the same "garmin" flag that connectWithGarmin passes to WebViewFragment.
            bundle.putBoolean("garmin", true);
            fragment.setArguments(bundle);
            addFragment(fragment);
        }

    }

    /**
     * A non-empty idusuario_garmin counts as linked and offers Ok or Logout. Otherwise the app
     * asks the server for request tokens and opens the Garmin confirm page. A stored user is
     * required, since getNewUser is dereferenced directly.
     */
    private void connectWithGarmin(){
        NewUser newUser = UserService.getNewUser(this);

        // Both null and "" count as not linked.
        if(newUser.getIdusuario_garmin()!= null && !newUser.getIdusuario_garmin().equals("")){
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, R.style.AlertDialogCustom);
            builder.setTitle(getResources().getString(R.string.app_name))
                    .setMessage(R.string.garmin_conectado)
                    .setPositiveButton("Ok", null)
                    .setNegativeButton("Logout", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            deleteGarminConnection();
                        }
                    })
                    .show();
            return;
        }

            // The request is asynchronous; the web screen appears only if the body carries the
            // token pair.
            Call<ResponseBody> call = new GarminClient().getApiService().getGarminConnectUrl();
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                    if(response.body()!=null){
                        try {
                            String body = response.body().string();
                            // The body is expected to be a query string holding the token pair,
                            // and it is appended unchanged after "?" on the confirm page address.
                            if(body.contains("oauth_token")&& body.contains("oauth_token_secret")){
                                String url = "https://connect.garmin.com/oauthConfirm?"+body;

                                WebViewFragment fragment = new WebViewFragment();
                                Bundle bundle = new Bundle();
                                bundle.putString("url", url);
                                bundle.putBoolean("garmin", true);
                                fragment.setArguments(bundle);
                                // Unlike the Strava path, this replaces the container through
                                // setFragment instead of adding it.
                                setFragment(fragment);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    Log.e("onFailure",""+t.toString());
                }
            });

    }

    /**
     * Asks the server to unlink Garmin by sending the user id, the device language and empty token
     * values, then stores whatever tokens the server returns.
     */
    private void deleteGarminConnection(){
        String userId = null;
        NewUser newUser = UserService.getNewUser(this);

        if(newUser != null && newUser.getId()!=null){
            userId = newUser.getId();
        }

        // Falls back to reading the stored user again when the first read gave no id.
        if(userId==null){
            userId = UserService.getNewUser(this).getId();
        }

        // The ISO language code of the default locale, for example "es" on a Spanish device.
        String lang = Locale.getDefault().getLanguage();
        JsonObject jsonObject = new JsonObject();

        try {
            jsonObject.addProperty("idusuario", userId);
            jsonObject.addProperty("lang", lang);
            // Empty tokens in the request.
            jsonObject.addProperty("oauth_token", "");
            jsonObject.addProperty("oauth_token_secret", "");
        } catch (JsonIOException e) {
            e.printStackTrace();
        }

        Call<JsonObject> call = new RestClient().getApiService().deleteGarminConnection(jsonObject);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if(response.body()!=null){
                    String json = response.body().toString();
                    Type type = new TypeToken<GarminResponse>(){}.getType();
                    GarminResponse garminResponse = new Gson().fromJson(json, type);
                    // The local user is updated only when the response holds a non-null
                    // oauth_token; otherwise the stored link is left unchanged.
                    if(garminResponse!=null && garminResponse.getOauth_token()!= null){
                        NewUser newUser = UserService.getNewUser(MainActivity.this);
                        newUser.setGarmin_oauth_token(garminResponse.getOauth_token());
                        newUser.setGarmin_oauth_token_secret(garminResponse.getOauth_token_secret());
                        newUser.setIdusuario_garmin(garminResponse.getIdusuario_garmin());
                        UserService.setNewUser(MainActivity.this, newUser);
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Log.e("onFailure",""+t.toString());
            }
        });
    }

    /**
     * Sends a message and phone number as two text/plain parts; the outcome is only logged.
     */
    public void sendPhoneToQuiron(String msg, String phone){
        RequestBody telephone = RequestBody.create(
                MediaType.parse("text/plain"), phone);
        RequestBody message = RequestBody.create(
                MediaType.parse("text/plain"), msg);

        // sendLocationToQuiron uses the server's reply as the message.
        Call<JsonObject> call = new QuironRestClient().getApiService().sendPhoneQuiron(message, telephone);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                Log.e("onResponse", ""+response.toString());
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Log.e("onFailure", ""+t.toString());
            }
        });
    }

    /**
     * Needs client to be non-null. That holds on the path through callButton, which creates it
     * before showEmergencyOptions can run. Reads the last location, posts it with the phone
     * number, then either places a call or shows a confirmation dialog.
     */
    public void sendLocationToQuiron(String phone, boolean shouldCallNumber){
        if(ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) !=
                        PackageManager.PERMISSION_GRANTED){
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, 1);
            return;
        }

        // As in callButton, a null last location ends the flow silently.
        client.getLastLocation().addOnSuccessListener(MainActivity.this, new OnSuccessListener() {
            @Override
            public void onSuccess(Object result) {
                if(result!=null){
                    Location location = (Location)result;
                    if(location!=null){
                        String latitude = "" +location.getLatitude();
                        String longitude = "" +location.getLongitude();
                        // Coordinates are sent as Double.toString text, for example 39.5696
                        // becomes "39.5696". The address flag and call flag parts are fixed
                        // "false" strings, and callSent is empty.
                        String validateAddress = "false";

                        boolean callNumber = shouldCallNumber;

                        RequestBody isInOut = RequestBody.create(
                                MediaType.parse("text/plain"), validateAddress);
                        RequestBody phoneNumber = RequestBody.create(
                                MediaType.parse("text/plain"), phone.toString());
                        RequestBody lat = RequestBody.create(
                                MediaType.parse("text/plain"), latitude.toString());
                        RequestBody lng = RequestBody.create(
                                MediaType.parse("text/plain"), longitude.toString());
                        RequestBody callSent = RequestBody.create(
                                MediaType.parse("text/plain"), "");
                        // The app name from MyConfig is sent so the server can tell which app
                        // posted.
                        RequestBody appName = RequestBody.create(
                                MediaType.parse("text/plain"), MyConfig.getAppName().toString());
                        RequestBody shouldCallQuiron = RequestBody.create(
                                MediaType.parse("text/plain"), "false");

                        Call<ResponseBody> call = new QuironRestClient().getApiService().sendLocationQuiron(
                                isInOut, phoneNumber, lat, lng, callSent, appName, shouldCallQuiron);
                        call.enqueue(new Callback<ResponseBody>() {
                            @Override
                            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                                // Any server response, even an error status, leads to the call
                                // when requested. The body is not checked on this path.
                                if(callNumber){
                                    Intent intent = new Intent(Intent.ACTION_CALL);
                                    intent.setData(Uri.parse("tel:555020200"));

                                    if (ActivityCompat.checkSelfPermission(MainActivity.this,
                                            Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                                        ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.CALL_PHONE}, 50);
                                        return;
                                    }

                                    startActivity(intent);
                                }else{
                                    // The body can be read only once; its text becomes the message
                                    // passed to sendPhoneToQuiron when a phone number was typed.
                                    if(response.body()!=null){
                                        try {
                                            String msg = response.body().string();
                                            if(phone!=null && !phone.equals(""))
                                                sendPhoneToQuiron(msg, phone);
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                        // The success dialog appears whether or not the phone
                                        // number was sent.
                                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, R.style.AlertDialogCustom);
                                        String txt = "Se ha enviado la ubicación correctamente. Si no contactamos con usted en breve, llámenos. ";
                                        builder.setTitle(getResources().getString(R.string.app_name))
                                                .setMessage(txt)
                                                .show();
                                    }else {
                                        // Shown when the response has no body, so the user is
                                        // still told to call.
                                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, R.style.AlertDialogCustom);
                                        String txt = "Si no contactamos con usted en breve, llámenos. ";
                                        builder.setTitle(getResources().getString(R.string.app_name))
                                                .setMessage(txt)
                                                .show();
                                    }
                                }
                            }

                            // A network failure is only logged: no call is placed and no dialog
                            // appears.
                            @Override
                            public void onFailure(Call<ResponseBody> call, Throwable t) {
                                Log.e("onFailure", ""+t.toString());
                            }
                        });
                    }
                }
            }
        });

    }
}
