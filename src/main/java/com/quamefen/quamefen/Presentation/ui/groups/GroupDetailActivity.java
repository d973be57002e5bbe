/*
 * Shows one group, taken from the "group" Serializable extra, to the current user from
 * UserService, and keeps both in fields that every handler reads. onCreate wires the buttons and
 * draws the passed group at once. onResume then fetches the server's copy of the group, its
 * meetings and, for the admin, the pending join requests, and each reply redraws its own part.
 * Membership and admin status come from comparing ids, so showGroup works out the buttons again
 * whenever the group is replaced. Every write call builds on the same user/group parameters, and a
 * successful join, leave or answer sets the reloadGroups preference flag.
 */
package com.quamefen.quamefen.Presentation.ui.groups;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.quamefen.quamefen.Data.RestClient;
import com.quamefen.quamefen.Data.UserService;
import com.quamefen.quamefen.Domain.Chat;
import com.quamefen.quamefen.Domain.Group;
import com.quamefen.quamefen.Domain.Meeting;
import com.quamefen.quamefen.Domain.NewUser;
import com.quamefen.quamefen.Presentation.ui.chats.ChatDetailActivity;
import com.quamefen.quamefen.Presentation.ui.dashboard.ItemClickListener;
import com.quamefen.quamefen.Presentation.ui.friends.FriendDetailActivity;
import com.quamefen.quamefen.Presentation.ui.friends.FriendsAdapter;
import com.quamefen.quamefen.Presentation.ui.friends.UserDetailActivity;
import com.quamefen.quamefen.Presentation.ui.meetings.AddMeetingActivity;
import com.quamefen.quamefen.Presentation.ui.meetings.MeetingDetailActivity;
import com.quamefen.quamefen.Presentation.ui.meetings.MeetingItemClickListener;
import com.quamefen.quamefen.Presentation.ui.meetings.MeetingsAdapter;
import com.quamefen.quamefen.Presentation.ui.utilities.BaseActivity;
import com.quamefen.quamefen.R;
import com.squareup.picasso.Picasso;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * A group's detail: description, members and meetings. A non-member opened from the group search
 * ("showSubscribeButton") can join, or ask to join a private group; a member can leave, open the
 * group chat and add a meeting; the admin can also edit the group and answer join requests.
 */
public class GroupDetailActivity extends BaseActivity {

    private Toolbar toolbar;
    private NewUser user;
    private Group group;
    /**
     * False unless the launching intent passes true, so the join button shows only on screens that
     * ask for it.
     */
    private boolean showSubscribeButton = false;

    private ImageView iv_group;
    private TextView tv_title, tv_description;
    private TextView subscribe_tv, exit_tv, chat_tv, edit_tv, add_meeting_tv;
    private TextView requests_title_tv;
    private RecyclerView rv_members, rv_requests, rv_meetings;
    /**
     * Each adapter is created when its data first arrives and is later only notified, so each
     * RecyclerView keeps one adapter tied to the matching list below.
     */
    private RecyclerView.Adapter mMembersAdapter, mRequestsAdapter, mMeetingsAdapter;

    /**
     * These lists are cleared and refilled in place, never replaced, because the adapters hold
     * these exact objects.
     */
    private ArrayList<NewUser> mMembers = new ArrayList<>();
    private ArrayList<NewUser> mRequests = new ArrayList<>();
    private ArrayList<Meeting> mMeetings = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_detail);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayOptions(androidx.appcompat.app.ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.custom_toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The shared custom toolbar layout has filter and SOS icons that this screen hides.
        toolbar.findViewById(R.id.location_filter_iv).setVisibility(View.GONE);
        toolbar.findViewById(R.id.sos_iv).setVisibility(View.GONE);
        toolbar.findViewById(R.id.friends_filter_iv).setVisibility(View.GONE);

        // Read once here. isMember, isAdmin and every request below dereference both user and
        // group.
        user = UserService.getNewUser(this);
        group = (Group) getIntent().getSerializableExtra("group");
        showSubscribeButton = getIntent().getBooleanExtra("showSubscribeButton", false);

        iv_group = findViewById(R.id.iv_group);
        tv_title = findViewById(R.id.tv_title);
        tv_description = findViewById(R.id.tv_description);
        subscribe_tv = findViewById(R.id.subscribe_tv);
        exit_tv = findViewById(R.id.exit_tv);
        chat_tv = findViewById(R.id.chat_tv);
        edit_tv = findViewById(R.id.edit_tv);
        add_meeting_tv = findViewById(R.id.add_meeting_tv);
        requests_title_tv = findViewById(R.id.requests_title_tv);
        rv_members = findViewById(R.id.rv_members);
        rv_requests = findViewById(R.id.rv_requests);
        rv_meetings = findViewById(R.id.rv_meetings);

        subscribe_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A private group ("1") takes a request for its admin; any other group is joined
                // at once.
                if ("1".equals(group.getPrivado())) {
                    sendRequestToPrivateGroup();
                } else {
                    addUserToGroup();
                }
            }
        });
        exit_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving only happens after the user confirms. The "no" button just closes the
                // dialog.
                new AlertDialog.Builder(GroupDetailActivity.this, R.style.AlertDialogCustom)
                        .setTitle(getResources().getString(R.string.app_name))
                        .setMessage("¿Salir del grupo " + group.getTitulo() + "?")
                        .setPositiveButton(R.string.si, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                exitGroup();
                            }
                        })
                        .setNegativeButton(R.string.no, null)
                        .show();
            }
        });
        chat_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The group's chat has the group's id and shows the group's title.
                JsonObject buddy = new JsonObject();
                buddy.addProperty("name", group.getTitulo());
                JsonObject chatJson = new JsonObject();
                chatJson.addProperty("id", group.getId());
                chatJson.add("buddy", buddy);
                // Gson builds the Chat from this small tree, so only the id and the buddy name are
                // filled in.
                Chat chat = new Gson().fromJson(chatJson, Chat.class);
                Intent intent = new Intent(GroupDetailActivity.this, ChatDetailActivity.class);
                intent.putExtra("chat", chat);
                startActivity(intent);
            }
        });
        edit_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(GroupDetailActivity.this, EditGroupActivity.class);
                // The edited group shows up on return because onResume fetches the group again.
                intent.putExtra("group", group);
                startActivity(intent);
            }
        });
        add_meeting_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(GroupDetailActivity.this, AddMeetingActivity.class);
                intent.putExtra("group", group);
                startActivity(intent);
            }
        });

        // Draws the intent's copy right away. The server's copy from onResume replaces it when it
        // arrives.
        showGroup();
    }

    /**
     * Reloads the group, its meetings and, for the admin, the join requests, so edits and new
     * meetings made in other screens show on return.
     */
    @Override
    public void onResume() {
        super.onResume();
        getGroup();
        getMeetings();
        // On the first resume this checks the intent's copy of the group, because getGroup's reply
        // has not arrived yet.
        if (isAdmin()) {
            getPendingRequests();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /**
     * A null users list, or members with null ids, count as not being a member.
     */
    private boolean isMember() {
        if (group.getUsers() == null) {
            return false;
        }
        for (NewUser member : group.getUsers()) {
            if (member.getId() != null && member.getId().equals(user.getId())) {
                return true;
            }
        }
        return false;
    }

    private boolean isAdmin() {
        // Called on the user's id, so a group with a null admin id gives false.
        return user.getId().equals(group.getIdadmingrupo());
    }

    /**
     * Runs at creation and after each fetched group. It sets the texts and image, decides which
     * actions show, and refills the member list.
     */
    public void showGroup() {
        tv_title.setText(group.getTitulo());
        tv_description.setText(group.getDescripcion());
        if (group.getImagen() != null && !group.getImagen().equals("")) {
            Glide.with(this).load(group.getImagen()).into(iv_group);
        } else {
            Picasso.with(this).load(R.drawable.empty_img).centerInside().fit().into(iv_group);
        }

        boolean member = isMember();
        // Example: opened from the search with showSubscribeButton true by a non-member shows only
        // the join button. Once joined, getGroup's reply makes member true, which hides join and
        // shows leave, chat and add meeting.
        subscribe_tv.setVisibility(showSubscribeButton && !member ? View.VISIBLE : View.GONE);
        exit_tv.setVisibility(member ? View.VISIBLE : View.GONE);
        chat_tv.setVisibility(member ? View.VISIBLE : View.GONE);
        add_meeting_tv.setVisibility(member ? View.VISIBLE : View.GONE);
        // Depends only on admin status, not on membership.
        edit_tv.setVisibility(isAdmin() ? View.VISIBLE : View.GONE);

        // Refills the list the members adapter already holds instead of giving it a new one.
        mMembers.clear();
        if (group.getUsers() != null) {
            mMembers.addAll(group.getUsers());
        }
        if (mMembersAdapter == null) {
            rv_members.setLayoutManager(new GridLayoutManager(this, 1));
            // showRequests is false, so member rows show only name and avatar.
            mMembersAdapter = new FriendsAdapter(this, mMembers, false, new ItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    NewUser member = mMembers.get(position);
                    // A tap on the user's own row does nothing.
                    if (member.getId().equals(user.getId())) {
                        return;
                    }
                    // Same rule as the people search: a private profile opens the request screen.
                    Intent intent = new Intent(GroupDetailActivity.this,
                            "1".equals(member.getPrivado()) ? UserDetailActivity.class : FriendDetailActivity.class);
                    intent.putExtra("user", member);
                    startActivity(intent);
                }
            });
            rv_members.setAdapter(mMembersAdapter);
        } else {
            mMembersAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Builds a new object on each call, so responseRequest can add its own fields without
     * affecting other requests. The constant 19 is the same value getGroup and getMeetings pass.
     */
    private JsonObject groupParams() {
        JsonObject postParams = new JsonObject();
        try {
            postParams.addProperty("userId", user.getId());
            postParams.addProperty("groupId", group.getId());
            postParams.addProperty("lang", Locale.getDefault().getLanguage());
            postParams.addProperty("clon", 19);
        } catch (JsonIOException e) {
            e.printStackTrace();
        }
        return postParams;
    }

    private void setReloadGroups() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putBoolean("reloadGroups", true);
        // commit writes synchronously, so the flag is stored before exitGroup calls finish.
        editor.commit();
    }

    /**
     * Shows the "Message" of a reply, if it carries one.
     */
    private void showResponseMessage(JsonObject body) {
        try {
            // Turns Gson's tree into org.json to read the field. A reply without "Message" throws
            // JSONException, which is only logged, so no dialog appears.
            JSONObject objResponse = new JSONObject(body.toString());
            showAlertDialog(objResponse.getString("Message"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void getGroup() {
        String lang = Locale.getDefault().getLanguage();
        // Argument order here is user id, then group id. getMeetings passes them the other way
        // round.
        Call<JsonObject> call = new RestClient().getApiService().getGroup(user.getId(), group.getId(), lang, 19);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // Retrofit leaves the body null on error statuses. These are ignored silently, and
                // the screen keeps the group it has.
                if (response.body() == null) {
                    return;
                }
                Group groupApi = new Gson().fromJson(response.body().toString(), Group.class);
                // A reply that parses but has no id leaves the current group in place.
                if (groupApi != null && groupApi.getId() != null) {
                    group = groupApi;
                    showGroup();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Log.e("onFailure", t.toString());
            }
        });
    }

    public void addUserToGroup() {
        // Every path out of the callback dismisses the progress shown here.
        showProgress();
        Call<JsonObject> call = new RestClient().getApiService().addUserToGroup(groupParams());
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                dismissProgress();
                if (response.body() == null) {
                    // Error statuses hand the error body to parseErrorMessage from BaseActivity.
                    parseErrorMessage(response.errorBody());
                    return;
                }
                // On success the group is fetched again, and its new member list switches the
                // buttons through showGroup.
                setReloadGroups();
                getGroup();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                dismissProgress();
                showAlertDialog(t.toString());
                Log.e("onFailure", t.toString());
            }
        });
    }

    public void sendRequestToPrivateGroup() {
        showProgress();
        // The group is not reloaded afterwards, because the user is not a member until the admin
        // answers. Only the server's message is shown.
        Call<JsonObject> call = new RestClient().getApiService().sendRequestPrivateGroup(groupParams());
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                dismissProgress();
                if (response.body() != null) {
                    showResponseMessage(response.body());
                } else {
                    parseErrorMessage(response.errorBody());
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                dismissProgress();
                showAlertDialog(t.toString());
                Log.e("onFailure", t.toString());
            }
        });
    }

    public void exitGroup() {
        showProgress();
        Call<JsonObject> call = new RestClient().getApiService().exitGroup(groupParams());
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                dismissProgress();
                if (response.body() == null) {
                    parseErrorMessage(response.errorBody());
                    return;
                }
                setReloadGroups();
                // Closes the screen instead of redrawing it, after the flag has been committed.
                finish();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                dismissProgress();
                showAlertDialog(t.toString());
                Log.e("onFailure", t.toString());
            }
        });
    }

    public void getPendingRequests() {
        // Called only when isAdmin holds, from onResume and after an answer.
        Call<JsonArray> call = new RestClient().getApiService().getPendingRequestsGroup(groupParams());
        call.enqueue(new Callback<JsonArray>() {
            @Override
            public void onResponse(Call<JsonArray> call, Response<JsonArray> response) {
                if (response.body() == null) {
                    return;
                }
                // A TypeToken keeps the generic element type, so Gson builds NewUser objects
                // instead of maps.
                Type listType = new TypeToken<List<NewUser>>(){}.getType();
                ArrayList<NewUser> requests = new Gson().fromJson(response.body().toString(), listType);
                mRequests.clear();
                if (requests != null) {
                    mRequests.addAll(requests);
                }
                refreshRequests();
            }

            @Override
            public void onFailure(Call<JsonArray> call, Throwable t) {
                Log.e("onFailure", t.toString());
            }
        });
    }

    public void refreshRequests() {
        // The title and the list show or hide together. Example: no requests sets both to GONE,
        // and one request sets both to VISIBLE.
        int visibility = mRequests.size() > 0 ? View.VISIBLE : View.GONE;
        requests_title_tv.setVisibility(visibility);
        rv_requests.setVisibility(visibility);
        if (mRequestsAdapter == null) {
            rv_requests.setLayoutManager(new GridLayoutManager(this, 1));
            mRequestsAdapter = new FriendsAdapter(this, mRequests, false, new ItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    // Read once and declared final so that both dialog buttons answer for this
                    // same user.
                    final NewUser requester = mRequests.get(position);
                    new AlertDialog.Builder(GroupDetailActivity.this, R.style.AlertDialogCustom)
                            .setTitle(getResources().getString(R.string.app_name))
                            .setMessage(requester.getNombre() + " " + requester.getApellidos() + ": " + getResources().getString(R.string.solicitud_recibida))
                            .setPositiveButton(R.string.si, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    responseRequest(requester, true);
                                }
                            })
                            .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    responseRequest(requester, false);
                                }
                            })
                            .show();
                }
            });
            rv_requests.setAdapter(mRequestsAdapter);
        } else {
            mRequestsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The admin accepts or rejects one user's request; the group and the requests are then
     * reloaded.
     */
    public void responseRequest(NewUser requester, boolean accept) {
        JsonObject postParams = groupParams();
        // Adds the requester's id and the decision to the common user/group parameters.
        postParams.addProperty("requestUserId", requester.getId());
        postParams.addProperty("accept", accept);
        showProgress();
        Call<JsonObject> call = new RestClient().getApiService().responsePrivateGroupRequest(postParams);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                dismissProgress();
                if (response.body() == null) {
                    parseErrorMessage(response.errorBody());
                    return;
                }
                // Both reloads are sent together, so the member list and the request list each
                // redraw once their reply arrives.
                setReloadGroups();
                getGroup();
                getPendingRequests();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                dismissProgress();
                showAlertDialog(t.toString());
                Log.e("onFailure", t.toString());
            }
        });
    }

    public void getMeetings() {
        String lang = Locale.getDefault().getLanguage();
        // Argument order here is group id, then user id, the reverse of getGroup's call.
        Call<JsonArray> call = new RestClient().getApiService().getQuedadasByGroup(group.getId(), user.getId(), lang, 19);
        call.enqueue(new Callback<JsonArray>() {
            @Override
            public void onResponse(Call<JsonArray> call, Response<JsonArray> response) {
                if (response.body() == null) {
                    return;
                }
                Type listType = new TypeToken<List<Meeting>>(){}.getType();
                ArrayList<Meeting> meetings = new Gson().fromJson(response.body().toString(), listType);
                mMeetings.clear();
                if (meetings != null) {
                    mMeetings.addAll(meetings);
                }
                refreshMeetings();
            }

            @Override
            public void onFailure(Call<JsonArray> call, Throwable t) {
                Log.e("onFailure", t.toString());
            }
        });
    }

    public void refreshMeetings() {
        if (mMeetingsAdapter == null) {
            rv_meetings.setLayoutManager(new GridLayoutManager(this, 1));
            // The user's id goes to MeetingsAdapter, which uses it for each meeting row.
            mMeetingsAdapter = new MeetingsAdapter(this, mMeetings, user.getId(), new MeetingItemClickListener() {
                @Override
                public void onItemClick(View view, int position, boolean actualizar, boolean showRoute) {
                    Meeting meeting = mMeetings.get(position);
                    Intent intent;
                    // When actualizar is set, AddMeetingActivity gets both the group and the
                    // meeting. Otherwise MeetingDetailActivity gets only the meeting.
                    if (actualizar) {
                        intent = new Intent(GroupDetailActivity.this, AddMeetingActivity.class);
                        intent.putExtra("group", group);
                    } else {
                        intent = new Intent(GroupDetailActivity.this, MeetingDetailActivity.class);
                    }
                    intent.putExtra("meeting", meeting);
                    startActivity(intent);
                }
            });
            rv_meetings.setAdapter(mMeetingsAdapter);
        } else {
            mMeetingsAdapter.notifyDataSetChanged();
        }
    }
}
