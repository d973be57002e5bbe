/*
 * Shows one news post in a fragment: its title, its text (collapsed behind a view-more link when
 * long), its image or photo pager, its like count, its comments and its likers. It also lets the
 * user comment, delete their own comments and open the item the post is about. onCreateView reads
 * the New and Ruta arguments, fills the views, wires the listeners and starts getComments, whose
 * response handler then calls getLikes, so comments load before likes. Sending or deleting a
 * comment reruns getComments, and refreshDataComments rebuilds the comment list, its adapter and
 * its swipe handler whenever mCommentsAdapter was reset to null. The label tap dispatches on the
 * post's type to getRoute, getPoint, getEvent or getTravel, which open a detail fragment through
 * addDetailFragment or start TravelActivity, while two static helpers cut a TextView after layout
 * and toggle it between collapsed and full text through a clickable span.
 */
package com.quamefen.quamefen.Presentation.ui.news;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.ceylonlabs.imageviewpopup.ImagePopup;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.quamefen.quamefen.Data.RestClient;
import com.quamefen.quamefen.Data.UserService;
import com.quamefen.quamefen.Domain.Evento;
import com.quamefen.quamefen.Domain.New;
import com.quamefen.quamefen.Domain.NewUser;
import com.quamefen.quamefen.Domain.Punto;
import com.quamefen.quamefen.Domain.Ruta;
import com.quamefen.quamefen.Domain.TypePlace;
import com.quamefen.quamefen.Domain.Viaje;
import com.quamefen.quamefen.Presentation.ui.dashboard.ItemClickListener;
import com.quamefen.quamefen.Presentation.ui.friends.FriendDetailFragment;
import com.quamefen.quamefen.Presentation.ui.friends.FriendsAdapter;
import com.quamefen.quamefen.Presentation.ui.poi.PoiFragment;
import com.quamefen.quamefen.Presentation.ui.route.RouteFragment;
import com.quamefen.quamefen.Presentation.ui.travel.TravelActivity;
import com.quamefen.quamefen.Presentation.ui.utilities.BaseFragment;
import com.quamefen.quamefen.Presentation.ui.utilities.ImageGalleryDialogFragment;
import com.quamefen.quamefen.Presentation.ui.utilities.PhotosFragmentAdapter;
import com.quamefen.quamefen.R;
import com.squareup.picasso.Picasso;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class NewDetailFragment extends BaseFragment {
    /**
     * Number of lines left visible when the post text is collapsed; it is passed to
     * makeTextViewResizable only when the text has at least 60 characters, and the view-less link
     * later re-collapses to a fixed 3 rather than reading this field.
     */
    private int MAX_LINES = 3;

    /**
     * Post being shown, read from the "new" argument in onCreateView; the comment, like and item
     * requests all read its id or type.
     */
    private New mNew;

    /**
     * Current comment list; the adapter's click handler and the swipe callback index into this
     * field by adapter position, so it has to match the list the adapter displays.
     */
    private ArrayList<New.Comment> comments;
    /**
     * Set only the first time refreshDataLikes builds the likers list; while it is null or empty,
     * tapping the likes row does nothing.
     */
    private ArrayList<NewUser> usersLikes;

    /**
     * Null means not built yet: each refresh method creates its adapter only when this is null,
     * which is why getComments clears mCommentsAdapter before refreshing.
     */
    private RecyclerView.Adapter mCommentsAdapter, mLikesAdapter;

    /**
     * Holds whichever layout manager was made last; each refresh method creates its own
     * single-column GridLayoutManager for its RecyclerView.
     */
    private GridLayoutManager mLayoutManager;

    private TextView  title_tv, likes_tv, comment_tv, close_likes_fl, bt_send_message, showItem_tv ;
    private EditText et_message;
    private ImageView new_iv;
    private RecyclerView comments_rv, likes_rv;

    /**
     * Swipe handler currently attached to comments_rv, kept so it can be detached before a rebuild
     * attaches a new one.
     */
    private ItemTouchHelper mItemTouchHelper;

    private LinearLayout like_ll;

    /**
     * Overlay holding the likers list; the likes row toggles it, the close label hides it, and
     * picking a liker hides it too.
     */
    private FrameLayout likes_fl;

    /**
     * Route from the "route" argument, handed to PhotosFragmentAdapter; it is null when the bundle
     * has no such key.
     */
    private Ruta mRoute;



    /**
     * Returns the fragment with an empty argument bundle attached; onCreateView later reads the
     * "new" and "route" entries from that bundle.
     */
    @NonNull
    public static NewDetailFragment newInstance(@NonNull final String teamName, @NonNull final String playerName) {

        final NewDetailFragment fragment = new NewDetailFragment();
        final Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_new_detail, container, false);

        showItem_tv = (TextView) view.findViewById(R.id.showItem_tv);
        new_iv = (ImageView) view.findViewById(R.id.new_iv);
        title_tv = (TextView) view.findViewById(R.id.title_tv);
        comment_tv = (TextView) view.findViewById(R.id.comment_tv);
        // The scrolling method lets long text scroll inside the view; if the text gets collapsed,
        // makeTextViewResizable swaps in LinkMovementMethod so its link can be tapped.
        comment_tv.setMovementMethod(new ScrollingMovementMethod());

        comments_rv = (RecyclerView) view.findViewById(R.id.comments_rv);

        likes_tv = (TextView) view.findViewById(R.id.likes_tv);
        likes_rv = (RecyclerView) view.findViewById(R.id.likes_rv);
        likes_fl = (FrameLayout) view.findViewById(R.id.likes_fl);
        close_likes_fl = (TextView) view.findViewById(R.id.close_likes_tv);
        et_message = (EditText) view.findViewById(R.id.et_message);
        bt_send_message = (TextView) view.findViewById(R.id.bt_send_message);
        like_ll = (LinearLayout) view.findViewById(R.id.like_ll);
        vp_photos = (ViewPager) view.findViewById(R.id.vp_photos);



        // getArguments must be non-null here; a missing key gives null, and the filling block
        // below runs only for a non-null post.
        mNew = (New) getArguments().getSerializable("new");
        mRoute = (Ruta) getArguments().getSerializable("route");

        if(mNew != null){
            title_tv.setText(mNew.getTitulo());
            comment_tv.setText(mNew.getComentario());
            // An empty comment falls back to the post's description; getComentario must not return
            // null for this check.
            if(mNew.getComentario().equals("")){
                comment_tv.setText(mNew.getDescripcion());
            }

            String viewMore = getResources().getString(R.string.viewMore);
            int lineCount = comment_tv.getLineCount();

            // Only text of 60 characters or more gets the collapse link; shorter text keeps the
            // scrolling method. The actual cut happens later, once the TextView has been laid out.
            if(comment_tv.getText().toString().length() >= 60){
                makeTextViewResizable(getActivity(),comment_tv,MAX_LINES,viewMore,true);
            }

            likes_tv.setText("Likes "+mNew.getLikes());

            // A null or empty image URL falls through to the placeholder drawable; otherwise the
            // image loads into new_iv and also feeds a one- or two-page photo pager.
            if(mNew.getImagen() != null){
                if(!mNew.getImagen().equals("")){
                    Glide.with(getActivity()).load(mNew.getImagen()).into(new_iv);
                    List<String> photos = new ArrayList<>();
                    // For route posts with a placeholder, the literal entry "ruta" goes first, so
                    // the pager list becomes ["ruta", url]; otherwise it is just [url].
                    if(mNew.getType().equals("ruta") && mNew.hasPlaceholder()){
                        photos.add("ruta");
                    }
                    photos.add(mNew.getImagen());
                    setUpViewPagerPhotos(photos);
                } else {
                    Picasso.with(getActivity()).load(R.drawable.empty_img).centerInside().fit().into(new_iv);
                }
            } else {
                Picasso.with(getActivity()).load(R.drawable.empty_img).centerInside().fit().into(new_iv);
            }

            // The label text follows the four known types; any other type hides the label with
            // GONE, so it cannot be tapped in that case.
            if(mNew.getType().equals("ruta")){
                showItem_tv.setText(R.string.ruta);
            } else if(mNew.getType().equals("punto")){
                showItem_tv.setText(R.string.punto);
            } else if(mNew.getType().equals("evento")){
                showItem_tv.setText(R.string.evento);
            } else if(mNew.getType().equals("viaje")) {
                showItem_tv.setText(R.string.viaje);
            } else {
                showItem_tv.setVisibility(View.GONE);
            }

        }

        // Opens the post image full screen on a black background; a null or empty URL makes the
        // tap do nothing.
        new_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mNew.getImagen() != null) {
                    if(!mNew.getImagen().equals("")) {
                        String[] urls = {mNew.getImagen()};
                        List<String> urlsList = Arrays.asList(urls);

                        ImagePopup imagePopup = new ImagePopup(getActivity());
                        imagePopup.setBackgroundColor(Color.BLACK);
                        imagePopup.setFullScreen(true);

                        imagePopup.initiatePopupWithGlide(mNew.getImagen());
                        imagePopup.viewPopup();
                    }
                }

            }
        });

        // The overlay toggles only after getLikes has delivered at least one liker.
        like_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(usersLikes == null){
                    return;
                }
                if(usersLikes.size() == 0){
                    return;
                }
                if(likes_fl.getVisibility() == View.GONE){
                    likes_fl.setVisibility(View.VISIBLE);
                } else {
                    likes_fl.setVisibility(View.GONE);
                }
            }
        });

        close_likes_fl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                likes_fl.setVisibility(View.GONE);
            }
        });

        bt_send_message.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendComment();
            }
        });

        showItem_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Defaults to 19 when the post has no idclon or an empty one; otherwise the string
                // is parsed, and a non-numeric value throws NumberFormatException from
                // Integer.valueOf.
                int idclon = 19;
                if(mNew.getIdclon() != null) {
                    if(!mNew.getIdclon().equals("")) {
                        idclon = Integer.valueOf(mNew.getIdclon());
                    }
                }
                // The dispatch follows the same type strings as the label text above; each known
                // type opens its item, and any other type goes to showItem.
                if(mNew.getType().equals("ruta")){
                    getRoute(mNew.getIdItem(), idclon);
                } else if(mNew.getType().equals("punto")){
                    getPoint(mNew.getIdItem(), idclon);
                } else if(mNew.getType().equals("evento")){
                    getEvent(mNew.getIdItem(), idclon);
                } else if(mNew.getType().equals("viaje")) {
                    getTravel(mNew.getIdItem(), idclon);
                } else {
                    showItem();
                }
            }
        });

        // Starts the comments-then-likes load; both results arrive asynchronously, after this view
        // has been returned.
        getComments();

        return view;
    }


    /**
     * Assigned in onCreateView before setUpViewPagerPhotos can run, so the pager exists when
     * photos are set.
     */
    private ViewPager vp_photos;
    /**
     * Fills the photo pager; tapping a page opens ImageGalleryDialogFragment on the same photo
     * list at that page's position, shown through the activity's fragment manager.
     */
    protected void setUpViewPagerPhotos(final List<String> photos) {
        final PhotosFragmentAdapter fragmentAdapter = new PhotosFragmentAdapter(
                getActivity().getSupportFragmentManager(), mRoute);

        fragmentAdapter.setup(photos , position -> {
            ImageGalleryDialogFragment dialogFragment = ImageGalleryDialogFragment.newInstance();
            dialogFragment.setup(photos, position);
            dialogFragment.setCancelable(true);
            dialogFragment.show(
                    getActivity().getSupportFragmentManager(),
                    dialogFragment.getClass().getSimpleName());
        });

        vp_photos.setAdapter(null);
        vp_photos.setAdapter(fragmentAdapter);
    }

    private void showItem() {
        if(mNew.getType().equals("ruta")){

        } else if(mNew.getType().equals("punto")){

        } else if(mNew.getType().equals("evento")){

        } else if(mNew.getType().equals("viaje")){

        }
    }


    /**
     * Posts the typed text as a new comment by the current user on this post. Only a response with
     * a body clears the input and reloads comments, and through them likes; a null body or a
     * failure leaves the text in the field.
     */
    private void sendComment(){
        NewUser mNewUser = UserService.getNewUser(getActivity());
        String userId = null;
        if(mNewUser != null){
            if(mNewUser.getId() != null){
                userId = mNewUser.getId();
            }
        }

        if(userId == null){
            userId = UserService.getNewUser(getActivity()).getId();
        }


        // Two-letter language code of the device locale, such as "en", sent as lang.
        String language = Locale.getDefault().getLanguage();
        JsonObject alldata = null;

        alldata = new JsonObject();
        try{
            alldata.addProperty("idusuario",userId);
            alldata.addProperty("lang",language);
            alldata.addProperty("idnoticia",mNew.getId());
            alldata.addProperty("comentario",et_message.getText().toString());

        } catch (JsonIOException e) {
            e.printStackTrace();
        }

        RestClient restClient = new RestClient();
        final Call<JsonObject> request = restClient.getApiService().sendNewComment(alldata);
        request.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(@NonNull Call<JsonObject> call, @NonNull Response<JsonObject> response) {
                if(response.body() == null){
                    return;
                } else {
                    et_message.setText("");
                    getComments();
                }


            }

            @Override
            public void onFailure(@NonNull Call<JsonObject> arg0, @NonNull Throwable arg1) {
                Log.e("onFailure", arg1.toString());
            }
        });

    }


    /**
     * Requests the post's comments in the device language. The response handler calls getLikes
     * whether or not a body came back, but onFailure only logs, so likes are not loaded after a
     * failed comments request.
     */
    private void getComments() {

        String language = Locale.getDefault().getLanguage();


        RestClient restClient = new RestClient();
        final Call<JsonArray> request = restClient.getApiService().getNewComments(mNew.getId(), language, 0);
        request.enqueue(new Callback<JsonArray>() {
            @Override
            public void onResponse(@NonNull Call<JsonArray> call, @NonNull Response<JsonArray> response) {

                if(response.body() == null){
                    getLikes();
                    return;
                }

                String resultado = response.body().toString();
                Type type = new TypeToken<List<New.Comment>>() {}.getType();
                ArrayList<New.Comment> comments = new Gson().fromJson(resultado, type);
                if (comments != null) {
                    if (comments.size() > 0) {
                        // Clearing the adapter makes refreshDataComments build a fresh adapter,
                        // layout manager and swipe helper. An empty list still goes through, so
                        // deleting the last comment clears it from the screen.
                        mCommentsAdapter = null;
                        refreshDataComments(comments);
                    } else {
                        mCommentsAdapter = null;
                        refreshDataComments(new ArrayList<New.Comment>());
                    }
                }

                getLikes();
            }

            @Override
            public void onFailure(@NonNull Call<JsonArray> arg0, @NonNull Throwable arg1) {
                Log.e("onFailure", arg1.toString());
            }
        });

    }

    /**
     * Fetches the users who liked the post; a null body or an empty list leaves the likers overlay
     * as it was.
     */
    private void getLikes() {

        String language = Locale.getDefault().getLanguage();


        RestClient restClient = new RestClient();
        final Call<JsonArray> request = restClient.getApiService().getNewLikes(mNew.getId(), language, 0);
        request.enqueue(new Callback<JsonArray>() {
            @Override
            public void onResponse(@NonNull Call<JsonArray> call, @NonNull Response<JsonArray> response) {

                if(response.body() == null){
                    return;
                }

                String resultado = response.body().toString();
                Type type = new TypeToken<List<NewUser>>() {}.getType();
                ArrayList<NewUser> users = new Gson().fromJson(resultado, type);
                if (users != null) {
                    if (users.size() > 0) {
                        refreshDataLikes(users);
                    }
                }


            }

            @Override
            public void onFailure(@NonNull Call<JsonArray> arg0, @NonNull Throwable arg1) {
                Log.e("onFailure", arg1.toString());
            }
        });

    }


    /**
     * Stores the list even when the view is gone, but builds the UI only when comments_rv exists
     * and mCommentsAdapter is null; with an adapter still set, the list is stored and the rows on
     * screen stay unchanged.
     */
    public void refreshDataComments(ArrayList<New.Comment> options) {
        comments = options;

        if (comments_rv == null) {
            return;
        }

        if(mCommentsAdapter == null){
            mLayoutManager = new GridLayoutManager(getActivity(), 1);
            comments_rv.setLayoutManager(mLayoutManager);


            // Tapping a comment opens its author's profile in a FriendDetailFragment; a comment
            // with no author does nothing.
            mCommentsAdapter = new NewCommentsAdapter(getActivity(), comments, new ItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                New.Comment comment = comments.get(position);
                if (comment.getUsuario() != null) {
                        Bundle args = new Bundle();
                        args.putSerializable("user", comment.getUsuario());
                        FriendDetailFragment detailFragment = new FriendDetailFragment();
                        detailFragment.setArguments(args);
                        addDetailFragment(detailFragment);
                    }

                }
            });

            // Swiping a comment left offers to delete it, but only for the comment's author
            ItemTouchHelper.SimpleCallback simpleItemTouchCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {

                @Override
                public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
                    // The position is read at swipe time and used on the comments field, which
                    // must match the adapter's list.
                    int position = viewHolder.getAdapterPosition();

                    final New.Comment comment = comments.get(position);

                    // Ids are compared as strings; for another user's comment the handler returns
                    // without a dialog.
                    String nuser = UserService.getNewUser(getActivity()).getId();
                    if(!nuser.equals(comment.getUsuario().getId())){
                        return;
                    }

                    String message =  getResources().getString(R.string.eliminar_comentario);
                    // Deletion waits for the Yes button; No only closes the dialog.
                    new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom)
                            .setTitle(getResources().getString(R.string.app_name))
                            .setMessage(message)
                            .setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })
                            .setPositiveButton(getResources().getString(R.string.si), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    removeComment(comment);
                                }
                            })
                            .show();


                }

                // Dragging is off: the callback gives no drag directions and refuses every move.
                @Override
                public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
                    return false;
                }

                // Left empty, so ItemTouchHelper's default drawing, which slides the row with the
                // finger, is not applied.
                @Override
                public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {

                }
            };
            // Detaching the old helper first keeps a single swipe handler on comments_rv across
            // rebuilds.
            if (mItemTouchHelper != null) {
                mItemTouchHelper.attachToRecyclerView(null);
            }
            mItemTouchHelper = new ItemTouchHelper(simpleItemTouchCallback);
            mItemTouchHelper.attachToRecyclerView(comments_rv);

            comments_rv.setAdapter(mCommentsAdapter);
        }
    }

    /**
     * Asks the server to delete one comment of this post for the current user. Any response, even
     * one without a body, hides the progress indicator and reloads comments, so the list shows the
     * server's state; a failure only hides the progress and logs.
     */
    public void removeComment(New.Comment comment){

        NewUser mNewUser = UserService.getNewUser(getActivity());
        String userId = null;
        if(mNewUser != null){
            if(mNewUser.getId() != null){
                userId = mNewUser.getId();
            }
        }

        if(userId == null){
            userId = UserService.getNewUser(getActivity()).getId();
        }

        String language = Locale.getDefault().getLanguage();
        JsonObject alldata = null;

        alldata = new JsonObject();
        try{
            alldata.addProperty("idusuario",userId);
            alldata.addProperty("lang",language);
            alldata.addProperty("idnoticia",mNew.getId());
            alldata.addProperty("idcomentario",comment.getId());

        } catch (JsonIOException e) {
            e.printStackTrace();
        }


        // The indicator stays up until one of the two callbacks dismisses it.
        showProgress();

        RestClient restClient = new RestClient();
        final Call<JsonObject> request = restClient.getApiService().deleteComment(alldata);
        request.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(@NonNull Call<JsonObject> call, @NonNull Response<JsonObject> response) {
                dismissProgress();
                getComments();


            }

            @Override
            public void onFailure(@NonNull Call<JsonObject> arg0, @NonNull Throwable arg1) {
                dismissProgress();
                Log.e("onFailure", arg1.toString());
            }
        });
    }


    /**
     * Builds the likers list once per view: later calls, such as those after each comment reload,
     * find mLikesAdapter already set and change nothing, usersLikes included.
     */
    public void refreshDataLikes(ArrayList<NewUser> options) {

        if (likes_rv == null) {
            return;
        }

        if(mLikesAdapter == null){

            usersLikes = options;


            mLayoutManager = new GridLayoutManager(getActivity(), 1);
            likes_rv.setLayoutManager(mLayoutManager);

            // Picking a liker hides the overlay and opens that user's profile, reading the user
            // from options, the list this adapter was built with.
            mLikesAdapter = new FriendsAdapter(getActivity(), options, false, new ItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {

                    likes_fl.setVisibility(View.GONE);

                    NewUser user = options.get(position);

                    Bundle args = new Bundle();
                    args.putSerializable("user", user);
                    FriendDetailFragment detailFragment = new FriendDetailFragment();
                    detailFragment.setArguments(args);
                    addDetailFragment(detailFragment);

                }
            });

            likes_rv.setAdapter(mLikesAdapter);
        }


    }


    /**
     * Opens the route over the post, as NewDetailActivity's label does.
     */
    public void getRoute(String idroute, int idclon){

        // No request is made: RouteFragment gets the route id, the route type's ordinal under key
        // "1", and idclon as a string, so 19 becomes "19".
        final Bundle args = new Bundle();
        args.putInt("1", TypePlace.route.ordinal());
        args.putSerializable("routeId", idroute);
        args.putSerializable("idclon", ""+idclon);
        RouteFragment routeFragment = new RouteFragment();
        routeFragment.setArguments(args);
        addDetailFragment(routeFragment);
    }


    /**
     * Fetches a point for the current user and opens it in a PoiFragment; with no user id it
     * returns before showing progress or sending anything.
     */
    public void getPoint(String idpoint, int idclon) {

        String language = Locale.getDefault().getLanguage();

        String userId = null;

        NewUser mNewUser = UserService.getNewUser(getActivity());
        if(mNewUser != null){
            if(mNewUser.getId() != null){
                userId = mNewUser.getId();
            }
        }
        if(userId == null) {
            NewUser newUser = UserService.getNewUser(getActivity());
            if(newUser != null) {
                userId = newUser.getId();
            }
        }

        if(userId == null){
            return;
        }

        Call<JsonObject> mRequest = new RestClient().getApiService().getPoint(language, idpoint, userId, ""+0, ""+0, idclon);

        showProgress();

        mRequest.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // A null body (non-2xx response) dismisses the progress indicator and stops here.
                if (response.body() == null) {
                    dismissProgress();
                    return;
                }
                // The JSON body is turned back into text and parsed by Gson into a Punto.
                String resultado = response.body().toString();
                Type type = new TypeToken<Punto>(){}.getType();
                Punto punto = new Gson().fromJson(resultado, type);

                // PoiFragment gets the point under "poi" and the poi type's ordinal under key "1";
                // progress is hidden only after the fragment has been added.
                Bundle args = new Bundle();
                args.putInt("1", TypePlace.poi.ordinal());
                args.putSerializable("poi",  punto);
                PoiFragment poiFragment = new PoiFragment();
                poiFragment.setArguments(args);
                addDetailFragment(poiFragment);

                dismissProgress();

            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                dismissProgress();
                // Log error here since request failed
                Log.e("onFailure", t.toString());
            }
        });
    }

    /**
     * Like getPoint, but it sends no user id, and the parsed Evento goes to the PoiFragment under
     * the "evento" key.
     */
    public void getEvent(String idevent, int idclon) {

        String language = Locale.getDefault().getLanguage();
        Call<JsonObject> mRequest = new RestClient().getApiService().getEvent(language, idevent, ""+0, ""+0, idclon);


        showProgress();

        mRequest.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.body() == null) {
                    dismissProgress();
                    return;
                }
                String resultado = response.body().toString();
                Type type = new TypeToken<Evento>(){}.getType();
                Evento ev = new Gson().fromJson(resultado, type);

                Bundle args = new Bundle();
                args.putInt("1", TypePlace.route.ordinal());
                args.putSerializable("evento",  ev);
                PoiFragment poiFragment = new PoiFragment();
                poiFragment.setArguments(args);
                addDetailFragment(poiFragment);

                dismissProgress();


            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                dismissProgress();
                // Log error here since request failed
                Log.e("onFailure", t.toString());
            }
        });

    }

    /**
     * Fetches a trip for the current user and opens it in TravelActivity, not a fragment, passing
     * the parsed Viaje as the "viaje" extra; getNewUser must return a user here, because its id is
     * read without a check.
     */
    public void getTravel(String idtravel, int idclon) {

        NewUser nuser = UserService.getNewUser(getActivity());

        String language = Locale.getDefault().getLanguage();
        Call<JsonObject> mRequest = new RestClient().getApiService().getTravel(language, idtravel, nuser.getId(), ""+0, ""+0, idclon);

        showProgress();

        mRequest.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.body() == null) {
                    dismissProgress();
                    return;
                }
                String resultado = response.body().toString();
                Type type = new TypeToken<Viaje>(){}.getType();
                Viaje viaje = new Gson().fromJson(resultado, type);

                Intent intent = new Intent(getActivity(), TravelActivity.class);
                intent.putExtra("viaje", viaje);
                startActivity(intent);

                dismissProgress();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                dismissProgress();
                // Log error here since request failed
                Log.e("onFailure", t.toString());
            }
        });
    }

    /**
     * Cuts tv after its next layout so that it ends with expandText, then turns that label into a
     * toggle link. maxLine 0 cuts after the first line; a positive maxLine cuts after that line
     * when the text has at least that many lines; any other case, -1 included, keeps the text up
     * to its last line and appends the label. viewMore tells the link which way the next tap goes.
     */
    public static void makeTextViewResizable(final FragmentActivity act, final TextView tv, final int maxLine, final String expandText,  final boolean viewMore) {

        // The first call saves the full text in the tag and later calls leave it alone, so each
        // toggle restores the original text rather than a cut copy.
        if (tv.getTag() == null) {
            tv.setTag(tv.getText());
        }
        ViewTreeObserver vto = tv.getViewTreeObserver();
        // Line ends are known only after layout, so the work runs in a global layout listener that
        // removes itself at once and so fires a single time.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {

                String text;
                int lineEndIndex;
                ViewTreeObserver obs = tv.getViewTreeObserver();
                obs.removeGlobalOnLayoutListener(this);

                // Room freed for the label is its length plus one for the space added before it; a
                // 9-character label needs 10, and an empty label needs 0.
                int realLenExpandText = expandText.length();
                if(!expandText.equals("")){
                    realLenExpandText = expandText.length() + 1;
                }

                if (maxLine == 0) {
                    lineEndIndex = tv.getLayout().getLineEnd(0);
                    text = tv.getText().subSequence(0, Math.max(0, lineEndIndex-realLenExpandText))+" "+expandText;
                } else if (maxLine > 0 && tv.getLineCount() >= maxLine) {
                    lineEndIndex = tv.getLayout().getLineEnd(maxLine - 1);
                    text = tv.getText().subSequence(0, Math.max(0, lineEndIndex-realLenExpandText))+" "+expandText;
                } else {
                    lineEndIndex = tv.getLayout().getLineEnd(tv.getLayout().getLineCount() - 1);
                    text = tv.getText().subSequence(0, lineEndIndex)+" "+expandText;
                }
                // Newlines become <br> because the text is next parsed by Html.fromHtml, which
                // would otherwise treat them as plain spaces.
                text = text.replace("\n", "<br>");
                tv.setText(text);

                // LinkMovementMethod is what lets the ClickableSpan receive taps; it replaces the
                // scrolling method set in onCreateView.
                tv.setMovementMethod(LinkMovementMethod.getInstance());
                tv.setText(
                        addClickablePartTextViewResizable(act, Html.fromHtml(tv.getText().toString()), tv, lineEndIndex, expandText, viewMore),
                        TextView.BufferType.SPANNABLE);
            }
        });

    }

    /**
     * Makes the first occurrence of spanableText a clickable toggle and colours the last
     * spanableText.length() characters with the primary colour. This only lands on the label
     * because makeTextViewResizable always puts the label at the end.
     */
    private static SpannableStringBuilder addClickablePartTextViewResizable(final FragmentActivity act, final Spanned strSpanned, final TextView tv,
                                                                            final int maxLine, final String spanableText, final boolean viewMore) {
        String str = strSpanned.toString();
        SpannableStringBuilder ssb = new SpannableStringBuilder(strSpanned);

        // If the label is not found in the text, no click span is added and the text can no longer
        // be toggled.
        if (str.contains(spanableText)) {


            ssb.setSpan(new ClickableSpan() {

                @Override
                public void onClick(View widget) {

                    // Setting the same layout params again requests a new layout pass, which the
                    // listener registered by the next makeTextViewResizable call waits for.
                    tv.setLayoutParams(tv.getLayoutParams());
                    // The tap restores the full text saved in the tag and then reruns the helper:
                    // from the collapsed state it shows everything with the view-less label
                    // (maxLine -1); from the expanded state it collapses back to 3 lines with the
                    // view-more label.
                    tv.setText(tv.getTag().toString(), TextView.BufferType.SPANNABLE);
                    tv.invalidate();

                    String sViewLess = act.getResources().getString(R.string.viewLess);
                    String sViewMore = act.getResources().getString(R.string.viewMore);

                    if (viewMore) {
                        makeTextViewResizable(act, tv, -1, sViewLess, false);
                    } else {
                        makeTextViewResizable(act, tv, 3, sViewMore, true);
                    }

                }
            }, str.indexOf(spanableText), str.indexOf(spanableText) + spanableText.length(), 0);

        }

        // Example: text 120 long with a 9-character label is coloured from index 111 to 120. Text
        // that is no longer than the label gets no colour span.
        int maxLenViewMore = strSpanned.length() - spanableText.length();
        if(strSpanned.length() > spanableText.length()) {
            ssb.setSpan(new ForegroundColorSpan(act.getResources().getColor(R.color.color_primary)), maxLenViewMore, strSpanned.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return ssb;

    }


}
