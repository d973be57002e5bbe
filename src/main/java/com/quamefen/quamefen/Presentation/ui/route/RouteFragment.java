/*
 * Shows the details of one route and lets its owner edit or delete it. The route comes either as a
 * serialized Ruta in the arguments or from a detail request made with a route id, and both paths
 * end in populateNewRouteValues. That method fills the views and leaves the route in newRoute,
 * which every click handler reads, so the controls only work once a route has loaded. Editing runs
 * from a dialog built in editRoute() to a multipart request in editRoute(title, body, image,
 * shared). On success that request updates newRoute and calls populateNewRouteValues again. The
 * score field links the dialog's stars, the bike picker and the level sent to the server.
 */
package com.quamefen.quamefen.Presentation.ui.route;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.ShareActionProvider;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.quamefen.quamefen.Data.RestClient;
import com.quamefen.quamefen.Data.UserService;
import com.quamefen.quamefen.Domain.Bike;
import com.quamefen.quamefen.Domain.Clon;
import com.quamefen.quamefen.Domain.Evento;
import com.quamefen.quamefen.Domain.NewRouteStats;
import com.quamefen.quamefen.Domain.NewUser;
import com.quamefen.quamefen.Domain.Route;
import com.quamefen.quamefen.Domain.RouteStats;
import com.quamefen.quamefen.Domain.Ruta;
import com.quamefen.quamefen.Presentation.ui.MainActivity;
import com.quamefen.quamefen.Presentation.ui.news.PublishActivity;
import com.quamefen.quamefen.Presentation.ui.poi.CommentFragment;
import com.quamefen.quamefen.Presentation.ui.poi.PointRoutesActivity;
import com.quamefen.quamefen.Presentation.ui.utilities.BaseActivity;
import com.quamefen.quamefen.Presentation.ui.utilities.BaseApp;
import com.quamefen.quamefen.Presentation.ui.utilities.BaseFragment;
import com.quamefen.quamefen.Presentation.ui.utilities.FilePath;
import com.quamefen.quamefen.Presentation.ui.utilities.ImageGalleryDialogFragment;
import com.quamefen.quamefen.Presentation.ui.utilities.MyConfig;
import com.quamefen.quamefen.Presentation.ui.utilities.PhotosFragmentAdapter;
import com.quamefen.quamefen.Presentation.ui.utilities.Utilities;
import com.quamefen.quamefen.Presentation.ui.utilities.recyclerview_adapter.RecyclerViewAdapter;
import com.quamefen.quamefen.Presentation.ui.video.VideoActivity;
import com.quamefen.quamefen.R;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import me.gujun.android.taggroup.TagGroup;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * showProgress, dismissProgress, showAlert, addDetailFragment and the
 * colorScoreSelected/colorScoreUnselected hooks overridden below come from the superclass chain,
 * not from this class.
 */
public class RouteFragment extends BaseFragment {
    private RecyclerViewAdapter<RouteStats, RankingViewGroup> adapter;
    protected ViewPager vp_photos;
    protected TextView tv_name;
    protected TextView tv_description;
    protected TextView tv_distance;
    protected TextView tv_positive_cumulative_slope;
    protected TextView bt_routes;
    protected Button bt_inscription;
    protected TextView tv_services;
    protected TextView tv_ranking;
    protected TextView tv_title_score;
    protected TextView tv_comments_count;
    protected RecyclerView rv_values;
    protected View rv_values_header;
    protected View tv_towns;
    protected ImageView iv_score_0;
    protected ImageView iv_score_1;
    protected ImageView iv_score_2;
    protected ImageView iv_score_3;
    protected ImageView iv_score_4;
    protected ImageView iv_score_5;
    protected String share_poi_message;
    protected String share_message;
    protected FloatingActionButton initRoute_fb;
    protected ImageView loader_iv;
    protected TextView tv_desnivel;
    protected TextView tv_av_speed;
    protected TextView tv_time;
    private LinearLayout ll_desnivel;

    private LinearLayout ll_av_speed;

    private LinearLayout ll_time;
    protected RelativeLayout description_title_rl;
    protected TextView bt_ibp;
    protected TextView tv_ibp;

    private FrameLayout fl_bike;

    /**
     * Resolved color ints, set at the start of onCreateView. tintGray and the two colorScore hooks
     * read them, so star tinting must not run before the view is created.
     */
    protected int grey_semi_translucent;
    protected int white;

    protected TagGroup tag_group;

    protected TextView edit_tv;
    protected TextView delete_tv;
    protected ImageView share_iv;
    protected ImageView fav_iv;
    protected ImageView iv_edit_bike;

    private Menu menu;



    /**
     * Number of description lines kept while collapsed. The static resize helpers read it through
     * the fragment reference when a tap collapses the text again.
     */
    private int MAX_LINES = 5;
    /**
     * Public so the static text helpers can read the current labels at tap time.
     * populateNewRouteValues sets both to a single space when the description is shorter than 60
     * characters.
     */
    public String viewMoreString;
    public String viewLessString;
    /**
     * The route on screen. It is set from the arguments or from the first element of the detail
     * response, then changed in place by the favorite toggle, the bike picker and a successful
     * edit.
     */
    private Ruta newRoute;
    /**
     * Level from 0 to 6 that editRoute(title, body, image, shared) sends as "nivel". It is seeded
     * from the route's nivel before each save path, and star taps in the edit dialog set it to 1
     * through 6.
     */
    private int score;
    /**
     * The two request codes differ so onActivityResult can tell a camera result from a gallery
     * result.
     */
    private int REQUEST_TAKE_PHOTO = 5123;
    private int REQUEST_PICK_PHOTO = 5124;
    /**
     * Absolute path of the temp file made by createImageFile just before the camera starts. It is
     * used when the camera result carries no data URI.
     */
    String currentPhotoPath;
    /**
     * The preview image inside the edit dialog, set each time editRoute() inflates the dialog. Its
     * tag holds the local path of the chosen photo, and the send button reads that tag.
     */
    protected ImageView iv_preview2;
    protected TextView bt_map;
    protected TextView bt_comments;
    protected View vg_anchor;
    protected View vg_line_below;
    private Route route;
    protected ImageView iv_track;

    /**
     * Event data from the arguments. When it has a non-empty inscription value, the inscription
     * button is shown and opens that address.
     */
    private Evento.RutaEvento rEvent;
    /**
     * Incremented before each photo pager setup and used as the pager's view id, so the first
     * setup uses id 2, the next 3, and so on.
     */
    int counter = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Each view lookup below must run before populateNewRouteValues, which can be called later
        // in this same method.
        View fragment = inflater.inflate(R.layout.fragment_route, container, false);
        grey_semi_translucent = ContextCompat.getColor(getActivity(), R.color.grey_semi_translucent);
        white = ContextCompat.getColor(getActivity(), R.color.white);

        fav_iv = (ImageView) fragment.findViewById(R.id.fav_iv);
        // With no stored config, the favorite icon keeps the visibility set in the layout.
        Clon config = UserService.getConfig(getActivity());
        if(config!=null){
            fav_iv.setVisibility(config.showFavorites()?View.VISIBLE:View.GONE);
        }
        iv_edit_bike = (ImageView) fragment.findViewById(R.id.iv_edit_bike);

        rv_values = (RecyclerView) fragment.findViewById(R.id.rv_values);
        vp_photos = (ViewPager) fragment.findViewById(R.id.vp_photos);
        tv_name = (TextView) fragment.findViewById(R.id.tv_name);
        tv_description = (TextView) fragment.findViewById(R.id.tv_description);
        tv_distance = (TextView) fragment.findViewById(R.id.tv_distance);
        tv_positive_cumulative_slope = (TextView) fragment.findViewById(R.id.tv_positive_cumulative_slope);
        tag_group = (TagGroup) fragment.findViewById(R.id.tag_group);
        bt_routes = (TextView) fragment.findViewById(R.id.bt_routes);
        bt_inscription = (Button) fragment.findViewById(R.id.bt_inscription);
        tv_services = (TextView) fragment.findViewById(R.id.tv_services);
        tv_ranking = (TextView) fragment.findViewById(R.id.tv_ranking);
        tv_title_score = (TextView) fragment.findViewById(R.id.tv_title_score);
        tv_comments_count = (TextView) fragment.findViewById(R.id.tv_comments_count);
        rv_values_header = fragment.findViewById(R.id.rv_values_header);
        tv_towns = fragment.findViewById(R.id.tv_towns);
        tag_group = (TagGroup) fragment.findViewById(R.id.tag_group);
        iv_score_0 = (ImageView) fragment.findViewById(R.id.iv_score_0);
        iv_score_1 = (ImageView) fragment.findViewById(R.id.iv_score_1);
        iv_score_2 = (ImageView) fragment.findViewById(R.id.iv_score_2);
        iv_score_3 = (ImageView) fragment.findViewById(R.id.iv_score_3);
        iv_score_4 = (ImageView) fragment.findViewById(R.id.iv_score_4);
        iv_score_5 = (ImageView) fragment.findViewById(R.id.iv_score_5);
        loader_iv = (ImageView) fragment.findViewById(R.id.loader_iv);
        initRoute_fb = (FloatingActionButton) fragment.findViewById(R.id.initRoute_fb);
        tv_desnivel = (TextView) fragment.findViewById(R.id.tv_desnivel);
        tv_av_speed = (TextView) fragment.findViewById(R.id.tv_av_speed);
        tv_time = (TextView) fragment.findViewById(R.id.tv_time);
        ll_desnivel = (LinearLayout) fragment.findViewById(R.id.ll_desnivel);
        ll_av_speed = (LinearLayout) fragment.findViewById(R.id.ll_av_speed);
        ll_time = (LinearLayout) fragment.findViewById(R.id.ll_time);
        description_title_rl = (RelativeLayout) fragment.findViewById(R.id.description_title_rl);
        tv_ibp = (TextView) fragment.findViewById(R.id.tv_ibp);
        bt_ibp = (TextView) fragment.findViewById(R.id.bt_ibp);
        fl_bike= (FrameLayout) fragment.findViewById(R.id.fl_bike);

        edit_tv = (TextView) fragment.findViewById(R.id.edit_tv);
        delete_tv = (TextView) fragment.findViewById(R.id.delete_tv);
        share_iv = (ImageView) fragment.findViewById(R.id.share_iv);share_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                share();
            }
        });

        // Edit and delete stay hidden until populateNewRouteValues finds that the current user
        // owns the route.
        edit_tv.setVisibility(View.GONE);
        delete_tv.setVisibility(View.GONE);

        edit_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editRoute();
            }
        });
        delete_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirmation dialog: only the positive button calls deleteRoute, and the
                // negative button just cancels.
                AlertDialog.Builder builder1 = new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom);
                builder1.setTitle(R.string.eliminar_ruta);
                builder1.setPositiveButton(
                        R.string.si,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                deleteRoute();
                            }
                        });

                builder1.setNegativeButton(
                        R.string.no,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                AlertDialog alert11 = builder1.create();
                alert11.show();
            }
        });



        bt_comments = (TextView) fragment.findViewById(R.id.bt_comments);
        // The ranking header, comments button and anchor views start hidden, and nothing in this
        // class shows them again except showRanking, which only hides the header.
        rv_values_header.setVisibility(View.GONE);


        bt_comments.setVisibility(View.GONE);

        vg_anchor = fragment.findViewById(R.id.vg_anchor);
        vg_line_below = fragment.findViewById(R.id.vg_line_below);
        vg_anchor.setVisibility(View.GONE);
        vg_line_below.setVisibility(View.GONE);

        bt_map = (TextView) fragment.findViewById(R.id.bt_map);

        // Stores newRoute through UserService.setRouteForView, then adds RouteMapFragment as the
        // host activity allows: a direct back-stack transaction into host_fragment in
        // PointRoutesActivity, otherwise the activity's addFragment. Any other host type shows
        // nothing.
        bt_map.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle args = new Bundle();
                args.putSerializable("route", newRoute);
                UserService.setRouteForView(getActivity(), newRoute);
                RouteMapFragment routeMapFragment = new RouteMapFragment();
                if(getActivity() instanceof PointRoutesActivity){
                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    ft.add(R.id.host_fragment, routeMapFragment);
                    ft.addToBackStack(null);
                    ft.commit();
                }else if(getActivity() instanceof MainActivity){
                    ((MainActivity)getActivity()).addFragment(routeMapFragment);
                }else if (getActivity() instanceof BaseActivity){
                    ((BaseActivity)getActivity()).addFragment(routeMapFragment);
                }
            }
        });
        // Opens CommentFragment with the current route under the "route" argument key.
        bt_comments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putSerializable("route", newRoute);

                String title = getActivity().getResources().getString(R.string.comments);

                CommentFragment fragment = new CommentFragment();
                fragment.setArguments(bundle);
                addDetailFragment(fragment);
            }
        });
        // Opens StartRouteFragment with the route under "route" and a boolean true under "1",
        // after also storing the route through UserService.setRouteForView.
        initRoute_fb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putBoolean("1", true);
                bundle.putSerializable("route", newRoute);
                UserService.setRouteForView(getActivity(), newRoute);
                StartRouteFragment startRouteFragment = new StartRouteFragment();
                startRouteFragment.setArguments(bundle);
                addDetailFragment(startRouteFragment);
            }
        });
        // The track icon stays hidden until populateNewRouteValues finds a non-empty track URL.
        // Tapping it hands that URL to any app that can view it.
        iv_track = (ImageView) fragment.findViewById(R.id.track_iv);
        iv_track.setVisibility(View.GONE);
        iv_track.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Uri webpage = Uri.parse(newRoute.getTrack_url());
                Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                startActivity(intent);
            }
        });

        // The fragment must be created with an arguments bundle. It reads the keys "route",
        // "routeId", "idclon" and "routeEvent", and any of them may be missing.
        Bundle arguments = getArguments();

        Ruta ruta=(Ruta) arguments.getSerializable("route");
        String routeId=arguments.getString("routeId");
        String idclon= arguments.getString("idclon");
        this.rEvent = (Evento.RutaEvento) arguments.getSerializable("routeEvent");

        // Defaults to 19 when "idclon" is missing or empty. Otherwise the text is parsed as an
        // integer, so "7" gives 7 and non-numeric text throws NumberFormatException.
        int clon=19;
        if(idclon!=null && !idclon.equals("")){
            clon=Integer.valueOf(idclon);
        }

        // If both a serialized route and an id are passed, the serialized one is shown at once and
        // the fetched copy replaces it when the response arrives.
        if(ruta!=null){
            newRoute=ruta;
            populateNewRouteValues(ruta);
            loader_iv.setVisibility(View.GONE);
        }

        if(routeId!=null && !routeId.equals("")){
            loader_iv.setVisibility(View.VISIBLE);
            getRoute(routeId,clon);
        }

        // Builds the toggle request: "favorito" is true when the local flag is "0" or null, and
        // false otherwise, so the server is asked for the opposite of the current state.
        fav_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                NewUser newUser = UserService.getNewUser(getActivity());
                String id=null;
                if(newUser!=null && newUser.getId()!=null){
                    id=newUser.getId();
                }
                if (id == null) {
                    id = UserService.getNewUser(getActivity()).getId();
                }

                String lang = Locale.getDefault().getLanguage();

                JsonObject jsonObject = new JsonObject();
                try {
                    jsonObject.addProperty("idusuario", id);
                    jsonObject.addProperty("lang", lang);
                    jsonObject.addProperty("idruta",newRoute.getId());
                    if(newRoute.getFavorito()!=null) {
                        if (newRoute.getFavorito().equals("0")){
                            jsonObject.addProperty("favorito",true);
                        }else {
                            jsonObject.addProperty("favorito",false);
                        }
                    }else {
                        jsonObject.addProperty("favorito",true);
                    }
                    jsonObject.addProperty("idclon",newRoute.getClon());
                } catch (JsonIOException e) {
                    e.printStackTrace();
                }
                // The progress indicator is dismissed in both callbacks, whatever the outcome.
                showProgress();
                RestClient restClient = new RestClient();

                Call<JsonObject> getRoute = restClient.getApiService().setFavorite(jsonObject);

                getRoute.enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        dismissProgress();
                        // An empty body, as for a non-2xx reply, leaves the local flag and icon
                        // unchanged.
                        if (response.body() == null) {

                        } else if (response.body() != null) {

                            // A null flag counts as "0", as in the request above, so the local
                            // flag and icon flip after every successful request.
                            if (newRoute.getFavorito() == null) {
                                newRoute.setFavorito("0");
                            }
                            if (newRoute.getFavorito() != null) {

                                if (newRoute.getFavorito().equals("0")) {
                                    newRoute.setFavorito("1");

                                    Drawable img = (Drawable) getResources().getDrawable(R.drawable.fav_full);
                                    fav_iv.setImageDrawable(img);

                                } else {
                                    newRoute.setFavorito("0");

                                    Drawable img = (Drawable) getResources().getDrawable(R.drawable.fav);

                                    fav_iv.setImageDrawable(img);

                                }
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

        // When a serialized route was passed, this runs after populateNewRouteValues and restores
        // the full labels even if it had set them to a space. The tap handler reads these fields
        // only when the text is tapped.
        viewLessString = getResources().getString(R.string.viewLess);
        viewMoreString = getResources().getString(R.string.viewMore);
        // Needed so onCreateOptionsMenu is called for this fragment.
        setHasOptionsMenu(true);

        return fragment;
    }

    /**
     * Asks for the route detail in the device language for the stored user and the given clon. A
     * stored user must exist, since its id is read without a check. The reply is a JSON array that
     * Gson maps to a list of Ruta.
     */
    public void getRoute(String routeId,int clon){

        String lang=Locale.getDefault().getLanguage();
        NewUser user= UserService.getNewUser(getActivity());

        RestClient restClient= new RestClient();
        Call<JsonArray> getRoute=restClient.getApiService().getRouteDetail(lang,routeId,user.getId(),clon);

        showProgress();
        getRoute.enqueue(new Callback<JsonArray>() {
            @Override
            public void onResponse(Call<JsonArray> call, Response<JsonArray> response) {

                // Only the first route in the returned array is used. An empty array leaves the
                // loader showing; an answer that comes after the screen was left is dropped.
                if (response.body() == null) {
                    dismissProgress();
                    return;
                }
                String jsonString=response.body().toString();
                // The TypeToken keeps the generic List<Ruta> type at runtime. For a List target
                // Gson builds an ArrayList, which the assignment below relies on.
                Type type = new TypeToken<List<Ruta>>(){}.getType();

                ArrayList<Ruta> routes=new Gson().fromJson(jsonString,type);

                // isAdded() keeps a late reply from touching views after the fragment has been
                // detached.
                if(routes!=null && routes.size()>0 && isAdded()){

                    Ruta route= routes.get(0);
                    newRoute=route;

                    populateNewRouteValues(route);
                    loader_iv.setVisibility(View.GONE);
                }
                dismissProgress();
            }

            @Override
            public void onFailure(Call<JsonArray> call, Throwable t) {
                dismissProgress();
                Log.e("onFailure", t.toString());
            }
        });
    }

    /**
     * Fills every view from the route. It runs on first load and again after each successful edit,
     * so it first hides the optional rows and then shows only what the route supports. The bike,
     * owner and user-id checks need a stored user.
     */
    private void populateNewRouteValues(Ruta route) {

        setUpRecyclerView();


        // Rebuilds the photo pager from the route's image and video URLs.
        setUpViewPagerPhotos(route.getFotos());
        bt_inscription.setVisibility(View.INVISIBLE);
        tv_name.setText(route.getTitle());
        // Distance is shown as the raw string plus " Km", for example "12.5" becomes "12.5 Km".
        tv_distance.setText(route.getDistancia()+" Km");
        tv_title_score.setText(route.getDificultad());

        // The comment count is the size of the embedded comment list, and a null list shows "0".
        if(route.getComentarios()!=null) {
            tv_comments_count.setText(String.valueOf(route.getComentarios().size()));
        }else {
            tv_comments_count.setText("0");
        }


        description_title_rl.setVisibility(View.GONE);

        // Bike and level widgets start hidden, and the checks below show them again where they
        // apply.
        fl_bike.setVisibility(View.GONE);
        bt_ibp.setVisibility(View.GONE);
        tv_ibp.setVisibility(View.GONE);
        iv_edit_bike.setVisibility(View.GONE);

        if(MyConfig.showIbpButton()){

            if(route.getIbplevel()!=null) {
                if (!route.getIbplevel().equals("")) {

                }
            }
        }
        // The bike row is tappable only when the user has at least one bike and owns the route,
        // that is, when the route's idusuario equals the user's id.
        NewUser user = UserService.getNewUser(getActivity());

        if (user.getBikes() != null && user.getBikes().size() > 0 && route.getIdusuario().equals(user.getId())) {
            fl_bike.setVisibility(View.VISIBLE);
            tv_ibp.setVisibility(View.VISIBLE);
            iv_edit_bike.setVisibility(View.VISIBLE);
            tv_ibp.setText(R.string.asignarBici);
            fl_bike.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showAssignBike(user);
                }
            });
        }
        // Shows the assigned bike as brand plus model. A brand that is the literal text "null"
        // counts as no bike.
        if (route.getBike() != null && route.getBike().getMarca() != null && !route.getBike().getMarca().equals("null")) {
            tv_ibp.setVisibility(View.VISIBLE);
            tv_ibp.setText(route.getBike().getMarca() + " " + route.getBike().getModelo());
        }
            ll_desnivel.setVisibility(View.GONE);
            tv_positive_cumulative_slope.setVisibility(View.GONE);
            if (route.getDesnivel() != null && !route.getDesnivel().equals("")) {
                tv_desnivel.setText(route.getDesnivel() + " m");
                tv_desnivel.setVisibility(View.VISIBLE);
            }

            viewLessString = getResources().getString(R.string.viewLess);
            viewMoreString = getResources().getString(R.string.viewMore);

            // Clearing the tag lets makeTextViewResizable store this new full text, since it only
            // saves the text when the tag is null. The description must be non-null because its
            // length is read next.
            tv_description.setText(route.getDescripcion());
            tv_description.setTag(null);
            // For short descriptions, such as one of 45 characters, both labels become a single
            // space, so no visible toggle text is shown.
            if (route.getDescripcion().length() < 60) {
                viewLessString = " ";
                viewMoreString = " ";
            }
            makeTextViewResizable(this, tv_description, MAX_LINES, viewMoreString, true);

            ll_av_speed.setVisibility(View.GONE);
            ll_time.setVisibility(View.GONE);
            // Only the first stats entry is used. Its slope replaces the desnivel text set above,
            // and the speed is parsed as a double and truncated, so "23.8" shows "23 km/h".
            if (route.getRouteStats() != null && route.getRouteStats().size() > 0) {

                NewRouteStats stat = route.getRouteStats().get(0);
                tv_desnivel.setText(route.getRouteStats().get(0).getSlope() + " m");
                tv_time.setText(route.getRouteStats().get(0).getTime());
                int aV = (int) Double.parseDouble(stat.getSpeedAverage());
                tv_av_speed.setText(aV + " km/h");

                if(stat.getTime()!=null) {

                    // The time string holds seconds, read as a float and truncated. For example,
                    // 3725 gives 3725/3600 = 1 hour, 125/60 = 2 minutes and 3725%60 = 5 seconds,
                    // shown as "01:02:05".
                    int totalSecs = (int) Float.valueOf(stat.getTime()).floatValue();

                    int hours = totalSecs / 3600;
                    int minutes = totalSecs % 3600 / 60;
                    int seconds = totalSecs % 60;
                    String timeString = String.format("%02d:%02d:%02d", hours,
                            minutes, seconds);

                    tv_time.setText(timeString);

                }

                ll_av_speed.setVisibility(View.VISIBLE);

                ll_desnivel.setVisibility(View.VISIBLE);

                ll_time.setVisibility(View.VISIBLE);
            }
            // A non-empty nivel must be numeric. It lights that many stars through setScore.
            if (route.getNivel() != null && !route.getNivel().equals("")) {
                setScore(Integer.valueOf(route.getNivel()));
            }

        // Town and tag rows are always hidden on this screen.
        tv_towns.setVisibility(View.GONE);
        tag_group.setVisibility(View.GONE);

        if(rEvent!=null && rEvent.getInscripcion()!=null && !rEvent.getInscripcion().equals("")){
            bt_inscription.setVisibility(View.VISIBLE);
            bt_inscription.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    launchWeb(rEvent.getInscripcion());
                }
            });
        }

        // Only "1" switches the icon to the full favorite. Any other value leaves the current icon
        // in place.
        if(route.getFavorito()!=null && route.getFavorito().equals("1")){
            fav_iv.setImageResource(R.drawable.fav_full);
        }

        // The track icon needs a non-empty URL, and the edit and delete buttons need the route's
        // idusuario to equal the stored user's id.
        String myUserId= UserService.getNewUser(getActivity()).getId();

        if(newRoute!=null){

            if(newRoute.getTrack_url()!=null && !newRoute.getTrack_url().equals("")){
                iv_track.setVisibility(View.VISIBLE);
            }

            if(newRoute.getIdusuario()!=null && newRoute.getIdusuario().equals(myUserId)){
                edit_tv.setVisibility(View.VISIBLE);
                delete_tv.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * Lists each of the user's bikes as brand plus model, in list order, with the "none" entry
     * last, so a tapped index below the bike count matches user.getBikes() directly. Picking an
     * entry saves the route at once with no new image.
     */
    private void showAssignBike(final NewUser user) {
        androidx.appcompat.app.AlertDialog.Builder builderSingle = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
        builderSingle.setTitle("");
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.select_dialog_singlechoice);

        for (Bike b : user.getBikes()) {
            arrayAdapter.add(b.getMarca() + " " + b.getModelo());
        }
        arrayAdapter.add(getActivity().getResources().getString(R.string.ninguna));

        builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String strName = arrayAdapter.getItem(which);
                if (strName.equals(getActivity().getResources().getString(R.string.ninguna))) {
                    tv_ibp.setText(getActivity().getResources().getString(R.string.asignarBici));
                    // Choosing "none" sends bike id "0" rather than leaving the bike unset.
                    Bike emptyBike = new Bike();
                    emptyBike.setId("0");
                    emptyBike.setNombre("");
                    newRoute.setBike(emptyBike);
                } else {
                    tv_ibp.setText(strName);
                    newRoute.setBike(user.getBikes().get(which));
                }
                // Saves with no new image and with the route's own level.
                score = newRoute.getNivel() == null || newRoute.getNivel().isEmpty() ? 0 : Integer.valueOf(newRoute.getNivel());
                editRoute(newRoute.getTitle(), newRoute.getDescripcion(), null, newRoute.getPublico());
            }
        });
        androidx.appcompat.app.AlertDialog alert = builderSingle.create();

        // The list closes when an item is tapped but not when the user touches outside it.
        alert.setCanceledOnTouchOutside(false);

        alert.show();

    }

    /**
     * Tints the ranking label with the theme's primary color. It then shows the stats list with a
     * fresh NewRouteStatsAdapter, or hides the list and its header when the stats are null or
     * empty.
     */
    public void showRanking(ArrayList<NewRouteStats> routesStats){
        if(tv_ranking != null)
            tv_ranking.getBackground().setColorFilter(BaseApp.getColor(getContext(), R.attr.colorPrimary, R.color.colorPrimaryDefault), PorterDuff.Mode.SRC_ATOP);


        if(rv_values!=null) {
            if (routesStats == null || routesStats.isEmpty()) {
                rv_values_header.setVisibility(View.GONE);
                rv_values.setVisibility(View.GONE);
            } else {
                rv_values.setVisibility(View.VISIBLE);
                rv_values.setHasFixedSize(true);
                LinearLayoutManager llm = new LinearLayoutManager(getActivity());
                rv_values.setLayoutManager(llm);

                NewRouteStatsAdapter adapter = new NewRouteStatsAdapter(getActivity(), routesStats);
                rv_values.setAdapter(adapter);
            }
        }
    }

    private void launchWeb(String webString){

        if(webString!=null && !webString.isEmpty()){

            if(!webString.contains("http")){
                webString="http://"+webString;
            }

            Intent inscription=new Intent(Intent.ACTION_VIEW, Uri.parse(webString));
            startActivity(inscription);
        }
    }

    /**
     * onCreateOptionsMenu hides all three items, so these branches repeat the inline edit, delete
     * and share controls.
     */
    @Override

    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {


            case R.id.action_edit:
                editRoute();
                return true;

            case R.id.action_delete:{
                AlertDialog.Builder builder1 = new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom);
                builder1.setTitle(R.string.eliminar_ruta);
                builder1.setPositiveButton(
                        R.string.si,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                deleteRoute();
                            }
                        });

                builder1.setNegativeButton(
                        R.string.no,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                AlertDialog alert11 = builder1.create();
                alert11.show();
                return true;
            }

            case R.id.action_share: {
                share();
                return true;
            }


            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Sends the user id, language, route id and clon. Every HTTP response, success or not, sends a
     * local "refresh_stadistics" broadcast with a true extra. This screen stays open after the
     * delete.
     */
    private void deleteRoute() {
        NewUser newUser = UserService.getNewUser(getActivity());
        String id=null;
        if(newUser!=null && newUser.getId()!=null){
            id=newUser.getId();
        }
        if (id == null) {
            id = UserService.getNewUser(getActivity()).getId();
        }

        String lang = Locale.getDefault().getLanguage();

        JsonObject jsonObject = new JsonObject();
        try {
            jsonObject.addProperty("idusuario", id);
            jsonObject.addProperty("lang", lang);
            jsonObject.addProperty("idruta",newRoute.getId());
            jsonObject.addProperty("clon",newRoute.getClon());
        } catch (JsonIOException e) {
            e.printStackTrace();
        }
        showProgress();
        RestClient restClient = new RestClient();

        // The body is a JsonObject, and the request is queued on a background thread with its
        // callbacks on the main thread, as Retrofit does on Android.
        Call<JsonObject> getRoute = restClient.getApiService().deleteRoute(jsonObject);

        getRoute.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                dismissProgress();

                LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getActivity());
                Intent intent = new Intent("refresh_stadistics");
                intent.putExtra("refresh_stadistics", true);
                lbm.sendBroadcast(intent);

                if (response.body() == null){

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
     * Opens the edit dialog filled with the route's title, description and public flag. The send
     * button reads the fields and the preview's tag and passes them to editRoute(title, body,
     * image, shared).
     */
    private void editRoute(){

        // The stars start empty each time the dialog opens, but score keeps the route's current
        // level until a star is tapped.
        score = newRoute.getNivel() == null || newRoute.getNivel().isEmpty() ? 0 : Integer.valueOf(newRoute.getNivel());
        ViewGroup viewGroup = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.create_route_dialog, null);

        final ImageView iv_foto = (ImageView) viewGroup.findViewById(R.id.iv_preview);
        // Both names point to the same preview view. The field copy is what onActivityResult
        // writes the chosen photo into, so it must be set here before a photo is picked.
        iv_preview2 = (ImageView) viewGroup.findViewById(R.id.iv_preview);
        final Spinner spinner_ground = (Spinner) viewGroup.findViewById(R.id.spinner_ground);
        final Spinner spinner_categories = (Spinner) viewGroup.findViewById(R.id.spinner_categories);
        final View iv_ground = viewGroup.findViewById(R.id.iv_ground);
        final View iv_categories = viewGroup.findViewById(R.id.iv_categories);
        final View bt_add_photo = viewGroup.findViewById(R.id.bt_add_photo);
        View view_photo = viewGroup.findViewById(R.id.view_photo);

        TextView tv_bike=(TextView) viewGroup.findViewById(R.id.tv_bike);

        final EditText et_title = (EditText) viewGroup.findViewById(R.id.et_title);
        final EditText et_body = (EditText) viewGroup.findViewById(R.id.et_body);

        et_title.setText(newRoute.getTitle());
        et_body.setText(newRoute.getDescripcion());
        ((CheckBox) viewGroup.findViewById(R.id.cb_is_public)).setChecked(newRoute.getPublico());

        viewGroup.findViewById(R.id.bt_add_photo).setOnClickListener(v -> showDialogTakeImage(iv_foto));

        handleScore(viewGroup);

        // Posting defers wiring until the dialog view is attached. Tapping an icon then opens its
        // spinner.
        viewGroup.post(() -> {
            iv_ground.setOnClickListener(view -> {
                spinner_ground.performClick();
            });
            iv_categories.setOnClickListener(view -> {
                spinner_categories.performClick();
            });
        });
        // The bike line is hidden in this dialog, because bikes are assigned through
        // showAssignBike.
        tv_bike.setVisibility(View.GONE);

        int accentColor = BaseApp.getColor(getContext(), R.attr.colorPrimary, R.color.colorPrimaryDefault);
        // autoDismiss(false) keeps the dialog open on button taps, so each button handler
        // dismisses it itself.
        new MaterialDialog.Builder(getActivity())
                .backgroundColorRes(R.color.color_bg)
                .titleColor(accentColor)
                .contentColorRes(R.color.grey)
                .widgetColor(accentColor)
                .title(null)
                .customView(viewGroup, true)
                .autoDismiss(false)
                .negativeText(android.R.string.cancel).negativeColor(getResources().getColor(R.color.color_text_over_bg)).onNegative((dialog, which) -> dialog.dismiss())
                .positiveText(R.string.send).positiveColor(getResources().getColor(R.color.color_text_over_bg)).onPositive((dialog, which) -> {
                    String title = ((EditText) viewGroup.findViewById(R.id.et_title)).getText().toString();
                    String body = ((EditText) viewGroup.findViewById(R.id.et_body)).getText().toString();
                    boolean isPublic = ((CheckBox) viewGroup.findViewById(R.id.cb_is_public)).isChecked();
                    // The tag is null when no photo was chosen. TextUtils.isEmpty then leaves the
                    // file part out of the request.
                    String imageUrl = (String) iv_preview2.getTag();

                    dialog.dismiss();

                    editRoute(title, body, imageUrl, isPublic);
                    }).show();
    }

    /**
     * Positive opens the camera, negative opens the gallery, and neutral only closes the dialog.
     */
    private void showDialogTakeImage(ImageView iv_preview2){
        int accentColor = BaseApp.getColor(getContext(), R.attr.colorPrimary, R.color.colorPrimaryDefault);
        new MaterialDialog.Builder(getActivity())
                .backgroundColorRes(R.color.white)
                .titleColor(accentColor)
                .contentColorRes(R.color.grey)
                .widgetColor(accentColor)
                .cancelable(true)
                .content(R.string.attach_image_from)
                .buttonsGravity(GravityEnum.END)
                .neutralText(android.R.string.cancel)
                .positiveText(R.string.camera).onPositive((dialog, which) -> launchCamera(iv_preview2))
                .negativeText(R.string.gallery).onNegative((dialog, which) -> pickImage(iv_preview2))
                .show();
    }

    /**
     * -1 is PackageManager.PERMISSION_DENIED. When either permission is missing, it only asks for
     * both with code 730, and nothing in this class resumes the capture afterwards, so the user
     * has to tap again.
     */
    private void launchCamera(ImageView iv_preview2){
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == -1 || ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == -1) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 730);
        }else{
            Intent takePictureIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);

            // With no app able to handle the capture intent, nothing happens.
            if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                // Create the File where the photo should go
                java.io.File photoFile = null;
                try {
                    photoFile = createImageFile();
                } catch (IOException ex) {
                    showAlert(ex.getLocalizedMessage());
                }
                // Continue only if the File was successfully created
                if (photoFile != null) {
                    // The authority string must match a FileProvider declared in the manifest, or
                    // getUriForFile throws.
                    Uri photoURI = FileProvider.getUriForFile(getActivity(), "com.quamefen.mm93.fileprovider", photoFile);
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                    startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
                }

            }
        }
    }

    /**
     * Makes an empty .jpg in the app's external pictures directory. The name is "JPEG_" plus a
     * yyyyMMdd_HHmmss timestamp and "_", and createTempFile adds random characters so two photos
     * in the same second do not collide.
     */
    private java.io.File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        java.io.File storageDir = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        java.io.File image = java.io.File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // Keep the path to load the preview once the camera returns
        currentPhotoPath = image.getAbsolutePath();
        return image;
    }

    /**
     * A missing read permission only triggers the request. While the system says a rationale
     * should be shown, an explanation alert appears instead. Otherwise any image picker is opened.
     */
    private void pickImage(ImageView iv_preview2){
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) == -1) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 730);
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
            showAlert(getActivity().getResources().getString(R.string.permiso_multimedia));
        } else {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            startActivityForResult(intent, REQUEST_PICK_PHOTO);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PICK_PHOTO && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            Uri uri = data.getData();
            String mImageUri = FilePath.getPath(getActivity(), uri);
            iv_preview2.setTag(mImageUri);
            Picasso.with(getContext())
                    .load("file://" + mImageUri)
                    .into(iv_preview2);
        }

        // With EXTRA_OUTPUT set, camera apps often return no data. In that case the file made by
        // createImageFile is used. Any error shows an alert, and the tag keeps its previous value.
        if (requestCode == REQUEST_TAKE_PHOTO && resultCode == Activity.RESULT_OK) {
            try{
                if(data != null && data.getData() != null){
                    Uri uri = data.getData();
                    String mImageUri = FilePath.getPath(getActivity(), uri);
                    iv_preview2.setTag(mImageUri);
                    Picasso.with(getContext())
                            .load("file://" + mImageUri)
                            .into(iv_preview2);
                }else{
                    iv_preview2.setTag(currentPhotoPath);
                    Picasso.with(getContext())
                            .load("file://" + currentPhotoPath)
                            .into(iv_preview2);
                }

            }catch (Exception ex){
                showAlert(ex.getLocalizedMessage());
            }
        }
    }

    /**
     * Stores the path as the view's tag, which is what the send step reads, and loads it as a
     * local file.
     */
    private void loadImage(ImageView iv_preview2, String imageUri){
        iv_preview2.setTag(imageUri);
        Picasso.with(getContext())
                .load("file://" + imageUri)
                .into(iv_preview2);
    }

    /**
     * Sends the edit as multipart text parts, plus an optional image part. The level part carries
     * score, the shared flag is Gson's "true" or "false", and the bike part is empty text unless
     * the route has a bike, including the "0" placeholder.
     */
    private void editRoute(String title, String body, String mImageUri2,boolean shared) {

        Gson gson= new Gson();

        NewUser newUser= UserService.getNewUser(getActivity());
        RequestBody idruta = RequestBody.create(MediaType.parse("text/plain"), newRoute.getId());
        RequestBody iduser = RequestBody.create(MediaType.parse("text/plain"), newUser.getId());
        RequestBody title_body = RequestBody.create(MediaType.parse("text/plain"), title);
        RequestBody descripcion = RequestBody.create(MediaType.parse("text/plain"), body);
        // The level sent is the score field. editRoute() sets it to the route's current level, so
        // saving without tapping a star keeps that level.
        RequestBody nivel = RequestBody.create(MediaType.parse("text/plain"), score+"");
        RequestBody bike = RequestBody.create(MediaType.parse("text/plain"), "");

        if(newRoute.getBike()!=null){
            bike = RequestBody.create(MediaType.parse("text/plain"), newRoute.getBike().getId());
        }

        String lang=Locale.getDefault().getLanguage();

        String shared_string=gson.toJson(shared);

        RequestBody is_shared=RequestBody.create(MediaType.parse("text/plain"),shared_string);
        RequestBody language=RequestBody.create(MediaType.parse("text/plain"),lang);
        RequestBody clon=RequestBody.create(MediaType.parse("text/plain"),newRoute.getClon());

        HashMap<String, RequestBody> map = new HashMap<>();

        if(!(TextUtils.isEmpty(mImageUri2))) {
            // The MIME type is guessed from the file name, so "a.jpg" gives image/jpeg. An unknown
            // extension leaves the part with no media type.
            String mimeType = URLConnection.guessContentTypeFromName(mImageUri2);
            RequestBody productImage = RequestBody.create(mimeType != null ? MediaType.parse(mimeType) : null, new java.io.File(mImageUri2));
            // The map key becomes the part's name in its Content-Disposition header. The embedded
            // quotes close the name and add filename="image", so the part is sent as file field
            // "file".
            map.put("file\"; filename=\"image", productImage);
        }
        showProgress();

        RestClient restClient= new RestClient();
        Call<JsonObject> edit_route =restClient.getApiService().editRoute(iduser,idruta,title_body,descripcion,language,clon,is_shared,nivel,bike,map);

        edit_route.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                dismissProgress();
                // A failed reply is expected to carry JSON with a "Message" field, which is shown
                // as a toast. Parse or read errors are only printed.
                if (response.body() == null){
                    try {
                        String errorString=response.errorBody().string();
                        JSONObject jsonObject=new JSONObject(errorString);
                        String error=jsonObject.getString("Message");

                        Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();

                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }else if (response.body()!= null){

                    try {
                        // A successful reply's "foto" field is parsed as one ImagenRuta and
                        // inserted at index 0, so the new image is shown first. If the field is
                        // missing, the photos stay as they were and the steps below still run.
                        String jsonString=response.body().toString();
                        JSONObject object=new JSONObject(jsonString);

                        String photo=object.getString("foto");

                        Type type = new TypeToken<Ruta.ImagenRuta>(){}.getType();
                        Ruta.ImagenRuta foto=new Gson().fromJson(photo,type);

                        if(foto!=null) {
                            ArrayList<Ruta.ImagenRuta> newPhotos=newRoute.getFotosObjects();
                            newPhotos.add(0,foto);
                            newRoute.setFotos(newPhotos);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                    // The local route is updated to match what was sent, then redrawn. The level
                    // is stored as text, so score 4 becomes "4".
                    newRoute.setNombre(title);
                    newRoute.setDescripcion(body);
                    newRoute.setNivel(""+score);

                    populateNewRouteValues(newRoute);

                    // Writes the "routeEdited" flag as true. commit() writes it synchronously.
                    SharedPreferences prefs =  PreferenceManager.getDefaultSharedPreferences(getActivity());
                    SharedPreferences.Editor edita = prefs.edit();
                    edita.putBoolean("routeEdited", true);
                    edita.commit();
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
     * Wires the dialog's own six stars. Tapping the star at index i sets score to i + 1 and tints
     * stars 0 to i with the accent and the rest grey, so iv_score_3 gives score 4 with four stars
     * lit. The stars are not tinted from the route's current level when the dialog opens.
     */
    private void handleScore(ViewGroup viewGroup){
        ImageView score_0 = (ImageView) viewGroup.findViewById(R.id.iv_score_0);
        final ImageView score_1 = (ImageView) viewGroup.findViewById(R.id.iv_score_1);
        final ImageView score_2 = (ImageView) viewGroup.findViewById(R.id.iv_score_2);
        final ImageView score_3 = (ImageView) viewGroup.findViewById(R.id.iv_score_3);
        final ImageView score_4 = (ImageView) viewGroup.findViewById(R.id.iv_score_4);
        final ImageView score_5 = (ImageView) viewGroup.findViewById(R.id.iv_score_5);

        score_0.setOnClickListener(view -> {
            score = 1;
            tintOrange(score_0);
            tintGray(score_1);
            tintGray(score_2);
            tintGray(score_3);
            tintGray(score_4);
            tintGray(score_5);
        });
        score_1.setOnClickListener(view -> {
            score = 2;
            tintOrange(score_0);
            tintOrange(score_1);
            tintGray(score_2);
            tintGray(score_3);
            tintGray(score_4);
            tintGray(score_5);
        });
        score_2.setOnClickListener(view -> {
            score = 3;
            tintOrange(score_0);
            tintOrange(score_1);
            tintOrange(score_2);
            tintGray(score_3);
            tintGray(score_4);
            tintGray(score_5);
        });
        score_3.setOnClickListener(view -> {
            score = 4;
            tintOrange(score_0);
            tintOrange(score_1);
            tintOrange(score_2);
            tintOrange(score_3);
            tintGray(score_4);
            tintGray(score_5);
        });
        score_4.setOnClickListener(view -> {
            score = 5;
            tintOrange(score_0);
            tintOrange(score_1);
            tintOrange(score_2);
            tintOrange(score_3);
            tintOrange(score_4);
            tintGray(score_5);
        });
        score_5.setOnClickListener(view -> {
            score = 6;
            tintOrange(score_0);
            tintOrange(score_1);
            tintOrange(score_2);
            tintOrange(score_3);
            tintOrange(score_4);
            tintOrange(score_5);
        });
    }

    private void tintGray(ImageView iv_score){
        iv_score.setColorFilter(grey_semi_translucent, PorterDuff.Mode.SRC_ATOP);
    }

    private void tintOrange(ImageView iv_score){
        // Uses the theme's primary color, with grey_semi_translucent as the fallback.
        iv_score.setColorFilter(BaseApp.getColor(getContext(), R.attr.colorPrimary, R.color.grey_semi_translucent), PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * The route's shared value must be non-null. "1" offers removal from the wall, and any other
     * value offers publishing through PublishActivity.
     */
    private void share() {

        final boolean isShared = newRoute.getShared().equals("1");
        int stringToPublish = R.string.publicarMuro;
        if(isShared) stringToPublish = R.string.eliminarMuro;
        new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom)

                .setTitle(getResources().getString(R.string.app_name))
                .setMessage(R.string.queQuieresHacer)
                .setPositiveButton(getResources().getString(stringToPublish), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String lang = Locale.getDefault().getLanguage();

                        if(isShared) {
                            if(UserService.getNewUser(getActivity()) != null) {
                                NewUser newUser = UserService.getNewUser(getActivity());

                                // The removal request names only the user, route, language and
                                // clon, and sends every other id as an empty string.
                                JsonObject jsonObject = new JsonObject();
                                try {
                                    jsonObject.addProperty("idUser", newUser.getId());
                                    jsonObject.addProperty("idruta", newRoute.getId());

                                    jsonObject.addProperty("idpunto", "");
                                    jsonObject.addProperty("idevento", "");
                                    jsonObject.addProperty("idgrupo", "");
                                    jsonObject.addProperty("idquedada", "");
                                    jsonObject.addProperty("idviaje", "");
                                    jsonObject.addProperty("comentario", "");
                                    jsonObject.addProperty("idmuro","");

                                    jsonObject.addProperty("lang", lang);
                                    jsonObject.addProperty("clon", newRoute.getClon());
                                } catch (JsonIOException e) {
                                    e.printStackTrace();
                                }

                                RestClient restClient = new RestClient();

                                Call<JsonObject> call = restClient.getApiService().deleteShare(jsonObject);

                                // The reply is ignored and the local shared value is not changed,
                                // so the dialog keeps offering removal until the route is loaded
                                // again.
                                call.enqueue(new Callback<JsonObject>() {
                                    @Override
                                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                                        if (response.body() == null){

                                        }
                                    }

                                    @Override
                                    public void onFailure(Call<JsonObject> call, Throwable t) {
                                    }
                                });
                            }
                        }else {
                            Intent intent = new Intent(getActivity(), PublishActivity.class);
                            intent.putExtra("route", newRoute);
                            startActivity(intent);
                        }
                    }
                }).show();


    }

    protected void bt_start_route() {
    }


    /**
     * Shows the popup_ibp layout in a dialog whose neutral button does nothing beyond closing it.
     */
    protected void bt_ibp() {
        AlertDialog.Builder popupBuilder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom);

        LayoutInflater inflaterPaypal = LayoutInflater.from(getActivity());
        View paypalView = inflaterPaypal.inflate(R.layout.popup_ibp, null);

        popupBuilder.setView(paypalView);
        popupBuilder.setNeutralButton(null, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog popup = popupBuilder.show();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate menu resource file.
        inflater.inflate(R.menu.menu_route_detail, menu);

        // Kept so setTitlePlaceForShare can find the share item later. All three items are then
        // hidden.
        this.menu = menu;

        super.onCreateOptionsMenu(menu, inflater);
        MenuItem myItem = menu.findItem(R.id.action_edit);
        MenuItem myItemDelete = menu.findItem(R.id.action_delete);
        MenuItem myItemShare = menu.findItem(R.id.action_share);

        myItem.setVisible(false);
        myItemDelete.setVisible(false);
        myItemShare.setVisible(false);
    }

    /**
     * Hook read by tintUnselected: unlit stars on this screen are white.
     */
    @Override
    protected int colorScoreUnselected() {
        return white;
    }

    /**
     * Hook read by tintSelected: lit stars on this screen use the semi-translucent grey.
     */
    @Override
    protected int colorScoreSelected() {
        return grey_semi_translucent;
    }

    /**
     * Metodo para colocar expandir el texto
     * Llama a addClickablePartTextViewResizable
     */
    public static void makeTextViewResizable(final RouteFragment act, final TextView tv, final int maxLine, final String expandText, final boolean viewMore) {

        // The first call stores the full text in the tag, and every later expand or collapse
        // rebuilds from that tag.
        if (tv.getTag() == null) {
            tv.setTag(tv.getText());
        }
        ViewTreeObserver vto = tv.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @SuppressLint("NewApi")
            @Override
            public void onGlobalLayout() {
                String text;

                if (expandText != null) {

                    // The listener removes itself on the first layout pass, so each call trims the
                    // text only once.
                    tv.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    int lineEndIndex;

                    if (maxLine == 0) {
                        lineEndIndex = tv.getLayout().getLineEnd(0);
                        text = tv.getText().subSequence(0, lineEndIndex - expandText.length() + 1) + " " + expandText;
                    } else if (maxLine > 0 && tv.getLineCount() >= maxLine) {
                        lineEndIndex = tv.getLayout().getLineEnd(maxLine - 1);
                        text = tv.getText().subSequence(0, lineEndIndex - expandText.length() + 1) + " " + expandText;
                    } else {
                        lineEndIndex = tv.getLayout().getLineEnd(tv.getLayout().getLineCount() - 1);
                        text = tv.getText().subSequence(0, lineEndIndex) + " " + expandText;
                    }
                    tv.setText(text);
                    tv.setMovementMethod(LinkMovementMethod.getInstance());
                    // The joined text is read through Html.fromHtml, so markup in the description
                    // is rendered, before the clickable label is added.
                    tv.setText(
                            addClickablePartTextViewResizable(act, Html.fromHtml(tv.getText().toString()), tv, lineEndIndex,
                                    expandText, viewMore), TextView.BufferType.SPANNABLE);
                }

            }
        });

    }

    /**
     * Añade los links a el texto
     */
    private static SpannableStringBuilder addClickablePartTextViewResizable(final RouteFragment c, final Spanned strSpanned, final TextView tv,
                                                                 final int maxLine, final String spanableText, final boolean viewMore) {
        // The click span goes on the first occurrence of the label in the text. Tapping restores
        // the full text from the tag and calls makeTextViewResizable again: -1 with the "less"
        // label to expand, or MAX_LINES with the "more" label to collapse.
        String str = strSpanned.toString();
        SpannableStringBuilder ssb = new SpannableStringBuilder(strSpanned);

        if (str.contains(spanableText)) {

            ssb.setSpan(new ClickableSpan() {

                @Override
                public void onClick(View widget) {

                    tv.setLayoutParams(tv.getLayoutParams());
                    tv.setText(tv.getTag().toString(), TextView.BufferType.SPANNABLE);
                    tv.invalidate();
                    String viewLessText = c.viewLessString;
                    String viewMoreText = c.viewMoreString;

                    if (viewMore) {
                        makeTextViewResizable(c, tv, -1, viewLessText , false);
                    } else {
                        makeTextViewResizable(c, tv, c.MAX_LINES, viewMoreText , true);
                    }

                }
            }, str.indexOf(spanableText), str.indexOf(spanableText) + spanableText.length(), 0);
        }

        // The last label-length characters are colored with the primary color, but only when the
        // text is longer than the label.
        if(strSpanned.length() > spanableText.length())
            ssb.setSpan(new ForegroundColorSpan(c.getResources().getColor(R.color.color_primary)), strSpanned.length()-spanableText.length(), strSpanned.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return ssb;

    }

    /**
     * Empty text does nothing. Otherwise the menu must already exist from onCreateOptionsMenu, and
     * the share item's action provider must be a ShareActionProvider. The provider then shares the
     * text as a plain-text ACTION_SEND.
     */
    protected void setTitlePlaceForShare(String string, boolean withIbp){

        if(string.isEmpty()) return;

        MenuItem myItem = menu.findItem(R.id.action_share);

        ShareActionProvider mShareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(myItem);

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, string);
        sendIntent.setType("text/plain");

        mShareActionProvider.setShareIntent(sendIntent);

    }


    /**
     * Gives the pager a new id each time and clears the old adapter before setting the new one.
     * Tapping a page opens VideoActivity for video URLs, and otherwise opens a gallery dialog at
     * that position.
     */
    protected void setUpViewPagerPhotos(final List<String> urls) {
        counter++;
        vp_photos.setId(counter);
        final PhotosFragmentAdapter adapter = new PhotosFragmentAdapter(getChildFragmentManager());
        adapter.setup(urls, (position) -> {
            String url = urls.get(position);
            if (Utilities.isVideoUrl(url)) {
                Intent intent = new Intent(getActivity(), VideoActivity.class);
                intent.putExtra("url", url);
                startActivity(intent);
            }else {
                ImageGalleryDialogFragment dialogFragment = ImageGalleryDialogFragment.newInstance();
                dialogFragment.setup(urls, position);
                dialogFragment.setCancelable(true);

                dialogFragment.show(getActivity().getSupportFragmentManager(), dialogFragment.getClass().getSimpleName());
            }
        });
        vp_photos.setAdapter(null);
        vp_photos.setAdapter(adapter);
    }
    /**
     * Setea las estrellas del score 0-> nada, 6-> 6 estrellas
     */
    protected void setScore(int score){
        tintUnselected(iv_score_0);
        tintUnselected(iv_score_1);
        tintUnselected(iv_score_2);
        tintUnselected(iv_score_3);
        tintUnselected(iv_score_4);
        tintUnselected(iv_score_5);

        if(score>=1) tintSelected(iv_score_0);
        if(score>=2) tintSelected(iv_score_1);
        if(score>=3) tintSelected(iv_score_2);
        if(score>=4) tintSelected(iv_score_3);
        if(score>=5) tintSelected(iv_score_4);
        if(score>=6) tintSelected(iv_score_5);
    }

    /**
     * The colors come from the overridable hooks, so a subclass can change the star colors without
     * changing setScore.
     */
    private void tintUnselected(ImageView iv){
        iv.setColorFilter(colorScoreUnselected(), PorterDuff.Mode.SRC_ATOP);
    }

    private void tintSelected(ImageView iv){
        iv.setColorFilter(colorScoreSelected(), PorterDuff.Mode.SRC_ATOP);
    }

    private void setUpRecyclerView(){

    }
}
