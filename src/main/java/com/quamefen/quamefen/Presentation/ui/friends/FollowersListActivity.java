/*
 * Shows a list of users handed over through UserService, lets the user filter it by name and sends
 * follow requests. onCreate takes the stored list, displays it with refreshData, then clears the
 * stored value. The search listener filters mOriginalFollowers into mFollowers, drops the adapter
 * and calls refreshData to rebuild it. A row tap opens FriendDetailActivity, and a tap on the
 * follow label calls sendFollowRequest, which posts to the server and shows the server's message
 * in a dialog.
 */
package com.quamefen.quamefen.Presentation.ui.friends;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.SearchView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.quamefen.quamefen.Data.RestClient;
import com.quamefen.quamefen.Data.UserService;
import com.quamefen.quamefen.Domain.NewUser;
import com.quamefen.quamefen.Presentation.ui.utilities.BaseActivity;
import com.quamefen.quamefen.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FollowersListActivity extends BaseActivity {

    /**
     * Full list received on creation; the search filter always reads from here.
     */
    private ArrayList<NewUser> mOriginalFollowers;
    /**
     * List bound to the adapter: either a filtered copy or the very object in mOriginalFollowers
     * when the query is short.
     */
    private ArrayList<NewUser> mFollowers;

    private RecyclerView rv_values;
    private RecyclerView.Adapter mAdapter;

    private SwipeRefreshLayout srl_values;

    private SearchView search_view;

    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_followers_list);

        search_view = findViewById(R.id.search_view);

        rv_values = findViewById(R.id.rv_values);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.custom_toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.findViewById(R.id.location_filter_iv).setVisibility(View.GONE);
        toolbar.findViewById(R.id.sos_iv).setVisibility(View.GONE);
        toolbar.findViewById(R.id.friends_filter_iv).setVisibility(View.GONE);

        mFollowers = UserService.getFollowersToShow(FollowersListActivity.this).getUsers();
        mOriginalFollowers = mFollowers;

        refreshData();

        // Clears the handed-over value once this activity holds its own reference to the list.
        UserService.setFollowersToShow(FollowersListActivity.this, null);

        search_view.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                mFollowers = new ArrayList<>();
                // Queries of two or more characters keep users whose "nombre apellidos" contains
                // the query case-insensitively, so "lo" keeps Ana López. Shorter queries restore
                // the full list.
                if (s.length() > 1) {
                    for (NewUser u : mOriginalFollowers) {
                        String fullName = u.getNombre() + " " + u.getApellidos();
                        if (fullName.toLowerCase().contains(s.toLowerCase()))
                            mFollowers.add(u);
                    }
                    // The adapter still holds the old list object, so it is dropped and
                    // refreshData builds one around the new mFollowers.
                    mAdapter = null;
                    refreshData();
                } else {
                    mFollowers = mOriginalFollowers;
                    mAdapter = null;
                    refreshData();
                }
                // Returning false lets the SearchView apply its default handling.
                return false;
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    public void refreshData() {
        if (rv_values == null)
            return;

        // A null adapter means mFollowers was replaced, so a new one is built; otherwise the
        // current adapter is notified in place.
        if (mAdapter == null) {
            GridLayoutManager linearLayout = new GridLayoutManager(this, 1);
            rv_values.setLayoutManager(linearLayout);

            // With showRequests false and followersList true, the adapter runs in follow-label
            // mode, so action taps arrive here with sendFollowRequest true.
            mAdapter = new FollowersAdapter(FollowersListActivity.this, mFollowers, false, true, new FollowerItemClickListener() {
                @Override
                public void onItemClick(View view, int position, boolean sendFollowRequest) {
                    // Every replacement of mFollowers here is followed by a new adapter, so the
                    // position indexes the same list the adapter shows.
                    NewUser item = mFollowers.get(position);
                    if (sendFollowRequest) {
                        sendFollowRequest(item);
                    } else {
                        Intent intent = new Intent(FollowersListActivity.this, FriendDetailActivity.class);
                        intent.putExtra("user", item);
                        startActivity(intent);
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
     * Sends a follow request from the stored current user to the given user and reports the
     * outcome through an alert dialog.
     */
    public void sendFollowRequest(NewUser user) {
        NewUser newUser = UserService.getNewUser(FollowersListActivity.this);
        String lang = Locale.getDefault().getLanguage();

        // The body carries the current user's id, the target user's id, the device language code
        // and the fixed clon value 19.
        JsonObject jsonObject = new JsonObject();
        try {
            jsonObject.addProperty("userId", newUser.getId());
            jsonObject.addProperty("partnerId", user.getId());
            jsonObject.addProperty("lang", lang);
            jsonObject.addProperty("clon", 19);
        } catch (JsonIOException e) {
            e.printStackTrace();
        }

        // Mostrar espere por favor
        showProgress();

        Call<JsonObject> followRequest = new RestClient().getApiService().requestFollower(jsonObject);

        followRequest.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // With no body, the server's message is shown and the callback returns.
                if (response.body() == null) {
                    dismissProgress();
                    try {
                        // The error body is read as JSON with a "Message" field; if reading or
                        // parsing fails, the exception text is shown instead.
                        showAlertDialog(new JSONObject(response.errorBody().string()).getString("Message"));
                    } catch (JSONException | IOException e) {
                        e.printStackTrace();
                        showAlertDialog(e.toString());
                    }
                    return;
                }
                dismissProgress();

                // On success the "Message" field of the body is shown; a body without that field
                // is only logged, and no dialog appears.
                try {
                    String responseStr = response.body().toString();
                    JSONObject responseJSONObject = new JSONObject(responseStr);
                    String message = responseJSONObject.getString("Message");
                    showAlertDialog(message);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // A network or conversion failure hides the progress indicator and shows the
                // throwable's text.
                dismissProgress();
                showAlertDialog(t.toString());
            }
        });
    }

}
