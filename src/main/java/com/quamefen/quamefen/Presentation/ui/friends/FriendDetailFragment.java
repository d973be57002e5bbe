/*
 * Shows a friend's profile (name, description, picture from the "user" argument) above one
 * RecyclerView that switches between that friend's news feed and statistics. Creating the view
 * loads the first news page; each news response or failure then calls getUserStadistics, whose
 * callbacks dismiss the progress that getNews showed. Scrolling loads more news by offset and
 * appends only items not yet in the list. The fields mAdapter and mNews are shared state: a null
 * adapter makes the refresh methods build a new one, and a null mNews makes the next news response
 * start the list over. Taps on news items open a video, a share dialog, a like or unlike request,
 * a route map or a news detail screen.
 */
package com.quamefen.quamefen.Presentation.ui.friends;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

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
import com.quamefen.quamefen.Data.RestClient;
import com.quamefen.quamefen.Data.UserService;
import com.quamefen.quamefen.Domain.New;
import com.quamefen.quamefen.Domain.NewUser;
import com.quamefen.quamefen.Domain.NewsResponse;
import com.quamefen.quamefen.Domain.Ruta;
import com.quamefen.quamefen.Domain.UserStadistics;
import com.quamefen.quamefen.Presentation.ui.dashboard.ItemClickListener;
import com.quamefen.quamefen.Presentation.ui.home.NewItemClickListener;
import com.quamefen.quamefen.Presentation.ui.home.NewsAdapter;
import com.quamefen.quamefen.Presentation.ui.home.NewsPaginationListener;
import com.quamefen.quamefen.Presentation.ui.news.NewDetailActivity;
import com.quamefen.quamefen.Presentation.ui.news.PublishActivity;
import com.quamefen.quamefen.Presentation.ui.profile.StadisticsDetailActivity;
import com.quamefen.quamefen.Presentation.ui.profile.UserStadisticsAdapter;
import com.quamefen.quamefen.Presentation.ui.route.RouteMapFragment;
import com.quamefen.quamefen.Presentation.ui.utilities.BaseFragment;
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
 * Calls showProgress, dismissProgress, showAlert and addDetailFragment, which come from
 * BaseFragment.
 */
public class FriendDetailFragment extends BaseFragment {

    private Toolbar toolbar;
    /**
     * Holds either a NewsAdapter or a UserStadisticsAdapter, depending on the active tab; setting
     * it to null makes the next refresh build a new adapter of the matching kind.
     */
    private RecyclerView.Adapter mAdapter;
    /**
     * Created on the first non-empty news page and put back when the news tab is chosen again, so
     * the list returns to the manager that the pagination listener was built on.
     */
    private GridLayoutManager mLayoutManager_news;
    private RecyclerView rv_values;
    private TextView name_tv, description_tv, noticias_tv, estadisticas_tv;
    private ImageView user_iv;

    /**
     * When null, no profile data is filled in and getNews returns before any request.
     */
    private NewUser friend;
    /**
     * The last item's id is the cursor for the next page; null means the next response replaces
     * the whole list.
     */
    private ArrayList<New> mNews;
    /**
     * Stays null until a statistics response parses to a list.
     */
    private ArrayList<UserStadistics> mStadistics;

    /**
     * Counts the pages requested so far; the next offset is currentPageNews * PAGE_RESULTS_NEWS.
     */
    private int currentPageNews = 1;
    /**
     * Set once a page comes back empty, which stops the scroll listener from asking for more.
     */
    private boolean isLastPageNews = false;
    private int totalPageNews = 10;
    /**
     * Raised by loadMoreItems and cleared by either news callback, so only one page request runs
     * at a time.
     */
    private boolean isLoadingNews = false;
    /**
     * Replaced by the page size that each news response reports.
     */
    private int PAGE_RESULTS_NEWS = 25;

    /**
     * When it receives a broadcast, it drops the current news list and reloads from the first
     * page.
     */
    public BroadcastReceiver receiver;

    /**
     * Neither parameter is stored and the bundle stays empty, so a fragment built this way finds
     * no "user" argument and friend ends up null.
     */
    public static FriendDetailFragment newInstance(String param1, String param2) {
        FriendDetailFragment fragment = new FriendDetailFragment();
        Bundle args = new Bundle();

        fragment.setArguments(args);
        return fragment;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_friend_detail, container, false);

        // getArguments() must be non-null here, so the fragment has to be created with an
        // arguments bundle.
        friend = (NewUser) getArguments().getSerializable("user");

        mNews = new ArrayList<New>();

        rv_values = rootView.findViewById(R.id.rv_values);
        name_tv = rootView.findViewById(R.id.name_tv);
        description_tv = rootView.findViewById(R.id.description_tv);
        noticias_tv = rootView.findViewById(R.id.noticias_tv);
        estadisticas_tv = rootView.findViewById(R.id.estadisticas_tv);
        user_iv = rootView.findViewById(R.id.user_iv);

        // The news tab starts out styled as active, to match the news load that begins at the end
        // of this method.
        noticias_tv.setBackground(getResources().getDrawable(R.drawable.bg_login_button));
        noticias_tv.setTextColor(getResources().getColor(R.color.color_bg));
        estadisticas_tv.setBackground(getResources().getDrawable(R.drawable.bg_shadow_rounded_bordered));
        estadisticas_tv.setTextColor(getResources().getColor(R.color.color_primary));

        noticias_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                noticias_tv.setBackground(getResources().getDrawable(R.drawable.bg_login_button));
                noticias_tv.setTextColor(getResources().getColor(R.color.color_bg));
                estadisticas_tv.setBackground(getResources().getDrawable(R.drawable.bg_shadow_rounded_bordered));
                estadisticas_tv.setTextColor(getResources().getColor(R.color.color_primary));

                // Dropping the adapter makes refreshDataNews build a fresh NewsAdapter over mNews
                // in place of the statistics adapter.
                mAdapter = null;

                if(mLayoutManager_news!=null){rv_values.setLayoutManager(mLayoutManager_news);}
                refreshDataNews();
            }
        });

        estadisticas_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                estadisticas_tv.setBackground(getResources().getDrawable(R.drawable.bg_login_button));
                estadisticas_tv.setTextColor(getResources().getColor(R.color.color_bg));
                noticias_tv.setBackground(getResources().getDrawable(R.drawable.bg_shadow_rounded_bordered));
                noticias_tv.setTextColor(getResources().getColor(R.color.color_primary));

                // Dropping the adapter makes refreshDataStadistics build a UserStadisticsAdapter;
                // if statistics have not arrived yet, it gets a null mStadistics.
                mAdapter = null;

                refreshDataStadistics();
            }
        });

        if(friend!=null) {
            name_tv.setText(friend.getNombre() + " " + friend.getApellidos());
            description_tv.setText(friend.getDescripcion());
            // A non-empty URL is loaded with Glide; a null or empty one shows the placeholder
            // drawable through Picasso.
            if(friend.getImagen()!=null) {
                if (!friend.getImagen().equals("")) {
                    Glide.with(getActivity()).load(friend.getImagen()).into(user_iv);
                }else{
                    Picasso.with(getActivity()).load(R.drawable.empty_img).centerInside().fit().into(user_iv);
                }
            }else{
                Picasso.with(getActivity()).load(R.drawable.empty_img).centerInside().fit().into(user_iv);
            }
            user_iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The full-screen popup opens only when the friend has a non-empty image URL;
                    // otherwise the tap does nothing.
                    if(friend.getImagen()!=null) {
                        if (!friend.getImagen().equals("")) {
                            List<String> listImage = Arrays.asList(friend.getImagen());
                            ImagePopup imagePopup = new ImagePopup(getActivity());
                            imagePopup.setBackgroundColor(Color.BLACK);
                            imagePopup.setFullScreen(true);
                            imagePopup.initiatePopupWithGlide(friend.getImagen());
                            imagePopup.viewPopup();
                        }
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

        // A null list makes getNews send the cursor "0" and makes its response handler build the
        // adapter, layout manager and pagination listener from scratch.
        mNews = null;
        currentPageNews = 1;
        getNews(0);

        return rootView;
    }

    /**
     * The limit argument is the offset of the page to fetch: 0 for the first page, then a multiple
     * of the page size from the scroll listener. The request carries the cursor id, the friend's
     * id, the current user's id and the constant 19.
     */
    public void getNews(int limit){
        String id = "0";
        if(this.mNews!=null) {
            if (this.mNews.size() > 0) {
                New item = this.mNews.get(this.mNews.size() - 1);
                id = item.getId();
            }
        }
        // Returning here, before showProgress, leaves no progress indicator open when there is no
        // friend.
        if(friend==null){return;}
        NewUser user = UserService.getNewUser(getActivity());
        Call<JsonObject> call = new RestClient().getApiService().getUserNews(limit,id,friend.getId(),user.getId(), 19);
        // On the paths that go on to getUserStadistics, its callbacks dismiss this progress
        // indicator.
        showProgress();
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> request, Response<JsonObject> response) {
                // Clearing the flag lets the scroll listener ask for the next page.
                isLoadingNews = false;
                JsonObject jsonNews2 = response.body();
                if(jsonNews2==null){getUserStadistics();return;}
                String jsonCadena2 = jsonNews2.toString();

                Gson gson2 = new Gson();
                NewsResponse newsResponse = gson2.fromJson(jsonCadena2, NewsResponse.class);

                if(newsResponse==null){return;}

                ArrayList<New> news = newsResponse.getNews();
                // loadMoreItems reads this field each time it runs, so later offsets use the page
                // size from the latest response, not the value passed to the listener's
                // constructor.
                PAGE_RESULTS_NEWS = newsResponse.getResults();

                // An empty or missing page marks the end of the feed.
                if(news==null || news.size()==0){isLastPageNews = true;}
                if(news!=null) {
                    if(news.size() > 0) {
                        // A null list means this is a fresh load: the page becomes the list, the
                        // end-of-feed flag is reset, and a new layout manager, scroll listener and
                        // adapter are set up.
                        if(mNews==null) {
                            mNews = news;
                            isLastPageNews = false;
                            mAdapter = null;
                            mLayoutManager_news = new GridLayoutManager(getActivity(), 1);
                            rv_values.setLayoutManager(mLayoutManager_news);
                            setupPaginationNews(mLayoutManager_news);
                            refreshDataNews();
                        }else{
                            // Appends only items that the list does not already contain by equals,
                            // so overlapping pages do not repeat entries, then tells the current
                            // adapter to redraw.
                            for(New item: news){if(!mNews.contains(item)){mNews.add(item);}}
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                }
                // Statistics are fetched again after every news response, so both tabs are
                // refreshed together.
                getUserStadistics();

            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                isLoadingNews = false;
                getUserStadistics();
                Log.e("onFailure",t.toString());
            }
        });
    }

    public void setupPaginationNews(RecyclerView.LayoutManager layoutManager){
        // The cast requires a GridLayoutManager, which is what getNews passes.
        GridLayoutManager gridLayoutManager = (GridLayoutManager) layoutManager;

        rv_values.addOnScrollListener(new NewsPaginationListener(gridLayoutManager,PAGE_RESULTS_NEWS) {
            @Override
            protected void loadMoreItems() {
                isLoadingNews = true;
                getNews(currentPageNews*PAGE_RESULTS_NEWS);
                currentPageNews+=1;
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
     * Called only from the getNews callbacks, which run only after getNews has checked that friend
     * is non-null. The device language code is sent along with the friend's id.
     */
    public void getUserStadistics(){
        String language = Locale.getDefault().getLanguage();
        Call<JsonArray> call = new RestClient().getApiService().getUserStadistics(friend.getId(),language, 19);
        call.enqueue(new Callback<JsonArray>() {
            @Override
            public void onResponse(Call<JsonArray> request, Response<JsonArray> response) {
                JsonArray jsonStadistics = response.body();
                if(jsonStadistics==null){dismissProgress();return;}
                String jsonCadena = jsonStadistics.toString();

                // A TypeToken is needed because the element type of a generic ArrayList is erased
                // at runtime, and Gson needs it to build UserStadistics objects.
                Type type2 = new TypeToken<ArrayList<UserStadistics>>() {}.getType();
                Gson gson2 = new Gson();

                ArrayList<UserStadistics> stadistics = gson2.fromJson(jsonCadena, type2);

                // A null parse keeps the earlier list. No adapter is notified here; the statistics
                // tab reads mStadistics when its adapter is built.
                if(stadistics!=null){
                    mStadistics = stadistics;
                }

                dismissProgress();
            }

            @Override
            public void onFailure(Call<JsonArray> call, Throwable t) {
                dismissProgress();
                Log.e("onFailure",t.toString());
            }
        });
    }

    /**
     * Builds the news adapter only when mAdapter is null; otherwise it just redraws the existing
     * one over the same mNews list.
     */
    public void refreshDataNews(){
        if(this.rv_values==null){return;}
        if(this.mAdapter==null) {
            this.mAdapter = new NewsAdapter(false, getActivity(), mNews, new NewItemClickListener() {
                @Override
                public void onItemClick(View view, int position, New.Interaccion interaccion, boolean share, boolean locked, boolean liked, boolean unliked, boolean video, boolean text) {
                    if(mNews==null){return;}
                    // The adapter position is used as an index straight into mNews.
                    New mNew = mNews.get(position);

                    // For videos, the item's image field holds the URL handed to VideoActivity.
                    if(video){
                        Intent intent = new Intent(getActivity(),VideoActivity.class);
                        intent.putExtra("url",mNew.getImagen());
                        startActivity(intent);

                        return;
                    }


                    if(share){
                        shareItem(mNew);
                        return;
                    }
                    // Locked items ignore plain taps and interactions, but share and video taps
                    // were already handled above.
                    if(locked){
                        return;
                    }

                    if(interaccion!=null){
                        sendAction(interaccion,mNew);
                    }else{

                        // Defaults to 19 and is replaced by the item's idclon when that is
                        // non-empty; for example, "7" becomes 7, and a non-numeric value makes
                        // Integer.valueOf throw.
                        Integer clon = 19;
                        if(mNew.getIdclon()!=null){
                            if(!mNew.getIdclon().equals("")) {
                                clon = Integer.valueOf(mNew.getIdclon());
                            }
                        }

                        // For route items, the route detail is fetched and the first route is
                        // opened in a RouteMapFragment, with both the route and the news item in
                        // its bundle. All other types open NewDetailActivity with the item.
                        if(mNew.getType().equals("ruta")){
                            NewUser user = UserService.getNewUser(getActivity());
                            String language = Locale.getDefault().getLanguage();
                            Call<JsonArray> call = new RestClient().getApiService().getRouteDetail(language,mNew.getIdItem(),user.getId(),clon);
                            showProgress();
                            call.enqueue(new Callback<JsonArray>() {
                                @Override
                                public void onResponse(Call<JsonArray> request, Response<JsonArray> response) {
                                    JsonArray jsonArrayRutas = response.body();
                                    if(jsonArrayRutas==null){dismissProgress();return;}
                                    String jsonCadenaRutas = jsonArrayRutas.toString();

                                    Type typeRutas = new TypeToken<List<Ruta>>() {}.getType();
                                    Gson gsonRutas = new Gson();

                                    ArrayList<Ruta> viewRutas = gsonRutas.fromJson(jsonCadenaRutas, typeRutas);

                                    // An empty or unparsable route list opens nothing; the
                                    // progress indicator is still dismissed below.
                                    if(viewRutas!=null){
                                        if(viewRutas.size()>0){
                                            Ruta ruta = viewRutas.get(0);

                                            Bundle bundle = new Bundle();
                                            bundle.putSerializable("route", ruta);
                                            bundle.putSerializable("new", mNew);

                                            // The route is also stored through UserService along
                                            // with being passed in the bundle.
                                            UserService.setRouteForView(getActivity(),ruta);

                                            RouteMapFragment fragment2 = new RouteMapFragment();
                                            fragment2.setArguments(bundle);
                                            addDetailFragment(fragment2);
                                        }
                                    }

                                    dismissProgress();

                                }

                                @Override
                                public void onFailure(Call<JsonArray> call, Throwable t) {

                                    dismissProgress();
                                    Log.e("onFailure",t.toString());
                                }
                            });

                        }else {
                            Intent intent = new Intent(getActivity(), NewDetailActivity.class);
                            intent.putExtra("new", mNew);
                            startActivity(intent);
                        }
                    }
                }
            });
            rv_values.setHasFixedSize(true);
            rv_values.setAdapter(mAdapter);
        }else{
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Each new adapter gets its own new layout manager, so the news layout manager is left
     * untouched for when the news tab comes back.
     */
    public void refreshDataStadistics(){
        if(this.rv_values==null){return;}
        if(this.mAdapter==null) {
            GridLayoutManager mLayoutManager = null;
            mLayoutManager = new GridLayoutManager(getActivity(), 1);

            rv_values.setLayoutManager(mLayoutManager);
            this.mAdapter = new UserStadisticsAdapter(getActivity(), mStadistics, true, new ItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    Intent intent = new Intent(getActivity(),StadisticsDetailActivity.class);
                    // The option sent is one more than the row index, so the first row sends 1.
                    // The image comes from mStadistics at the same index.
                    intent.putExtra("optionSelected",position+1);
                    intent.putExtra("friend",friend);
                    intent.putExtra("image", mStadistics.get((position)).getImage());
                    startActivity(intent);
                }
            });
            rv_values.setHasFixedSize(true);
            rv_values.setAdapter(mAdapter);
        }else{
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Puts the item's id into exactly one of the id strings, by type: "ruta", "punto" and "evento"
     * use getIdItem, while "comentario" and "viaje" use the news id itself. Any other type leaves
     * all of them empty.
     */
    public void shareItem(New mNew){
        String clon = ""+MyConfig.getClon();
        String idRuta = ""; String idPunto = "", idEvento="", idViaje="", idMuro="";
        String idClon = mNew.getIdclon();
        if(mNew.getType().equals("ruta")){idRuta = mNew.getIdItem();}
        else if(mNew.getType().equals("punto")){idPunto = mNew.getIdItem();}
        else if(mNew.getType().equals("evento")){idEvento = mNew.getIdItem();}
        else if(mNew.getType().equals("comentario")){idMuro = mNew.getId();}
        else if(mNew.getType().equals("viaje")){idViaje = mNew.getId();}

        // Only the exact string "1" counts as already shared. An already shared item gets a remove
        // option; any other item gets a publish option.
        boolean compartido = mNew.getShared().equals("1");

        int valor = R.string.publicarMuro;
        if(compartido){
            valor = R.string.eliminarMuro;
        }

        // The id strings are reassigned above, so they are not effectively final; these final
        // copies are what the anonymous dialog listener is allowed to capture.
        final String finalIdMuro = idMuro;
        final String finalIdViaje = idViaje;
        final String finalIdEvento = idEvento;
        final String finalIdPunto = idPunto;
        final String finalIdRuta = idRuta;

        AlertDialog dialog = new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom)
                .setTitle(getResources().getString(R.string.app_name))
                .setMessage(R.string.queQuieresHacer)

                .setPositiveButton(getResources().getString(valor), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        // Sends the removal with empty group, meetup and comment fields, and with
                        // the item's own idclon as clon.
                        if(compartido){//Eliminar publicación

                            NewUser currentUser = UserService.getNewUser(getActivity());
                            if(currentUser!=null) {
                                String idioma = Locale.getDefault().getLanguage();
                                NewUser user = UserService.getNewUser(getActivity());

                                JsonObject object = new JsonObject();
                                try {

                                    object.addProperty("idUser", user.getId());
                                    object.addProperty("idruta", finalIdRuta);
                                    object.addProperty("idpunto", finalIdPunto);
                                    object.addProperty("idevento", finalIdEvento);
                                    object.addProperty("idviaje", finalIdViaje);
                                    object.addProperty("idgrupo", "");
                                    object.addProperty("idquedada", "");
                                    object.addProperty("comentario", "");
                                    object.addProperty("idmuro", finalIdMuro);
                                    object.addProperty("lang", idioma);
                                    object.addProperty("clon", idClon);
                                } catch (JsonIOException e) {
                                    e.printStackTrace();
                                }

                                Call<JsonObject> call = new RestClient().getApiService().deleteShare(object);
                                call.enqueue(new Callback<JsonObject>() {
                                    @Override
                                    public void onResponse(Call<JsonObject> request, Response<JsonObject> response) {
                                        if(response.body()==null){}

                                        // Any response, with or without a body, resets the feed
                                        // and reloads it from the first page; a failed call
                                        // changes nothing.
                                        mNews = null;
                                        currentPageNews = 1;
                                        getNews(0);
                                    }

                                    @Override
                                    public void onFailure(Call<JsonObject> call, Throwable t) {

                                    }
                                });
                            }

                        }else{

                            // The ids go out under these exact extra keys, including the lowercase
                            // "idviaje".
                            Intent intent = new Intent(getActivity(),PublishActivity.class);
                            intent.putExtra("new",mNew);
                            intent.putExtra("idPunto",finalIdPunto);
                            intent.putExtra("idRuta",finalIdRuta);
                            intent.putExtra("idEvento",finalIdEvento);
                            intent.putExtra("idMuro",finalIdMuro);
                            intent.putExtra("idviaje",finalIdViaje);
                            startActivity(intent);
                        }
                    }
                })
                .show();
    }

    /**
     * Sends a like or unlike for the item without changing the local list. Unlike shareItem, a
     * "viaje" item uses getIdItem here.
     */
    public void sendAction(New.Interaccion interaccion, New mNew){
        NewUser user = UserService.getNewUser(getActivity());
        String idRuta = ""; String idPunto = "", idEvento="", idViaje="", idMuro="";
        if(mNew.getType().equals("ruta")){idRuta = mNew.getIdItem();}
        else if(mNew.getType().equals("punto")){idPunto = mNew.getIdItem();}
        else if(mNew.getType().equals("evento")){idEvento = mNew.getIdItem();}
        else if(mNew.getType().equals("viaje")){idViaje = mNew.getIdItem();}
        else if(mNew.getType().equals("comentario")){idMuro = mNew.getId();}

        // like maps to 1, unlike to 2, and any other interaction sends 0.
        int accion = 0;
        if(interaccion == New.Interaccion.like) accion = 1;
        else if(interaccion == New.Interaccion.unlike) accion = 2;

        String language = Locale.getDefault().getLanguage();

        JsonObject object = new JsonObject();
        try {

            object.addProperty("idUser", user.getId());

            object.addProperty("idruta", idRuta);
            object.addProperty("idpunto", idPunto);
            object.addProperty("idevento", idEvento);
            object.addProperty("idviaje", idViaje);
            object.addProperty("accion", accion);
            object.addProperty("lang", language);
            object.addProperty("clon", mNew.getIdclon());
            object.addProperty("idmuro", idMuro);

        } catch (JsonIOException e) {
            e.printStackTrace();
        }

        // Every path of the callback below dismisses this indicator.
        showProgress();

        Call<JsonObject> call = new RestClient().getApiService().sendAction(object);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> request, Response<JsonObject> response) {

                // A missing body shows the server's message.
                if(response.body()==null){
                    dismissProgress();
                    try {
                        // The error body is read as a JSON object with a "message" field; if
                        // reading or parsing fails, the exception is only printed and no alert is
                        // shown.
                        showAlert(new JSONObject(response.errorBody().string()).getString("message"));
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
                Log.e("onFailure",t.toString());
                // A network failure shows the exception's own text to the user.
                showAlert(t.toString());
            }
        });
    }
}
