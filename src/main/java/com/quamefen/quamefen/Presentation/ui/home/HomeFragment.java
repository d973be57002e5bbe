/*
 * Shows the home news feed in a one-column grid and handles the actions a user can take on a post.
 * getNews fetches one page from either the all-news or the followed-users endpoint. Its callback
 * then either replaces the list and builds a fresh adapter through refreshDataNews, or appends
 * posts not yet loaded to the existing list. The tab buttons, swipe refresh, the "refreshNews"
 * receiver and the scroll pagination listener all share mNews, currentPageNews, isFilter,
 * isLoadingNews and isFirstLoad. Each restart of the feed nulls mNews and sets the page back to 1
 * before calling getNews. Item clicks from the adapter lead to sharing, reporting, blocking, like
 * or unlike, follower lists, video playback or the detail and route screens, several of them
 * through an asynchronous Retrofit call that shows and dismisses progress.
 */
package com.quamefen.quamefen.Presentation.ui.home;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.lifecycle.ViewModelProviders;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.quamefen.quamefen.Data.RestClient;
import com.quamefen.quamefen.Data.UserService;
import com.quamefen.quamefen.Domain.New;
import com.quamefen.quamefen.Domain.NewUser;
import com.quamefen.quamefen.Domain.NewUsersArray;
import com.quamefen.quamefen.Domain.NewsResponse;
import com.quamefen.quamefen.Domain.Ruta;
import com.quamefen.quamefen.Presentation.ui.MainActivity;
import com.quamefen.quamefen.Presentation.ui.friends.FollowersListActivity;
import com.quamefen.quamefen.Presentation.ui.friends.FriendDetailActivity;
import com.quamefen.quamefen.Presentation.ui.news.NewDetailActivity;
import com.quamefen.quamefen.Presentation.ui.news.PublishActivity;
import com.quamefen.quamefen.Presentation.ui.route.RouteMapFragment;
import com.quamefen.quamefen.Presentation.ui.utilities.BaseFragment;
import com.quamefen.quamefen.Presentation.ui.utilities.MyConfig;
import com.quamefen.quamefen.Presentation.ui.video.VideoActivity;
import com.quamefen.quamefen.R;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class HomeFragment extends BaseFragment {

    private HomeViewModel homeViewModel;
    /**
     * Host activity, cast in onCreateView; showUser uses it only to tint the toolbar and skips
     * that step when it is null.
     */
    private MainActivity mainActivity;

    /**
     * Created in onCreate and registered for the local "refreshNews" action only between onStart
     * and onStop; each broadcast reloads the first page of whichever feed is selected.
     */
    public BroadcastReceiver receiver;
    /**
     * Loaded posts in display order. Null means no page has been loaded since the last restart,
     * which the getNews callback reads as a signal to replace the list and build a new adapter
     * instead of appending.
     */
    private ArrayList<New> mNews;
    /**
     * Count of pages requested so far, starting at 1. loadMoreItems multiplies it by the page size
     * to get the next offset and then increments it; every feed restart sets it back to 1.
     */
    private int currentPageNews = 1;
    /**
     * Handed to the pagination listener through isLastPage.
     */
    private boolean isLastPageNews = false;
    private int totalPageNews = 10;
    /**
     * Set by loadMoreItems and cleared by both getNews callbacks, so the pagination listener's
     * isLoading reports a page request that is still in flight.
     */
    private boolean isLoadingNews = false;
    /**
     * Page size used to compute offsets. It starts at 25 and is overwritten with the server's
     * results count on every parsed response.
     */
    private int PAGE_RESULTS_NEWS = 25;
    /**
     * True for the followed-users feed and false for all news. It starts true, so the first load
     * from onCreate asks for the followed-users feed.
     */
    private boolean isFilter = true;
    /**
     * Allows at most one automatic fallback to all news when a first page comes back empty. It is
     * cleared when any load returns posts or when the fallback fires.
     */
    private boolean isFirstLoad = true;

    private RecyclerView rv_values;
    private RecyclerView.Adapter mAdapter;
    private GridLayoutManager mLayoutManager;
    private GridLayoutManager mLayoutManager_news;
    private TextView all_tv;
    private TextView follow_tv;
    private ImageView publish_tv;
    private FrameLayout marginTop_fl;
    private FrameLayout separator;
    private LinearLayout empty_ll;
    private SwipeRefreshLayout srl_values;

    /**
     * Inflates the layout and wires the two tab labels, the publish button and swipe refresh. It
     * starts no load itself, because onCreate has already started one.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        homeViewModel = ViewModelProviders.of(this).get(HomeViewModel.class);
        View root = inflater.inflate(R.layout.fragment_home, container, false);

        marginTop_fl = root.findViewById(R.id.marginTop_fl);
        separator = root.findViewById(R.id.separator);
        empty_ll = root.findViewById(R.id.empty_ll);
        // The empty-state view starts hidden and is shown only by the getNews callback. The top
        // margin shows only when MyConfig asks for it.
        empty_ll.setVisibility(View.GONE);
        marginTop_fl.setVisibility(View.GONE);
        if (MyConfig.showNewsMarginTop())marginTop_fl.setVisibility(View.VISIBLE);

        mainActivity = (MainActivity) getActivity();

        rv_values = root.findViewById(R.id.rv_values);

        all_tv = root.findViewById(R.id.all_tv);
        all_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switches only when the followed-users feed is active. Tapping the tab that is
                // already selected returns before the fonts change, so the bold font always marks
                // the feed actually loaded.
                if (isFilter) getNews(0, false);
                else return;

                Typeface typeface = ResourcesCompat.getFont(getActivity(), R.font.poppins_bold);
                all_tv.setTypeface(typeface);

                Typeface typeface2 = ResourcesCompat.getFont(getActivity(), R.font.poppins_medium);
                follow_tv.setTypeface(typeface2);
            }
        });

        follow_tv = root.findViewById(R.id.follow_tv);
        follow_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mirror of the all-news tab: it reloads only when all news is active, and a tap
                // on the selected tab returns early.
                if (!isFilter) getNews(0, true);
                else return;

                Typeface typeface = ResourcesCompat.getFont(getActivity(), R.font.poppins_bold);
                follow_tv.setTypeface(typeface);

                Typeface typeface2 = ResourcesCompat.getFont(getActivity(), R.font.poppins_medium);
                all_tv.setTypeface(typeface2);
            }
        });

        publish_tv = root.findViewById(R.id.publish_tv);
        publish_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), PublishActivity.class);
                startActivity(intent);
            }
        });

        srl_values = root.findViewById(R.id.srl_values);

        srl_values.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // Nulling the list and resetting the page makes the answer take the
                        // replace branch, so the adapter is rebuilt from page one of the current
                        // feed.
                        mNews = null;
                        currentPageNews = 1;
                        getNews(0, isFilter);
                    }
                }
        );

        return root;
    }


    /**
     * Builds the refresh receiver and starts loading the first page. Because isFilter starts true,
     * this is the followed-users feed unless the fallback later switches it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        receiver =  new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mNews = null;
                currentPageNews = 1;
                getNews(0, isFilter);
            }
        };
        mNews = null;
        currentPageNews = 1;
        getNews(0, isFilter);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the unregister in onStop, so refresh broadcasts are handled only while the
        // fragment is started.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver,new IntentFilter("refreshNews"));

    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
    }

    /**
     * Attaches a scroll listener that calls loadMoreItems when more posts are needed. The listener
     * receives PAGE_RESULTS_NEWS as it is at attach time, which is why the callback stores the
     * server's page size before calling this method.
     */
    public void setupPaginationNews(RecyclerView.LayoutManager layoutManager) {
        GridLayoutManager lm = (GridLayoutManager) layoutManager;
        rv_values.addOnScrollListener(new NewsPaginationListener(lm, PAGE_RESULTS_NEWS) {

            @Override
            protected void loadMoreItems() {
                // The flag is raised before the request so isLoading reports it at once. The
                // offset is the number of items already asked for: with a page size of 25, the
                // first scroll load asks for offset 25 and moves the page to 2, and the next asks
                // for 50.
                isLoadingNews = true;
                getNews(currentPageNews * PAGE_RESULTS_NEWS, isFilter);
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
        });
    }
    /**
     * Requests one page of news starting at offset lastId, and switches feeds when
     * isFilterByFriends differs from the current one. The user id, the id of the last loaded post,
     * the device language, the fixed 19 and the offset go to the server. The asynchronous callback
     * merges the answer into mNews.
     */
    public void getNews(final int lastId, boolean isFilterByFriends) {

        // Compared against the old value before it is overwritten. A feed switch drops the loaded
        // list and the page count, so the answer replaces the list instead of being appended to
        // posts from the other feed.
        if (isFilterByFriends != isFilter) {
            mNews = null;
            currentPageNews = 1;
        }
        isFilter = isFilterByFriends;

        NewUser user = null;

        String id = null;
        // The user id comes from the user stored by UserService.
        user = UserService.getNewUser(getActivity());
        if (user != null && user.getId() != null) id = user.getId();

        if (id == null) id = UserService.getNewUser(getActivity()).getId();

        showProgress();


        // "0" is sent when nothing is loaded yet. Otherwise the id of the last post in the list
        // goes along with the offset.
        String idnew = "0";
        if (mNews != null && mNews.size() > 0) {
            idnew = mNews.get((mNews.size() - 1)).getId();
        }

        String lang = Locale.getDefault().getLanguage();

        RestClient restClient = new RestClient();
        Call<JsonObject> call = restClient.getApiService().getNews(lang, id, idnew, 19, lastId);

        // Both endpoints take the same arguments. When filtering, only the followed-users call is
        // enqueued; the all-news call built above is never executed.
        if (isFilterByFriends) {
            call = new RestClient().getApiService().getNewsFriends(lang, id, idnew, 19, lastId);
        }

        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // Progress, the empty view, the loading flag and the refresh spinner are reset on
                // every answer, so the next scroll or swipe can start a request.
                dismissProgress();
                empty_ll.setVisibility(View.GONE);
                isLoadingNews = false;
                if (srl_values.isRefreshing()) {
                    srl_values.setRefreshing(false);
                }

                // Progress, refresh spinner and loading flag are already reset above, so an empty
                // body, unparsable JSON or an answer that comes after the screen was left just
                // leaves the current list as it is.
                if (response.body() == null || !isAdded()) return;
                String jsonOutput = response.body().toString();
                Type listType = new TypeToken<NewsResponse>() {
                }.getType();
                NewsResponse parsed = new Gson().fromJson(jsonOutput, listType);

                if (parsed == null) return;

                ArrayList<New> newMovesArray = parsed.getNews();
                // Each parsed answer overrides the page size, so later offsets in loadMoreItems
                // use the server's count rather than 25.
                PAGE_RESULTS_NEWS = parsed.getResults();
                if (newMovesArray != null) {
                    if (newMovesArray.size() > 0) {
                        // A first load with posts uses up the fallback below.
                        isFirstLoad = false;
                        // mNews is null only after a restart or a feed switch. This branch
                        // therefore builds a new layout manager, a new pagination listener and a
                        // new adapter around the received list.
                        if (mNews == null) {
                            mNews = newMovesArray;

                            // Clearing the adapter makes refreshDataNews create a new one bound to
                            // the new list, instead of notifying the old adapter, which still
                            // holds the discarded list.
                            mAdapter = null;
                            mLayoutManager_news = new GridLayoutManager(getActivity(), 1);
                            rv_values.setLayoutManager(mLayoutManager_news);

                            setupPaginationNews(mLayoutManager_news);
                            refreshDataNews();
                        } else {
                            // Appends only posts that contains does not already find in the list,
                            // so overlapping pages show each post once. The adapter holds this
                            // same list object, so a change notification is enough to show the new
                            // items.
                            for(New m : newMovesArray) {
                                if (!mNews.contains(m)) {
                                    mNews.add(m);
                                }
                            }
                            mAdapter.notifyDataSetChanged();
                        }
                    } else if (lastId == 0) {
                        // Nothing from followed users on the first load: fall back to all news
                        if (isFirstLoad) {
                            isFirstLoad = false;
                            // The fallback goes through getNews with false, which resets the list
                            // because the feed changes. The fonts are then swapped to mark the
                            // all-news tab as selected, as a tap on it would.
                            getNews(0, false);
                            Typeface typeface = ResourcesCompat.getFont(getActivity(), R.font.poppins_bold);
                            all_tv.setTypeface(typeface);

                            Typeface typeface2 = ResourcesCompat.getFont(getActivity(), R.font.poppins_medium);
                            follow_tv.setTypeface(typeface2);
                        } else {
                            // An empty first page after the first load (a refresh or a tab
                            // switch) replaces the adapter with an empty list; an empty later page
                            // leaves the list as it is. The empty-state view is shown only on the
                            // followed-users feed.
                            mNews = new ArrayList<>();
                            mAdapter = null;
                            refreshDataNews();
                            if (isFilterByFriends) empty_ll.setVisibility(View.VISIBLE);
                        }


                    }
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // A failure leaves the loaded list as it was. It only resets progress, the loading
                // flag and the spinner, and logs the error.
                dismissProgress();
                isLoadingNews = false;
                if (srl_values.isRefreshing()) {
                    srl_values.setRefreshing(false);
                }
                Log.e("onFailure", t.toString());
            }
        });
    }

    /**
     * Builds the adapter when none exists and otherwise only notifies it of changes. It returns
     * early when the RecyclerView has not been inflated yet.
     */
    public void refreshDataNews() {

        if(rv_values == null) return;

        if (mAdapter == null) {
            // The click handler indexes this captured list, which is the same object the adapter
            // shows, so positions stay valid while pages are appended. After a restart, the new
            // adapter gets its own capture of the new list.
            final ArrayList<New> adapterNews = mNews;
            mAdapter = new NewsAdapter(true, getActivity(), getChildFragmentManager(), mNews, new NewItemClickListener() {
                @Override
                public void onItemClick(View view, int position, New.Interaccion interaccion, boolean isUser, boolean showUser, boolean showFollowers, boolean showComments, boolean showVideo, boolean showRouteDetail) {
                    New _New = adapterNews.get(position);

                    // The flags are checked in a fixed order: followers, then video, then the
                    // owner menu, the user profile, like or unlike, and finally opening the post.
                    // The first one that applies handles the click.
                    if (showFollowers && _New.getUser() != null) {
                        getUserFollowers(_New.getUser());
                        return;
                    }

                    if (showVideo) {
                        Intent intent = new Intent(getActivity(), VideoActivity.class);
                        intent.putExtra("url", _New.getImagen());
                        startActivity(intent);
                        return;
                    }

                    if (isUser) {
                        shareItem(_New);
                    } else if (showUser) {
                        showUser(_New);
                    } else if (interaccion != null) {
                        sendAction(interaccion, _New);
                    } else {

                        // Clone id sent with the route request. It is 19 unless the post carries a
                        // non-empty idclon, which is then parsed as an integer.
                        int clon = 19;
                        if(_New.getIdclon() != null && !_New.getIdclon().equals(""))clon = Integer.valueOf(_New.getIdclon());

                        // Route posts need the route fetched before anything opens. Every other
                        // post type opens the detail screen with the post alone.
                        if (_New.getType().equals("ruta")) {

                            String lang = Locale.getDefault().getLanguage();
                            NewUser user = UserService.getNewUser(getActivity());

                            RestClient restClient = new RestClient();
                            Call<JsonArray> call = restClient.getApiService().getRouteDetail(lang, _New.getIdItem(), user.getId(), clon);
                            showProgress();
                            call.enqueue(new Callback<JsonArray>() {
                                @Override
                                public void onResponse(Call<JsonArray> call, Response<JsonArray> response) {
                                    if (response.body() == null) {
                                        dismissProgress();
                                        return;
                                    }
                                    String jsonOutput = response.body().toString();
                                    Type listType = new TypeToken<List<Ruta>>() {
                                    }.getType();
                                    List<Ruta> routes = new Gson().fromJson(jsonOutput, listType);

                                    if (routes != null && routes.size() > 0) {
                                        // Only the first route in the answer is used. It is saved
                                        // through UserService and also passed on in the bundle or
                                        // the intent.
                                        Ruta route = routes.get(0);

                                        Bundle mBundle = new Bundle();
                                        mBundle.putSerializable("route", route);
                                        mBundle.putSerializable("new", _New);

                                        UserService.setRouteForView(getActivity(), route);

                                        // The map fragment opens only for a route-detail click
                                        // that is not a comments click. Any other click goes to
                                        // the detail activity with both the post and the route.
                                        if (!showComments && showRouteDetail) {
                                            RouteMapFragment mfragment = new RouteMapFragment();
                                            mfragment.setArguments(mBundle);
                                            ((MainActivity) getActivity()).addFragment(mfragment);
                                        } else {
                                            Intent intent = new Intent(getActivity(), NewDetailActivity.class);
                                            intent.putExtra("new", _New);
                                            intent.putExtra("route", route);
                                            startActivity(intent);
                                        }


                                    }
                                    // Progress is dismissed after navigation, and also when the
                                    // route list is empty, in which case nothing opens.
                                    dismissProgress();
                                }

                                @Override
                                public void onFailure(Call<JsonArray> call, Throwable t) {
                                    dismissProgress();
                                    Log.e("onFailure", t.toString());
                                }
                            });
                        } else {
                            Intent intent = new Intent(getActivity(), NewDetailActivity.class);
                            intent.putExtra("new", _New);
                            startActivity(intent);
                        }
                    }
                }
            });


            rv_values.setHasFixedSize(true);
            rv_values.setAdapter(mAdapter);

        } else {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Tints the host toolbar, then opens the author's profile, passing the post's user object as
     * the "user" extra.
     */
    private void showUser(New _New) {
        if(mainActivity != null) mainActivity.tintToolbar();
        NewUser user = _New.getUser();
        Intent intent = new Intent(getActivity(), FriendDetailActivity.class);
        intent.putExtra("user", user);
        startActivity(intent);
    }

    /**
     * Opens the options menu for a post. When the post's author id equals the stored user's id,
     * the dialog offers publish or remove-share, plus edit; anyone else gets a list to report the
     * post or block its author.
     */
    public void shareItem (final New mNew){

        String idclon = MyConfig.getClon() + "";
        final String idclon2 = mNew.getIdclon();
        String idRuta = "";
        String idPunto = "";
        String idEvento = "";
        String idMuro = "";
        String idViaje = "";

        // Only the id field matching the post type is filled, and the others stay empty strings.
        // Route, point and event posts use the item id; comment and trip posts use the post id
        // itself. Any other type leaves all five empty.
        if(mNew.getType().equals("ruta")){
            idRuta = mNew.getIdItem();
        }else if(mNew.getType().equals("punto")){
            idPunto = mNew.getIdItem();
        }else if(mNew.getType().equals("evento")){
            idEvento = mNew.getIdItem();
        }else if(mNew.getType().equals("comentario")){
            idMuro = mNew.getId();
        }else if(mNew.getType().equals("viaje")){
            idViaje = mNew.getId();
        }
        final String finalIdEvento = idEvento;
        final String finalIdPunto = idPunto;
        final String finalIdRuta = idRuta;
        final String finalIdMuro = idMuro;
        final String finalIdviaje = idViaje;
        // A post counts as shared when getShared equals "1". That flag picks both the label of the
        // positive button and what the button does.
        final boolean shared = mNew.getShared().equals("1");

        int message = R.string.publicarMuro;

        if(shared) message = R.string.eliminarMuro;

        NewUser user = UserService.getNewUser(getActivity());

        if (mNew != null && mNew.getUser().getId().equals(user.getId())) {
            new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom)
                    .setTitle(getResources().getString(R.string.app_name))
                    .setMessage(R.string.queQuieresHacer)
                    .setPositiveButton(getResources().getString(message), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // Removing a share sends deleteShare with the type-specific ids and
                            // the post's own idclon as "clon". It then reloads the feed from page
                            // one when an answer arrives.
                            if(shared){
                                if (UserService.getNewUser(getActivity()) != null) {
                                    String lang = Locale.getDefault().getLanguage();
                                    NewUser _user = UserService.getNewUser(getActivity());
                                    RestClient restClient = new RestClient();
                                    JsonObject joPeticion = new JsonObject();
                                    try {
                                        joPeticion.addProperty("idUser", _user.getId());
                                        joPeticion.addProperty("idruta", finalIdRuta);
                                        joPeticion.addProperty("idpunto", finalIdPunto);
                                        joPeticion.addProperty("idevento", finalIdEvento);
                                        joPeticion.addProperty("idgrupo", "");
                                        joPeticion.addProperty("idquedada", "");
                                        joPeticion.addProperty("idviaje", finalIdviaje);
                                        joPeticion.addProperty("comentario", "");
                                        joPeticion.addProperty("idmuro", finalIdMuro);
                                        joPeticion.addProperty("lang", lang);
                                        joPeticion.addProperty("clon", idclon2);
                                    } catch (JsonIOException e) {
                                        e.printStackTrace();
                                    }
                                    Call<JsonObject> call = restClient.getApiService().deleteShare(joPeticion);
                                    call.enqueue(new Callback<JsonObject>() {
                                        @Override
                                        public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                                            // The reload runs before the body is looked at, so the
                                            // feed is refreshed even when the server answers with
                                            // an error status.
                                            mNews = null;
                                            currentPageNews = 1;
                                            getNews(0, isFilter);

                                            if (response.body() == null) {


                                            }

                                        }

                                        @Override
                                        public void onFailure(Call<JsonObject> call, Throwable t) {
                                            Log.e("onFailure", t.toString());
                                            showAlert(t.toString());
                                        }
                                    });
                                }

                            }else{
                                // A post not yet shared opens the publish screen with the post and
                                // its type-specific ids.
                                Intent intent = new Intent(getActivity(), PublishActivity.class);
                                intent.putExtra("new", mNew);
                                intent.putExtra("idPunto", finalIdPunto);
                                intent.putExtra("idRuta", finalIdRuta);
                                intent.putExtra("idEvento", finalIdEvento);
                                intent.putExtra("idMuro", finalIdMuro);
                                intent.putExtra("idviaje", finalIdviaje);
                                startActivity(intent);
                            }

                        }
                    })
                    .setNeutralButton(getResources().getString(R.string.editar), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                            // Same extras as publishing, plus "edit" set to true so the publish
                            // screen opens the post for editing.
                            Intent intent = new Intent(getActivity(), PublishActivity.class);
                            intent.putExtra("new", mNew);
                            intent.putExtra("idPunto", finalIdPunto);
                            intent.putExtra("idRuta", finalIdRuta);
                            intent.putExtra("idEvento", finalIdEvento);
                            intent.putExtra("idMuro", finalIdMuro);
                            intent.putExtra("idviaje", finalIdviaje);
                            intent.putExtra("edit", true);
                            startActivity(intent);
                        }
                    })
                    .show();
        } else {

            AlertDialog.Builder b = new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom);
            b.setTitle(getResources().getString(R.string.queQuieresHacer));
            CharSequence[] items = {getResources().getString(R.string.denunciarContenido), getResources().getString(R.string.bloquearUsuario)};
            b.setItems(items, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The item indexes follow the array above: 0 reports the post and 1 blocks its
                    // author.
                    switch (which) {
                        case 0:
                            reportContent(mNew);
                            break;
                        case 1:
                            blockUser(mNew);
                            break;
                    }

                }

            });
            AlertDialog d = b.create();
            d.show();
        }
    }

    /**
     * Does without a dialog what the owner's positive button does, with eliminar choosing between
     * removing the share and opening the publish screen. A failed delete call is ignored without
     * any message.
     */
    public void shareContent(New mNew,boolean eliminar) {

        String idclon = MyConfig.getClon() + "";
        String idclon2 = mNew.getIdclon();
        String idRuta = "";
        String idPunto = "";
        String idEvento = "";
        String idMuro = "";
        String idViaje = "";

        if(mNew.getType().equals("ruta")){
            idRuta = mNew.getIdItem();
        }else if(mNew.getType().equals("punto")){
            idPunto = mNew.getIdItem();
        }else if(mNew.getType().equals("evento")){
            idEvento = mNew.getIdItem();
        }else if(mNew.getType().equals("comentario")){
            idMuro = mNew.getId();
        }else if(mNew.getType().equals("viaje")){
            idViaje = mNew.getId();
        }

        if (eliminar) {
            if (UserService.getNewUser(getActivity()) != null) {
                String lang = Locale.getDefault().getLanguage();
                NewUser user = UserService.getNewUser(getActivity());
                RestClient restClient = new RestClient();
                JsonObject joPeticion = new JsonObject();
                try {
                    joPeticion.addProperty("idUser", user.getId());
                    joPeticion.addProperty("idruta", idRuta);
                    joPeticion.addProperty("idpunto", idPunto);
                    joPeticion.addProperty("idevento", idEvento);
                    joPeticion.addProperty("idgrupo", "");
                    joPeticion.addProperty("idquedada", "");
                    joPeticion.addProperty("idviaje", idViaje);
                    joPeticion.addProperty("comentario", "");
                    joPeticion.addProperty("idmuro", idMuro);
                    joPeticion.addProperty("lang", lang);
                    joPeticion.addProperty("clon", idclon2);
                } catch (JsonIOException e) {
                    e.printStackTrace();
                }
                Call<JsonObject> call = restClient.getApiService().deleteShare(joPeticion);
                call.enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                        mNews = null;
                        currentPageNews = 1;
                        getNews(0, isFilter);

                        if (response.body() == null) {


                        }

                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {

                    }
                });
            }
        } else {
            Intent intent = new Intent(getActivity(), PublishActivity.class);
            intent.putExtra("new", mNew);
            intent.putExtra("idPunto", idPunto);
            intent.putExtra("idRuta", idRuta);
            intent.putExtra("idEvento", idEvento);
            intent.putExtra("idMuro", idMuro);
            intent.putExtra("idviaje", idViaje);
            startActivity(intent);
        }
    }

    /**
     * Sends the post's webslug as plain text through an ACTION_SEND intent. A missing or empty
     * webslug sends an empty text.
     */
    public void shareInOtherApp(New mNew) {

        String body = "";

        if (mNew.getWebslug() != null && !mNew.getWebslug().equals("")) body = mNew.getWebslug();

        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);
        share.putExtra(Intent.EXTRA_TEXT, body);
        share.setType("text/plain");
        startActivity(share);
    }

    /**
     * Reports a post and its author to the server. No feed reload follows. An answer without a
     * body shows the server's error body text in an alert, and a failed call shows the exception
     * text.
     */
    public void reportContent(New mNew) {
        String lang = Locale.getDefault().getLanguage();

        NewUser user = UserService.getNewUser(getActivity());

        RestClient restClient = new RestClient();
        JsonObject joPeticion = new JsonObject();
        String idclon2 = mNew.getIdclon();
        try {
            joPeticion.addProperty("idusuario", user.getId());
            joPeticion.addProperty("idpublicacion", mNew.getId());
            joPeticion.addProperty("idusuariodenunciado", mNew.getUser().getId());
            joPeticion.addProperty("lang", lang);
            joPeticion.addProperty("idclon", idclon2);

        } catch (JsonIOException e) {
            e.printStackTrace();
        }
        showProgress();
        Call<JsonObject> call = restClient.getApiService().sendReport(joPeticion);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                dismissProgress();
                if (response.body() == null) {
                    try {
                        showAlert(response.errorBody().string());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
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
     * Blocks the post's author for the stored user. As with reporting, the loaded feed is left
     * unchanged, and an alert appears only for an error body or a failed call.
     */
    public void blockUser(New mNew) {
        String lang = Locale.getDefault().getLanguage();
        NewUser user = UserService.getNewUser(getActivity());

        RestClient restClient = new RestClient();
        JsonObject joPeticion = new JsonObject();
        String idclon2 = mNew.getIdclon();
        try {
            joPeticion.addProperty("idusuario", user.getId());
            joPeticion.addProperty("idusuariodestino", mNew.getUser().getId());
            joPeticion.addProperty("lang", lang);
            joPeticion.addProperty("clon", idclon2);
        } catch (JsonIOException e) {
            e.printStackTrace();
        }
        showProgress();
        Call<JsonObject> call = restClient.getApiService().blockUser(joPeticion);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                dismissProgress();
                if (response.body() == null) {
                    try {
                        showAlert(response.errorBody().string());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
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
     * Sends a like or unlike for a post with the type-specific ids. The feed is not reloaded here,
     * and only an error body or a failure produces an alert.
     */
    public void sendAction(final New.Interaccion interaccion, New mNew) {

        PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        new Gson();

        NewUser user = UserService.getNewUser(getActivity());
        int accion = 0;

        // accion is 1 for like, 2 for unlike and 0 for any other interaction value.
        if (interaccion == New.Interaccion.like) {
            accion = 1;
        } else if (interaccion == New.Interaccion.unlike) {
            accion = 2;
        }

        String idurl = "";
        String idpunto = "";
        String idevento = "";
        String idviaje = "";
        String idmuro = "";

        // Here trip posts send their item id, while shareItem uses the post id for them. Comment
        // posts still send the post id, as idmuro.
        if(mNew.getType().equals("ruta")){
            idurl = mNew.getIdItem();
        }else if(mNew.getType().equals("punto")){
            idpunto = mNew.getIdItem();
        }else if(mNew.getType().equals("evento")){
            idevento = mNew.getIdItem();
        }else if(mNew.getType().equals("viaje")){
            idviaje = mNew.getIdItem();
        }else if(mNew.getType().equals("comentario")){
            idmuro = mNew.getId();
        }

        String lang = Locale.getDefault().getLanguage();
        RestClient restClient = new RestClient();
        JsonObject joPeticion = new JsonObject();
        try {
            joPeticion.addProperty("idUser", user.getId());
            joPeticion.addProperty("idruta", idurl);
            joPeticion.addProperty("idpunto", idpunto);
            joPeticion.addProperty("idevento", idevento);
            joPeticion.addProperty("idviaje", idviaje);
            joPeticion.addProperty("accion", accion);
            joPeticion.addProperty("lang", lang);
            joPeticion.addProperty("clon", mNew.getIdclon());
            joPeticion.addProperty("idmuro", idmuro);
        } catch (JsonIOException e) {
            e.printStackTrace();
        }
        showProgress();
        Call<JsonObject> call = restClient.getApiService().sendAction(joPeticion);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                dismissProgress();
                if (response.body() == null) {
                    try {
                        showAlert(response.errorBody().string());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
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
     * Fetches the followers of the given user, sending the stored user's id, the language and the
     * fixed 19. The followers list opens only when at least one follower comes back.
     */
    public void getUserFollowers(NewUser user) {
        String lang = Locale.getDefault().getLanguage();
        NewUser _user = UserService.getNewUser(getActivity());
        RestClient restClient = new RestClient();

        Call<JsonArray> call = restClient.getApiService().getUserFollowers(user.getId(), _user.getId(), lang, 19);

        showProgress();
        call.enqueue(new Callback<JsonArray>() {
            @Override
            public void onResponse(Call<JsonArray> call, Response<JsonArray> response) {
                dismissProgress();
                if (response.body() == null) return;
                String jsonOutput = response.body().toString();
                Type listType = new TypeToken<List<NewUser>>() {
                }.getType();
                List<NewUser> users = new Gson().fromJson(jsonOutput, listType);

                if (users != null && users.size() > 0) {
                    Intent intent = new Intent(getActivity(), FollowersListActivity.class);
                    // The cast holds because Gson builds an ArrayList for a List type. The list is
                    // stored through UserService before the activity starts, since this intent
                    // carries no extras.
                    NewUsersArray newUsersArray = new NewUsersArray((ArrayList<NewUser>) users);
                    UserService.setFollowersToShow(getActivity(), newUsersArray);
                    startActivity(intent);
                }

            }

            @Override
            public void onFailure(Call<JsonArray> call, Throwable t) {
                // A failure only dismisses progress; nothing is shown or logged.
                dismissProgress();
            }
        });
    }
}
