/*
 * Shows the comments of the news item passed in the "new" extra. The user can post a comment, and
 * can delete their own comments by swiping left and confirming. Each send or delete goes to the
 * server, and its response reloads the whole list through getComments. getComments always clears
 * the adapter, so refreshDataComments builds a new adapter and a new swipe helper every time. The
 * sending flag blocks a second post while one is in flight, and BaseActivity's progress indicator
 * covers sends and deletes.
 */
package com.quamefen.quamefen.Presentation.ui.news;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.quamefen.quamefen.Data.RestClient;
import com.quamefen.quamefen.Data.UserService;
import com.quamefen.quamefen.Domain.New;
import com.quamefen.quamefen.Domain.NewUser;
import com.quamefen.quamefen.Presentation.ui.dashboard.ItemClickListener;
import com.quamefen.quamefen.Presentation.ui.friends.FriendDetailActivity;
import com.quamefen.quamefen.Presentation.ui.utilities.BaseActivity;
import com.quamefen.quamefen.R;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class NewCommentsActivity extends BaseActivity {

    private Toolbar toolbar;
    private RecyclerView comments_rv;
    private RecyclerView.Adapter mCommentsAdapter;
    private GridLayoutManager mLayoutManager;

    private EditText et_message;
    private TextView bt_send_message;

    /**
     * Set from the intent in onCreate. Every request uses its id.
     */
    private New mNew;
    /**
     * The list bound to the current adapter. Click and swipe positions index into it.
     */
    private ArrayList<New.Comment> comments;
    private boolean sending = false;
    /**
     * Kept so the previous helper can be detached when the list is rebuilt.
     */
    private ItemTouchHelper mItemTouchHelper;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_new_comments);

        /* ---- INIT TOOLBAR ---- */
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(getResources().getColor(R.color.color_bg));
        setSupportActionBar(toolbar);
        // A custom toolbar layout replaces the default title. Its location, friends and SOS icons
        // are hidden on this screen.
        getSupportActionBar().setDisplayOptions(androidx.appcompat.app.ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.custom_toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ImageView dashboardLocation_iv = (ImageView) toolbar.findViewById(R.id.location_filter_iv);
        dashboardLocation_iv.setVisibility(View.GONE);

        ImageView dashboardFriends_iv = (ImageView) toolbar.findViewById(R.id.friends_filter_iv);
        dashboardFriends_iv.setVisibility(View.GONE);

        ImageView sos_iv = (ImageView) toolbar.findViewById(R.id.sos_iv);
        sos_iv.setVisibility(View.GONE);


        comments_rv = findViewById(R.id.comments_rv);
        et_message = (EditText) findViewById(R.id.et_message);
        bt_send_message = (TextView) findViewById(R.id.bt_send_message);

        Bundle extras = getIntent().getExtras();
        // The activity must be started with a "new" extra holding a New. Without any extras,
        // extras is null and this line throws.
        mNew = (New) extras.getSerializable("new");

        getComments();

        bt_send_message.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendComment();
            }
        });
    }

    private void sendComment() {
        // A second tap while a post is pending does nothing until a callback resets the flag.
        if (sending) return;
        sending = true;

        NewUser u = UserService.getNewUser(this);
        String userId = null;
        if (u != null && u.getId() != null){
            userId = u.getId();
        }
        // If the first lookup gave no id, the user is read again from UserService.
        if (userId == null) {
            userId = UserService.getNewUser(this).getId();
        }
        String lang = Locale.getDefault().getLanguage();

        // The comment text is sent as typed, with no check for empty input.
        JsonObject jsonObject = new JsonObject();
        try {
            jsonObject.addProperty("idusuario", userId);
            jsonObject.addProperty("lang", lang);
            jsonObject.addProperty("idnoticia", mNew.getId());
            jsonObject.addProperty("comentario", et_message.getText().toString());
        } catch (JsonIOException e) {
            e.printStackTrace();
        }

        showProgress();

        Call<JsonObject> call = new RestClient().getApiService().sendNewComment(jsonObject);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                dismissProgress();
                // The flag is reset in both callbacks so the button works again. On a null body
                // the typed text stays, so the user can resend it.
                sending = false;

                if (response.body() == null) return;

                // The input is cleared only after the server returned a body. The list is then
                // reloaded to include the new comment.
                et_message.setText("");
                // Refresh Comments List
                getComments();

            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                dismissProgress();

                sending = false;

                Log.e("onFailure", t.toString());
            }
        });
    }

    private void getComments() {
        String lang = Locale.getDefault().getLanguage();

        // The request sends the news id, the device language code and the constant 0 as given.
        Call<JsonArray> call = new RestClient().getApiService().getNewComments(mNew.getId(), lang, 0);
        call.enqueue(new Callback<JsonArray>() {
            @Override
            public void onResponse(Call<JsonArray> call, Response<JsonArray> response) {
                if (response.body() == null) return;

                String json_results = response.body().toString();
                Type collection = new TypeToken<List<New.Comment>>(){}.getType();
                ArrayList<New.Comment> results = new Gson().fromJson(json_results, collection);
                if (results != null) {
                    // Both branches clear the adapter and rebuild it. An empty response therefore
                    // replaces the shown list with an empty one.
                    if (results.size() > 0) {
                        mCommentsAdapter = null;
                        refreshDataComments(results);
                    } else {
                        mCommentsAdapter = null;
                        refreshDataComments(new ArrayList<New.Comment>());
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonArray> call, Throwable t) {
                Log.e("onFailure", t.toString());
            }
        });


    }

    public void refreshDataComments(ArrayList<New.Comment> results) {
        // Stored before the view check, so the click and swipe handlers always index the latest
        // list.
        comments = results;
        if (comments_rv == null){
            return;
        }
        // Always true when called from getComments, which nulls the adapter first.
        if (mCommentsAdapter == null) {
            mLayoutManager = new GridLayoutManager(this, 1);
            comments_rv.setLayoutManager(mLayoutManager);
            mCommentsAdapter = new NewCommentsAdapter(this, comments, new ItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    New.Comment comment = comments.get(position);
                    // Comments without a usuario do not react to taps. Others open that user's
                    // FriendDetailActivity.
                    if (comment.getUsuario() != null) {
                        Intent intent =  new Intent(NewCommentsActivity.this, FriendDetailActivity.class);
                        intent.putExtra("user", comment.getUsuario());
                        startActivity(intent);
                    }
                }
            });

            // ACTION_STATE_IDLE is 0 here as the drag flags, so rows cannot be dragged, and only a
            // left swipe is handled.
            ItemTouchHelper.SimpleCallback simpleItemTouchCallback = new ItemTouchHelper.SimpleCallback(ItemTouchHelper.ACTION_STATE_IDLE, ItemTouchHelper.LEFT) {
                @Override
                public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                    return false;
                }

                @Override
                public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
                    // This position picks the comment and is also used to restore the row.
                    final int swiped_position = viewHolder.getAdapterPosition();

                    final New.Comment mComment = comments.get(swiped_position);
                    // Only the comment's author gets the delete dialog. A comment without usuario
                    // is treated as someone else's, as in the click handler.
                    if (mComment.getUsuario() != null && UserService.getNewUser(NewCommentsActivity.this).getId().equals(mComment.getUsuario().getId())) {
                        String btn = getResources().getString(R.string.eliminar_comentario);

                        new AlertDialog.Builder(NewCommentsActivity.this, R.style.AlertDialogCustom)
                                .setTitle(getResources().getString(R.string.app_name))
                                .setMessage(btn)
                                .setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                                    public void onClick (DialogInterface dialogInterface,int i){
                                        // ItemTouchHelper leaves a swiped row out of view.
                                        // Notifying a change at its position draws it back in
                                        // place.
                                        mCommentsAdapter.notifyItemChanged(swiped_position);
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    public void onCancel (DialogInterface dialogInterface){
                                        mCommentsAdapter.notifyItemChanged(swiped_position);
                                    }
                                })
                                .setPositiveButton(getResources().getString(R.string.si), new DialogInterface.OnClickListener() {
                                    public void onClick (DialogInterface dialogInterface,int i){
                                        // The comment is deleted only after the user confirms. The
                                        // negative button restores the row.
                                        removeComment(mComment);
                                    }
                                })
                                .show();

                    } else {
                        // A swipe on someone else's comment simply restores the row.
                        mCommentsAdapter.notifyItemChanged(swiped_position);
                    }
                }
                // Overriding onChildDraw with an empty body replaces ItemTouchHelper's default
                // drawing, so the row is not translated while it is swiped.
                public void onChildDraw(Canvas c, RecyclerView myRecyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int swipe_state, boolean swipeActive) {

                }
            };
            ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleItemTouchCallback);
            // The old helper is detached before the new one is attached, so the RecyclerView never
            // carries two swipe handlers.
            if (mItemTouchHelper != null) mItemTouchHelper.attachToRecyclerView(null);
            mItemTouchHelper = itemTouchHelper;
            itemTouchHelper.attachToRecyclerView(comments_rv);

            comments_rv.setAdapter(mCommentsAdapter);

        }

    }

    /**
     * Sends the user, news and comment ids to the server. Any response, even one with a null body,
     * reloads the list. On failure only the progress indicator is dismissed.
     */
    public void removeComment(final New.Comment mComment) {
        NewUser u = UserService.getNewUser(this);
        String userId = null;
        if (u != null && u.getId() != null){
            userId = u.getId();
        }
        if (userId == null) {
            userId = UserService.getNewUser(this).getId();
        }
        String lang = Locale.getDefault().getLanguage();

        JsonObject jsonObject = new JsonObject();
        try {
            jsonObject.addProperty("idusuario", userId);
            jsonObject.addProperty("lang", lang);
            jsonObject.addProperty("idnoticia", mNew.getId());
            jsonObject.addProperty("idcomentario", mComment.getId());
        } catch (JsonIOException e) {
            e.printStackTrace();
        }

        showProgress();

        Call<JsonObject> call = new RestClient().getApiService().deleteComment(jsonObject);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                dismissProgress();

                // The list is reloaded whatever the body holds, so it reflects the server's
                // current state.
                getComments();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                dismissProgress();

                Log.e("onFailure", t.toString());
            }
        });
    }


}
