/*
 * Shows another user's profile: name, description, photo and follower count come from the NewUser
 * passed in the "user" intent extra, and one RecyclerView switches between that user's news feed
 * and their statistics. On creation it requests the first news page. getNews then starts
 * getUserStadistics in every path except a body that parses to null, and that call's callback
 * dismisses the progress indicator getNews opened. Both tab buttons share one adapter field, so
 * nulling it before refreshDataNews or refreshDataStadistics makes those methods build a fresh
 * adapter of the right kind. News taps, the toolbar report icon, the follower count and the
 * request button lead to the report, block, like, follower-list, follow-request and detail calls
 * against the REST service.
 */
package com.quamefen.quamefen.Presentation.ui.friends;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.ceylonlabs.imageviewpopup.ImagePopup;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.quamefen.quamefen.Data.ApiService;
import com.quamefen.quamefen.Data.RestClient;
import com.quamefen.quamefen.Data.UserService;
import com.quamefen.quamefen.Domain.Evento;
import com.quamefen.quamefen.Domain.New;
import com.quamefen.quamefen.Domain.NewUser;
import com.quamefen.quamefen.Domain.NewUsersArray;
import com.quamefen.quamefen.Domain.NewsResponse;
import com.quamefen.quamefen.Domain.Punto;
import com.quamefen.quamefen.Domain.Ruta;
import com.quamefen.quamefen.Domain.TypePlace;
import com.quamefen.quamefen.Domain.UserStadistics;
import com.quamefen.quamefen.Domain.Viaje;
import com.quamefen.quamefen.Presentation.ui.dashboard.ItemClickListener;
import com.quamefen.quamefen.Presentation.ui.home.NewItemClickListener;
import com.quamefen.quamefen.Presentation.ui.home.NewsAdapter;
import com.quamefen.quamefen.Presentation.ui.home.NewsPaginationListener;
import com.quamefen.quamefen.Presentation.ui.news.NewDetailActivity;
import com.quamefen.quamefen.Presentation.ui.poi.PoiFragment;
import com.quamefen.quamefen.Presentation.ui.profile.StadisticsDetailActivity;
import com.quamefen.quamefen.Presentation.ui.profile.UserStadisticsAdapter;
import com.quamefen.quamefen.Presentation.ui.route.RouteFragment;
import com.quamefen.quamefen.Presentation.ui.route.RouteMapFragment;
import com.quamefen.quamefen.Presentation.ui.travel.TravelActivity;
import com.quamefen.quamefen.Presentation.ui.utilities.BaseActivity;
import com.quamefen.quamefen.Presentation.ui.utilities.MyConfig;
import com.quamefen.quamefen.Presentation.ui.video.VideoActivity;
import com.quamefen.quamefen.R;
import com.squareup.picasso.Picasso;

import java.lang.reflect.Type;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Every request callback relies on showProgress, dismissProgress, showAlertDialog and
 * addDetailFragment, which are inherited rather than declared here.
 */
public class FriendDetailActivity extends BaseActivity {
    /**
     * Single adapter slot shared by the news and statistics tabs. Null tells refreshDataNews or
     * refreshDataStadistics to build a new adapter; a non-null value makes them only call
     * notifyDataSetChanged.
     */
    private RecyclerView.Adapter mAdapter;
    /**
     * Statistics for the viewed user, replaced by each successful getUserStadistics call; stays
     * null until one arrives unless the statistics tab first puts an empty list here.
     */
    private ArrayList<UserStadistics> mStadistics;
    /**
     * Loaded news for the viewed user. Null means no page has arrived yet: getNews then sends "0"
     * as the last-item id, and its callback treats the next non-empty page as the first one,
     * building the layout and adapter.
     */
    private ArrayList<New> mNews;
    /**
     * Kept so the news tab can reinstate its one-column grid, which the pagination listener is
     * bound to, after the statistics tab installed its own layout manager.
     */
    private GridLayoutManager mLayoutManager_news;

    /**
     * The profile being viewed, read from the "user" extra. Most requests in this class call getId
     * on it directly.
     */
    private NewUser friend;

    private RecyclerView rv_values;
    private TextView name_tv;
    private TextView description_tv;
    private TextView noticias_tv;
    private TextView estadisticas_tv;
    private ImageView user_iv;
    private TextView request_friend_tv;
    private TextView followers_tv;


    /**
     * Next page index for scroll pagination. It starts at 1 because onCreate loads offset 0
     * itself, and loadMoreItems multiplies it by PAGE_RESULTS_NEWS to get the next offset.
     */
    private int currentPageNews = 1;
    /**
     * Set when a news response has no items; the pagination listener reads it through isLastPage
     * to stop requesting more.
     */
    private boolean isLastPageNews = false;
    private int totalPageNews = 10;
    /**
     * True from loadMoreItems until the news callback runs, so the listener does not start a
     * second load while one is pending.
     */
    private boolean isLoadingNews = false;
    /**
     * Page size used for offsets and handed to the pagination listener. Every parsed news response
     * overwrites it with the server's results count.
     */
    private int PAGE_RESULTS_NEWS = 25;
    /**
     * When it receives a broadcast, it discards the loaded news and reloads from offset 0,
     * repeating the steps at the end of onCreate.
     */
    public BroadcastReceiver receiver;
    private Toolbar toolbar;


    /**
     * Opens the action chooser for the toolbar report icon. Index 0 reports the user and 1 blocks
     * them; index 2 (cancel) matches no case, so tapping it only closes the dialog.
     */
    private void reportUser() {
        AlertDialog.Builder builder = new AlertDialog.Builder((this), R.style.AlertDialogCustom);
        builder.setTitle(getResources().getString(R.string.queQuieresHacer));


        final CharSequence[] items = {
                getResources().getString(R.string.denunciarContenido),
                getResources().getString(R.string.bloquearUsuario),
                getResources().getString(R.string.cancel)};
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        reportContent();
                        break;
                    case 1:
                        blockUser();
                        break;
                }
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Reports the viewed user. It sends the signed-in user's id, the reported user's id, a fixed
     * publication id of "0" and the device language. Only failures are visible: an error body's
     * "message" or the exception text appears in an alert, while success just dismisses the
     * progress indicator.
     */
    public void reportContent() {
        String language = Locale.getDefault().getLanguage();


        NewUser user = UserService.getNewUser(this);

        JsonObject json_params = new JsonObject();
        try {
            json_params.addProperty("idusuario",user.getId());
            json_params.addProperty("idpublicacion","0");
            json_params.addProperty("idusuariodenunciado",friend.getId());
            json_params.addProperty("lang", language);
            json_params.addProperty("idclon", "19");
        } catch (JsonIOException e) {
            e.printStackTrace();
        }

        showProgress();

        RestClient client = new RestClient();
        ApiService service = client.getApiService();

        Call<JsonObject> call = service.sendReport(json_params);

        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                dismissProgress();

                // Retrofit leaves body null for an unsuccessful status, so the server's
                // explanation is read from errorBody instead.
                if (response.body() ==null){
                    try {
                        // If the error body is not JSON or lacks "message", the exception is only
                        // printed and no alert appears.
                        showAlertDialog(new JSONObject(response.errorBody().string()).getString("message"));
                    } catch (JSONException | IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                dismissProgress();
                Log.e("onFailure", t.toString());
                showAlertDialog(t.toString());
            }
        });
    }

    /**
     * Blocks the viewed user for the signed-in user, with the same request flow and error handling
     * as reportContent. The target goes under "idusuariodestino", and the fixed value goes under
     * "clon" rather than "idclon".
     */
    public void blockUser() {
        String language = Locale.getDefault().getLanguage();


        NewUser user = UserService.getNewUser(this);

        JsonObject json_params = new JsonObject();
        try {
            json_params.addProperty("idusuario",user.getId());
            json_params.addProperty("idusuariodestino",friend.getId());
            json_params.addProperty("lang", language);
            json_params.addProperty("clon", "19");
        } catch (JsonIOException e) {
            e.printStackTrace();
        }

        showProgress();

        RestClient client = new RestClient();
        ApiService service = client.getApiService();

        Call<JsonObject> call = service.blockUser(json_params);

        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                dismissProgress();

                if (response.body() ==null){
                    try {
                        showAlertDialog(new JSONObject(response.errorBody().string()).getString("message"));
                    } catch (JSONException | IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                dismissProgress();
                Log.e("onFailure", t.toString());
                showAlertDialog(t.toString());
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friend_detail);

        // getSerializableExtra returns null when the extra is absent; the header block further
        // down is filled only when a profile is present.
        friend = (NewUser)getIntent().getSerializableExtra("user");

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Custom display mode replaces the default title with custom_toolbar. This screen does not
        // use the location, friends and SOS icons, so they are hidden and only the report icon is
        // shown.
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.custom_toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        View location_iv = toolbar.findViewById(R.id.location_filter_iv);
        location_iv.setVisibility(View.GONE);
        View friends_iv = toolbar.findViewById(R.id.friends_filter_iv);
        friends_iv.setVisibility(View.GONE);
        View sos_iv = toolbar.findViewById(R.id.sos_iv);
        sos_iv.setVisibility(View.GONE);
        View report_iv = toolbar.findViewById(R.id.report_iv);
        report_iv.setVisibility(View.VISIBLE);

        report_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reportUser();
            }
        });

        mNews = new ArrayList<>();


        rv_values = (RecyclerView) findViewById(R.id.rv_values);
        name_tv = (TextView)findViewById(R.id.name_tv);
        description_tv = (TextView)findViewById(R.id.description_tv);
        noticias_tv = (TextView)findViewById(R.id.noticias_tv);
        estadisticas_tv = (TextView)findViewById(R.id.estadisticas_tv);
        user_iv = (ImageView)findViewById(R.id.user_iv);
        request_friend_tv = (TextView)findViewById(R.id.request_friend_tv);
        followers_tv = (TextView)findViewById(R.id.followers_tv);
        followers_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getUserFollowers();
            }
        });



        // The news tab starts highlighted to match the news load started at the end of onCreate.
        noticias_tv.setBackground(getResources().getDrawable(R.drawable.bg_button_selected));
        noticias_tv.setTextColor(getResources().getColor(R.color.color_button_selected_title));
        estadisticas_tv.setBackground(getResources().getDrawable(R.drawable.bg_button));
        estadisticas_tv.setTextColor(getResources().getColor(R.color.color_button_title));

        // With sports options off, both tab buttons disappear and the list can only show news.
        if(!MyConfig.showSportsOptions()){
            noticias_tv.setVisibility(View.GONE);
            estadisticas_tv.setVisibility(View.GONE);
        }

        noticias_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                noticias_tv.setBackground(getResources().getDrawable(R.drawable.bg_button_selected));
                noticias_tv.setTextColor(getResources().getColor(R.color.color_button_selected_title));
                estadisticas_tv.setBackground(getResources().getDrawable(R.drawable.bg_button));
                estadisticas_tv.setTextColor(getResources().getColor(R.color.color_button_title));

                // Dropping the adapter forces refreshDataNews to build a NewsAdapter in place of
                // any statistics adapter. The saved news layout manager is restored first when one
                // exists.
                mAdapter = null;
                if (mLayoutManager_news != null)
                    rv_values.setLayoutManager(mLayoutManager_news);
                // Gives the new adapter a list to bind when no news page has loaded yet.
                if (mNews == null){
                    mNews = new ArrayList<>();
                }

                refreshDataNews();
            }
        });
        estadisticas_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                estadisticas_tv.setBackground(getResources().getDrawable(R.drawable.bg_button_selected));
                estadisticas_tv.setTextColor(getResources().getColor(R.color.color_button_selected_title));
                noticias_tv.setBackground(getResources().getDrawable(R.drawable.bg_button));
                noticias_tv.setTextColor(getResources().getColor(R.color.color_button_title));

                // Same reset for the statistics tab. An empty list is used while statistics have
                // not arrived, and refreshDataStadistics installs its own layout manager.
                mAdapter = null;
                if (mStadistics==null){
                    mStadistics = new ArrayList<>();
                }
                refreshDataStadistics();
            }
        });
        request_friend_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendRequest(friend);
            }
        });

        if(friend!=null){
            name_tv.setText(friend.getNombre()+" "+friend.getApellidos());
            description_tv.setText(friend.getDescripcion());

            // A null or empty image URL shows the bundled empty_img placeholder through Picasso;
            // any other value is loaded with Glide.
            if (friend.getImagen()!=null){
                if (!friend.getImagen().equals("")) {
                    Glide.with(this).load(friend.getImagen()).into(user_iv);
                } else {
                    Picasso.with(this)
                            .load(R.drawable.empty_img)
                            .centerInside()
                            .fit()
                            .into(user_iv);
                }
            } else {
                Picasso.with(this)
                        .load(R.drawable.empty_img)
                        .centerInside()
                        .fit()
                        .into(user_iv);
            }

            // The followers text is set only when a count is present; otherwise the layout's own
            // text stays.
            if ( friend.getFollowers() != null) {
                String followers_string = getResources().getString(R.string.followers);
                followers_tv.setText(friend.getFollowers() +" "+followers_string);
            }

            user_iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The full-screen popup opens only for a real image URL, so tapping the
                    // placeholder does nothing.
                    if (friend.getImagen() != null && !friend.getImagen().equals("")){
                        List<String> listImage = Arrays.asList(friend.getImagen());

                        ImagePopup imagePopup = new ImagePopup(FriendDetailActivity.this);
                        imagePopup.setBackgroundColor(Color.BLACK);
                        imagePopup.setFullScreen(true);
                        imagePopup.initiatePopupWithGlide(friend.getImagen());
                        imagePopup.viewPopup();
                    }
                }
            });
        }


        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mNews = null;
                currentPageNews = 1;
                getNews(0);
            }
        };

        // Nulling mNews here, after the empty list created above, is what sends the getNews
        // callback into its first-page branch to set up layout, pagination and adapter. Offset 0
        // requests the first page.
        mNews = null;
        currentPageNews = 1;
        getNews(0);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_dashboard, menu);
        menu.findItem(R.id.action_home).setVisible(false);
        menu.findItem(R.id.action_call).setVisible(false);
        menu.findItem(R.id.action_chat).setVisible(false);
        menu.findItem(R.id.action_edit).setVisible(false);
        menu.findItem(R.id.action_delete).setVisible(false);

        return true;
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /**
     * Fetches the viewed user's followers, passing the signed-in user's id and language. A
     * non-empty list is wrapped in NewUsersArray, stored through UserService.setFollowersToShow,
     * and FollowersListActivity is started without extras. An empty list, a null body or a failure
     * only dismisses the progress indicator.
     */
    public void getUserFollowers(){

        String language = Locale.getDefault().getLanguage();

        NewUser user = UserService.getNewUser(this);

        RestClient client = new RestClient();
        ApiService service = client.getApiService();

        Call<JsonArray> call = service.getUserFollowers(friend.getId(), user.getId(), language, 19);

        showProgress();

        call.enqueue(new Callback<JsonArray>() {
            @Override
            public void onResponse(Call<JsonArray> call, Response<JsonArray> response) {
                dismissProgress();

                if (response.body() == null)
                    return;

                String jsonResult = response.body().toString();

                Type listType = new TypeToken<List<NewUser>>() {}.getType();
                ArrayList<NewUser> mUsers = new Gson().fromJson(jsonResult, listType);

                if (mUsers!=null && mUsers.size() > 0) {
                    Intent followers_intent = new Intent(FriendDetailActivity.this, FollowersListActivity.class);
                    NewUsersArray newUsersArray = new NewUsersArray(mUsers);
                    UserService.setFollowersToShow(FriendDetailActivity.this,newUsersArray);
                    startActivity(followers_intent);
                }
            }
            @Override
            public void onFailure(Call<JsonArray> call, Throwable t) {
                dismissProgress();
            }
        });

    }


    /**
     * Requests one page of the viewed user's news. The parameter is a result offset and shadows
     * the currentPageNews field, and the id of the last loaded item goes with it. Example: with 25
     * results per page, the first scroll load calls getNews(25) with the 25th item's id. The
     * progress shown here is dismissed by getUserStadistics, which the callback starts.
     */
    public void getNews(int currentPageNews) {

        String idNoticia = "0";
        if (mNews!=null && mNews.size()>0){
            New last_new = mNews.get(mNews.size()-1);
            idNoticia = last_new.getId();
        }

        NewUser user = UserService.getNewUser(this);

        RestClient client = new RestClient();
        ApiService service = client.getApiService();

        Call<JsonObject> call = service.getUserNews(currentPageNews, idNoticia, friend.getId(), user.getId(), 19);

        showProgress();

        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                isLoadingNews = false;

                // Even with no body the statistics request runs, because its callback is what
                // dismisses the progress indicator.
                if (response.body() == null) {
                    getUserStadistics();
                    return;
                }

                String jsonResult = response.body().toString();

                Type listType = new TypeToken<NewsResponse>() {}.getType();
                NewsResponse mNewsResponse = new Gson().fromJson(jsonResult, listType);

                if (mNewsResponse==null)
                    return;
                ArrayList<New> news = mNewsResponse.getNews();

                // Offsets computed later in loadMoreItems use this updated value. The pagination
                // listener keeps the value it was constructed with.
                PAGE_RESULTS_NEWS = mNewsResponse.getResults();
                // An empty or missing item list marks the end of the feed.
                if (news == null || news.size() == 0)
                    isLastPageNews = true;
                if (news!=null && news.size() > 0) {
                    // First page: the list becomes the adapter data and the last-page flag is
                    // cleared. A fresh one-column grid with its pagination listener is installed
                    // before the adapter is built.
                    if (mNews == null) {
                        mNews = news;
                        isLastPageNews = false;
                        mAdapter = null;
                        mLayoutManager_news = new GridLayoutManager(FriendDetailActivity.this, 1);
                        rv_values.setLayoutManager(mLayoutManager_news);
                        setupPaginationNews(mLayoutManager_news);
                        refreshDataNews();
                    } else {
                        // Later pages are appended, skipping any item mNews already contains by
                        // New.equals, so items repeated across pages are not shown twice.
                        for (New n : news) {
                            if (!mNews.contains(n))
                                mNews.add(n);
                        }
                        mAdapter.notifyDataSetChanged();
                    }
                }
                getUserStadistics();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // Clearing the flag on failure lets the pagination listener try again on the next
                // scroll.
                isLoadingNews = false;
                getUserStadistics();
                Log.e("onFailure", t.toString());
            }
        });
    }

    /**
     * Attaches the scroll listener that loads further news pages. Example: with PAGE_RESULTS_NEWS
     * 25 and currentPageNews 1, loadMoreItems marks loading, requests offset 25 and moves to page
     * 2, so the next call asks for offset 50. The cast throws ClassCastException for any layout
     * manager that is not a GridLayoutManager.
     */
    public void setupPaginationNews(RecyclerView.LayoutManager layoutManager) {
        GridLayoutManager linearLayoutManager = (GridLayoutManager)layoutManager;
        rv_values.addOnScrollListener(new NewsPaginationListener(linearLayoutManager, PAGE_RESULTS_NEWS) {
            @Override
            protected void loadMoreItems() {
                isLoadingNews = true;
                getNews(currentPageNews*PAGE_RESULTS_NEWS);
                currentPageNews += 1;
            }

            @Override
            public boolean isLastPage() {
                return isLastPageNews;
            }

            @Override
            public boolean isLoading() {
                return isLoadingNews;
            }
        });
    }

    /**
     * Fetches the viewed user's statistics in the device language and stores them in mStadistics
     * without touching the adapter, so they appear the next time the statistics tab builds its
     * list. Every path ends by dismissing the progress indicator, which also closes the one
     * getNews opened.
     */
    public void getUserStadistics() {

        String language = Locale.getDefault().getLanguage();

        RestClient client = new RestClient();
        ApiService service = client.getApiService();

        Call<JsonArray> call = service.getUserStadistics(friend.getId(), language, 19);

        call.enqueue(new Callback<JsonArray>() {
            @Override
            public void onResponse(Call<JsonArray> call, Response<JsonArray> response) {

                if (response.body() == null) {
                    dismissProgress();
                    return;
                }

                String jsonResult = response.body().toString();

                Type listType = new TypeToken<ArrayList<UserStadistics>>() {}.getType();
                ArrayList<UserStadistics> stadistics = new Gson().fromJson(jsonResult, listType);

                if (stadistics!=null)
                    mStadistics = stadistics;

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
     * Builds a NewsAdapter over mNews on the first call after a reset, or just notifies the
     * existing adapter. The click handler checks flags in a fixed order (video, share, friends
     * view, interaction option) and only then opens the item, so an earlier flag wins when several
     * are set.
     */
    public void refreshDataNews() {
        if (rv_values==null)
            return;
        if (this.mAdapter == null) {

            mAdapter = new NewsAdapter(false, this, mNews, new NewItemClickListener() {
                @Override
                public void onItemClick(View v, int position, New.Interaccion option, boolean share, boolean isShowingFriends, boolean isShowUser, boolean isShowingComment, boolean isVideo, boolean isNews) {
                    New mNew = mNews.get(position);
                    if (isVideo){
                        Intent intent = new Intent((FriendDetailActivity.this), VideoActivity.class);
                        intent.putExtra("url", mNew.getImagen());
                        startActivity(intent);
                        return;
                    }

                    if (share) {
                        shareItem(mNew);
                        return;
                    }

                    if (isShowingFriends) {
                        return;
                    }

                    if (option!=null){
                        sendAction(option,mNew);
                        return;
                    }

                    // Items default to the fixed value 19 unless they carry their own non-empty
                    // idclon. A non-numeric idclon makes Integer.valueOf throw
                    // NumberFormatException.
                    int clon = 19;
                    if (mNew.getIdclon() != null && !mNew.getIdclon().equals(""))
                        clon = Integer.valueOf(mNew.getIdclon());

                    // Routes need their full detail fetched first; every other type opens
                    // NewDetailActivity with only the news item.
                    if (mNew.getType().equals("ruta")){
                        NewUser user = UserService.getNewUser(FriendDetailActivity.this);
                        String language = Locale.getDefault().getLanguage();
                        RestClient client = new RestClient();
                        ApiService service = client.getApiService();
                        Call<JsonArray> call = service.getRouteDetail(language, mNew.getIdItem(), user.getId(),clon);
                        showProgress();

                        call.enqueue(new Callback<JsonArray>() {
                            @Override
                            public void onResponse(Call<JsonArray> call, Response<JsonArray> response) {

                                if (response.body() == null) {
                                    dismissProgress();
                                    return;
                                }

                                String jsonResult = response.body().toString();

                                Type listType = new TypeToken<List<Ruta>>() {}.getType();
                                ArrayList<Ruta> mRoutes = new Gson().fromJson(jsonResult, listType);

                                // Only the first route in the response is used and it is saved
                                // through UserService.setRouteForView. It opens in
                                // NewDetailActivity when the tap came from the comment area or the
                                // item is not flagged as news; otherwise it appears as a
                                // RouteMapFragment with route and item in its arguments.
                                if (mRoutes!=null && mRoutes.size() > 0) {
                                    Ruta route = mRoutes.get(0);
                                    Bundle bundle = new Bundle();
                                    bundle.putSerializable("route", route);
                                    bundle.putSerializable("new", mNew);
                                    UserService.setRouteForView(FriendDetailActivity.this, route);
                                    if (isShowingComment || !isNews) {
                                        Intent intent = new Intent((FriendDetailActivity.this), NewDetailActivity.class);
                                        intent.putExtra("new", mNew);
                                        intent.putExtra("route",route);
                                        startActivity(intent);
                                    } else {
                                        RouteMapFragment routeFragment = new RouteMapFragment();
                                        routeFragment.setArguments(bundle);
                                        addDetailFragment(routeFragment);
                                    }
                                }
                                // Dismissed after the branch so that an empty route list still
                                // clears the indicator.
                                dismissProgress();
                            }
                            @Override
                            public void onFailure(Call<JsonArray> call, Throwable t) {
                                dismissProgress();
                                Log.e("onFailure", t.toString());
                            }
                        });
                    } else {
                        Intent intent = new Intent((FriendDetailActivity.this), NewDetailActivity.class);
                        intent.putExtra("new", mNew);
                        startActivity(intent);
                    }
                }
            });
            // Fixed size tells the RecyclerView that its own dimensions do not depend on adapter
            // content, so item changes do not trigger a relayout of the view itself.
            rv_values.setHasFixedSize(true);
            rv_values.setAdapter(this.mAdapter);
        } else {
            this.mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Builds a UserStadisticsAdapter with its own one-column layout manager when the slot is
     * empty, or notifies the current one. mLayoutManager_news is left untouched so the news tab
     * can restore it.
     */
    public void refreshDataStadistics() {
        if (rv_values==null)
            return;

        if (mAdapter==null) {
            GridLayoutManager mLayoutManager = new GridLayoutManager(this, 1);
            rv_values.setLayoutManager(mLayoutManager);
            mAdapter = new UserStadisticsAdapter(FriendDetailActivity.this, mStadistics, true, new ItemClickListener() {
                @Override
                public void onItemClick(View v, int pos) {
                    Intent stadistics_intent = new Intent(FriendDetailActivity.this, StadisticsDetailActivity.class);
                    // StadisticsDetailActivity receives a 1-based option, so the first row sends
                    // 1, together with the viewed profile and that row's image.
                    stadistics_intent.putExtra("optionSelected", pos+1);
                    stadistics_intent.putExtra("friend", friend);
                    stadistics_intent.putExtra("image", mStadistics.get(pos).getImage());
                    startActivity(stadistics_intent);

                }
            });
            rv_values.setHasFixedSize(true);
            rv_values.setAdapter(mAdapter);


        } else {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Loads a point by item id for the signed-in user and shows it in a PoiFragment, tagged with
     * TypePlace.poi's ordinal under key "1" and stored under "poi". A null body or a failure only
     * dismisses the progress indicator.
     */
    public void getPoint(String idItem, int idclon) {
        SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(this);
        Gson gson = new Gson();

        String language = Locale.getDefault().getLanguage();
        NewUser user = UserService.getNewUser(this);

        RestClient client = new RestClient();
        ApiService service = client.getApiService();
        Call<JsonObject> call = service.getPoint(language, idItem, user.getId(), "0","0",idclon);

        showProgress();

        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                if (response.body() == null) {
                    dismissProgress();
                    return;
                }
                String jsonResult = response.body().toString();

                Type listType = new TypeToken<Punto>() {}.getType();
                Punto mPoint = new Gson().fromJson(jsonResult, listType);

                Bundle bundle = new Bundle();
                bundle.putInt("1", TypePlace.poi.ordinal());
                bundle.putSerializable("poi", mPoint);
                PoiFragment detailPoiFragment =new PoiFragment();
                detailPoiFragment.setArguments(bundle);

                addDetailFragment(detailPoiFragment);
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
     * Loads a trip by item id and opens TravelActivity with it under the "viaje" extra. A null
     * body or a failure only dismisses the progress indicator.
     */
    public void getTravel(String idItem, int idclon) {
        NewUser user = UserService.getNewUser(this);
        String language = Locale.getDefault().getLanguage();
        RestClient client = new RestClient();
        ApiService service = client.getApiService();
        Call<JsonObject> call = service.getTravel(language, idItem, user.getId(), "0","0",idclon);

        showProgress();

        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                if (response.body() == null) {
                    dismissProgress();
                    return;
                }
                String jsonResult = response.body().toString();
                Type listType = new TypeToken<Viaje>() {}.getType();
                Viaje result = new Gson().fromJson(jsonResult, listType);

                Intent intent = new Intent(FriendDetailActivity.this, TravelActivity.class);
                intent.putExtra("viaje",result);
                startActivity(intent);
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
     * Loads an event and shows it in a PoiFragment tagged with TypePlace.route's ordinal under key
     * "1", with the event stored under "evento" in place of a point.
     */
    public void getEvent(String idItem, int idclon) {

        String language = Locale.getDefault().getLanguage();
        NewUser user = UserService.getNewUser(this);
        RestClient client = new RestClient();

        ApiService service = client.getApiService();
        Call<JsonObject> call = service.getEvent(language, idItem, "0","0",idclon);

        showProgress();

        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                if (response.body() == null) {
                    dismissProgress();
                    return;
                }
                String jsonResult = response.body().toString();

                Type listType = new TypeToken<Evento>() {}.getType();
                Evento mEvent = new Gson().fromJson(jsonResult, listType);

                Bundle bundle = new Bundle();
                bundle.putInt("1", TypePlace.route.ordinal());
                bundle.putSerializable("evento", mEvent);
                PoiFragment detailPoiFragment =new PoiFragment();
                detailPoiFragment.setArguments(bundle);

                addDetailFragment(detailPoiFragment);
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
     * Reached from the share flag, but it shows the same report/block choice as reportUser without
     * a cancel entry. Both entries act on the viewed profile rather than on the tapped item.
     */
    public void shareItem(New n) {

        int index = MyConfig.getClon();
        String clon = "" + index;
        String id;
        String idclon = n.getIdclon();

        // The id chosen here is the item id for ruta, punto and evento entries and the news
        // entry's own id for comentario and viaje entries; any other type leaves it unassigned.
        if(n.getType().equals("ruta")) {
            id = n.getIdItem();
        } else if(n.getType().equals("punto")) {
            id = n.getIdItem();
        } else if(n.getType().equals("evento")) {
            id = n.getIdItem();
        } else if(n.getType().equals("comentario")) {
            id = n.getId();
        } else if(n.getType().equals("viaje")) {
            id = n.getId();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder((FriendDetailActivity.this), R.style.AlertDialogCustom);
        builder.setTitle(getResources().getString(R.string.queQuieresHacer));


        final CharSequence[] items = {
                getResources().getString(R.string.denunciarContenido),
                getResources().getString(R.string.bloquearUsuario)};
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        reportContent();
                        break;
                    case 1:
                        blockUser();
                        break;
                }
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Sends a like or unlike for a news item. The item's type decides which single id field is
     * filled, and the others stay empty strings; comentario entries send their news id under
     * "idmuro". accion is 1 for like, 2 for unlike and 0 for any other option. Example: liking a
     * "punto" item sends idpunto set to its item id, accion 1 and the item's own idclon as clon.
     */
    public void sendAction(New.Interaccion option, New n){

        NewUser user = UserService.getNewUser(this);

        String idruta = "";
        String idpunto = "";
        String idevento = "";
        String idviaje = "";
        String idcomentario = "";

        if(n.getType().equals("ruta")) {
            idruta = n.getIdItem();
        } else if(n.getType().equals("punto")) {
            idpunto = n.getIdItem();
        } else if(n.getType().equals("evento")) {
            idevento = n.getIdItem();
        } else if(n.getType().equals("viaje")) {
            idviaje = n.getIdItem();
        } else if(n.getType().equals("comentario")) {
            idcomentario = n.getId();
        }

        int accion = 0;
        if (option == New.Interaccion.like) {
            accion = 1;
        } else if (option == New.Interaccion.unlike) {
            accion = 2;
        }

        String language = Locale.getDefault().getLanguage();
        JsonObject json_params = new JsonObject();
        try {
            json_params.addProperty("idUser",user.getId());
            json_params.addProperty("idruta",idruta);
            json_params.addProperty("idpunto",idpunto);
            json_params.addProperty("idevento",idevento);
            json_params.addProperty("idviaje",idviaje);
            json_params.addProperty("accion",accion );
            json_params.addProperty("lang", language);
            json_params.addProperty("clon", n.getIdclon());
            json_params.addProperty("idmuro", idcomentario);

        } catch (JsonIOException e) {
            e.printStackTrace();
        }
        showProgress();
        RestClient client = new RestClient();

        ApiService service = client.getApiService();

        Call<JsonObject> call = service.sendAction(json_params);

        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // Errors show the server's "message". A success only dismisses progress and does
                // not refresh the list.
                if (response.body() ==null){
                    dismissProgress();
                    try {
                        showAlertDialog(new JSONObject(response.errorBody().string()).getString("message"));
                    } catch (JSONException | IOException e) {
                        e.printStackTrace();
                    }
                    return;
                }
                dismissProgress();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                dismissProgress();
                Log.e("onFailure", t.toString());
                showAlertDialog(t.toString());
            }
        });
    }

    /**
     * Opens a RouteFragment for the given route id, with the clon number converted to a string
     * under "idclon" and the route type ordinal under "1". No request is made here.
     */
    public void getRouteDetail(String routeId, int clon) {

        Bundle bundle = new Bundle();
        bundle.putInt("1", TypePlace.route.ordinal());
        bundle.putSerializable("routeId", routeId);
        bundle.putSerializable("idclon", ""+clon);

        RouteFragment detailRouteFragment =new RouteFragment();
        detailRouteFragment.setArguments(bundle);

        addDetailFragment(detailRouteFragment);
    }

    /**
     * Opens another instance of this screen for the news item's author, using the same "user"
     * extra that onCreate reads.
     */
    private void showUser(New n) {
        NewUser friend = n.getUser();
        Intent detail_friend_intent = new Intent(this, FriendDetailActivity.class);
        detail_friend_intent.putExtra("user", friend);
        startActivity(detail_friend_intent);
    }

    /**
     * Sends a follow request from the signed-in user to partner_user, with the fixed clon sent as
     * a number. Both the error body and a successful body are read for "Message" with a capital M,
     * unlike the lowercase key the report and block calls read, and either text is shown in an
     * alert.
     */
    public void sendRequest(NewUser partner_user){
        NewUser user = UserService.getNewUser(this);

        String language = Locale.getDefault().getLanguage();
        JsonObject json_params = new JsonObject();
        try {
            json_params.addProperty("userId", user.getId());
            json_params.addProperty("partnerId", partner_user.getId());
            json_params.addProperty("lang", language);
            json_params.addProperty("clon", 19);
        } catch (JsonIOException e) {
            e.printStackTrace();
        }

        showProgress();

        RestClient client = new RestClient();
        ApiService service = client.getApiService();

        Call<JsonObject> call = service.requestFollower(json_params);

        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> callResponse) {
                if (callResponse.body() ==null){
                    dismissProgress();
                    try {
                        showAlertDialog(new JSONObject(callResponse.errorBody().string()).getString("Message"));
                    } catch (JSONException | IOException e) {
                        e.printStackTrace();
                    }
                    return;
                }

                dismissProgress();

                String jsonResult = "";
                try {
                    // A missing "Message" key throws JSONException, which is only printed, so the
                    // request ends without visible confirmation.
                    jsonResult = callResponse.body().toString();
                    JSONObject responseObj = new JSONObject(jsonResult);
                    String message = responseObj.getString("Message");
                    showAlertDialog(message);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                dismissProgress();
                Log.e("onFailure", t.toString());
                showAlertDialog(t.toString());
            }
        });

    }
}
