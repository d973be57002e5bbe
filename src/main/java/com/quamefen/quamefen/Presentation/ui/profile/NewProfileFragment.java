/*
 * Shows and edits the signed-in user's profile in three panes. The user's wall items are paged
 * from the server and statistics are loaded on demand; both share the RecyclerView rv_values. The
 * editable personal data sits in the scroll view data_sv. Profile fields go to the server through
 * updateUser when a text field loses focus or a picker dialog returns, while privacy, password and
 * photo each use their own request. The Retrofit callbacks rebuild shared state (mNews,
 * mStadistics, mAdapter and the paging counters), and setting mAdapter to null before a refresh is
 * what makes refreshDataNews or refreshDataStadistics attach a new adapter of the right kind. A
 * local broadcast with the action "refresh_stadistics" reloads either the statistics or the first
 * page of news.
 */
package com.quamefen.quamefen.Presentation.ui.profile;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.ceylonlabs.imageviewpopup.ImagePopup;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.quamefen.quamefen.Data.RestClient;
import com.quamefen.quamefen.Data.UserService;
import com.quamefen.quamefen.Domain.Evento;
import com.quamefen.quamefen.Domain.New;
import com.quamefen.quamefen.Domain.NewUser;
import com.quamefen.quamefen.Domain.NewsResponse;
import com.quamefen.quamefen.Domain.Punto;
import com.quamefen.quamefen.Domain.Ruta;
import com.quamefen.quamefen.Domain.TypePlace;
import com.quamefen.quamefen.Domain.UpdateUser;
import com.quamefen.quamefen.Domain.UserStadistics;
import com.quamefen.quamefen.Domain.Viaje;
import com.quamefen.quamefen.Presentation.ui.MainActivity;
import com.quamefen.quamefen.Presentation.ui.dashboard.ItemClickListener;
import com.quamefen.quamefen.Presentation.ui.friends.FriendDetailActivity;
import com.quamefen.quamefen.Presentation.ui.home.NewItemClickListener;
import com.quamefen.quamefen.Presentation.ui.home.NewsAdapter;
import com.quamefen.quamefen.Presentation.ui.home.NewsPaginationListener;
import com.quamefen.quamefen.Presentation.ui.news.NewDetailActivity;
import com.quamefen.quamefen.Presentation.ui.news.PublishActivity;
import com.quamefen.quamefen.Presentation.ui.route.RouteMapFragment;
import com.quamefen.quamefen.Presentation.ui.travel.TravelActivity;
import com.quamefen.quamefen.Presentation.ui.utilities.BaseApp;
import com.quamefen.quamefen.Presentation.ui.utilities.BaseFragment;
import com.quamefen.quamefen.Presentation.ui.utilities.FilePath;
import com.quamefen.quamefen.Presentation.ui.utilities.MyConfig;
import com.quamefen.quamefen.Presentation.ui.video.VideoActivity;
import com.quamefen.quamefen.R;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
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

/**
 * Implements OnFocusChangeListener so that one handler, onFocusChange, can save the free-text
 * fields when they lose focus. The sport, gender, location and date fields are also given this
 * listener, but onCreateView later replaces it with their own picker listeners, because a view
 * keeps only the last focus listener set on it.
 */
public class NewProfileFragment extends BaseFragment implements View.OnFocusChangeListener {
    /**
     * Bundle keys that newInstance writes and onCreate reads back into mParam1 and mParam2.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Working copy of the user behind the form. The focus and picker handlers edit it in place,
     * and updateUser sends it whole. It is loaded from UserService in onCreateView and reloaded in
     * onResume when the "userUpdated" preference is set.
     */
    private NewUser newUser;
    private String mParam1;
    private String mParam2;
    private TextView noticias_tv, estadisticas_tv, datos_tv;
    /**
     * Holds whichever adapter rv_values currently shows, news or statistics. Null means the next
     * refreshDataNews or refreshDataStadistics call must build and attach a new adapter, which is
     * how switching tabs swaps the list contents.
     */
    private RecyclerView.Adapter mAdapter;
    /**
     * mLayoutManager is created for the statistics list and mLayoutManager_news for the first page
     * of news; both are single-column grids.
     */
    private GridLayoutManager mLayoutManager, mLayoutManager_news;
    /**
     * Null means the statistics have not been loaded yet; the statistics tab uses this to choose
     * between redisplaying and fetching.
     */
    private ArrayList<UserStadistics> mStadistics;
    /**
     * Null means no news page has been received since the last reset. getNews treats a response
     * that arrives while this is null as a fresh first page, and uses the last element's id as the
     * cursor for later pages.
     */
    private ArrayList<New> mNews;

    private ImageView user_iv;
    private Switch switch_private;
    private EditText input_surname, input_description, input_date, input_sport, input_name, input_login, input_gender, input_location;
    /**
     * One-based index of the sport picked in obtenerDeporte: 1, 2 or 3 for the three dialog items.
     */
    private int sportSelected;
    private LinearLayout data_ll;
    private ScrollView data_sv;
    private RecyclerView rv_values;

    /**
     * Page size used to step the paging offset. Each successful news response overwrites it with
     * the server's results count, and setupPaginationNews hands the current value to
     * NewsPaginationListener.
     */
    private int PAGE_RESULTS_NEWS = 25;
    /**
     * Number of news pages requested so far. The next offset is currentPageNews *
     * PAGE_RESULTS_NEWS: with 25 results per page, the first scroll load asks for offset 25 and
     * then becomes 2, and the next asks for 50.
     */
    private int currentPageNews = 1;
    /**
     * Set when a later page comes back empty, so that the scroll listener stops requesting more. A
     * request for offset 0 resets it.
     */
    private boolean isLastPageNews = false;
    private int totalPageNews = 10;
    /**
     * True from the moment loadMoreItems fires until the response or failure arrives, so the
     * scroll listener does not start a second load for the same page.
     */
    private boolean isLoadingNews = false;
    private RecyclerView.OnScrollListener newsScrollListener;
    /**
     * Guard for the privacy switch listener. While true, setChecked calls made by code are not
     * sent to the server as a privacy change.
     */
    private boolean showingUser = false;

    private LinearLayout ll_changePassword;
    /**
     * Whether the change-password panel is open. It is a fragment field, so its value outlives a
     * rebuilt view, and onCreateView applies it again.
     */
    private boolean showChangePasswordView = false;
    private EditText input_newPassword, input_oldPassword, input_confirmPassword;
    private TextView tv_changePassword, tv_updatePassword, logout_tv;

    private OnFragmentInteractionListener mListener;
    /**
     * Registered in onCreate and unregistered in onDestroy with the same LocalBroadcastManager, so
     * it only hears "refresh_stadistics" intents sent through that manager.
     */
    public BroadcastReceiver receiver;

    /**
     * Captured once, when the fragment object is built. The date picker in obtenerFecha opens on
     * this day, not on the stored birth date, and month is zero-based as both Calendar and
     * DatePickerDialog use it.
     */
    public final Calendar c = Calendar.getInstance();
    final int month = c.get(Calendar.MONTH);
    final int day = c.get(Calendar.DAY_OF_MONTH);
    final int year = c.get(Calendar.YEAR);

    /**
     * Request codes that tell the camera result from the gallery result in onActivityResult.
     */
    private int REQUEST_TAKE_PHOTO = 5123;
    private int REQUEST_PICK_PHOTO = 5124;
    /**
     * Path of the image that updateUserImage attaches. currentPhotoPath holds the file that
     * createImageFile made for the camera to write into.
     */
    private String filePathImage;
    String currentPhotoPath;
    public NewProfileFragment() {
        // Required empty public constructor
    }

    /**
     * Stores the two strings as arguments, so they are restored with the fragment and read back in
     * onCreate.
     */
    public static NewProfileFragment newInstance(String param1, String param2) {
        NewProfileFragment fragment = new NewProfileFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }

        // The boolean extra chooses the reload: true fetches the statistics again, while false or
        // absent clears the news list and reloads it from offset 0.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Get extra data included in the Intent
                boolean shouldUpdate = intent.getBooleanExtra("refresh_stadistics", false);

                if (shouldUpdate)
                    getStadistics();
                else {
                    // Clearing mNews and the page counter makes getNews send cursor "0" and
                    // rebuild the adapter and pagination as for a first page.
                    mNews = null;
                    currentPageNews = 1;
                    getNews(0);
                }

            }
        };

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, new IntentFilter("refresh_stadistics"));

        // Initial load of the first news page at offset 0.
        mNews = null;
        currentPageNews = 1;
        getNews(0);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate; without it the receiver would keep a reference
        // to this fragment after it is destroyed.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
         View root = inflater.inflate(R.layout.fragment_profile, container, false);

        switch_private = (Switch)root.findViewById(R.id.switch_private);
        input_name = (EditText)root.findViewById(R.id.input_name);
        input_surname = (EditText)root.findViewById(R.id.input_surname);
        input_description = (EditText)root.findViewById(R.id.input_description);
        input_date = (EditText)root.findViewById(R.id.input_date);
        input_login = (EditText)root.findViewById(R.id.input_login);
        input_sport = (EditText)root.findViewById(R.id.input_sport);
        input_gender = (EditText)root.findViewById(R.id.input_gender);
        input_location = (EditText)root.findViewById(R.id.input_location);

        // Sends the free-text fields to onFocusChange, which saves them when they lose focus. The
        // sport, date, gender and location fields get dedicated listeners further down that
        // replace this one.
        input_name.setOnFocusChangeListener(this);
        input_surname.setOnFocusChangeListener(this);
        input_description.setOnFocusChangeListener(this);
        input_sport.setOnFocusChangeListener(this);
        input_date.setOnFocusChangeListener(this);
        input_gender.setOnFocusChangeListener(this);
        input_location.setOnFocusChangeListener(this);

        ll_changePassword = (LinearLayout)root.findViewById(R.id.ll_changePassword);
        input_newPassword = (EditText)root.findViewById(R.id.input_newPassword);
        input_oldPassword = (EditText)root.findViewById(R.id.input_oldPassword);
        input_confirmPassword = (EditText)root.findViewById(R.id.input_confirmPassword);
        tv_changePassword = (TextView)root.findViewById(R.id.tv_changePassword);
        tv_updatePassword = (TextView)root.findViewById(R.id.tv_updatePassword);
        logout_tv = (TextView)root.findViewById(R.id.logout_tv);

        // The cast requires the hosting activity to be MainActivity, which owns logout.
        logout_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity)getActivity()).logout();
            }
        });

        // Reapplies the panel state, so a rebuilt view shows the panel open or closed as it was.
        ll_changePassword.setVisibility(showChangePasswordView ? View.VISIBLE : View.GONE);
        tv_changePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap toggles the password panel open or closed.
                showChangePasswordView = !showChangePasswordView;
              ll_changePassword.setVisibility(showChangePasswordView ? View.VISIBLE : View.GONE);
            }
        });

        tv_updatePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updatePassword();
            }
        });

        // Only a change made by the user reaches the server; showUser and the revert in
        // setPrivateProfile set showingUser around their own setChecked calls.
        switch_private.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!showingUser)
                    setPrivateProfile(isChecked);
            }
        });

        user_iv = (ImageView)root.findViewById(R.id.user_iv);
        data_ll = (LinearLayout)root.findViewById(R.id.data_ll);
        data_sv = (ScrollView)root.findViewById(R.id.data_sv);
        // The news pane is the default, so the data scroll view starts hidden and the news tab
        // starts with the selected style below.
        data_sv.setVisibility(View.GONE);
        rv_values = (RecyclerView)root.findViewById(R.id.rv_values);

        noticias_tv = (TextView)root.findViewById(R.id.noticias_tv);
        datos_tv = (TextView)root.findViewById(R.id.datos_tv);
        estadisticas_tv = (TextView)root.findViewById(R.id.estadisticas_tv);

        noticias_tv.setBackground(getResources().getDrawable(R.drawable.bg_button_selected));
        noticias_tv.setTextColor(getResources().getColor(R.color.color_button_selected_title));

        estadisticas_tv.setBackground(getResources().getDrawable(R.drawable.bg_button));
        estadisticas_tv.setTextColor(getResources().getColor(R.color.color_button_title));

        datos_tv.setBackground(getResources().getDrawable(R.drawable.bg_button));
        datos_tv.setTextColor(getResources().getColor(R.color.color_button_title));

        // When MyConfig.showSportsOptions() is false the statistics tab is hidden, so
        // refreshDataStadistics is reached only through the broadcast.
        if (!MyConfig.showSportsOptions()) {
            estadisticas_tv.setVisibility(View.GONE);
        }

        noticias_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                noticias_tv.setBackground(getResources().getDrawable(R.drawable.bg_button_selected));
                noticias_tv.setTextColor(getResources().getColor(R.color.color_button_selected_title));

                estadisticas_tv.setBackground(getResources().getDrawable(R.drawable.bg_button));
                estadisticas_tv.setTextColor(getResources().getColor(R.color.color_button_title));

                datos_tv.setBackground(getResources().getDrawable(R.drawable.bg_button));
                datos_tv.setTextColor(getResources().getColor(R.color.color_button_title));

                // With news already loaded, dropping mAdapter makes refreshDataNews attach a
                // NewsAdapter again in place of a statistics adapter. Otherwise it fetches from
                // the first page.
                if (mNews != null) {

                    mAdapter = null;
                    refreshDataNews();
                }
                else
                {
                    mNews = null;
                    currentPageNews = 1;
                    getNews(0);
                }

                rv_values.setVisibility(View.VISIBLE);
                data_sv.setVisibility(View.GONE);

            }
        });

        // The data tab only swaps visibility between the list and the form; it leaves mAdapter and
        // the loaded lists untouched.
        datos_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                datos_tv.setBackground(getResources().getDrawable(R.drawable.bg_button_selected));
                datos_tv.setTextColor(getResources().getColor(R.color.color_button_selected_title));

                estadisticas_tv.setBackground(getResources().getDrawable(R.drawable.bg_button));
                estadisticas_tv.setTextColor(getResources().getColor(R.color.color_button_title));

                noticias_tv.setBackground(getResources().getDrawable(R.drawable.bg_button));
                noticias_tv.setTextColor(getResources().getColor(R.color.color_button_title));

                rv_values.setVisibility(View.GONE);
                data_sv.setVisibility(View.VISIBLE);

            }
        });

        estadisticas_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                estadisticas_tv.setBackground(getResources().getDrawable(R.drawable.bg_button_selected));
                estadisticas_tv.setTextColor(getResources().getColor(R.color.color_button_selected_title));

                datos_tv.setBackground(getResources().getDrawable(R.drawable.bg_button));
                datos_tv.setTextColor(getResources().getColor(R.color.color_button_title));

                noticias_tv.setBackground(getResources().getDrawable(R.drawable.bg_button));
                noticias_tv.setTextColor(getResources().getColor(R.color.color_button_title));

                // Same choice as for news: reuse the loaded statistics with a new adapter, or
                // fetch them. getStadistics drops mAdapter itself before refreshing.
                if(mStadistics!=null)
                {
                    mAdapter = null;
                    refreshDataStadistics();
                } else
                    getStadistics();

                rv_values.setVisibility(View.VISIBLE);
                data_sv.setVisibility(View.GONE);


            }
        });

        // Tapping the avatar offers camera, gallery or a full-screen view of the current image.
        user_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialogTakeImage(user_iv);
            }
        });

        // Fills the form from the stored user when there is one; the focus and picker handlers
        // below edit this same object.
        newUser = UserService.getNewUser(getActivity());
        if (newUser != null) {
            showUser(newUser);
        } else {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity()
                    .getApplicationContext());
            Gson gson = new Gson();

        }

        // Clears focus from every other field first, which fires their listeners, so a pending
        // text edit is saved before the dialog opens. On gaining focus it drops its own focus, so
        // the next tap gains focus again and reopens the picker instead of leaving the field
        // editable.
        input_sport.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if (input_gender.hasFocus())
                    input_gender.clearFocus();

                if (input_name.hasFocus())
                    input_name.clearFocus();

                if (input_surname.hasFocus())
                    input_surname.clearFocus();

                if (input_description.hasFocus())
                    input_description.clearFocus();

                if (input_date.hasFocus())
                    input_date.clearFocus();

                if (input_login.hasFocus())
                    input_login.clearFocus();

                if (input_location.hasFocus())
                    input_location.clearFocus();

                if (hasFocus) {

                    input_sport.clearFocus();
                    obtenerDeporte();
                }

            }
        });

        // Same pattern as the sport field: other fields lose focus first, and then the gender
        // chooser opens and this field gives up focus.
        input_gender.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if (input_sport.hasFocus())
                    input_sport.clearFocus();

                if (input_name.hasFocus())
                    input_name.clearFocus();

                if (input_surname.hasFocus())
                    input_surname.clearFocus();

                if (input_description.hasFocus())
                    input_description.clearFocus();

                if (input_date.hasFocus())
                    input_date.clearFocus();

                if (input_login.hasFocus())
                    input_login.clearFocus();

                if (input_location.hasFocus())
                    input_location.clearFocus();

                if (hasFocus) {

                    input_gender.clearFocus();
                    obtenerGenero();
                }

            }
        });

        // Same pattern as the sport field. It opens ProvinceSelectorActivity, and nothing here
        // reads a result from it; onResume reloads the stored user when the "userUpdated"
        // preference is set.
        input_location.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if (input_sport.hasFocus())
                    input_sport.clearFocus();

                if (input_name.hasFocus())
                    input_name.clearFocus();

                if (input_surname.hasFocus())
                    input_surname.clearFocus();

                if (input_description.hasFocus())
                    input_description.clearFocus();

                if (input_date.hasFocus())
                    input_date.clearFocus();

                if (input_login.hasFocus())
                    input_login.clearFocus();

                if (input_gender.hasFocus())
                    input_gender.clearFocus();

                if (hasFocus) {

                    input_location.clearFocus();
                    Intent i = new Intent (getActivity(), ProvinceSelectorActivity.class);
                    startActivity(i);
                }

            }
        });

        // Same pattern as the sport field. The field gives up focus and obtenerFecha shows the
        // date picker, which sends the chosen date itself.
        input_date.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if (input_sport.hasFocus())
                    input_sport.clearFocus();

                if (input_name.hasFocus())
                    input_name.clearFocus();

                if (input_surname.hasFocus())
                    input_surname.clearFocus();

                if (input_description.hasFocus())
                    input_description.clearFocus();

                if (input_location.hasFocus())
                    input_location.clearFocus();

                if (input_login.hasFocus())
                    input_login.clearFocus();

                if (input_gender.hasFocus())
                    input_gender.clearFocus();

                if (hasFocus) {

                    input_date.clearFocus();
                    obtenerFecha();

                }

            }
        });
        return root;
    }



    /**
     * Sends the new privacy flag together with the user id from storage and the locale language.
     * On a response with a body it records "1" or "0" on the form's user and stores that user; on
     * an error body it puts the switch back.
     */
    public void setPrivateProfile(boolean onOff) {

        NewUser newUser = UserService.getNewUser(getActivity());
        // Two-letter language code of the device locale, for example "es" or "en", sent with the
        // request.
        String language = Locale.getDefault().getLanguage();
        final boolean privado = onOff;

        JsonObject map = new JsonObject();
        try {
            map.addProperty("idUser", newUser.getId());
            map.addProperty("privado", onOff);
            map.addProperty("lang", language);
            map.addProperty("clon", 19);
        } catch (JsonIOException e) {
            e.printStackTrace();
        }

        Call<JsonObject> getProgramadas = new RestClient().getApiService().updateUserPrivate(map);
        getProgramadas.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                // The stored user changes only when the response has a body; otherwise the switch
                // returns to its previous value. The message shown is read from "Mensaje" in both
                // branches.
                if (response.body() != null) {

                    // The switch already shows this value after the user's tap, and CompoundButton
                    // only notifies its listener on an actual change, so this call sends no second
                    // request.
                    switch_private.setChecked(privado);
                    if (privado)
                        NewProfileFragment.this.newUser.setPrivado("1");
                    else
                        NewProfileFragment.this.newUser.setPrivado("0");

                    // Persists the form's user with the new privado value, so later reads through
                    // UserService see it.
                    UserService.setNewUser(getActivity(), NewProfileFragment.this.newUser);


                    JSONObject jObjError = null;
                    try {
                        // The Gson JsonObject is turned back into JSON text so that org.json can
                        // read "Mensaje". A body without that key throws JSONException, which is
                        // caught, and no alert is shown.
                        String strError = response.body().toString();
                        jObjError = new JSONObject(strError);
                        String Message = jObjError.getString("Mensaje");
                        showAlert(Message);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {

                    // Reverting the switch inside the guard keeps the listener from sending the
                    // opposite value back to the server.
                    showingUser = true;
                    switch_private.setChecked(!privado);
                    showingUser = false;

                    JSONObject jObjError = null;
                    try {
                        String strError = response.errorBody().string();
                        jObjError = new JSONObject(strError);
                        String Message = jObjError.getString("Mensaje");
                        showAlert(Message);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // On a network failure the switch keeps the position the user chose and nothing is
                // stored.
                Log.e("onFailure", t.toString());
            }
        });

    }


    @Override
    public void onResume() {
        super.onResume();

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        boolean userAlreadyUpdated = pref.getBoolean("userUpdated", false);

        if (userAlreadyUpdated) {
            newUser = UserService.getNewUser(getActivity());
            if (newUser != null) {
                // The update request is asynchronous, so the form is redrawn from the stored
                // values right away rather than waiting for the server reply.
                updateUser(newUser);
                showUser(newUser);
            }

            // commit writes the preference synchronously, so the flag is already false before any
            // later onResume reads it.
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean("userUpdated", false);
            editor.commit();

        }



    }

    /**
     * Fills the form from a stored user. The four optional fields are cleared first, so a null
     * value does not leave text from an earlier user in place.
     */
    public void showUser(NewUser n) {

        input_description.setText("");
        input_date.setText("");
        input_location.setText("");
        input_sport.setText("");

        String nombre = n.getNombre();
        input_name.setText(nombre);

        String apellido = n.getApellidos();
        input_surname.setText(apellido);
        input_login.setText(n.getLogin());
        input_gender.setText(n.getGenero());

        if (n.getDescripcion() != null)
            input_description.setText(n.getDescripcion());

        if (n.getFechanac() != null)
            input_date.setText(n.getFechanac());

        // Values "1", "2" and "3" are shown as the localized sport names. Any other non-null value
        // is shown as it is, such as a name that obtenerDeporte stored earlier.
        if (n.getDeportefavorito() != null) {
            input_sport.setText(n.getDeportefavorito());
            if (n.getDeportefavorito().equals("1")) {
                input_sport.setText(R.string.ciclismo);
            } else if (n.getDeportefavorito().equals("2")) {
                input_sport.setText(R.string.senderismo);
            } else if (n.getDeportefavorito().equals("3")) {
                input_sport.setText(R.string.running);
            }
        }

        // showingUser keeps the listener set in onCreateView from sending these changes to the
        // server; only the user's own taps call setPrivateProfile.
        showingUser = true;
        switch_private.setChecked(false);
        if (n.getPrivado() != null) {
            if (n.getPrivado().equals("1")) {
                switch_private.setChecked(true);
            }
        }
        showingUser = false;

        input_location.setText("            ");
        if(n.getNombremunicipio()!=null && !n.getNombremunicipio().equals(""))
            input_location.setText(n.getNombremunicipio());


        // A non-empty image URL is loaded with Glide. A null or empty value shows the empty_img
        // drawable, centred and scaled to fit with Picasso.
        if (n.getImagen() != null) {
            if (!n.getImagen().equals(""))
                Glide.with(getActivity())
                        .load(n.getImagen())
                        .into(user_iv);
            else
                Picasso.with(getActivity())
                        .load(R.drawable.empty_img)
                        .centerInside()
                        .fit()
                        .into(user_iv);

        } else {
            Picasso.with(getActivity())
                    .load(R.drawable.empty_img)
                    .centerInside()
                    .fit()
                    .into(user_iv);
        }

    }

    private void obtenerFecha() {

        // DatePickerDialog reports months from 0, so one is added before two-digit padding. For 5
        // March 1990 it gets month 2, which becomes "03": the field shows "05/03/1990" and
        // "1990-03-05" is sent through updateUser.
        DatePickerDialog recogerFecha = new DatePickerDialog(getActivity(), R.style.AlertDialogCustom,new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {

                final int mesActual = month + 1;

                String day="";
                if(dayOfMonth<10)
                    day="0" + String.valueOf(dayOfMonth);
                else
                    day=String.valueOf(dayOfMonth);

                String mes="";
                if(mesActual<10)
                    mes="0" + String.valueOf(mesActual);
                else
                    mes=String.valueOf(mesActual);

                input_date.setText(day+"/"+mes+"/"+year);

                String fecha = year+"-"+mes+"-"+day;
                newUser.setFechanac(fecha);
                updateUser(newUser);

            }
        } ,year, month ,day);

        recogerFecha.show();
    }

    /**
     * The dialog index is zero-based, so one is added. The localized sport name, not the numeric
     * code, is stored on the user and sent. For example, the second item gives 2 and stores the
     * senderismo string.
     */
    private void obtenerDeporte() {

        String[] colores = {getResources().getString(R.string.ciclismo), getResources().getString(R.string.senderismo), getResources().getString(R.string.running)};

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.elige_deporte);
        builder.setItems(colores, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                sportSelected = which + 1;
                if (sportSelected == 1) {

                    input_sport.setText(R.string.ciclismo);
                    newUser.setDeportefavorito(getActivity().getResources().getString(R.string.ciclismo));
                    updateUser(newUser);
                } else if (sportSelected == 2) {

                    input_sport.setText(R.string.senderismo);
                    newUser.setDeportefavorito(getActivity().getResources().getString(R.string.senderismo));
                    updateUser(newUser);
                } else if (sportSelected == 3) {

                    input_sport.setText(R.string.running);
                    newUser.setDeportefavorito(getActivity().getResources().getString(R.string.running));
                    updateUser(newUser);
                }

            }
        });
        builder.show();
    }

    /**
     * Same scheme as the sport chooser: index 0 stores the localized hombre string and index 1
     * stores the mujer string, each sent straight away through updateUser.
     */
    private void obtenerGenero() {

        String[] colores = {getResources().getString(R.string.hombre), getResources().getString(R.string.mujer)};

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.gender);
        builder.setItems(colores, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                int idGeneroSelected = which + 1;
                if (idGeneroSelected == 1) {

                    input_gender.setText(R.string.hombre);
                    newUser.setGenero(getActivity().getResources().getString(R.string.hombre));
                    updateUser(newUser);
                } else if (idGeneroSelected == 2) {

                    input_gender.setText(R.string.mujer);
                    newUser.setGenero(getActivity().getResources().getString(R.string.mujer));
                    updateUser(newUser);
                }

            }
        });
        builder.show();
    }




    /**
     * The page argument is an offset into the feed (0, then PAGE_RESULTS_NEWS, then twice that),
     * and lastId is the id of the last item already held, or "0" when none. The signed-in user's
     * id fills both user arguments.
     */
    public void getNews(final int page) {

        String lastId = "0";
        if (mNews != null && mNews.size() > 0 ) {
            New lastNew = mNews.get(mNews.size() - 1);
            lastId = lastNew.getId();
        }

        NewUser newUser = UserService.getNewUser(getActivity());
        Call<JsonObject> lastNews = new RestClient().getApiService().getUserNews(page, lastId, newUser.getId(), newUser.getId(), 19);
        // Both callback paths dismiss this progress indicator, and both clear isLoadingNews, so
        // paging can continue after an error.
        showProgress();
        lastNews.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                dismissProgress();
                isLoadingNews = false;
                // A request for offset 0 starts paging afresh, so an earlier end-of-feed mark must
                // not block the rebuilt list.
                if (page == 0)
                    isLastPageNews = false;
                if (response.body() != null) {
                    String lastNewsString = response.body().toString();
                    try {
                        Type type = new TypeToken<NewsResponse>() {}.getType();
                        NewsResponse newsResponse = new Gson().fromJson(lastNewsString, type);

                        if (newsResponse == null) {
                            return;
                        }

                        ArrayList<New> news = newsResponse.getNews();
                        // The server's results count replaces the page size used for the next
                        // offset.
                        PAGE_RESULTS_NEWS = newsResponse.getResults();

                        if (news != null && news.size() > 0) {

                            // The first page sets up a new layout manager, pagination and adapter.
                            // Later pages only append.
                            if (mNews == null) {

                                mNews = news;

                                mAdapter = null;
                                mLayoutManager_news = new GridLayoutManager(getActivity(), 1);
                                rv_values.setLayoutManager(mLayoutManager_news);

                                // setupPaginationNews removes the listener it attached before, so
                                // rv_values keeps one pagination listener however often the list
                                // is rebuilt from its first page.
                                setupPaginationNews(mLayoutManager_news);
                                refreshDataNews();
                            } else {
                                // Appends only items not already in the list, as judged by
                                // New.equals, then notifies the existing adapter.
                                for (New newT : news) {

                                    if (!mNews.contains(newT))
                                        mNews.add(newT);

                                }

                                mAdapter.notifyDataSetChanged();
                            }

                            return;
                        }


                    } catch (Exception e) {

                        Log.d("e", e.toString());
                    }
                }


                // This is reached when the body is null, when parsing throws, or when the page has
                // no items. A later page ends the paging and keeps the list; a first page replaces
                // the list by an empty one and rebuilds the adapter, which clears any items shown
                // before. A body that parses to null returns earlier and leaves the list as it was.
                if (page > 0 && mNews != null) {
                    isLastPageNews = true;
                    return;
                }
                mNews = new ArrayList<>();
                mAdapter = null;
                refreshDataNews();


            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {

                dismissProgress();
                isLoadingNews = false;
                Log.e("onFailure", t.toString());
            }
        });

    }


    /**
     * Casts to GridLayoutManager, so only that manager type may be passed. The page size is read
     * once, when the listener is built.
     */
    public void setupPaginationNews(RecyclerView.LayoutManager manager) {

        GridLayoutManager glm = (GridLayoutManager)manager;
        if (newsScrollListener != null)
            rv_values.removeOnScrollListener(newsScrollListener);
        newsScrollListener = new NewsPaginationListener(glm, PAGE_RESULTS_NEWS) {
            @Override
            protected void loadMoreItems() {
                isLoadingNews = true;
                getNews(currentPageNews * PAGE_RESULTS_NEWS);
                currentPageNews++;

            }

            @Override
            public boolean isLastPage() {
                return isLastPageNews;
            }

            @Override
            public boolean isLoading() {
                return isLoadingNews;
            }
        };
        rv_values.addOnScrollListener(newsScrollListener);
    }


    /**
     * Builds a NewsAdapter over mNews only when mAdapter is null; otherwise it just notifies the
     * current adapter.
     */
    public void refreshDataNews() {

        if (rv_values == null)
            return;

        if (mAdapter == null) {
            // The click flags are checked in a fixed order: video, then the share menu, then the
            // author's profile, then like or unlike, and only otherwise the item detail opens.
            mAdapter = new NewsAdapter(true, getActivity(), mNews, new NewItemClickListener() {
                @Override
                public void onItemClick(View view, int position, New.Interaccion interaccion, boolean backToWall, boolean backToWallPublish, boolean backToUserProfile, boolean backToNewDetail, boolean showVideo, boolean showRouteDetail) {
                    New n = mNews.get(position);

                    if (showVideo) {
                        Intent i = new Intent(getActivity(), VideoActivity.class);
                        i.putExtra("url", n.getImagen());
                        startActivity(i);
                        return;
                    }

                    if (backToWall) {
                        shareItem(n);
                        return;
                    }

                    if (backToWallPublish) {
                        // Calls the showUser overload that takes a news item and opens the
                        // author's profile, not the one that fills this form.
                        showUser(n);
                        return;
                    }

                    if (interaccion != null) {
                        sendAction(interaccion, n);
                        return;
                    }

                    // Uses the item's own clon when it has one, else "19". Integer.valueOf throws
                    // NumberFormatException if that text is not numeric.
                    String idClon = "19";

                    if (n.getIdclon() != null && !n.getIdclon().equals("")) {
                        idClon = n.getIdclon();
                    }

                    String language = Locale.getDefault().getLanguage();

                    // Route items fetch the full route first and use the first entry returned. An
                    // empty or unparsable list opens nothing but still dismisses the progress
                    // indicator.
                    if (n.getType().equals("ruta")) {

                        NewUser u = UserService.getNewUser(getActivity());
                        Call<JsonArray> lastRoutes = new RestClient().getApiService().getRouteDetail(language, n.getIdItem(), u.getId(), Integer.valueOf(idClon));
                        showProgress();
                        lastRoutes.enqueue(new Callback<JsonArray>() {
                            @Override
                            public void onResponse(Call<JsonArray> call, Response<JsonArray> response) {

                                if (response.body() == null) {
                                    dismissProgress();
                                    return;
                                }
                                String lastRoutedString = response.body().toString();
                                Type type = new TypeToken<List<Ruta>>() {}.getType();
                                ArrayList<Ruta> routes = new Gson().fromJson(lastRoutedString, type);

                                if (routes != null && routes.size() > 0) {

                                    Ruta route = routes.get(0);
                                    Bundle args = new Bundle();
                                    args.putSerializable("route", route);
                                    args.putSerializable("new", n);

                                    // The route is stored in UserService before navigation, so the
                                    // opened screen can read it.
                                    UserService.setRouteForView(getActivity(), route);

                                    // Route items open NewDetailActivity with both the item and
                                    // the route, unless the click asked for the route detail
                                    // without backToNewDetail. In that case a RouteMapFragment is
                                    // added to MainActivity with both as arguments.
                                    if (backToNewDetail || !showRouteDetail) {
                                        Intent i = new Intent(getActivity(), NewDetailActivity.class);
                                        i.putExtra("new", n);
                                        i.putExtra("route", route);
                                        startActivity(i);
                                    } else {
                                        RouteMapFragment fR = new RouteMapFragment();
                                        fR.setArguments(args);
                                        ((MainActivity)getActivity()).addFragment(fR);
                                    }
                                }

                                dismissProgress();

                            }

                            @Override
                            public void onFailure(Call<JsonArray> call, Throwable t) {
                                dismissProgress();
                                Log.e("onFailure", t.toString());
                            }
                        });
                    } else {

                        // Items of any other type open NewDetailActivity with the item alone.
                        Intent i = new Intent(getActivity(), NewDetailActivity.class);
                        i.putExtra("new", n);
                        startActivity(i);
                    }
                }
            });
            rv_values.setHasFixedSize(true);
            rv_values.setAdapter(mAdapter);
        }
        else
            mAdapter.notifyDataSetChanged();

    }



    /**
     * Fetches a trip by id for the locale language and user, parses it into a Viaje and opens
     * TravelActivity with it. A null body just dismisses the progress indicator.
     */
    public void getTravel(String id, int idClon) {

        NewUser newUser = UserService.getNewUser(getActivity());
        String language = Locale.getDefault().getLanguage();

        Call<JsonObject> travelRequest = new RestClient().getApiService().getTravel(language, id, newUser.getId(), "0", "0", idClon);
        showProgress();
        travelRequest.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                if (response.body() == null) {
                    dismissProgress();
                    return;
                }
                String travelString = response.body().toString();
                Type type = new TypeToken<Viaje>() {}.getType();
                Viaje v = new Gson().fromJson(travelString, type);

                Intent i = new Intent(getActivity(), TravelActivity.class);
                i.putExtra("viaje", v);
                startActivity(i);

                dismissProgress();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                dismissProgress();
                Log.e("onFailure", t.toString());
            }
        });
    }


    /**
     * Opens FriendDetailActivity for the news item's author.
     */
    private void showUser(New n) {

        NewUser u = n.getUser();
        Intent i = new Intent(getActivity(), FriendDetailActivity.class);
        i.putExtra("user", u);
        startActivity(i);
    }

    public void getRouteDetail(String id, int idClon) {


    }


    /**
     * Fetches a point by id and parses it into a Punto, dismissing the progress indicator on every
     * outcome.
     */
    public void getPoint(String id, int idClon) {

        String language = Locale.getDefault().getLanguage();

        NewUser newUser = UserService.getNewUser(getActivity());
        Call<JsonObject> pointRequest = new RestClient().getApiService().getPoint(language, id, newUser.getId(), "0", "0", idClon);
        showProgress();
        pointRequest.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                if (response.body() == null) {
                    dismissProgress();
                    return;
                }
                String pointString = response.body().toString();
                Type type = new TypeToken<Punto>() {}.getType();
                Punto p = new Gson().fromJson(pointString, type);

                Bundle args = new Bundle();
                args.putInt("1", TypePlace.poi.ordinal());
                args.putSerializable("poi", p);

                dismissProgress();


            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                dismissProgress();
                Log.e("onFailure", t.toString());

            }
        });
    }


    /**
     * Same pattern as getPoint for an event parsed into an Evento. This request carries no user
     * id.
     */
    public void getEvent(String id, int idClon) {

        String language = Locale.getDefault().getLanguage();

        NewUser newUser = UserService.getNewUser(getActivity());
        Call<JsonObject> eventRequest = new RestClient().getApiService().getEvent(language, id, "0", "0", idClon);
        showProgress();
        eventRequest.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                if (response.body() == null) {
                    dismissProgress();
                    return;
                }
                String eventString = response.body().toString();
                Type type = new TypeToken<Evento>() {}.getType();
                Evento e = new Gson().fromJson(eventString, type);

                Bundle args = new Bundle();
                args.putInt("1", TypePlace.route.ordinal());
                args.putSerializable("evento", e);


                dismissProgress();


            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                dismissProgress();
                Log.e("onFailure", t.toString());

            }
        });
    }


    /**
     * No progress indicator is shown. A null body is ignored. A parsed list replaces mStadistics
     * and drops mAdapter, so refreshDataStadistics attaches a new UserStadisticsAdapter and layout
     * manager.
     */
    public void getStadistics() {
        NewUser u  = UserService.getNewUser(getActivity());
        String language = Locale.getDefault().getLanguage();

        Call<JsonArray> getStadistics = new RestClient().getApiService().getUserStadistics(u.getId(), language, 19);
        getStadistics.enqueue(new Callback<JsonArray>() {
            @Override
            public void onResponse(Call<JsonArray> call, Response<JsonArray> response) {
                if (response.body() == null)
                    return;
                String stadisticsString = response.body().toString();
                Type type = new TypeToken<ArrayList<UserStadistics>>() {}.getType();
                ArrayList<UserStadistics> stadistics = new Gson().fromJson(stadisticsString, type);

                if(stadistics!=null){
                    mStadistics = stadistics;
                    mAdapter = null;
                    refreshDataStadistics();
                }

            }

            @Override
            public void onFailure(Call<JsonArray> call, Throwable t) {
                Log.e("onFailure", t.toString());
            }
        });

    }

    /**
     * Installs its own single-column layout manager before the adapter, because rv_values may
     * still hold the news manager.
     */
    public void refreshDataStadistics()
    {
        if (rv_values == null)
            return;

        if (mAdapter == null) {

            mLayoutManager = new GridLayoutManager(getActivity(), 1);
            rv_values.setLayoutManager(mLayoutManager);

            mAdapter = new UserStadisticsAdapter(getActivity(), mStadistics, true, new ItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {

                    // The detail screen gets a one-based option number, so the first row sends 1,
                    // along with that row's image.
                    Intent i = new Intent(getActivity(), StadisticsDetailActivity.class);
                    i.putExtra("optionSelected", position+1);
                    UserStadistics s = mStadistics.get(position);
                    i.putExtra("image", s.getImage());
                    startActivity(i);

                }
            });
            rv_values.setHasFixedSize(true);
            rv_values.setAdapter(mAdapter);
        }
        else
            mAdapter.notifyDataSetChanged();

    }

    /**
     * Forwards the uri only when a listener has been set.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }




    @Override
    public void onDetach() {
        super.onDetach();
    }


    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {

        if (!hasFocus) {

            switch (v.getId()) {

                case R.id.input_date:
                    if (!input_date.getText().toString().equals(newUser.getFechanac())) {
                        newUser.setFechanac(input_date.getText().toString());
                        updateUser(newUser);
                    }
                    break;
                case R.id.input_description:
                    if (!input_description.getText().toString().equals(newUser.getDescripcion())) {
                        newUser.setDescripcion(input_description.getText().toString());
                        updateUser(newUser);
                    }
                    break;
                case R.id.input_name:
                    if (!input_name.getText().toString().equals(newUser.getNombre())) {
                        newUser.setNombre(input_name.getText().toString());
                        updateUser(newUser);
                    }
                    break;
                case R.id.input_surname:
                    if (!input_surname.getText().toString().equals(newUser.getApellidos())) {
                        newUser.setApellidos(input_surname.getText().toString());
                        updateUser(newUser);
                    }
                    break;

                default:
                    break;
            }
        }

    }

    /**
     * Checks locally that the new password equals its confirmation before sending. Two empty
     * entries pass this check and are left to the server to judge.
     */
    public void updatePassword() {
        NewUser newUser = UserService.getNewUser(getActivity());

        JsonObject map = new JsonObject();
        String newPassword = input_newPassword.getText().toString();
        String oldPassword = input_oldPassword.getText().toString();

        if (!newPassword.equals(input_confirmPassword.getText().toString())) {
            showAlert(getResources().getString(R.string.passwordsNotMatch));
            return;
        }

        String language = Locale.getDefault().getLanguage();

        try {
            map.addProperty("userId", newUser.getId());
            map.addProperty("pass", newPassword);
            map.addProperty("oldPass", oldPassword);
            map.addProperty("lang", language);
            map.addProperty("clon", 19);
        } catch (JsonIOException e) {
            e.printStackTrace();
        }

        showProgress();
        Call<JsonObject> getProgramadas = new RestClient().getApiService().updatePassword(map);
        getProgramadas.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                dismissProgress();
                // Retrofit leaves body() null for responses outside the 2xx range, so the error
                // text comes from "Mensaje" in the error body.
                if (response.body() == null) {

                    try {
                        showAlert(new JSONObject(response.errorBody().string()).getString("Mensaje"));
                    } catch (JSONException | IOException e) {
                        e.printStackTrace();
                    }

                } else {

                    JSONObject jObjError = null;
                    try {
                        String strError = response.body().toString();
                        jObjError = new JSONObject(strError);
                        String Message = jObjError.getString("Mensaje");
                        showAlert(Message);

                        // Only a 200 response clears the fields and closes the panel; another 2xx
                        // code such as 201 shows the message but leaves them in place.
                        if (response.code() == 200) {

                            input_newPassword.setText("");
                            input_oldPassword.setText("");
                            input_confirmPassword.setText("");
                            showChangePasswordView = false;
                            ll_changePassword.setVisibility(showChangePasswordView ? View.VISIBLE : View.GONE);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                dismissProgress();
            }
        });
    }


    /**
     * Offers a dialog only when the item belongs to the signed-in user. The item type decides
     * which single id is filled: "comentario" uses the item's own id, the other types use
     * getIdItem, and the rest stay empty.
     */
    public void shareItem(New n) {

        int clon = MyConfig.getClon();
        String idClon = clon + "";
        String idClonWall = n.getIdclon();

        String idRuta = "";
        String idPunto = "";
        String idEvento = "";
        String idMuro = "";
        String idViaje = "";


        if (n.getType().equals("ruta")) {
            idRuta = n.getIdItem();
        } else if (n.getType().equals("punto")) {
            idPunto = n.getIdItem();
        } else if (n.getType().equals("evento")) {
            idEvento = n.getIdItem();
        } else if (n.getType().equals("comentario")) {
            idMuro = n.getId();
        } else if (n.getType().equals("viaje")) {
            idViaje = n.getIdItem();
        }

        // A shared value of "1" means the item is already on the wall, so the first button offers
        // removal instead of publishing. getShared must not return null here.
        boolean shared = n.getShared().equals("1");
        int stringToShow = R.string.publicarMuro;
        final boolean shared_f = shared;
        final String idRuta_f = idRuta;
        final String idPunto_f = idPunto;
        final String idEvento_f = idEvento;
        final String idViaje_f = idViaje;
        final String idMuro_f = idMuro;


        if (shared) {
            stringToShow = R.string.eliminarMuro;
        }

        NewUser newUser = UserService.getNewUser(getActivity());
        if (n != null && n.getUser().getId().equals(newUser.getId())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom)
                    .setTitle(getResources().getString(R.string.app_name))
                    .setMessage(R.string.queQuieresHacer);

            builder.setPositiveButton(getResources().getString(stringToShow), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                    // For an item already shared, deleteShare is called with the item's clon. Any
                    // response, error or not, reloads the news from the first page, and a network
                    // failure does nothing.
                    if (shared_f) {
                        NewUser newUser = UserService.getNewUser(getActivity());
                        if(newUser != null) {
                            JsonObject map = new JsonObject();
                            String language = Locale.getDefault().getLanguage();
                            try {
                                map.addProperty("idUser", newUser.getId());
                                map.addProperty("idruta", idRuta_f);
                                map.addProperty("idpunto", idPunto_f);
                                map.addProperty("idevento", idEvento_f);
                                map.addProperty("idgrupo", "");
                                map.addProperty("idquedada", "");
                                map.addProperty("idviaje", idViaje_f);
                                map.addProperty("comentario", "");
                                map.addProperty("idmuro", idMuro_f);
                                map.addProperty("lang", language);
                                map.addProperty("clon", idClonWall);
                            } catch (JsonIOException e) {
                                e.printStackTrace();
                            }

                            Call<JsonObject> nuevoComentario = new RestClient().getApiService().deleteShare(map);
                            nuevoComentario.enqueue(new Callback<JsonObject>() {
                                @Override
                                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                                    mNews = null;
                                    currentPageNews = 1;
                                    getNews(0);
                                }

                                @Override
                                public void onFailure(Call<JsonObject> call, Throwable t) {

                                }
                            });
                        }
                    } else {
                        // For an item not yet shared, PublishActivity opens with the item and its
                        // ids to publish it.
                        Intent i = new Intent(getActivity(), PublishActivity.class);
                        i.putExtra("new", n);
                        i.putExtra("idPunto", idPunto_f);
                        i.putExtra("idRuta", idRuta_f);
                        i.putExtra("idEvento", idEvento_f);
                        i.putExtra("idMuro", idMuro_f);
                        i.putExtra("idviaje", idViaje_f);
                        startActivity(i);
                    }
                }
            })

                    .setNeutralButton(getResources().getString(R.string.editar), new DialogInterface.OnClickListener() {
                        // Opens the same publish screen with the same extras, plus edit set to
                        // true.
                        public void onClick(DialogInterface dialog, int id) {

                            Intent i = new Intent(getActivity(), PublishActivity.class);
                            i.putExtra("new", n);
                            i.putExtra("idPunto", idPunto_f);
                            i.putExtra("idRuta", idRuta_f);
                            i.putExtra("idEvento", idEvento_f);
                            i.putExtra("idMuro", idMuro_f);
                            i.putExtra("idviaje", idViaje_f);
                            i.putExtra("edit", true);
                            startActivity(i);

                        }
                    });


            AlertDialog alert = builder.show();
        }


    }



    /**
     * Maps like to action 1 and unlike to 2; any other value sends 0. Only the id for the item's
     * type is filled, and the clon is taken from the item.
     */
    public void sendAction(New.Interaccion interaccion, final New n) {

        NewUser newUser = UserService.getNewUser(getActivity());

        int action = 0;
        String idRuta = "";
        String idPunto = "";
        String idEvento = "";
        String idViaje = "";
        String idMuro = "";

        if (n.getType().equals("ruta")) {
            idRuta = n.getIdItem();
        } else if (n.getType().equals("punto")) {
            idPunto = n.getIdItem();
        } else if (n.getType().equals("evento")) {
            idEvento = n.getIdItem();
        } else if (n.getType().equals("viaje")) {
            idViaje = n.getIdItem();
        } else if (n.getType().equals("comentario")) {
            idMuro = n.getId();
        }

        if (interaccion == New.Interaccion.like)
            action = 1;
        else if (interaccion == New.Interaccion.unlike)
            action = 2;

        final int finalAction = action;
        final String finalIdRuta = idRuta;
        final String finalIdPunto = idPunto;
        final String finalIdEvento = idEvento;
        String idClon = n.getIdclon();
        final String finalIdClon = idClon;
        final String idMuro_f = idMuro;
        String language = Locale.getDefault().getLanguage();
        JsonObject map = new JsonObject();

        try {
            map.addProperty("idUser", newUser.getId());
            map.addProperty("idruta", finalIdRuta);
            map.addProperty("idpunto", finalIdPunto);
            map.addProperty("idevento", finalIdEvento);
            map.addProperty("idviaje", idViaje);
            map.addProperty("accion", finalAction);
            map.addProperty("lang", language);
            map.addProperty("clon", finalIdClon);
            map.addProperty("idmuro", idMuro_f);
        } catch (JsonIOException e) {
            e.printStackTrace();
        }

        Call<JsonObject> sendLikeOrUnlike = new RestClient().getApiService().sendAction(map);
        sendLikeOrUnlike.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // Error text is read from a lowercase "message" key here, whereas the password and
                // privacy requests read "Mensaje" and updateUser reads "Message".
                if (response.body() == null) {

                    try {
                        showAlert(new JSONObject(response.errorBody().string()).getString("message"));
                    } catch (JSONException | IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Log.e("onFailure", t.toString());
                showAlert(t.toString());
            }
        });


    }



    /**
     * Builds a MaterialDialog whose positive button calls takePicture, negative calls pickImage
     * and neutral calls showUserImage.
     */
    private void showDialogTakeImage(final ImageView iv_tag) {

        final int colorPrimary = BaseApp.getColor(getActivity(), R.attr.colorPrimary, R.color.colorPrimaryDefault);
        MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity())
                .backgroundColorRes(R.color.white)
                .titleColor(colorPrimary)
                .contentColorRes(R.color.grey)
                .widgetColor(colorPrimary)
                .cancelable(true)
                .content(R.string.attach_image_from)
                .buttonsGravity(GravityEnum.END)
                .neutralText(android.R.string.cancel)
                .positiveText(R.string.camera)
                .onPositive(
                        (materialDialog, dialogAction) -> {
                            takePicture();
                        })
                .negativeText(R.string.gallery)
                .onNegative(
                        (materialDialog, dialogAction) -> {
                            pickImage();
                        })
                .neutralText(R.string.verFoto)
                .onNeutral(
                        (materialDialog, dialogAction) -> {

                            showUserImage();
                        });

        MaterialDialog dialog = builder.build();
        dialog.show();
    }

    /**
     * A check result of -1 is PackageManager.PERMISSION_DENIED, which leads to a permission
     * request instead. When the permission is held, an ACTION_GET_CONTENT chooser for any image
     * type opens, and its result comes back with REQUEST_PICK_PHOTO.
     */
    private void pickImage() {

        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) == -1) {
            // CODIGO SI NO SE TIENEN PERMISOS
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    730);
        } else {
            if ((ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE))) {

                showAlert(getActivity().getResources().getString(R.string.permiso_multimedia));
            } else {
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(intent, REQUEST_PICK_PHOTO);

            }
        }
    }

    private void takePicture() {

        // Both the camera and storage permissions must be held. If either is missing, both are
        // requested and no photo is taken on this tap.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == -1 ||
                ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == -1) {
            // CODIGO SI NO SE TIENEN PERMISOS
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    730);

        } else {

            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            takePictureIntent.resolveActivity(getActivity().getPackageManager());

            // Launches only when some app can handle the capture intent.
            if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {

                File photoFile = null;

                try {
                    photoFile = createImageFile();
                }
                catch (IOException ex) {
                    ex.getLocalizedMessage();
                }

                // A file that could not be created leaves photoFile null, and the camera is not
                // launched.
                if (photoFile != null) {
                    // The camera app gets a content URI from FileProvider for the file, not a raw
                    // path, and writes the full-size photo there.
                    Uri photoURI = FileProvider.getUriForFile(getActivity(), "com.quamefen.mm93.fileprovider", photoFile);

                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);

                    startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
                }
            }
        }
    }

    /**
     * Makes a unique ".jpg" file named "JPEG_" plus a yyyyMMdd_HHmmss stamp, followed by the
     * random suffix that createTempFile adds. It goes in the app's external pictures folder, and
     * its path is kept for onActivityResult.
     */
    private File createImageFile() throws IOException {

        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";

        File storageDir = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);

        File image = File.createTempFile(imageFileName, ".jpg", storageDir);

        // Guardamos el path
        currentPhotoPath = image.getAbsolutePath();

        return image;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_PICK_PHOTO && resultCode == Activity.RESULT_OK) {

            if (data.getData() == null) {

                filePathImage = currentPhotoPath;
                user_iv.setTag(filePathImage);
                Picasso.with(getActivity()).load("file://" + filePathImage).into(user_iv);

                updateUserImage();
            } else {

                Uri selectedImage = data.getData();
                filePathImage = FilePath.getPath(getActivity(), selectedImage);
                user_iv.setTag(filePathImage);
                Picasso.with(getActivity()).load("file://" + filePathImage).into(user_iv);

                updateUserImage();
            }

        } else if (requestCode == REQUEST_TAKE_PHOTO && resultCode == Activity.RESULT_OK) {

            // With EXTRA_OUTPUT the camera may return no Intent or no data, so both cases use
            // currentPhotoPath. Any exception during display or upload is shown as an alert.
            try {

                if (data != null) {
                    if (data.getData() != null) {

                        Uri selectedImage = data.getData();
                        filePathImage = FilePath.getPath(getActivity(), selectedImage);
                        user_iv.setTag(filePathImage);
                        Picasso.with(getActivity()).load("file://" + filePathImage).into(user_iv);
                        updateUserImage();
                    } else {

                        filePathImage = currentPhotoPath;
                        user_iv.setTag(filePathImage);
                        Picasso.with(getActivity()).load("file://" + filePathImage).into(user_iv);
                        updateUserImage();
                    }
                } else {

                    filePathImage = currentPhotoPath;
                    user_iv.setTag(filePathImage);
                    Picasso.with(getActivity()).load("file://" + filePathImage).into(user_iv);
                    updateUserImage();

                }
            } catch (Exception e) {

                showAlert(e.getLocalizedMessage());
            }
        }
    }


    /**
     * Shows the current remote image full screen on black through Glide. Nothing opens when the
     * user has no image URL.
     */
    private void showUserImage() {

        if (newUser.getImagen() != null && !newUser.getImagen().equals("")) {

            List<String> imageList = Arrays.asList(newUser.getImagen());
            ImagePopup imagePopup =new ImagePopup(getActivity());

            imagePopup.setBackgroundColor(Color.BLACK);
            imagePopup.setFullScreen(true);

            imagePopup.initiatePopupWithGlide(newUser.getImagen());
            imagePopup.viewPopup();

        }




    }

    /**
     * Sets the path and starts the upload before displaying the file in the given view.
     */
    private void loadImage(ImageView iv, String path) {

        filePathImage = path;
        updateUserImage();

        iv.setTag(path);
        Picasso.with(getActivity()).load("file://" + path).into(iv);
    }

    private void launchCamera(ImageView imageView) {
    }


    private void pickImage(ImageView imageView) {
    }



    /**
     * Wraps the user and the locale language in UpdateUser and sends it as a Gson tree. On success
     * the returned user is stored, but newUser in this fragment is not replaced by it, and the
     * "userUpdated" flag is cleared.
     */
    public void updateUser(NewUser user) {

        String language = Locale.getDefault().getLanguage();

        UpdateUser updateUser = new UpdateUser(user, language);

        Gson gson = new Gson();
        JsonElement userJSON = gson.toJsonTree(updateUser);

        showProgress();
        Call<JsonObject> getProgramadas = new RestClient().getApiService().updateUser(userJSON);
        getProgramadas.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                dismissProgress();
                if (response.body() == null) {
                    JSONObject jObjError = null;
                    try {
                        String strError = response.errorBody().string();
                        jObjError = new JSONObject(strError);
                        // Errors here are read from the "Message" key, unlike the "Mensaje" key
                        // used by the privacy and password requests.
                        String Message = jObjError.getString("Message");
                        showAlert(Message);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                } else {

                    // The fragment may have left its activity while the request ran; without a
                    // context, neither UserService nor the preferences can be reached.
                    if (getActivity() == null)
                        return;

                    if (response.body() != null) {
                        String updatedUserString = response.body().toString();
                        Type type = new TypeToken<NewUser>() {
                        }.getType();

                        NewUser updatedUser = new Gson().fromJson(updatedUserString, type);
                        if (updatedUser != null) {

                            UserService.setNewUser(getActivity(), updatedUser);
                        }

                    }

                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putBoolean("userUpdated", false);
                    editor.commit();
                }

            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                dismissProgress();
                Log.e("onFailure", t.toString());
                showAlert(t.toString());
            }
        });

    }


    /**
     * Sends the user id, language and clon as plain-text parts, with the image as an extra part
     * when filePathImage is set. An empty path still sends the request, only without a file.
     */
    public void updateUserImage() {

        final NewUser u = UserService.getNewUser(getActivity());
        String language = Locale.getDefault().getLanguage();

        RequestBody iduserPart = RequestBody.create(MediaType.parse("text/plain"), u.getId());
        RequestBody langPart = RequestBody.create(MediaType.parse("text/plain"), language);
        RequestBody clon = RequestBody.create(MediaType.parse("text/plain"), "19");
        HashMap<String, RequestBody> partMap = new HashMap<>();

        // Adjuntamos la imagen si hay una seleccionada
        if (!TextUtils.isEmpty(filePathImage)) {

            final File imageFile = new File(filePathImage);

            // The content type is guessed from the file name's extension alone; without a guess
            // the part carries no content type.
            String type = URLConnection.guessContentTypeFromName(filePathImage);

            RequestBody requestFile =
                    RequestBody.create(type != null ? MediaType.parse(type) : null, imageFile);

            // When this key is used as the part name, the embedded quote and filename text make
            // the Content-Disposition header read as field "file" with filename "image".
            partMap.put("file\"; filename=\"image", requestFile);
        }

        showProgress();
        Call<JsonObject> updateUserImage = new RestClient().getApiService().updateUserImage(iduserPart, langPart, clon,  partMap);
        updateUserImage.enqueue(new Callback<JsonObject>() {

            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                dismissProgress();
                if (response.body() == null) {
                    JSONObject jObjError = null;
                    try {
                        String strError = response.errorBody().string();
                        jObjError = new JSONObject(strError);
                        String Message = jObjError.getString("Message");
                        showAlert(Message);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                } else {

                    if (response.body() != null) {

                        try {
                            String successStr = response.body().toString();
                            JSONObject jObjSucess = new JSONObject(successStr);

                            String urlImage = jObjSucess.getString("image");

                            // The returned URL is saved on the user read when the upload started,
                            // then stored again, and on the form's user that later edits send.
                            if (urlImage != null && !urlImage.equals("")) {

                                u.setImagen(urlImage);
                                newUser.setImagen(urlImage);
                                UserService.setNewUser(getActivity(), u);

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

}
