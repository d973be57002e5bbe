/*
 * Displays one news item passed in the launching Intent under the extra "new", with an optional
 * route under "route". onCreate reads both extras and fills the toolbar, likes counter, photo
 * pager and tab pager from the item. It maps the item's type string ("ruta", "punto", "evento",
 * "viaje") to a toolbar label that stays visible only for those four types. Tapping that label
 * opens the linked item: a route goes straight to a RouteFragment, while a point, event or travel
 * is first fetched with Retrofit, parsed with Gson, then shown in a PoiFragment or in
 * TravelActivity. Each network call shows progress before it is enqueued and dismisses it in every
 * callback path.
 */
package com.quamefen.quamefen.Presentation.ui.news;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.loicteillard.easytabs.EasyTabs;
import com.quamefen.quamefen.Data.RestClient;
import com.quamefen.quamefen.Data.UserService;
import com.quamefen.quamefen.Domain.Evento;
import com.quamefen.quamefen.Domain.New;
import com.quamefen.quamefen.Domain.NewUser;
import com.quamefen.quamefen.Domain.Punto;
import com.quamefen.quamefen.Domain.Ruta;
import com.quamefen.quamefen.Domain.TypePlace;
import com.quamefen.quamefen.Domain.Viaje;
import com.quamefen.quamefen.Presentation.ui.news.viewpager.NewFragmentsAdapter;
import com.quamefen.quamefen.Presentation.ui.poi.PoiFragment;
import com.quamefen.quamefen.Presentation.ui.route.RouteFragment;
import com.quamefen.quamefen.Presentation.ui.travel.TravelActivity;
import com.quamefen.quamefen.Presentation.ui.utilities.BaseActivity;
import com.quamefen.quamefen.Presentation.ui.utilities.ImageGalleryDialogFragment;
import com.quamefen.quamefen.Presentation.ui.utilities.PhotosFragmentAdapter;
import com.quamefen.quamefen.Presentation.ui.utilities.Utilities;
import com.quamefen.quamefen.Presentation.ui.video.VideoActivity;
import com.quamefen.quamefen.R;
import com.viewpagerindicator.CirclePageIndicator;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * An activity showing the detail of a single news item.
 */
public class NewDetailActivity extends BaseActivity{

    /**
     * News item from the "new" extra, set once in onCreate and read afterwards by the pagers, the
     * label click handler and onResume.
     */
    private New mNew;
    /**
     * Route from the "route" extra, which is null when the extra is absent; it is only handed on
     * to PhotosFragmentAdapter.
     */
    private Ruta mRoute;
    private TextView showItem_tv;
    /**
     * Tab captions: tab2_tv receives the comment count and tab3_tv the likes count in
     * setupViewPagerFragments.
     */
    private TextView tab2_tv;
    private TextView tab3_tv;
    private FrameLayout play_fl;
    private Toolbar toolbar;
    private TextView likes_tv;
    private ViewPager viewpager;

    /**
     * Label inside the custom toolbar view, separate from showItem_tv in the activity layout; both
     * get the same text, but only this one is clickable and toggled in onPause and onResume.
     */
    private TextView show_item_tv;
    private ViewPager vp_photos;
    private EasyTabs easyTabs;
    private int MAX_LINES = 3;
    private CirclePageIndicator cpi_photos;
    private ImageView likes_iv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_new_detail);



        // Show the Up button in the action bar.

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(getResources().getColor(R.color.color_bg));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.custom_toolbar);
        // setDisplayOptions replaces every display flag, so the Up arrow has to be enabled again
        // after it.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The shared custom_toolbar layout carries filter and SOS icons that this screen hides.
        toolbar.findViewById(R.id.location_filter_iv).setVisibility(View.GONE);
        toolbar.findViewById(R.id.sos_iv).setVisibility(View.GONE);
        toolbar.findViewById(R.id.friends_filter_iv).setVisibility(View.GONE);
        show_item_tv = (TextView) toolbar.findViewById(R.id.show_item_tv);

        // The play overlay starts hidden and is shown further down only for video items.
        play_fl = (FrameLayout) findViewById(R.id.play_fl);
        play_fl.setVisibility(View.GONE);
        showItem_tv = (TextView) findViewById(R.id.showItem_tv);
        likes_tv = (TextView) findViewById(R.id.likes_tv);
        vp_photos = (ViewPager) findViewById(R.id.vp_photos);
        cpi_photos = (CirclePageIndicator) findViewById(R.id.cpi_photos);
        likes_iv = (ImageView) findViewById(R.id.likes_iv);

        // getSerializable returns null for a missing key, so mRoute is null when no route was
        // passed.
        this.mNew = (New) getIntent().getExtras().getSerializable("new");
        this.mRoute = (Ruta) getIntent().getExtras().getSerializable("route");

        if (mNew != null) {
            ActionBar appBarLayout = getSupportActionBar();
            if (appBarLayout != null) {
                appBarLayout.setDisplayHomeAsUpEnabled(true);
                appBarLayout.setTitle(mNew.getTitulo());
            }

            this.play_fl.setVisibility(View.GONE);
            if (mNew.isVideo()) this.play_fl.setVisibility(View.VISIBLE);

            this.likes_tv.setText("Likes "+mNew.getLikes());
            // Builds the pager list with the main image first, then the extra images, skipping
            // empty entries; for example imagen "a.jpg" and imagenes ["", "b.jpg"] give ["a.jpg",
            // "b.jpg"].
            List<String> photos = new ArrayList<>();
            if (mNew.getImagen() != null && !mNew.getImagen().equals("")){
                if (mNew.getType().equals("ruta")){
                    mNew.hasPlaceholder();
                }
                photos.add(mNew.getImagen());
            }
            if (mNew.getImagenes() != null) {
                for (String img : mNew.getImagenes()){
                    if (!img.equals(""))
                        photos.add(img);
                }
            }

            this.setUpViewPagerPhotos(photos);

            // The unchecked icon is the default and is replaced only when the stored user action
            // is a like.
            likes_iv.setImageDrawable(getResources().getDrawable(R.drawable.like_unchecked));
            if (mNew.getUserAction()!= null &&
                    mNew.getUserAction() == New.Interaccion.like) {
                likes_iv.setImageDrawable(getResources().getDrawable(R.drawable.like));
            }


            // Both labels get the type's string resource; for any other type both are hidden, so
            // the label cannot be tapped.
            show_item_tv.setVisibility(View.VISIBLE);
            if (mNew.getType().equals("ruta")) {
                show_item_tv.setText(R.string.ruta);
                showItem_tv.setText(R.string.ruta);
            }
            else if (mNew.getType().equals("punto")){
                show_item_tv.setText(R.string.punto);
                showItem_tv.setText(R.string.punto);
            }
            else if (mNew.getType().equals("evento")){
                show_item_tv.setText(R.string.evento);
                showItem_tv.setText(R.string.evento);
            }
            else if (mNew.getType().equals("viaje")){
                show_item_tv.setText(R.string.viaje);
                showItem_tv.setText(R.string.viaje);
            }
            else {
                showItem_tv.setVisibility(View.GONE);
                show_item_tv.setVisibility(View.GONE);
            }
        }

        // Routes the tap by item type to the method that loads and shows the linked item.
        show_item_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Falls back to 19 when the item has no idclon; a non-numeric idclon makes
                // Integer.valueOf throw NumberFormatException inside the click.
                int idClon = 19;
                if (mNew.getIdclon() != null && !mNew.getIdclon().equals("")){
                    idClon = Integer.valueOf(mNew.getIdclon());
                }
                if (mNew.getType().equals("ruta")){
                    getRoute(mNew.getIdItem(),idClon);
                }
                else if (mNew.getType().equals("punto")){
                    getPoint(mNew.getIdItem(),idClon);
                }
                else if (mNew.getType().equals("evento")){
                    getEvent(mNew.getIdItem(),idClon);
                }
                else if (mNew.getType().equals("viaje")){
                    getTravel(mNew.getIdItem(),idClon);
                }
                else {
                    showItem();
                }
            }
        });

        tab2_tv = (TextView) findViewById(R.id.tab2_tv);
        tab3_tv = (TextView) findViewById(R.id.tab3_tv);

        // Runs after the extras are read because the tab adapter and the tab counters are built
        // from mNew.
        setupViewPagerFragments();

    }

    public void setTab2Text(String text){
        tab2_tv.setText(text);
    }

    public void setTab3Text(String text){
        tab3_tv.setText(text);
    }

    private void setupViewPagerFragments(){
        easyTabs = (EasyTabs) findViewById(R.id.easytabs);
        viewpager = (ViewPager) findViewById(R.id.viewpager);

        NewFragmentsAdapter adapter = new NewFragmentsAdapter(getSupportFragmentManager(), mNew);
        viewpager.setAdapter(adapter);
        easyTabs.setViewPager(viewpager);

        // Likes is turned into text by concatenation, for example 7 becomes "7", while the comment
        // count is passed through as a String.
        setTab3Text(mNew.getLikes()+"");
        setTab2Text(mNew.getNumComments());
    }

    /**
     * Binds the photo list to vp_photos; the click listener captures the same list, so a clicked
     * position indexes the URL that the adapter shows.
     */
    protected void setUpViewPagerPhotos(final List<String> photos) {
        PhotosFragmentAdapter mAdapter = new PhotosFragmentAdapter(getSupportFragmentManager(),mRoute, mNew);
        mAdapter.setup(photos, new PhotosFragmentAdapter.PhotoListener() {
            @Override
            public void onPhotoClickListener(int position) {
                // A video URL opens VideoActivity with the URL under "url"; any other URL opens
                // the gallery dialog at the tapped position so the user can swipe through every
                // photo.
                if (Utilities.isVideoUrl(photos.get(position))){
                    Intent intent = new Intent(NewDetailActivity.this,VideoActivity.class);
                    intent.putExtra("url",photos.get(position));
                    startActivity(intent);
                }else{
                    ImageGalleryDialogFragment imageGalleryDialogFragment = ImageGalleryDialogFragment.newInstance();
                    imageGalleryDialogFragment.setup(photos, position);
                    imageGalleryDialogFragment.setCancelable(true);
                    imageGalleryDialogFragment.show(getSupportFragmentManager(), imageGalleryDialogFragment.getClass().getSimpleName());
                }
            }
        });
        // Setting null first removes the pages of any earlier adapter before the new one is
        // attached.
        vp_photos.setAdapter(null);
        vp_photos.setAdapter(mAdapter);
        // With zero or one photo there is nothing to page through, so the indicator is hidden,
        // though it is still bound to the pager below.
        if (photos.size() <=1)
            cpi_photos.setVisibility(View.GONE);
        cpi_photos.setViewPager(vp_photos);
    }

    private void showItem(){
        if (!mNew.getType().equals("ruta") && !mNew.getType().equals("punto") && !mNew.getType().equals("evento")) {
            mNew.getType().equals("viaje");
        }
    }

    /**
     * Up simply finishes this activity and returns to whichever screen started it.
     */
    @Override
    public boolean onSupportNavigateUp() {
        this.finish();
        return true;
    }

    /**
     * The toolbar label is hidden while the activity is paused. onResume shows it again using the
     * same type mapping as onCreate.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (show_item_tv != null){
            show_item_tv.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Skipped when no item was passed, so the label stays hidden after onPause.
        if (mNew != null && show_item_tv != null) {
            show_item_tv.setVisibility(View.VISIBLE);
            if (mNew.getType().equals("ruta"))
                show_item_tv.setText(R.string.ruta);
            else if (mNew.getType().equals("punto"))
                show_item_tv.setText(R.string.punto);
            else if (mNew.getType().equals("evento"))
                show_item_tv.setText(R.string.evento);
            else if (mNew.getType().equals("viaje"))
                show_item_tv.setText(R.string.viaje);
            else {
                show_item_tv.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Needs no network call: the route id and idclon go as arguments to a new RouteFragment;
     * idclon is stored as a String, so 19 becomes "19", and key "1" holds the TypePlace ordinal.
     */
    public void getRoute(String id_route, int idClon) {
        Bundle bundle = new Bundle();
        bundle.putInt("1", TypePlace.route.ordinal());
        bundle.putSerializable("routeId", id_route);
        bundle.putSerializable("idclon", "" + idClon);

        RouteFragment mRouteFragment = new RouteFragment();
        mRouteFragment.setArguments(bundle);

        addDetailFragment(mRouteFragment);
    }

    /**
     * Requires a user id; when UserService returns no user or no id, the method returns without a
     * request or a progress indicator.
     */
    public void getPoint(String id_poi,int idClon) {
        NewUser newUser = UserService.getNewUser(this);
        String userId = null;
        if (newUser != null && newUser.getId() != null)
            userId = newUser.getId();

        if (userId == null){
            newUser = UserService.getNewUser(this);
            if (newUser != null)
                userId = newUser.getId();
        }

        if (userId == null)
            return;
        // The request language is the default locale's language code, for example "es" on a
        // Spanish device.
        String language = Locale.getDefault().getLanguage();
        RestClient mRestClient = new RestClient();
        Call<JsonObject> call = mRestClient.getApiService().getPoint(language,id_poi, userId, "0", "0",idClon);
        // Progress is shown just before enqueueing, and both onResponse and onFailure dismiss it
        // on every path.
        showProgress();
        call.enqueue(new Callback<JsonObject>() {

            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // Retrofit returns a null body for unsuccessful HTTP responses, so those end here
                // with only the progress dismissed.
                if (response.body() == null) {
                    dismissProgress();
                    return;
                }
                // The JsonObject body is serialized back to text and parsed by Gson into a Punto.
                String json = response.body().toString();
                Type type = new TypeToken<Punto>() {}.getType();
                Punto point = new Gson().fromJson(json, type);

                Bundle bundle = new Bundle();
                bundle.putInt("1", TypePlace.poi.ordinal());
                bundle.putSerializable("poi", point);

                PoiFragment poiFragment = new PoiFragment();
                poiFragment.setArguments(bundle);

                // Retrofit delivers these callbacks on the Android main thread, so the fragment
                // can be added here directly.
                NewDetailActivity.this.addDetailFragment(poiFragment);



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
     * Unlike getPoint and getTravel, this request sends no user id, so it runs even when no user
     * is stored.
     */
    public void getEvent(String id_evento, int idClon) {

        String language = Locale.getDefault().getLanguage();
        RestClient mRestClient = new RestClient();
        Call<JsonObject> call = mRestClient.getApiService().getEvent(language,id_evento, "0", "0",idClon);
        showProgress();
        call.enqueue(new Callback<JsonObject>() {

            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.body() == null) {
                    dismissProgress();
                    return;
                }
                String json = response.body().toString();
                Type type = new TypeToken<Evento>() {}.getType();
                // The parsed Evento is passed to a PoiFragment under the "evento" key instead of
                // "poi", which sets it apart from a point.
                Evento event = new Gson().fromJson(json, type);

                Bundle bundle = new Bundle();
                bundle.putInt("1", TypePlace.route.ordinal());
                bundle.putSerializable("evento", event);


                PoiFragment poiFragment = new PoiFragment();
                poiFragment.setArguments(bundle);

                NewDetailActivity.this.addDetailFragment(poiFragment);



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
     * Requires a stored user and returns early without one; the travel is shown in a separate
     * TravelActivity, not in a fragment.
     */
    public void getTravel(String id_travel, int idClon) {

        NewUser newUser = UserService.getNewUser(this);
        if (newUser == null)
            return;
        String language = Locale.getDefault().getLanguage();
        RestClient mRestClient = new RestClient();
        // The user id is passed as stored, even when it is null.
        Call<JsonObject> call = mRestClient.getApiService().getTravel(language,id_travel, newUser.getId(), "0", "0",idClon);
        showProgress();
        call.enqueue(new Callback<JsonObject>() {

            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.body() == null) {
                    dismissProgress();
                    return;
                }
                String json = response.body().toString();
                Type type = new TypeToken<Viaje>() {}.getType();
                Viaje travel = new Gson().fromJson(json, type);

                // The parsed Viaje travels to TravelActivity as the "viaje" extra.
                Intent intent = new Intent(NewDetailActivity.this, TravelActivity.class);
                intent.putExtra("viaje",travel);
                startActivity(intent);
                dismissProgress();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {

                // On network or parsing failure the progress is dismissed and the error is only
                // logged; the user stays on this screen.
                dismissProgress();
                Log.e("onFailure", t.toString());
            }
        });
    }


}
