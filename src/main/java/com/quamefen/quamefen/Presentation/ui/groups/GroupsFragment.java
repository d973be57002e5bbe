/*
 * Loads the user's groups from the server and shows them in a one-column list. A load runs when
 * the view is built, on swipe-to-refresh and on resume when the "reloadGroups" preference is set.
 * Each load refills mGroups in place; refreshData then builds the adapter around that same list
 * the first time, or tells the existing adapter that its data changed. A tap on a row maps its
 * position back into mGroups and opens that group's detail with the subscribe button hidden.
 */
package com.quamefen.quamefen.Presentation.ui.groups;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.reflect.TypeToken;
import com.quamefen.quamefen.Data.RestClient;
import com.quamefen.quamefen.Data.UserService;
import com.quamefen.quamefen.Domain.Group;
import com.quamefen.quamefen.Domain.NewUser;
import com.quamefen.quamefen.Presentation.ui.dashboard.ItemClickListener;
import com.quamefen.quamefen.Presentation.ui.utilities.BaseFragment;
import com.quamefen.quamefen.R;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The user's groups. A row opens the group's detail; the add button opens the screen to find or
 * create a group. Screens that change groups set the "reloadGroups" flag, read on resume.
 */
public class GroupsFragment extends BaseFragment {

    private RecyclerView rv_values;
    private RecyclerView.Adapter mAdapter;
    private SwipeRefreshLayout srl_values;
    private TextView add_group_tv;
    private TextView empty_tv;

    /**
     * The one list the adapter reads. It is cleared and refilled, never replaced, so the adapter
     * built in refreshData keeps seeing the current groups.
     */
    private ArrayList<Group> mGroups = new ArrayList<>();
    /**
     * Read once in onCreate. It may be null or lack an id, in which case getGroups reads the user
     * again.
     */
    private NewUser user;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        user = UserService.getNewUser(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_groups, container, false);

        rv_values = root.findViewById(R.id.rv_values);
        empty_tv = root.findViewById(R.id.empty_tv);
        add_group_tv = root.findViewById(R.id.add_group_tv);
        add_group_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), AddGroupActivity.class);
                startActivity(intent);
            }
        });

        srl_values = root.findViewById(R.id.srl_values);
        srl_values.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getGroups();
            }
        });

        // Each new view needs its own adapter. With the old one kept, refreshData would only
        // notify that adapter and never attach anything to the new RecyclerView, which would stay
        // empty.
        mAdapter = null;
        getGroups();
        return root;
    }

    /**
     * The flag is cleared before reloading, so each change reloads the list once.
     */
    @Override
    public void onResume() {
        super.onResume();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (preferences.getBoolean("reloadGroups", false)) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("reloadGroups", false);
            // commit writes the cleared flag at once, before the reload starts.
            editor.commit();
            getGroups();
        }
    }

    public void getGroups() {
        // The cached user's id is used first. Without it the user is read again from UserService,
        // which may hold an id stored after onCreate ran.
        String userId = null;
        if (user != null && user.getId() != null) {
            userId = user.getId();
        }
        if (userId == null) {
            userId = UserService.getNewUser(getActivity()).getId();
        }
        // The device's lowercase language code, such as "es" on a Spanish device, is sent with the
        // request.
        String lang = Locale.getDefault().getLanguage();

        // Every showProgress is matched by a dismissProgress in whichever callback runs, success
        // or failure.
        showProgress();
        Call<JsonArray> call = new RestClient().getApiService().getGroups(userId, lang, 19);
        call.enqueue(new Callback<JsonArray>() {
            @Override
            public void onResponse(Call<JsonArray> call, Response<JsonArray> response) {
                dismissProgress();
                // Stops the swipe spinner however the load was started. The null check covers a
                // call made before onCreateView set the field.
                if (srl_values != null && srl_values.isRefreshing()) srl_values.setRefreshing(false);
                // A response with no body leaves the groups already shown untouched.
                if (response.body() == null) {
                    return;
                }
                Type listType = new TypeToken<List<Group>>(){}.getType();
                // The JSON array is turned back into text and parsed as a list of Group. A JSON
                // null gives null, which is handled below.
                ArrayList<Group> groups = new Gson().fromJson(response.body().toString(), listType);
                mGroups.clear();
                if (groups != null) {
                    mGroups.addAll(groups);
                }
                refreshData();
            }

            @Override
            public void onFailure(Call<JsonArray> call, Throwable t) {
                dismissProgress();
                if (srl_values != null && srl_values.isRefreshing()) srl_values.setRefreshing(false);
                Log.e("onFailure", t.toString());
            }
        });
    }

    public void refreshData() {
        // Without a view there is nothing to draw yet. The groups stay in mGroups for the next
        // call.
        if (rv_values == null) {
            return;
        }
        empty_tv.setVisibility(mGroups.size() == 0 ? View.VISIBLE : View.GONE);
        if (mAdapter == null) {
            // A grid with a span count of 1, so the groups stack in a single column.
            rv_values.setLayoutManager(new GridLayoutManager(getActivity(), 1));
            mAdapter = new GroupsAdapter(getActivity(), mGroups, new ItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    // The position indexes mGroups, the same list the adapter draws.
                    openGroup(mGroups.get(position));
                }
            });
            rv_values.setAdapter(mAdapter);
        } else {
            mAdapter.notifyDataSetChanged();
        }
    }

    protected void openGroup(Group group) {
        Intent intent = new Intent(getActivity(), GroupDetailActivity.class);
        // The group travels as an intent extra, so Group must be Serializable or Parcelable.
        intent.putExtra("group", group);
        intent.putExtra("showSubscribeButton", false);
        startActivity(intent);
    }
}
