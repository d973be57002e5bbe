/*
 * Shows the signed-in user's friendship relations in three tabs (followers, followed, requests)
 * and lets the user search them, break a friendship, stop following, or answer a friend request.
 * The fragment asks FriendsViewModel for data, and results come back through the Contract methods
 * showFollowers, showFollowing and showFollowRequests. Those methods fill one combined list,
 * mOriginalFriends. refreshData then splits that list (or its search-filtered copy) by request
 * state and by the selected tab into the lists the adapters show. Every change to the tab, the
 * search text or the data ends by clearing mAdapter and calling refreshData, which builds a fresh
 * adapter.
 */
package com.quamefen.quamefen.Presentation.ui.friends;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.quamefen.quamefen.Data.RestClient;
import com.quamefen.quamefen.Data.UserService;
import com.quamefen.quamefen.Domain.NewUser;
import com.quamefen.quamefen.Domain.Solicitud;
import com.quamefen.quamefen.Presentation.ui.dashboard.ItemClickListener;
import com.quamefen.quamefen.Presentation.ui.utilities.BaseFragment;
import com.quamefen.quamefen.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements FriendsViewModel.Contract, so the view model can push loaded user lists back into
 * this fragment.
 */
public class FriendsFragment extends BaseFragment implements FriendsViewModel.Contract {

    /**
     * Obtained in onCreateView; its ui field is pointed at this fragment each time the view is
     * created.
     */
    private FriendsViewModel viewModel;

    private RecyclerView rv_values;
    private RecyclerView.Adapter mAdapter;
    private GridLayoutManager mLayoutManager;
    private TextView seguidores_tv;
    private TextView seguidos_tv;
    private TextView solicitudes_tv;
    private TextView add_friend_tv;
    private SwipeRefreshLayout srl_values;

    /**
     * Unfiltered union of everything the Contract callbacks delivered; refreshData partitions it,
     * and filterFriends searches it.
     */
    private ArrayList<NewUser> mOriginalFriends;
    /**
     * Accepted relations for the current tab (0 or 1), rebuilt as a new list on every refreshData
     * call.
     */
    private ArrayList<NewUser> mFriends;
    /**
     * Pending requests, sent or received, rebuilt on every refreshData call; tab 2 lists them and
     * the other tabs show their count in the badge.
     */
    private ArrayList<NewUser> mPendingFriends;
    /**
     * Selected tab: 0 followers, 1 followed, 2 requests; set by the three tab click handlers and
     * read by refreshData to pick the list and adapter.
     */
    private int optionSelected = 0;
    private TextView badge_notification;
    private SearchView search_view;
    /**
     * Null means no search is active; otherwise it holds the members of mOriginalFriends whose
     * full name matches the current query.
     */
    private ArrayList<NewUser> filteredFriends;

    /**
     * Cached signed-in user whose id refreshData compares against each request's sender and
     * receiver ids.
     */
    private NewUser user;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        user = UserService.getNewUser(getActivity());
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        setHasOptionsMenu(true);
        // ViewModelProviders returns the same view model for this fragment across view
        // recreations, so ui is reassigned on every call.
        viewModel = ViewModelProviders.of(this).get(FriendsViewModel.class);
        viewModel.ui = this;
        View root = inflater.inflate(R.layout.fragment_friends, container,false);
        rv_values = root.findViewById(R.id.rv_values);
        seguidores_tv = root.findViewById(R.id.amigos_tv);
        seguidos_tv = root.findViewById(R.id.followed_tv);
        solicitudes_tv = root.findViewById(R.id.solicitudes_tv);
        badge_notification = root.findViewById(R.id.badge_notification);
        // Stays hidden until refreshData finds at least one pending request.
        badge_notification.setVisibility(View.GONE);
        search_view = root.findViewById(R.id.search_view);

        // Initial styling marks the followers tab as selected, matching optionSelected's default
        // of 0.
        seguidores_tv.setBackground(getResources().getDrawable(R.drawable.bg_button_selected));
        seguidores_tv.setTextColor(getResources().getColor(R.color.color_button_selected_title));

        solicitudes_tv.setBackground(getResources().getDrawable(R.drawable.bg_button));
        solicitudes_tv.setTextColor(getResources().getColor(R.color.color_button_title));

        seguidos_tv.setBackground(getResources().getDrawable(R.drawable.bg_button));
        seguidos_tv.setTextColor(getResources().getColor(R.color.color_button_title));

        add_friend_tv = root.findViewById(R.id.add_friend_tv);
        add_friend_tv.setVisibility(View.GONE);
        // The same screen is also reachable from the options menu item.
        add_friend_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), AddFriendActivity.class);
                startActivity(intent);
            }
        });

        // Each tab handler restyles all three tabs, records its index in optionSelected and forces
        // an adapter rebuild, because tabs use different lists and click behaviour.
        seguidores_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                seguidores_tv.setBackground(getResources().getDrawable(R.drawable.bg_button_selected));
                seguidores_tv.setTextColor(getResources().getColor(R.color.color_button_selected_title));

                solicitudes_tv.setBackground(getResources().getDrawable(R.drawable.bg_button));
                solicitudes_tv.setTextColor(getResources().getColor(R.color.color_button_title));

                seguidos_tv.setBackground(getResources().getDrawable(R.drawable.bg_button));
                seguidos_tv.setTextColor(getResources().getColor(R.color.color_button_title));
                optionSelected = 0;
                mAdapter = null;
                refreshData();
            }
        });

        seguidos_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                seguidos_tv.setBackground(getResources().getDrawable(R.drawable.bg_button_selected));
                seguidos_tv.setTextColor(getResources().getColor(R.color.color_button_selected_title));

                seguidores_tv.setBackground(getResources().getDrawable(R.drawable.bg_button));
                seguidores_tv.setTextColor(getResources().getColor(R.color.color_button_title));

                solicitudes_tv.setBackground(getResources().getDrawable(R.drawable.bg_button));
                solicitudes_tv.setTextColor(getResources().getColor(R.color.color_button_title));

                optionSelected = 1;
                mAdapter = null;
                refreshData();
            }
        });

        solicitudes_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                solicitudes_tv.setBackground(getResources().getDrawable(R.drawable.bg_button_selected));
                solicitudes_tv.setTextColor(getResources().getColor(R.color.color_button_selected_title));

                seguidores_tv.setBackground(getResources().getDrawable(R.drawable.bg_button));
                seguidores_tv.setTextColor(getResources().getColor(R.color.color_button_title));

                seguidos_tv.setBackground(getResources().getDrawable(R.drawable.bg_button));
                seguidos_tv.setTextColor(getResources().getColor(R.color.color_button_title));

                optionSelected = 2;
                mAdapter = null;
                refreshData();
            }
        });

        // The filter is applied live as the text changes; submit does nothing extra.
        search_view.setOnQueryTextListener(new android.widget.SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false lets the SearchView run its default submit handling.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                filteredFriends = new ArrayList<>();

                // Only queries of two or more characters filter: typing "a" keeps the full list,
                // while "ab" narrows it.
                if (newText.length() > 1) {
                    // filterFriends iterates mOriginalFriends, so it must exist even before any
                    // data has arrived.
                    if (mOriginalFriends == null) {
                        mOriginalFriends = new ArrayList<>();
                    }
                    filterFriends(newText);
                    mAdapter = null;
                    refreshData();
                }
                else {
                    // Clearing the query, or cutting it back to one character, drops the filter so
                    // refreshData uses mOriginalFriends again.
                    filteredFriends = null;
                    mAdapter = null;
                    refreshData();
                }

                return false;
            }
        });

        srl_values = root.findViewById(R.id.srl_values);
        // Pull-to-refresh reloads from the view model; showFollowers turns the spinner off when
        // fresh data arrives.
        srl_values.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        getFriends();
                    }
                }
        );
        // Starts the first load each time the view is created.
        getFriends();

        return root;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Prefers the id cached in onCreate and falls back to re-reading the stored user from
     * UserService when that id is missing.
     */
    public void getFriends() {

        String id = null;
        if (user != null && user.getId() != null) {
            id = user.getId();
        }
        if (id == null) {
            id = UserService.getNewUser(getActivity()).getId();
        }
        viewModel.getFriends(id);
    }

    /**
     * Partitions the current source list into pending and accepted entries, updates the badge and
     * (re)binds the list. Every caller in this class clears mAdapter first, so a new adapter is
     * built over the lists created here.
     */
    public void refreshData() {

        if (mOriginalFriends == null) {
            mOriginalFriends = new ArrayList<>();
        }

        // New list objects are created here, which is why an existing adapter cannot simply be
        // reused to show them.
        mPendingFriends = new ArrayList<>();
        mFriends = new ArrayList<>();

        // The same classification runs over the filtered list when a search is active, or over the
        // full list otherwise.
        if (filteredFriends != null) {
            for (NewUser user: filteredFriends) {
                if (user.getSolicitud() != null) {
                    Solicitud solicitud = user.getSolicitud();
                    // Entries without a Solicitud, or with eliminado other than "0", are skipped.
                    // Pending entries go to mPendingFriends whatever tab is selected, so the badge
                    // count is always available.
                    if (solicitud.getPendiente().equals("1") && solicitud.getEliminado().equals("0")) {
                        mPendingFriends.add(user);
                    } else if (solicitud.getPendiente().equals("0") && solicitud.getEliminado().equals("0")) {
                        // Accepted entries are split by direction. Tab 0 keeps requests whose
                        // receiver is the current user, and tab 1 keeps those the current user
                        // sent. Example: with user id "7", pendiente "0", eliminado "0", receiver
                        // "7" and sender "3", the entry appears only on tab 0.
                        if (optionSelected == 0 && solicitud.getIdusuariodestino().equals(this.user.getId())) {
                            mFriends.add(user);
                        } else if (optionSelected == 1 && solicitud.getIdusuarioemisor().equals(this.user.getId())) {
                            mFriends.add(user);
                        }
                    }
                }
            }
        }
        else {
            for (NewUser user: mOriginalFriends) {
                if (user.getSolicitud() != null) {
                    Solicitud solicitud = user.getSolicitud();
                    if (solicitud.getPendiente().equals("1") && solicitud.getEliminado().equals("0")) {
                        mPendingFriends.add(user);
                    } else if (solicitud.getPendiente().equals("0") && solicitud.getEliminado().equals("0")) {
                        if (optionSelected == 0 && solicitud.getIdusuariodestino().equals(this.user.getId())) {
                            mFriends.add(user);
                        } else if (optionSelected == 1 && solicitud.getIdusuarioemisor().equals(this.user.getId())) {
                            mFriends.add(user);
                        }
                    }
                }
            }
        }

        // The badge shows the pending count, such as "2", on tabs 0 and 1, and is hidden on tab 2,
        // where the pending entries are already listed.
        if (mPendingFriends.size() > 0 && optionSelected != 2) {
            badge_notification.setText(""+mPendingFriends.size());
            badge_notification.setVisibility(View.VISIBLE);
        } else {
            badge_notification.setVisibility(View.GONE);
        }

        if (rv_values == null) {
            return;
        }

        // A single-column GridLayoutManager lays the items out as a vertical list.
        if (mAdapter == null) {
            mLayoutManager = new GridLayoutManager(getActivity(), 1);
            rv_values.setLayoutManager(mLayoutManager);

            if (optionSelected == 0) {
                // Followers tab: the remove action asks for confirmation and then calls
                // removeFriend, while a plain tap opens the friend's detail screen.
                mAdapter = new FollowersAdapter(getActivity(), mFriends, false, false, new FollowerItemClickListener() {
                    @Override
                    public void onItemClick(View aView, final int position, boolean remove) {

                        // position indexes mFriends as it was when this adapter was built, which
                        // is the list the adapter displays.
                        final NewUser user = mFriends.get(position);

                        if (remove) {
                            String aviso = getResources().getText(R.string.romperAmistad) + " " + user.getNombre() + " ?";

                            new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom)
                                    .setTitle(getResources().getString(R.string.app_name))
                                    .setMessage(aviso)
                                    .setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {


                                        @Override
                                        public void onClick(DialogInterface arg0, int arg1) {

                                        }
                                    })
                                    .setPositiveButton(getResources().getString(R.string.si), new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int arg1) {

                                            removeFriend(user);

                                        }
                                    }).show();
                        } else {

                            Intent intent = new Intent(getActivity(), FriendDetailActivity.class);
                            // putExtra with an object compiles only if NewUser is Serializable or
                            // Parcelable.
                            intent.putExtra("user", user);
                            startActivity(intent);
                        }


                    }
                });
            } else if (optionSelected == 1) {

                // Followed tab: same flow as the followers tab, but removal calls stopFriend with
                // a stop-following prompt.
                mAdapter = new FollowersAdapter(getActivity(), mFriends, false, false, new FollowerItemClickListener() {
                    @Override
                    public void onItemClick(View aView, final int position, boolean remove) {


                        final NewUser user = mFriends.get(position);

                        if (remove) {

                            String aviso = getResources().getText(R.string.dejarDeSeguir) + " " + user.getNombre() + " ?";

                            new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom)
                                    .setTitle(getResources().getString(R.string.app_name))
                                    .setMessage(aviso)
                                    .setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {


                                        @Override
                                        public void onClick(DialogInterface arg0, int arg1) {

                                        }
                                    })
                                    .setPositiveButton(getResources().getString(R.string.si), new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int arg1) {

                                            stopFriend(user);

                                        }
                                    }).show();

                        } else {

                            Intent intent = new Intent(getActivity(), FriendDetailActivity.class);
                            intent.putExtra("user", user);
                            startActivity(intent);
                        }
                    }
                });
            } else {

                // Requests tab: a tap opens a dialog whose buttons depend on who sent the request.
                mAdapter = new FriendsAdapter(getActivity(), mPendingFriends, true, new ItemClickListener() {
                    @Override
                    public void onItemClick(View aView, int position) {

                        final NewUser user = mPendingFriends.get(position);

                        // The current user sent this request, so the dialog offers to withdraw it
                        // through stopFriend; "Ok" just closes the dialog.
                        if (user.getSolicitud().getIdusuarioemisor().equals(FriendsFragment.this.user.getId())) {

                            new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom)
                                    .setTitle(getResources().getString(R.string.app_name))
                                    .setMessage(R.string.solicitud_enviada)
                                    .setNegativeButton(getResources().getString(R.string.eliminarSolicitud), new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int arg1) {

                                            stopFriend(user);

                                        }
                                    })
                                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int arg1) {


                                        }
                                    }).show();

                        } else {

                            // The current user received this request, so "no" and "si" map to
                            // sendResponse with accept false or true.
                            new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom)
                                    .setTitle(getResources().getString(R.string.app_name))
                                    .setMessage(R.string.solicitud_recibida)
                                    .setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int arg1) {

                                            sendResponse(user, false);
                                        }
                                    })
                                    .setPositiveButton(getResources().getString(R.string.si), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int arg1) {

                                            sendResponse(user, true);


                                        }
                                    }).show();
                        }
                    }
                });

            }
            // Items are marked as not changing the RecyclerView's own size, which lets it skip
            // re-measuring itself when the contents change.
            rv_values.setHasFixedSize(true);
            rv_values.setAdapter(mAdapter);

        } else {
            // Only runs when a caller kept the current adapter, in which case the adapter is just
            // told its data changed.
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Asks the server to delete the follower relation with newUser, then drops that entry from the
     * local lists without reloading.
     */
    public void removeFriend(final NewUser newUser) {
        NewUser user = UserService.getNewUser(getActivity());
        // Sends the device language code, for example "es", with the request.
        String lang = Locale.getDefault().getLanguage();

        JsonObject params = new JsonObject();
        try {
            params.addProperty("idUser", user.getId());
            params.addProperty("idparent", newUser.getId());
            params.addProperty("lang", lang);
            params.addProperty("clon", 19);
        }
        catch (JsonIOException e){
            e.printStackTrace();
        }

        // Progress is shown before the async call and dismissed in both callbacks.
        showProgress();
        Call<JsonObject> call2 = new RestClient().getApiService().deleteFollower(params);

        call2.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // Retrofit calls onResponse for any HTTP reply, including error statuses, so the
                // entry is removed locally whatever status the server returns.
                dismissProgress();

                // newUser was taken from lists built from these same instances, so remove finds it
                // by equality.
                mOriginalFriends.remove(newUser);
                if (filteredFriends != null) {
                    filteredFriends.remove(newUser);
                }
                mAdapter = null;
                refreshData();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // On a network failure the lists stay unchanged and only a log line is written.
                dismissProgress();
                Log.e("onFailure", t.toString());
            }
        });
    }

    /**
     * Same request and local-removal flow as removeFriend, but sent to the stop-follow endpoint.
     * It handles unfollowing (tab 1) and withdrawing a sent request (tab 2).
     */
    public void stopFriend(final NewUser newUser){
        NewUser user = UserService.getNewUser(getActivity());
        String lang = Locale.getDefault().getLanguage();

        JsonObject params = new JsonObject();
        try {
            params.addProperty("idUser", user.getId());
            params.addProperty("idparent", newUser.getId());
            params.addProperty("lang", lang);
            params.addProperty("clon", 19);
        }
        catch (JsonIOException e){
            e.printStackTrace();
        }

        showProgress();
        Call<JsonObject> call2 = new RestClient().getApiService().stopFollow(params);

        call2.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                dismissProgress();

                mOriginalFriends.remove(newUser);
                if (filteredFriends != null) {
                    filteredFriends.remove(newUser);
                }
                mAdapter = null;
                refreshData();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                dismissProgress();
                Log.e("onFailure", t.toString());
            }
        });

    }

    /**
     * Answers a received request with accept or reject, shows the server's "Mensaje" text, and on
     * success reloads everything with getFriends instead of editing local lists.
     */
    public void sendResponse(final NewUser newUser, boolean accept) {

        NewUser user = UserService.getNewUser(getActivity());
        String lang = Locale.getDefault().getLanguage();

        JsonObject params = new JsonObject();
        try {
            params.addProperty("userId", user.getId());
            // The request is identified by its sender's id, taken from the entry's Solicitud.
            params.addProperty("xamistadsolicitud", newUser.getSolicitud().getIdusuarioemisor());
            params.addProperty("accept", accept);
            params.addProperty("lang", lang);
            params.addProperty("clon", 19);
        }
        catch (JsonIOException e){
            e.printStackTrace();
        }

        showProgress();
        Call<JsonObject> call2 = new RestClient().getApiService().responseFollower(params);

        call2.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // A non-null body means a successful HTTP status; error statuses fall through to
                // the errorBody branch.
                if (response.body() != null) {
                    try {
                        String responseString = response.body().toString();
                        JSONObject json = new JSONObject(responseString);
                        // If "Mensaje" is missing or the body is not valid JSON, nothing is shown,
                        // but the progress is still dismissed and the list still reloads.
                        String msg = json.getString("Mensaje");

                        showAlert(msg);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    dismissProgress();

                    // A full reload is used here because accepting moves the entry from pending to
                    // accepted, which the server's data reflects.
                    getFriends();
                } else {
                    // On an error status the list is not reloaded; the server's message is shown
                    // if it can be parsed.
                    dismissProgress();
                    try {
                        String msg = new JSONObject(response.errorBody().string()).getString("Mensaje");
                        showAlert(msg);
                    } catch (JSONException | IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                dismissProgress();
                Log.e("onFailure", t.toString());
                // Network failures are shown to the user as the throwable's text.
                showAlert(t.toString());
            }
        });
    }


    /**
     * The parameter hides the field of the same name; the list passed in becomes mOriginalFriends
     * itself, so later appends add to that list object.
     */
    @Override
    public void showFollowers(ArrayList<NewUser> mFriends) {

        if (srl_values.isRefreshing()) {
            srl_values.setRefreshing(false);
        }

        // Replaces the whole list and redraws; showFollowing and showFollowRequests append to it
        // and redraw, and a later showFollowers call discards them.
        mOriginalFriends = mFriends;
        // Re-runs an active search against the new data, using the text still in the search box.
        if (filteredFriends != null) filterFriends(search_view.getQuery().toString());
        mAdapter = null;
        refreshData();
    }

    @Override
    public void showFollowing(ArrayList<NewUser> mFriends) {
        // Creates the list when this callback arrives before showFollowers has set it.
        if (mOriginalFriends == null) {
            mOriginalFriends = new ArrayList<>();
        }        mOriginalFriends.addAll(mFriends);
        // Keeps an active search consistent with the appended entries before redrawing.
        if (filteredFriends != null) filterFriends(search_view.getQuery().toString());
        mAdapter = null;
        refreshData();
    }

    /**
     * Same as showFollowing; the appended request entries are sorted by refreshData into pending
     * or accepted lists.
     */
    @Override
    public void showFollowRequests(ArrayList<NewUser> mFriends) {
        if (mOriginalFriends == null) {
            mOriginalFriends = new ArrayList<>();
        }        mOriginalFriends.addAll(mFriends);
        if (filteredFriends != null) filterFriends(search_view.getQuery().toString());
        mAdapter = null;
        refreshData();
    }

    /**
     * Case-insensitive substring match on "nombre apellidos", so a query can span the space.
     * Example: nombre "Ab" and apellidos "Cd" give "ab cd", which the query "B C" matches.
     */
    private void filterFriends(String query) {
        filteredFriends = new ArrayList<>();
        for (NewUser item : mOriginalFriends) {
            if ((item.getNombre() + " " + item.getApellidos()).toLowerCase().contains(query.toLowerCase())) {
                filteredFriends.add(item);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu aMenu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.menu_followers, aMenu);
        super.onCreateOptionsMenu(aMenu, inflater);

        // The icon is wrapped before tinting so the tint applies to this wrapped drawable, which
        // then replaces the item's icon.
        MenuItem item = aMenu.findItem(R.id.action_followers);
        Drawable drawable = DrawableCompat.wrap(item.getIcon());
        DrawableCompat.setTint(drawable, ContextCompat.getColor(getActivity(), R.color.color_top_nav_bar_tint));
        item.setIcon(drawable);

        item.setVisible(true);
    }

    /**
     * The followers menu item opens AddFriendActivity; other items go to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_followers) {
            Intent intent = new Intent(getActivity(), AddFriendActivity.class);
            startActivity(intent);

            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
