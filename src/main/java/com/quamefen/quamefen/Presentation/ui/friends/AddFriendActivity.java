/*
 * Lets the signed-in user find other users to add as friends. onCreate sets up the toolbar and
 * search box, then getUsers fetches candidates from the server into originalUsers. Each change to
 * the search text filters originalUsers by full name into users, drops the adapter and calls
 * refreshData, which rebuilds the list and toggles the empty-state text. Tapping a row opens one
 * of two detail screens, chosen by the user's privado flag.
 */
package com.quamefen.quamefen.Presentation.ui.friends;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.reflect.TypeToken;
import com.quamefen.quamefen.Data.RestClient;
import com.quamefen.quamefen.Data.UserService;
import com.quamefen.quamefen.Domain.NewUser;
import com.quamefen.quamefen.Presentation.ui.dashboard.ItemClickListener;
import com.quamefen.quamefen.Presentation.ui.utilities.BaseActivity;
import com.quamefen.quamefen.R;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AddFriendActivity extends BaseActivity {

    //Lista de usuarios
    private ArrayList<NewUser> users;

    //Lista original de usuarios
    private ArrayList<NewUser> originalUsers;

    private NewUser user;

    private Toolbar toolbar;

    //Panel de Recycler
    private RecyclerView rv_values;

    //Adapter del recycler
    private RecyclerView.Adapter mAdapter;

    private SearchView searchView;

    private TextView empty_tv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_friend);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.custom_toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The shared toolbar's location, SOS and friends-filter icons are hidden on this screen.
        toolbar.findViewById(R.id.location_filter_iv).setVisibility(View.GONE);
        toolbar.findViewById(R.id.sos_iv).setVisibility(View.GONE);
        toolbar.findViewById(R.id.friends_filter_iv).setVisibility(View.GONE);

        user = UserService.getNewUser(this);
        rv_values = findViewById(R.id.rv_values);
        searchView = findViewById(R.id.search_view);
        empty_tv = findViewById(R.id.empty_tv);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Each change starts from an empty list, so a query of zero or one character
                // leaves users empty and refreshData shows the empty-state text.
                users = new ArrayList<>();
                // Filtering needs at least two characters and a loaded originalUsers. Matching is
                // a case-insensitive substring test on "nombre apellidos": the query "an" matches
                // Ana López because "ana lópez" contains "an".
                if(s.length() > 1) {
                    if(originalUsers != null) {
                        for (NewUser u : originalUsers) {
                            String fullName = u.getNombre() + " " + u.getApellidos();
                            if(fullName.toLowerCase().contains(s.toLowerCase()))
                                users.add(u);
                        }
                        // The old adapter still holds the previous list object, so it is discarded
                        // and refreshData builds one around the new users list.
                        mAdapter = null;
                        refreshData();
                    }
                }else {
                    mAdapter = null;
                    refreshData();
                }
                return false;
            }
        });

        getUsers();
    }

    @Override
    public boolean onSupportNavigateUp(){
        finish();
        return true;
    }

    //Obtiene la lista de usuarios del servidor
    public void getUsers() {

        // The request carries the stored user's id, the current search text, the device language
        // code and the fixed value 19.
        String userId = UserService.getNewUser(AddFriendActivity.this).getId();
        String lang = Locale.getDefault().getLanguage();

        Call<JsonArray> call = new RestClient().getApiService().getUsers(userId, searchView.getQuery().toString(), lang, 19);

        // Mostrar espere por favor
        showProgress();

        call.enqueue(new Callback<JsonArray>() {
            @Override
            public void onResponse(Call<JsonArray> call, Response<JsonArray> response) {
                // A missing body gives a null string, which Gson turns into a null list, so an
                // empty or failed response leaves the previous data untouched.
                String foundUsersStr = response.body() != null ? response.body().toString() : null;

                Type listType = new TypeToken<List<NewUser>>(){}.getType();
                ArrayList<NewUser> foundUsers = new Gson().fromJson(foundUsersStr, listType);

                if(foundUsers != null && foundUsers.size() > 0) {
                    // Both fields start as the same list; filtering replaces users with a new
                    // list, so originalUsers stays whole.
                    originalUsers = foundUsers;
                    users = originalUsers;
                    mAdapter = null;
                }

                dismissProgress();
            }

            @Override
            public void onFailure(Call<JsonArray> call, Throwable t) {
                // On failure the progress indicator is closed and the error logged; both lists
                // keep their previous contents.
                dismissProgress();
                Log.e("onFailure", t.toString());
            }
        });
    }

    public void refreshData() {

        // users must already be assigned before this runs; an empty list shows the empty-state
        // text.
        empty_tv.setVisibility(users.size() == 0 ? View.VISIBLE : View.GONE);

        if(rv_values == null)
            return;

        // A null adapter means users was replaced, so a new FriendsAdapter is built around the
        // current list; otherwise the existing adapter is notified.
        if (mAdapter == null) {
            GridLayoutManager linearLayout = new GridLayoutManager(this, 1);
            rv_values.setLayoutManager(linearLayout);

            mAdapter = new FriendsAdapter(AddFriendActivity.this, users, false, new ItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    NewUser item = users.get(position);
                    // A privado value of "1" opens UserDetailActivity and anything else opens
                    // FriendDetailActivity; both receive the row's user under the "user" extra.
                    if(item.getPrivado().equals("1")) {
                        Intent intent = new Intent(AddFriendActivity.this, UserDetailActivity.class);
                        intent.putExtra("user", item);
                        startActivity(intent);
                    }else {
                        Intent intent = new Intent(AddFriendActivity.this, FriendDetailActivity.class);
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

}
