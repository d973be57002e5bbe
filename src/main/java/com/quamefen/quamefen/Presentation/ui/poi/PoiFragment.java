/*
 * Detail screen for either a point of interest (Punto) or an event (Evento) passed in the fragment
 * arguments. onCreateView binds every view, reads the point first and the event only when no point
 * is present, and then fills the screen through the matching populate method. Later click handlers
 * for the map, comments, favorite and share branch on whichever of the two fields is non-null.
 * They either start other screens with intents, open detail fragments through the base class, or
 * send JSON requests through RestClient. The description is collapsed and expanded by a static
 * helper pair that rewrites the TextView after layout and toggles on a clickable label.
 */
package com.quamefen.quamefen.Presentation.ui.poi;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.ShareActionProvider;
import androidx.core.view.MenuItemCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.quamefen.quamefen.Data.RestClient;
import com.quamefen.quamefen.Data.UserService;
import com.quamefen.quamefen.Domain.Clon;
import com.quamefen.quamefen.Domain.Evento;
import com.quamefen.quamefen.Domain.NewUser;
import com.quamefen.quamefen.Domain.Poi;
import com.quamefen.quamefen.Domain.Punto;
import com.quamefen.quamefen.Presentation.ui.news.PublishActivity;
import com.quamefen.quamefen.Presentation.ui.utilities.BaseApp;
import com.quamefen.quamefen.Presentation.ui.utilities.BaseFragment;
import com.quamefen.quamefen.Presentation.ui.utilities.ImageGalleryDialogFragment;
import com.quamefen.quamefen.Presentation.ui.utilities.MyConfig;
import com.quamefen.quamefen.Presentation.ui.utilities.PhotosFragmentAdapter;
import com.quamefen.quamefen.Presentation.ui.utilities.Utilities;
import com.quamefen.quamefen.Presentation.ui.utilities.helpers.GoogleAnalyticsService;
import com.quamefen.quamefen.Presentation.ui.video.VideoActivity;
import com.quamefen.quamefen.R;

import java.util.List;
import java.util.Locale;

import me.gujun.android.taggroup.TagGroup;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;

/**
 * At most one of newPoi and evento is set from the arguments, because the event is only read when
 * no point was passed. Most handlers below test newPoi first and fall back to evento.
 */
public class PoiFragment extends BaseFragment {

    public static final String ARG_TYPE_PLACE = "1";
    /**
     * Labels appended to the description to expand or collapse it. They are public because the
     * static resize helpers read them back through the fragment reference. Both are set to empty
     * strings when a point's description is shorter than 60 characters.
     */
    public String viewMoreString;
    public String viewLessString;
    private GoogleAnalyticsService googleAnalytics;
    protected TextView tv_comments_count;
    /**
     * Number of lines the description is cut to while collapsed. The clickable span reads it back
     * through the fragment reference when collapsing again after an expand.
     */
    private int MAX_LINES = 5;

    protected ViewPager vp_photos;

    protected ImageView fav_iv;
    protected ImageView iv_score_0;
    protected ImageView iv_score_1;
    protected ImageView iv_score_2;
    protected ImageView iv_score_3;
    protected ImageView iv_score_4;
    protected ImageView iv_score_5;

    protected TextView tv_name;
    protected TextView tv_description;
    protected TextView tv_distance;
    protected TextView tv_address;
    protected ImageView tv_email;
    protected ImageView tv_phone;
    protected ImageView tv_web;
    protected ImageView tv_twitter;
    protected ImageView tv_instagram;
    protected ImageView tv_facebook;
    protected TextView tv_services;
    protected ImageView iv_opened_closed;
    protected ImageView share_iv;
    protected String send_email;
    protected String share_message;
    protected String share_poi_message;
    /**
     * Hands the URL to the base fragment's in-app web view screen. The action buttons, the rental
     * button and the event registration button use it instead of an external browser.
     */
    public void showWebview(String url){
        addWebviewDetailFragment(url);
    }

    protected TagGroup tag_group;

    private Menu menu;
    /**
     * Tint returned by colorScoreUnselected for score icons that are not reached.
     */
    protected int white;

    protected TextView bt_map;
    protected Button bt_1;
    protected Button bt_2;
    protected Button bt_3;
    protected Button bt_rent;
    protected View vg_detail;
    protected View bt_comments;
    protected TextView bt_routes;

    /**
     * Point read from the "poi" argument. When it is non-null it decides every branch, and evento
     * stays null.
     */
    private Punto newPoi;
    private Poi poi;
    /**
     * Event read from the "evento" argument. It is only read when no point was passed.
     */
    private Evento evento;
    /**
     * Read with a default of true, so a missing argument keeps the map button and distance
     * visible.
     */
    private boolean showLocation;
    private int typePlace;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The view is inflated without attaching it to the container; the fragment manager adds it
        // to the container.
        View view = inflater.inflate(R.layout.fragment_poi, container, false);

        // The analytics helper must exist before the populate methods run, because
        // populateNewPoiValues sends a screen event with it.
        googleAnalytics = new GoogleAnalyticsService();

        fav_iv = (ImageView) view.findViewById(R.id.fav_iv);
        Clon mclon = UserService.getConfig(getActivity());
        // When no stored config is found, the favorite icon keeps the visibility set in the
        // layout.
        if(mclon != null){

            if (mclon.showFavorites()) {
                fav_iv.setVisibility(View.VISIBLE);
            } else {
                fav_iv.setVisibility(View.GONE);
            }

        }
        share_iv = (ImageView) view.findViewById(R.id.share_iv);

        vp_photos = (ViewPager) view.findViewById(R.id.vp_photos);
        tv_name = (TextView) view.findViewById(R.id.tv_name);
        tv_description = (TextView) view.findViewById(R.id.tv_description);
        tv_distance = (TextView) view.findViewById(R.id.tv_distance);
        tv_address = (TextView) view.findViewById(R.id.tv_address);
        tv_email = (ImageView) view.findViewById(R.id.tv_email);
        tv_phone = (ImageView) view.findViewById(R.id.tv_phone);
        tv_web = (ImageView) view.findViewById(R.id.tv_web);
        tv_twitter = (ImageView) view.findViewById(R.id.tv_twitter);
        tv_instagram = (ImageView) view.findViewById(R.id.tv_instagram);
        tv_facebook = (ImageView) view.findViewById(R.id.tv_facebook);
        tv_services = (TextView) view.findViewById(R.id.tv_services);
        tag_group = (TagGroup) view.findViewById(R.id.tag_group);
        bt_rent = (Button) view.findViewById(R.id.bt_rent);
        bt_routes=view.findViewById(R.id.bt_routes);
        vg_detail = view.findViewById(R.id.vg_detail);
        bt_comments = view.findViewById(R.id.bt_comments);
        tv_comments_count = (TextView) view.findViewById(R.id.tv_comments_count);
        iv_score_0 = view.findViewById(R.id.iv_score_0);
        iv_score_1 = view.findViewById(R.id.iv_score_1);
        iv_score_2 = view.findViewById(R.id.iv_score_2);
        iv_score_3 = view.findViewById(R.id.iv_score_3);
        iv_score_4 = view.findViewById(R.id.iv_score_4);
        iv_score_5 = view.findViewById(R.id.iv_score_5);
        bt_map = (TextView) view.findViewById(R.id.bt_map);
        bt_1 = (Button) view.findViewById(R.id.bt_1);
        bt_2 = (Button) view.findViewById(R.id.bt_2);
        // All views are looked up before the arguments are applied, because both populate methods
        // set text, visibility and listeners on them.
        bt_3 = (Button) view.findViewById(R.id.bt_3);


        // The arguments are required. The bundle is dereferenced without a check, so a fragment
        // created without arguments fails here.
        Bundle bundle = getArguments();
        newPoi = (Punto) bundle.getSerializable("poi");
        if(newPoi != null){
            populateNewPoiValues(newPoi);
        }else{
            evento = (Evento) bundle.getSerializable("evento");
            if (evento != null)
                populateNewEventoValues(evento);
        }

        // This runs after the populate step, so hiding the map button and distance here overrides
        // anything the populate methods set on those two views.
        showLocation = bundle.getBoolean("showLocation", true);
        if (!showLocation) {
            bt_map.setVisibility(View.GONE);
            tv_distance.setVisibility(View.GONE);
        }

        // For a point, opens the map fragment for that point inside the detail area. For an event,
        // starts the routes screen with the event instead.
        bt_map.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (newPoi != null) {

                    Bundle b = new Bundle();
                    b.putSerializable("poi",newPoi);
                    PoiMapFragment fragment = new PoiMapFragment();
                    fragment.setArguments(b);
                    addDetailFragment(fragment);

                } else if (evento != null) {

                    Intent intent = new Intent(getActivity(), PointRoutesActivity.class);
                    intent.putExtra("evento", evento);
                    startActivity(intent);

                }
            }
        });

        // Always passes newPoi. For events the comments button is hidden by
        // populateNewEventoValues, so only a point normally reaches this.
        bt_comments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle b = new Bundle();
                b.putSerializable("poi",newPoi);
                String title = getActivity().getResources().getString(R.string.comments);
                CommentFragment fragment = new CommentFragment();
                fragment.setArguments(b);
                addDetailFragment(fragment);
            }
        });

        share_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                share();
            }
        });

        fav_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The user id is taken from the stored user when one exists; otherwise a second
                // lookup is tried before the request is built.
                NewUser mNewUser = UserService.getNewUser(getActivity());
                String idUser = null;
                if(mNewUser != null){
                    idUser = mNewUser.getId() != null ? mNewUser.getId() : null;
                }

                if (idUser == null) {
                    idUser = UserService.getNewUser(getActivity()).getId();
                }
                String lang = Locale.getDefault().getLanguage();

                // The "favorito" value sent is the state being requested, not the current one. For
                // example, a stored "0" sends true to add the favorite, a stored "1" sends false
                // to remove it, and a null flag sends true.
                JsonObject params = new JsonObject();
                try {
                    if (newPoi != null) {

                        params.addProperty("idpunto", newPoi.getId());
                        params.addProperty("idclon", newPoi.getClon());

                        if (newPoi.getFavorito() != null)
                            if (newPoi.getFavorito().equals("0"))
                                params.addProperty("favorito", true);
                            else
                                params.addProperty("favorito", false);
                        else
                            params.addProperty("favorito", true);

                    } else if (evento != null) {

                        params.addProperty("idevento", evento.getId());
                        params.addProperty("idclon", evento.getClon());

                        if (evento.getFavorito() != null)
                            if (evento.getFavorito().equals("0"))
                                params.addProperty("favorito", true);
                            else
                                params.addProperty("favorito", false);
                        else
                            params.addProperty("favorito", true);

                    }
                    // The user id and the device language are added for both points and events,
                    // after the item-specific keys.
                    params.addProperty("idusuario", idUser);
                    params.addProperty("lang", lang);
                } catch (JsonIOException e) {
                    e.printStackTrace();
                }

                // Each tap builds a new client and sends the request asynchronously. The local
                // flag is only changed in onResponse, not when the tap happens.
                RestClient restClient = new RestClient();
                restClient.getApiService().setFavorite(params).enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                        // Local state and icon change only when the server returns a body, the
                        // screen is still shown and the stored flag is non-null. "0" becomes "1"
                        // with the full icon, and anything else becomes "0" with the empty icon.
                        if (response.body() != null && isAdded()) {
                            if (newPoi != null) {
                                if (newPoi.getFavorito() != null)
                                    if (newPoi.getFavorito().equals("0")) {
                                        newPoi.setFavorito("1");
                                        fav_iv.setImageDrawable(getResources().getDrawable(R.drawable.fav_full));
                                    } else {
                                        newPoi.setFavorito("0");
                                        fav_iv.setImageDrawable(getResources().getDrawable(R.drawable.fav));
                                    }
                            } else {
                                if (evento.getFavorito() != null)
                                    if (evento.getFavorito().equals("0")) {
                                        evento.setFavorito("1");
                                        fav_iv.setImageDrawable(getResources().getDrawable(R.drawable.fav_full));
                                    } else {
                                        evento.setFavorito("0");
                                        fav_iv.setImageDrawable(getResources().getDrawable(R.drawable.fav));
                                    }
                            }
                        }
                    }

                    // On a network failure nothing is changed: the stored flag and the icon keep
                    // their old state, so the next tap sends the same request again.
                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {

                        Log.e("onFailure", t.toString());
                    }
                });
            }
        });


        // Without this call the fragment would not receive onCreateOptionsMenu or
        // onOptionsItemSelected.
        setHasOptionsMenu(true);

        return view;
    }

    /**
     * Fills every view from the point and wires its click handlers. The parameter is the same
     * object as the newPoi field; its name hides the unrelated poi field, and it is final so the
     * listeners can capture it.
     */
    private void populateNewPoiValues(final Punto poi){

        String screenTitle = poi.getTitle();

        googleAnalytics.send(getActivity(), getString(R.string.ga_screen_poi, screenTitle));

        // analyticsPunto reads the newPoi field rather than this parameter, so the field must
        // already be assigned, as onCreateView does before calling here.
        analyticsPunto();

        viewLessString = getResources().getString(R.string.viewLess);
        viewMoreString = getResources().getString(R.string.viewMore);

        // All three action buttons start hidden. Each one is shown only when its URL is non-null
        // and not empty.
        bt_1.setVisibility(View.GONE);
        bt_2.setVisibility(View.GONE);
        bt_3.setVisibility(View.GONE);

        if (poi.getBtn1url() != null){

            if(!poi.getBtn1url().equals("")){

                bt_1.setVisibility(View.VISIBLE);
                // A tap routes the URL in this order. If MyConfig.openInApp rejects it, the URL
                // goes to an external view intent. Otherwise a premium point opens the reservation
                // screen, a URL containing "http" opens in the in-app web view, a value containing
                // "@" opens the mail chooser, and anything else is dialled as a phone number.
                bt_1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if(poi != null) {
                            String url = newPoi.getBtn1url();

                            if (!MyConfig.openInApp(url)) {
                                Intent i = new Intent(Intent.ACTION_VIEW);
                                i.setData(Uri.parse(url));
                                startActivity(i);
                            } else {
                                // A premium point's first button asks it for a reservation.
                                if (newPoi.isPremium()) {
                                    Intent reservation = new Intent(getActivity(), ReservationPopupActivity.class);
                                    reservation.putExtra("poi", newPoi);
                                    startActivity(reservation);
                                    return;
                                }
                                // The substring check also matches "https", so both schemes open
                                // in the in-app web view.
                                if (url.contains("http")) {
                                    showWebview(url);
                                } else {

                                    if (url.contains("@")) {

                                        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", url, null));
                                        startActivity(Intent.createChooser(intent, send_email));

                                    } else {
                                        Intent i = new Intent(Intent.ACTION_DIAL);
                                        i.setData(Uri.parse("tel:"+ url));
                                        startActivity(i);

                                    }
                                }
                            }
                        }

                    }
                });
            }

            // The title is applied whenever it is non-null, even when an empty URL keeps the
            // button hidden.
            if (poi.getBtn1titulo_es() != null){
                bt_1.setText(poi.getBtn1titulo_es());
            }
        }

        if (poi.getBtn2url() != null){

            if(!poi.getBtn2url().equals("")){

                bt_2.setVisibility(View.VISIBLE);
                // Same routing as the first button, but without the premium reservation step.
                bt_2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if(poi != null) {
                            String url = newPoi.getBtn2url();

                            if (!MyConfig.openInApp(url)) {
                                Intent i = new Intent(Intent.ACTION_VIEW);
                                i.setData(Uri.parse(url));
                                startActivity(i);
                            } else {
                                if (url.contains("http")) {
                                    showWebview(url);
                                } else {

                                    if (url.contains("@")) {

                                        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", url, null));
                                        startActivity(Intent.createChooser(intent, send_email));

                                    } else {
                                        Intent i = new Intent(Intent.ACTION_DIAL);
                                        i.setData(Uri.parse("tel:"+ url));
                                        startActivity(i);

                                    }
                                }
                            }
                        }

                    }
                });
            }

            if (poi.getBtn2titulo_es() != null){
                bt_2.setText(poi.getBtn2titulo_es());
            }
        }

        if (poi.getBtn3url() != null){

            if(!poi.getBtn3url().equals("")){

                bt_3.setVisibility(View.VISIBLE);
                // Same routing as the second button, for the third URL and title.
                bt_3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if(poi != null) {
                            String url = newPoi.getBtn3url();

                            if (!MyConfig.openInApp(url)) {
                                Intent i = new Intent(Intent.ACTION_VIEW);
                                i.setData(Uri.parse(url));
                                startActivity(i);
                            } else {
                                if (url.contains("http")) {
                                    showWebview(url);
                                } else {
                                    if (url.contains("@")) {

                                        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", url, null));
                                        startActivity(Intent.createChooser(intent, send_email));

                                    } else {
                                        Intent i = new Intent(Intent.ACTION_DIAL);
                                        i.setData(Uri.parse("tel:"+ url));
                                        startActivity(i);

                                    }
                                }
                            }
                        }

                    }
                });
            }

            if (poi.getBtn3titulo_es() != null){
                bt_3.setText(poi.getBtn3titulo_es());
            }
        }

        setUpViewPagerPhotos(poi.getFotos());

        tv_name.setText(poi.getTitle());
        tv_distance.setText(poi.getDistancia());

        // Starts at "0", so a point without a comments list shows zero instead of an empty label.
        tv_comments_count.setText("0");
        if (poi.getComentarios() != null)
            tv_comments_count.setText(String.valueOf(poi.getComentarios().size()));

        tv_description.setText(poi.getDescripcion());

        // The description must be non-null here. With fewer than 60 characters both labels become
        // empty, so the resize pass appends only a space and no visible toggle text.
        if(poi.getDescripcion().length() < 60){
            viewLessString = "";
            viewMoreString = "";
        }

        // The call only registers a layout listener. The actual cut happens after the TextView has
        // been laid out with the text set above.
        makeTextViewResizable(PoiFragment.this, tv_description, MAX_LINES, viewMoreString, true);

        tv_address.setVisibility(TextUtils.isEmpty(poi.getDireccion()) ? GONE : VISIBLE);

        if(!TextUtils.isEmpty(poi.getDireccion())){

            // The HTML is decoded twice. The first pass turns entities into characters, for
            // example "&lt;b&gt;" into "<b>", and the second pass applies the markup that results.
            String formattedDir = Html.fromHtml(poi.getDireccion()).toString();
            tv_address.setText(Html.fromHtml (formattedDir));

        }

        String value;
        SpannableString content;

        // Each contact icon follows the same pattern: it is shown, given a click handler, and then
        // hidden again when its value is empty. The net result is visible only when the value is
        // non-empty.
        tv_email.setVisibility(VISIBLE);
        value = TextUtils.isEmpty(poi.getEmail()) ? "" : poi.getEmail();
        content = new SpannableString(value);
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        // The handler reads the email from newPoi when tapped, not the value checked here.
        tv_email.setOnClickListener(i -> sendEmail(newPoi.getEmail()));

        tv_email.setVisibility(TextUtils.isEmpty(poi.getEmail()) ? GONE : VISIBLE);

        tv_phone.setVisibility(VISIBLE);
        tv_phone.setOnClickListener(i -> call(newPoi.getTelefono()));

        tv_phone.setVisibility(TextUtils.isEmpty(poi.getTelefono()) ? GONE : VISIBLE);

        tv_web.setVisibility(VISIBLE);
        value = TextUtils.isEmpty(poi.getWeb()) ? "" : poi.getWeb();
        content = new SpannableString(value);
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        // A tap on the web icon records an analytics event with the screen title before opening
        // the site.
        tv_web.setOnClickListener(i ->{
            googleAnalytics.send(getActivity(), getString(R.string.ga_screen_web_poi, screenTitle));
            launchWeb(poi.getWeb());
        });

        tv_web.setVisibility(TextUtils.isEmpty(poi.getWeb()) ? GONE : VISIBLE);

        tv_instagram.setVisibility(VISIBLE);
        tv_instagram.setOnClickListener(i -> launchWeb(poi.getInstagram()));

        tv_instagram.setVisibility(TextUtils.isEmpty(poi.getInstagram()) ? GONE : VISIBLE);

        tv_facebook.setVisibility(VISIBLE);
        tv_facebook.setOnClickListener(i -> launchWeb(poi.getFacebook()));

        tv_facebook.setVisibility(TextUtils.isEmpty(poi.getFacebook()) ? GONE : VISIBLE);

        tv_twitter.setVisibility(VISIBLE);
        tv_twitter.setOnClickListener(i -> launchWeb(poi.getTwitter()));

        tv_twitter.setVisibility(TextUtils.isEmpty(poi.getTwitter()) ? GONE : VISIBLE);

        // A null or empty services list hides both the heading and the tag group. Otherwise the
        // tags are shown as given.
        if (poi.getServicios() != null && !poi.getServicios().isEmpty()) {
            tag_group.setTags(poi.getServicios());
        } else {
            tv_services.setVisibility(GONE);
            tag_group.setVisibility(GONE);
        }

        // The routes button is hidden unless the point has at least one route, and then it opens
        // the routes screen for this point.
        bt_routes.setVisibility(View.GONE);
        if(poi.getRutas()!=null && poi.getRutas().size()>0) {
            bt_routes.setVisibility(View.VISIBLE);
            bt_routes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), PointRoutesActivity.class);
                    intent.putExtra("poi", newPoi);
                    startActivity(intent);
                }
            });
        }

        // The rental address is built by putting both of the point's rental keys into the query
        // string. The page opens in the in-app web view. A null or empty key hides the button.
        if (poi.getYourentabike() != null) {
            if(!poi.getYourentabike().equals("")){
                bt_rent.setVisibility(VISIBLE);
                bt_rent.setText(R.string.alquiler);
                bt_rent.setOnClickListener(i -> {
                    googleAnalytics.send(getActivity(), getString(R.string.ga_screen_web_poi, poi.getTitle()));
                    String url = "https://platform.yourentabike.com?platformApiKey="+poi.getYourentabikeplt()+"&apikey="+poi.getYourentabike();
                    showWebview(url);
                }
                );

            }else{
                bt_rent.setVisibility(GONE);
            }
        } else {
            bt_rent.setVisibility(GONE);
        }

        // The icon is only switched to the full heart for "1". Any other value keeps the layout's
        // default icon.
        if (poi.getFavorito() != null)
            if (poi.getFavorito().equals("1"))
                fav_iv.setImageResource(R.drawable.fav_full);


        // This rebuilds the options menu so onCreateOptionsMenu runs again now that the item is
        // known.
        getActivity().invalidateOptionsMenu();
    }

    /**
     * Records a view of the current point. Both the response and any failure are ignored. The
     * stored user must exist, because getId is called on it without a check. The other id fields
     * are sent as empty strings.
     */
    public void analyticsPunto(){

        JsonObject params = new JsonObject();
        params.addProperty("idUser", UserService.getNewUser(getActivity()).getId());
        params.addProperty("idpunto", newPoi.getId());
        params.addProperty("idruta", "");
        params.addProperty("idevento", "");
        params.addProperty("idviaje", "");
        params.addProperty("clon", 19);

        RestClient restClient = new RestClient();
        restClient.getApiService().analytics(params).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
            }
        });
    }

    /**
     * Records a view of the current event in the same fire-and-forget way. It reads the evento
     * field, which onCreateView assigns before populateNewEventoValues calls here.
     */
    public void analyticsEvento(){

        JsonObject params = new JsonObject();
        params.addProperty("idUser", UserService.getNewUser(getActivity()).getId());
        params.addProperty("idpunto", "");
        params.addProperty("idruta", "");
        params.addProperty("idevento", evento.getId());
        params.addProperty("idviaje", "");
        params.addProperty("clon", 19);

        RestClient restClient = new RestClient();
        restClient.getApiService().analytics(params).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
            }
        });
    }

    /**
     * Fills the screen from an event. Point-only sections are hidden, and the same views are
     * reused for the event's contacts, buttons, registration and routes. The parameter is the same
     * object as the evento field.
     */
    private void populateNewEventoValues(final Evento evento) {

        String screenTitle = evento.getTitle();

        analyticsEvento();

        viewLessString = getResources().getString(R.string.viewLess);
        viewMoreString = getResources().getString(R.string.viewMore);

        bt_1.setVisibility(View.GONE);
        bt_2.setVisibility(View.GONE);
        bt_3.setVisibility(View.GONE);


        // Phone and email icons start hidden. Each one is shown and wired only when the matching
        // event value is non-null and not empty.
        tv_email.setVisibility(View.GONE);
        tv_phone.setVisibility(View.GONE);

        if (evento.getTelefono() != null && !evento.getTelefono().equals("")) {
            tv_phone.setVisibility(View.VISIBLE);
            tv_phone.setOnClickListener(i -> {
                        call(evento.getTelefono());

                    }
            );
        }

        if (evento.getMail() != null && !evento.getMail().equals("")) {
            tv_email.setVisibility(View.VISIBLE);
            tv_email.setOnClickListener(i -> {
                sendEmail(evento.getMail());

            }
            );
        }

        if (evento.getBtn1url() != null){

            if(!evento.getBtn1url().equals("")){

                bt_1.setVisibility(View.VISIBLE);
                // Event buttons skip the openInApp check and the reservation step. A URL
                // containing "http" opens in the web view, a value containing "@" opens the mail
                // chooser, and anything else is dialled.
                bt_1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        String url = evento.getBtn1url();

                        if (url.contains("http")) {
                            showWebview(url);
                        } else {
                            if (url.contains("@")) {

                                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", url, null));
                                startActivity(Intent.createChooser(intent, send_email));

                            } else {
                                Intent i = new Intent(Intent.ACTION_DIAL);
                                i.setData(Uri.parse("tel:"+ url));
                                startActivity(i);

                            }
                        }
                    }
                });
            }

            if (evento.getBtn1titulo_es() != null){
                bt_1.setText(evento.getBtn1titulo_es());
            }
        }

        if (evento.getBtn2url() != null){

            if(!evento.getBtn2url().equals("")){

                bt_2.setVisibility(View.VISIBLE);
                bt_2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        String url = evento.getBtn2url();

                        if (url.contains("http")) {
                            showWebview(url);
                        } else {
                            if (url.contains("@")) {

                                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", url, null));
                                startActivity(Intent.createChooser(intent, send_email));

                            } else {
                                Intent i = new Intent(Intent.ACTION_DIAL);
                                i.setData(Uri.parse("tel:"+ url));
                                startActivity(i);

                            }
                        }
                    }
                });
            }

            if (evento.getBtn2titulo_es() != null){
                bt_2.setText(evento.getBtn2titulo_es());
            }
        }

        if (evento.getBtn3url() != null){

            if(!evento.getBtn3url().equals("")){

                bt_3.setVisibility(View.VISIBLE);
                bt_3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        String url = evento.getBtn3url();

                        if (url.contains("http")) {
                            showWebview(url);
                        } else {
                            if (url.contains("@")) {

                                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", url, null));
                                startActivity(Intent.createChooser(intent, send_email));

                            } else {
                                Intent i = new Intent(Intent.ACTION_DIAL);
                                i.setData(Uri.parse("tel:"+ url));
                                startActivity(i);

                            }
                        }
                    }
                });
            }

            if (evento.getBtn3titulo_es() != null){
                bt_3.setText(evento.getBtn3titulo_es());
            }
        }

        // Services, the detail group, comments and the map button apply only to points, so they
        // are hidden for every event.
        tv_services.setVisibility(View.GONE);
        vg_detail.setVisibility(View.GONE);
        bt_comments.setVisibility(View.GONE);
        bt_map.setVisibility(View.GONE);

        setUpViewPagerPhotos(evento.getUrlsFotos());

        tv_name.setText(evento.getTitle());
        tv_distance.setText("");

        tv_description.setText(evento.getInformacion());

        // Events have no 60-character shortcut, so the "view more" label is always appended after
        // layout.
        makeTextViewResizable(PoiFragment.this, tv_description, MAX_LINES, viewMoreString, true);

        tag_group.setVisibility(GONE);

        // All social icons are hidden here. The checks below show again only those with a
        // non-empty value.
        tv_web.setVisibility(GONE);
        tv_instagram.setVisibility(GONE);
        tv_facebook.setVisibility(GONE);
        tv_twitter.setVisibility(GONE);

        // The rental button is reused as the registration button. It opens the registration URL in
        // the in-app web view, or is hidden when that URL is null or empty.
        if (evento.getUrlinscripcion() != null) {
            if (!evento.getUrlinscripcion().equals("")) {
                bt_rent.setVisibility(VISIBLE);
                bt_rent.setText(R.string.inscripcion);
                bt_rent.setOnClickListener(i -> showWebview(evento.getUrlinscripcion()));
            } else {
                bt_rent.setVisibility(GONE);
            }
        } else {
            bt_rent.setVisibility(GONE);
        }

        // As for points, only "1" switches the icon to the full heart.
        if (evento.getFavorito() != null)
            if (evento.getFavorito().equals("1"))
                fav_iv.setImageResource(R.drawable.fav_full);


        // The routes button opens the routes screen for the event when the event has at least one
        // route.
        bt_routes.setVisibility(View.GONE);
        if(evento.getRutas()!=null && evento.getRutas().size()>0) {
            bt_routes.setVisibility(View.VISIBLE);
            bt_routes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), PointRoutesActivity.class);
                    intent.putExtra("evento", evento);
                    startActivity(intent);
                }
            });
        }

        if (evento.getWeb() != null && !evento.getWeb().equals("")) {
            tv_web.setVisibility(View.VISIBLE);
            tv_web.setOnClickListener
                    (i -> {
                      googleAnalytics.send(getActivity(), getString(R.string.ga_screen_web_poi, screenTitle));
                      launchWeb(evento.getWeb());
                    });
        }

        if (evento.getInstagram() != null && !evento.getInstagram().equals("")) {
            tv_instagram.setVisibility(View.VISIBLE);

            tv_instagram.setVisibility(TextUtils.isEmpty(evento.getInstagram()) ? GONE : VISIBLE);

            tv_instagram.setOnClickListener(i -> launchWeb(evento.getInstagram()));
        }

        if (evento.getFacebook() != null && !evento.getFacebook().equals("")) {
            tv_facebook.setVisibility(View.VISIBLE);

            tv_facebook.setVisibility(TextUtils.isEmpty(evento.getFacebook()) ? GONE : VISIBLE);

            tv_facebook.setOnClickListener(i -> launchWeb(evento.getFacebook()));
        }

        if (evento.getTwitter() != null && !evento.getTwitter().equals("")) {
            tv_twitter.setVisibility(View.VISIBLE);

            tv_twitter.setVisibility(TextUtils.isEmpty(evento.getTwitter()) ? GONE : VISIBLE);

            tv_twitter.setOnClickListener(i -> launchWeb(evento.getTwitter()));
        }

        getActivity().invalidateOptionsMenu();
    }

    private void launchWeb(final String webAddress) {
        if (TextUtils.isEmpty(webAddress))
            return;

        String url = webAddress;

        if (!url.contains("http")) {
            url = "http://" + url;
        }

        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
    }

    /**
     * The detail menu is inflated, and then email, call and share are hidden in both branches. The
     * on-screen icons provide those actions instead.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_poi_detail, menu);

        if (newPoi != null){
            menu.findItem(R.id.action_send_email).setVisible(false);
            menu.findItem(R.id.action_call).setVisible(false);
            menu.findItem(R.id.action_share).setVisible(false);
        } else {
            menu.findItem(R.id.action_send_email).setVisible(false);
            menu.findItem(R.id.action_call).setVisible(false);
            menu.findItem(R.id.action_share).setVisible(false);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * The email and call items consume the event without acting. Share opens the share dialog. Any
     * other item goes to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_send_email:
                break;
            case R.id.action_call:
                break;
            case R.id.action_share:
                share();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Shows a dialog that either publishes the item or removes it from the wall, depending on its
     * shared flag. An id is filled only when the shared flag is non-null; otherwise it stays an
     * empty string. For example, a point with shared "1" offers removal and sends a delete request
     * with its id. A point with shared "0" offers publishing and starts PublishActivity.
     */
    private void share(){

        String idpunto = "", idevento = "";
        boolean isShared = false;

        if(newPoi != null) {

            if (newPoi.getShared() != null) {
                idpunto = newPoi.getId();
                isShared = newPoi.getShared().equals("1");
            }

        }

        if(evento != null){

            if(evento.getShared() !=null) {
                idevento = evento.getId();
                isShared = evento.getShared().equals("1");
            }

        }

        int textToShow;

        if (isShared) {
            textToShow = R.string.eliminarMuro;
        } else {
            textToShow = R.string.publicarMuro;
        }

        // Final copies are needed because the anonymous click listener below can only capture
        // effectively final locals.
        final boolean shared = isShared;
        final String sharedPoiId = idpunto;
        final String sharedEventId = idevento;

        // The dialog has only a positive button. Closing it any other way does nothing.
        AlertDialog dialog = new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom)
                .setTitle(getResources().getString(R.string.app_name))
                .setMessage(R.string.queQuieresHacer)
                .setPositiveButton(getResources().getString(textToShow), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // Removing a share needs a stored user. Without one, the tap does nothing.
                        // The response body is only checked for null, and the local shared flag is
                        // not updated here.
                        if (shared) {

                            if (UserService.getNewUser(getActivity()) != null) {

                                NewUser user = UserService.getNewUser(getActivity());
                                JsonObject params = new JsonObject();
                                String lang = Locale.getDefault().getLanguage();

                                try {
                                    params.addProperty("idUser", user.getId());
                                    params.addProperty("idruta", "");
                                    params.addProperty("idpunto", sharedPoiId);
                                    params.addProperty("idevento", sharedEventId);
                                    params.addProperty("idgrupo", "");
                                    params.addProperty("idquedada", "");
                                    params.addProperty("idviaje", "");
                                    params.addProperty("comentario", "");
                                    params.addProperty("idmuro", "");
                                    params.addProperty("lang", lang);
                                    params.addProperty("clon", 19);

                                } catch (JsonIOException e) {
                                    e.printStackTrace();
                                }

                                RestClient restClient = new RestClient();
                                restClient.getApiService().deleteShare(params).enqueue(new Callback<JsonObject>() {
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

                            // Publishing opens PublishActivity with the point under "poi" or the
                            // event under "event". Note that the event key differs from the
                            // "evento" argument key used by this fragment.
                            if(newPoi != null){

                                Intent intent = new Intent(getActivity(), PublishActivity.class);
                                intent.putExtra("poi", newPoi);
                                startActivity(intent);
                            }

                            if(evento != null){

                                Intent intent = new Intent(getActivity(), PublishActivity.class);
                                intent.putExtra("event", evento);
                                startActivity(intent);
                            }
                        }
                    }
                })
                .show();
    }

    /**
     * Returns early on an empty address. The address must be non-null, because isEmpty is called
     * on it directly.
     */
    private void sendEmail(final String emailAddress) {
        if (emailAddress.isEmpty())
            return;

        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", emailAddress, null));
        startActivity(Intent.createChooser(emailIntent, send_email));
    }

    /**
     * Returns early on an empty number. The number must be non-null. The dial intent only
     * pre-fills the dialer and does not place the call.
     */
    private void call(final String phoneNumber) {
        if (phoneNumber.isEmpty())
            return;

        Intent i = new Intent(Intent.ACTION_DIAL);
        i.setData(Uri.parse("tel:" + phoneNumber));
        startActivity(i);
    }

    @Override
    protected int colorScoreUnselected() {
        return white;
    }

    /**
     * Uses the theme's primary color attribute and falls back to the default primary color
     * resource when the attribute is not set.
     */
    @Override
    protected int colorScoreSelected() {
        return BaseApp.getColor(getContext(), R.attr.colorPrimary, R.color.colorPrimaryDefault);
    }


    /**
     * The full text is stored in the view tag only the first time, so later toggles always restore
     * the original text rather than a cut version. The cut is computed in a one-shot layout
     * listener, because line positions exist only after layout. maxLine 0 keeps the first line. A
     * positive maxLine that the text reaches keeps that many lines. Any other value, such as -1,
     * keeps everything.
     */
    public static void makeTextViewResizable(final PoiFragment act, final TextView tv, final int maxLine, final String expandText, final boolean viewMore) {

        if (tv.getTag() == null) {
            tv.setTag(tv.getText());
        }
        ViewTreeObserver vto = tv.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                int lineEndIndex;
                String text;
                // The listener removes itself first, because the setText calls below trigger
                // another layout that would otherwise run it again.
                tv.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                if (maxLine == 0) {
                    lineEndIndex = tv.getLayout().getLineEnd(0);
                    text = tv.getText().subSequence(0, lineEndIndex - expandText.length() + 1) + " " + expandText;
                } else if (maxLine > 0 && tv.getLineCount() >= maxLine) {

                    lineEndIndex = tv.getLayout().getLineEnd(maxLine - 1);
                    // Room is made for the label before appending it. For example, with the fifth
                    // line ending at index 300 and a 9-character label, characters 0 to 291 are
                    // kept, followed by a space and the label.
                    text = tv.getText().subSequence(0, lineEndIndex - expandText.length() + 1) + " " + expandText;
                } else {
                    lineEndIndex = tv.getLayout().getLineEnd(tv.getLayout().getLineCount() - 1);
                    text = tv.getText().subSequence(0, lineEndIndex) + " " + expandText;
                }

                // Newlines become <br> so that Html.fromHtml below keeps the line breaks. Any
                // other markup in the description is also interpreted.
                String htmlStr = text.replace("\n", "<br>");

                tv.setText(htmlStr);
                // LinkMovementMethod is required for the ClickableSpan to receive taps.
                tv.setMovementMethod(LinkMovementMethod.getInstance());
                tv.setText(
                        addClickablePartTextViewResizable(act, Html.fromHtml(tv.getText().toString()), tv, lineEndIndex, expandText,
                                viewMore), TextView.BufferType.SPANNABLE);
            }
        });

    }

    /**
     * Makes the label clickable and colors the text's final label-length characters. indexOf finds
     * the first occurrence, so the span covers the earliest match of the label in the text.
     * Tapping it restores the full text from the tag and reruns the resize. Expanding uses -1 with
     * the "view less" label; collapsing uses MAX_LINES with the "view more" label.
     */
    private static SpannableStringBuilder addClickablePartTextViewResizable(final PoiFragment act, final Spanned strSpanned, final TextView tv,
                                                                            final int maxLine, final String spanableText, final boolean viewMore) {
        String str = strSpanned.toString();
        SpannableStringBuilder ssb = new SpannableStringBuilder(strSpanned);

        if (str.contains(spanableText)) {


            ssb.setSpan(new ClickableSpan() {

                @Override
                public void onClick(View widget) {

                    // Setting the same layout parameters requests a new layout, which lets the
                    // listener registered by the next makeTextViewResizable call fire.
                    tv.setLayoutParams(tv.getLayoutParams());
                    tv.setText(tv.getTag().toString(), TextView.BufferType.SPANNABLE);
                    tv.invalidate();
                    String viewLessText = act.viewLessString;
                    String viewMoreText = act.viewMoreString;

                    if (viewMore) {

                        PoiFragment.makeTextViewResizable(act, tv, -1, viewLessText, false);
                    } else {

                        PoiFragment.makeTextViewResizable(act, tv, act.MAX_LINES, viewMoreText, true);
                    }

                }
            }, str.indexOf(spanableText), str.indexOf(spanableText) + spanableText.length(), 0);

        }

        // The color span is only added when the text is longer than the label. It covers the last
        // label-length characters, which is where the label was appended.
        if(strSpanned.length() > spanableText.length())
            ssb.setSpan(new ForegroundColorSpan(act.getResources().getColor(R.color.color_primary)), strSpanned.length() - spanableText.length(), strSpanned.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return ssb;

    }

    /**
     * Sets the given text as the content shared by the share menu item.
     *
     * @param place text to share
     * @param shareThroughEmail unused
     */
    protected void setTitlePlaceForShare(String place, boolean shareThroughEmail) {

        // An empty string leaves the share intent unchanged. The text must be non-null, because
        // isEmpty is called on it.
        if (place.isEmpty())
            return;

        MenuItem shareMenuItem = menu.findItem(R.id.action_share);
        ShareActionProvider shareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(shareMenuItem);
        Intent myShareIntent = new Intent(Intent.ACTION_SEND);
        myShareIntent.setAction(Intent.ACTION_SEND);

        myShareIntent.putExtra(Intent.EXTRA_TEXT, place);
        myShareIntent.setType("text/plain");

        shareActionProvider.setShareIntent(myShareIntent);
    }

    /**
     * Loads the item's photo and video URLs into the pager. A tap on a page opens VideoActivity
     * for a video URL, or a cancelable gallery dialog starting at the tapped position for anything
     * else.
     */
    protected void setUpViewPagerPhotos(List<String> photos) {

        PhotosFragmentAdapter adapter = new PhotosFragmentAdapter(getChildFragmentManager());
        adapter.setup(photos, position -> {
            // The position comes from the adapter and indexes the same list the adapter was given.
            String currentPhotoUrl = photos.get(position);

            if (Utilities.isVideoUrl(currentPhotoUrl)) {

                Intent intent = new Intent(getActivity(), VideoActivity.class);
                intent.putExtra("url", currentPhotoUrl);
                startActivity(intent);

            } else {
                ImageGalleryDialogFragment fragment = ImageGalleryDialogFragment.newInstance();
                fragment.setup(photos, position);
                fragment.setCancelable(true);
                fragment.show(getActivity().getSupportFragmentManager(), fragment.getClass().getSimpleName());
            }
        });
        vp_photos.setAdapter(null);
        vp_photos.setAdapter(adapter);
    }

    /**
     * Six icons are first reset, and then the first score icons are tinted as selected. For
     * example, score 3 selects icons 0 to 2. A score of zero or less selects none, and six or more
     * selects all.
     */
    protected void setScore(int score) {
        tintUnselected(iv_score_0);
        tintUnselected(iv_score_1);
        tintUnselected(iv_score_2);
        tintUnselected(iv_score_3);
        tintUnselected(iv_score_4);
        tintUnselected(iv_score_5);

        if (score >= 1) tintSelected(iv_score_0);
        if (score >= 2) tintSelected(iv_score_1);
        if (score >= 3) tintSelected(iv_score_2);
        if (score >= 4) tintSelected(iv_score_3);
        if (score >= 5) tintSelected(iv_score_4);
        if (score >= 6) tintSelected(iv_score_5);
    }

    /**
     * SRC_ATOP recolors only the icon's drawn pixels, so the shape is kept while the color
     * changes.
     */
    private void tintUnselected(ImageView imageView) {
        imageView.setColorFilter(colorScoreUnselected(), PorterDuff.Mode.SRC_ATOP);
    }

    private void tintSelected(ImageView imageView) {
        imageView.setColorFilter(colorScoreSelected(), PorterDuff.Mode.SRC_ATOP);
    }
}
