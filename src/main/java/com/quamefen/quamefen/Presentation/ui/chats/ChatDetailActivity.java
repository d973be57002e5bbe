/*
 * Shows one chat conversation: it loads messages from the server, live-inserts pushed messages and
 * sends new ones, plus a per-user background image. onCreate resolves the chat id and wires views,
 * onStart/onStop attach a local broadcast receiver, and onResume clears the list and calls
 * getMessages. The message list is stored newest-first at index 0 under a reversed layout, so
 * position 0 sits at the bottom. The first fetch installs the list and a scroll listener, and
 * later scroll-triggered fetches page backwards from the oldest held message. Sends are serialized
 * by a flag and, on success, trigger a separate notification request.
 */
package com.quamefen.quamefen.Presentation.ui.chats;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpClient;
import com.quamefen.quamefen.Data.ChatService;
import com.quamefen.quamefen.Data.ChatsService;
import com.quamefen.quamefen.Data.RestClient;
import com.quamefen.quamefen.Data.UserService;
import com.quamefen.quamefen.Domain.Chat;
import com.quamefen.quamefen.Domain.ChatResponse;
import com.quamefen.quamefen.Domain.Group;
import com.quamefen.quamefen.Domain.NewUser;
import com.quamefen.quamefen.Presentation.ui.groups.GroupDetailActivity;
import com.quamefen.quamefen.Presentation.ui.home.PaginationListener;
import com.quamefen.quamefen.Presentation.ui.utilities.BaseActivity;
import com.quamefen.quamefen.Presentation.ui.utilities.FilePath;
import com.quamefen.quamefen.R;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ChatDetailActivity extends BaseActivity {

    private static AsyncHttpClient client = new AsyncHttpClient();
    private ImageView background_iv;
    /**
     * Set together with background_iv's visibility, and chooses whether the settings dialog offers
     * the remove-background option.
     */
    private boolean hasBgImage = false;

    private RecyclerView rv_values;
    private GridLayoutManager layoutManager;
    /**
     * Ordered newest first: index 0 is the latest message and the last index is the oldest, which
     * getMessages uses as its paging cursor.
     */
    private List<Chat.Message> messagesList;
    /**
     * Id sent with every fetch and send; incoming broadcasts whose chat id differs from it are
     * ignored.
     */
    private String chatId = "";
    private boolean isLoading = false;
    private MessagesAdapter mAdapter;
    /**
     * True while a send request is in flight; sendMessageToWs returns early while it is set, so
     * double taps do not post twice.
     */
    private boolean sending = false;
    private int currentPageNews = 1;
    private boolean isLastPageNews = false;
    /**
     * Reported to the PaginationListener as its loading state; set when a scroll fetch starts and
     * cleared when the paged request ends.
     */
    private boolean isLoadingNews = false;
    private int PAGE_RESULTS_NEWS = 50;
    public BroadcastReceiver receiver;
    private Chat chat;
    private EditText et_message;
    private TextView bt_send_message;
    /**
     * Request code passed to the picker intent and matched in onActivityResult to tell its result
     * apart.
     */
    private int REQUEST_PICK_PHOTO = 5124;
    private AppCompatSpinner sp_timer;
    private int event;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_detail);
        messagesList = new ArrayList<>();

        // A Chat extra takes priority; otherwise a nonzero "event" int becomes the id, e.g. event
        // 42 with no chat gives chatId "42", and with neither the id stays "".
        chat = (Chat) getIntent().getSerializableExtra("chat");
        event = getIntent().getIntExtra("event", 0);
        if (event != 0) chatId = event + "";
        if (chat != null) {
            chatId = chat.getId();
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            // The custom title bar, background settings and group link are built only when a Chat
            // object was passed, since they read its buddy name and id.
            if (chat != null) {

                actionBar.setTitle("");
                chatId = chat.getId();
                actionBar.setDisplayShowCustomEnabled(true);
                LayoutInflater inflator = (LayoutInflater) this
                        .getLayoutInflater();
                View v = inflator.inflate(R.layout.actionbar_chat, null);

                TextView title = (TextView) v.findViewById(R.id.actionbarTitle);
                title.setText(chat.getBuddy().getName());
                title.setTextColor(getResources().getColor(R.color.color_top_nav_bar_tint));

                ImageView settings_iv = (ImageView) v.findViewById(R.id.settings_iv);
                settings_iv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View side) {

                        // With a background set, the dialog also offers removal, which hides the
                        // view, clears the flag and stores "" as the saved path.
                        if (hasBgImage) {
                            new AlertDialog.Builder(ChatDetailActivity.this, R.style.AlertDialogCustom)
                                    .setTitle(getResources().getString(R.string.app_name))
                                    .setMessage("")
                                    .setPositiveButton(R.string.cambiarFondo, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            pickImage(background_iv);
                                        }
                                    })
                                    .setNegativeButton(R.string.eliminarFondo, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            background_iv.setVisibility(View.GONE);
                                            hasBgImage = false;
                                            UserService.setChatBg(ChatDetailActivity.this, "");
                                        }
                                    })
                                    .setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    })
                                    .show();

                        } else {
                            new AlertDialog.Builder(ChatDetailActivity.this, R.style.AlertDialogCustom)
                                    .setTitle(getResources().getString(R.string.app_name))
                                    .setMessage("")
                                    .setPositiveButton(R.string.cambiarFondo, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            pickImage(background_iv);
                                        }
                                    })
                                    .setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    })
                                    .show();

                        }
                    }
                });

                title.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View side) {

                        // The chat's id is used as the group id for the lookup.
                        getGroup(chat.getId());
                    }
                });

                actionBar.setCustomView(v);

                Drawable upArrow = getResources().getDrawable(R.drawable.back);
                // Tints the back arrow with the same colour as the title so both match the bar.
                upArrow.setColorFilter(getResources().getColor(R.color.color_top_nav_bar_tint), PorterDuff.Mode.SRC_ATOP);
                actionBar.setHomeAsUpIndicator(upArrow);

            }

        }




        background_iv = (ImageView) findViewById(R.id.background_iv);
        background_iv.setVisibility(View.GONE);

        if(UserService.getChatBg(this) != null) {
            String file = UserService.getChatBg(this);
            Picasso.with(this).load("file://" + file).into(background_iv);
            background_iv.setVisibility(View.VISIBLE);
            hasBgImage = true;
        }

        et_message = (EditText) findViewById(R.id.et_message);
        bt_send_message = (TextView) findViewById(R.id.bt_send_message);

        rv_values = (RecyclerView) findViewById(R.id.rv_values);
        rv_values.setHasFixedSize(false);
        layoutManager = new GridLayoutManager(this, 1);
        // Reversed layout draws position 0 at the bottom, so inserting at index 0 shows a message
        // as the newest one at the foot of the screen.
        layoutManager.setReverseLayout(true);
        rv_values.setLayoutManager(layoutManager);
        mAdapter = new MessagesAdapter(this, messagesList);
        rv_values.setAdapter(mAdapter);

        bt_send_message.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Only an empty field or exactly one space is rejected; the field is cleared
                // before the request, so the text is not kept if the send fails.
                if (et_message.getText().toString().equals("")) {
                    return;
                }
                if (et_message.getText().toString().equals(" ")) {
                    return;
                }
                String message = et_message.getText().toString();
                et_message.setText("");
                sendMessageToWs(message, null);


            }
        });

        // This is how you receive the information and decodify it
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    String databack = intent.getStringExtra("message");
                    // The extra is JSON for a whole Chat; only its last message is taken and put
                    // at index 0.
                    Type type = new TypeToken<Chat>() {
                    }.getType();
                    Chat chatData = new Gson().fromJson(databack, type);

                    // Any parse failure or missing field lands in the catch below and the
                    // broadcast is dropped.
                    if (chatId == null) return;
                    if (chatData.getId().equals(chatId)) {
                        messagesList.add(0, chatData.getLastMessage());
                        mAdapter.notifyDataSetChanged();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Opens the system picker only when storage read permission is granted and no rationale is
     * due; otherwise it either requests the permission with code 730 or shows the explanation
     * dialog.
     */
    private void pickImage(ImageView bt_cover_image) {


        int permissionCheck = ContextCompat.checkSelfPermission(this,  Manifest.permission.READ_EXTERNAL_STORAGE);
        if (permissionCheck == PackageManager.PERMISSION_DENIED) {

            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE} , 730);

        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this,  Manifest.permission.READ_EXTERNAL_STORAGE)) {

            // Explain to the user why the media permission is needed
            showAlertDialog(getResources().getString(R.string.permiso_multimedia));

        } else {

            Intent pictureActionIntent = null;

            pictureActionIntent = new Intent( Intent.ACTION_GET_CONTENT);
            pictureActionIntent.setType("image/*");
            startActivityForResult(pictureActionIntent, REQUEST_PICK_PHOTO);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (requestCode == REQUEST_PICK_PHOTO) {
            if (resultCode == RESULT_OK) {
                if(intent != null && intent.getData() != null) {
                    // The content URI is turned into a file path, saved for later launches and
                    // shown at once, matching what onCreate does on the next start.
                    String photopath = FilePath.getPath(this, intent.getData());
                    UserService.setChatBg(this, photopath);
                    Picasso.with(this).load("file://" + photopath).into(background_iv);
                    background_iv.setVisibility(View.VISIBLE);
                    hasBgImage = true;
                }
            }
        }
    }

    /**
     * Fetches the group's JSON, converts it to a Group and opens GroupDetailActivity with it under
     * the "group" extra; a null body just dismisses the progress and stays here.
     */
    public void getGroup(final String group) {
        String lang = Locale.getDefault().getLanguage();
        final NewUser user = UserService.getNewUser(ChatDetailActivity.this);


        // The user id is read without a null check, so a missing stored user throws here before
        // the request starts.
        Call<JsonObject> call = new RestClient().getApiService().getGroup(user.getId(), group, lang, 19);
        showProgress();
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                dismissProgress();

                if (response.body() == null) {
                    return;
                }
                String json = response.body().toString();


                Type type = new TypeToken<Group>() {
                }.getType();
                Group groupApi = new Gson().fromJson(json, type);

                Intent intent = new Intent(ChatDetailActivity.this, GroupDetailActivity.class);
                intent.putExtra("group", groupApi);
                startActivity(intent);

            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                dismissProgress();
                Log.e("onFailure", t.toString());
            }
        });


    }

    @Override
    public void onResume() {

        super.onResume();

        // The list is emptied on every resume, so the newest page is always fetched and messages
        // that arrived while the activity was stopped are included.
        if (messagesList != null && messagesList.size() > 0) {
            messagesList.clear();
            mAdapter.notifyDataSetChanged();
        }
        getMessages();

    }



    @Override
    public void onStart() {
        super.onStart();
        // Registration is paired with onStop; a receiver registered twice or unregistered without
        // registering would be out of balance.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver,
                new IntentFilter("Chat_message"));
    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    /**
     * Chooses the request by list state: an empty list fetches the latest page and installs it, a
     * non-empty list fetches the page older than its last entry and appends it.
     */
    public void getMessages() {
        Gson gson = new GsonBuilder().create();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(System.getProperty("quamefen.server", "https://backend.quamefen.com/api/v5/"))
                .addConverterFactory(GsonConverterFactory.create(gson))
                .callbackExecutor(cmd -> new android.os.Handler(android.os.Looper.getMainLooper()).post(cmd))
                .build();

        ChatsService messagesService =
                retrofit.create(ChatsService.class)
        ;
        NewUser newUser = UserService.getNewUser(ChatDetailActivity.this);
        Map<String, String> headers = new HashMap<>();
        headers.put("token", "");

        int userId = 0;
        // Integer.valueOf throws NumberFormatException if the stored id is not numeric.
        if (newUser != null) userId = Integer.valueOf(newUser.getId());
        else userId = Integer.valueOf(UserService.getNewUser(ChatDetailActivity.this).getId());


        if(messagesList != null && messagesList.size() > 0) {

            // The last index holds the oldest loaded message, so its id asks the server for
            // messages older than it.
            String messageId = messagesList.get(messagesList.size() - 1).getId();
            String lang = Locale.getDefault().getLanguage();

            showProgress();
            Call<List<Chat.Message>> call = messagesService.getMessagesPage(
                    headers,
                    messageId,
                    userId,
                    chatId,
                    lang,
                    19
            );
            call.enqueue(new Callback<List<Chat.Message>>() {


                @Override
                public void onResponse(Call<List<Chat.Message>> call, Response<List<Chat.Message>> response) {


                    dismissProgress();
                    isLoadingNews = false;
                    List<Chat.Message> muros = response.body();
                    if (muros != null) {

                        // Older messages go to the end of the list, which the reversed layout
                        // shows at the top, above what is already there.
                        messagesList.addAll(muros);

                        mAdapter.notifyDataSetChanged();

                        if(messagesList.size() > 0) {
                            // Index 0 is still the newest message, so the last-viewed marker stays
                            // at the latest message after a page is added.
                            ChatService.setLastMessageViewed(ChatDetailActivity.this, chatId, messagesList.get(0).getId());
                        }
                    }
                }

                @Override
                public void onFailure(Call<List<Chat.Message>> call, Throwable t) {
                    System.out.println("Something went wrong!");
                    t.printStackTrace();
                    dismissProgress();
                    isLoadingNews = false;
                }
            });


        } else {
            String lang = Locale.getDefault().getLanguage();

            showProgress();
            Call<List<Chat.Message>> call = messagesService.getMessages(
                    headers,
                    userId,
                    chatId,
                    lang,
                    19
            );
            call.enqueue(new Callback<List<Chat.Message>>() {


                @Override
                public void onResponse(Call<List<Chat.Message>> call, Response<List<Chat.Message>> response) {

                    List<Chat.Message> muros = response.body();
                    if (muros != null) {
                        // The list field is replaced by the response list, so refreshData builds a
                        // new adapter over it rather than notifying the old one.
                        mAdapter = null;
                        messagesList = muros;
                        // Adds a new scroll listener to the RecyclerView each time this first-page
                        // branch succeeds.
                        setupPagination(layoutManager);

                        refreshData();

                        dismissProgress();

                        if(messagesList.size() > 0) {
                            ChatService.setLastMessageViewed(ChatDetailActivity.this, chatId, messagesList.get(0).getId());
                        }
                    } else {
                        dismissProgress();
                    }
                }

                @Override
                public void onFailure(Call<List<Chat.Message>> call, Throwable t) {
                    System.out.println("Something went wrong!");
                    t.printStackTrace();
                    dismissProgress();
                }
            });

        }
    }

    /**
     * Builds a new adapter over the current messagesList and attaches it; it does nothing if the
     * RecyclerView is not bound yet.
     */
    public void refreshData() {
        if (rv_values != null) {
            mAdapter = new MessagesAdapter(getApplicationContext(), messagesList);
            rv_values.setAdapter(mAdapter);
        }
    }

    /**
     * The cast expects a GridLayoutManager, which is what onCreate installs.
     */
    public void setupPagination(RecyclerView.LayoutManager layoutManager) {
        GridLayoutManager layoutManager2 = (GridLayoutManager) layoutManager;

        rv_values.addOnScrollListener(new PaginationListener(layoutManager2) {
            @Override
            protected void loadMoreItems() {
                // The flag is raised before fetching so the listener does not start a second load
                // while this one runs; the paged callbacks clear it.
                isLoadingNews = true;
                getMessages();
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
     * Posts the text as four text/plain multipart fields and, on a parsed reply, inserts the
     * returned message at index 0 and fires sendNotifications.
     */
    public void sendMessageToWs(String message, File media) {
        if(sending == true) return;
        sending = true;
        final NewUser user = UserService.getNewUser(getApplicationContext());

        RequestBody userBody =
                RequestBody.create(MediaType.parse("text/plain"), user.getId());

        RequestBody messageBody =
                RequestBody.create(MediaType.parse("text/plain"), message);

        RequestBody chatIdBody =
                RequestBody.create(MediaType.parse("text/plain"), chatId);

        RequestBody groupIdBody =
                RequestBody.create(MediaType.parse("text/plain"), "19");


        Call<JsonObject> call = new RestClient().getApiService().sendMessage(
                userBody, chatIdBody, messageBody, groupIdBody
        );
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {


                // The flag is cleared before the body is inspected, so an error reply also
                // unblocks further sends.
                ChatDetailActivity.this.sending = false;

                // A null body means a non-success reply; its error body goes to parseErrorMessage
                // and nothing is added to the list.
                if (response.body() == null){
                    parseErrorMessage(response.errorBody());
                    return;
                }

                if (response.body() != null){

                    String json = response.body().toString();

                    Type type = new TypeToken<ChatResponse>() {
                    }.getType();
                    ChatResponse mResponse = new Gson().fromJson(json, type);

                    if (mResponse != null) {
                        Chat.Message messageNot = mResponse.getMessageNot();
                        // Notifications are requested before the message is added locally, and
                        // their result does not change what is shown.
                        sendNotifications(mResponse);
                        messagesList.add(0, messageNot);


                        if (messagesList.size() > 0) {
                            // The sent message is now the newest, so it becomes the last-viewed
                            // marker for this chat.
                            ChatService.setLastMessageViewed(ChatDetailActivity.this, chatId, messagesList.get(0).getId());
                        }
                        mAdapter.notifyDataSetChanged();
                    }
                }

            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                dismissProgress();
                sending = false;

                ChatDetailActivity.this.showAlertDialog(t.toString());
                Log.e("onFailure", t.toString());
            }
        });

    }

    /**
     * Copies the reply's message and notification fields into a map and posts it as the body of
     * the group notification request; both callbacks ignore the result.
     */
    private void sendNotifications(ChatResponse chatResponse) {

        // Double-brace initialization creates an anonymous HashMap subclass whose initializer
        // fills the keys once.
        HashMap<String, Object> body = new HashMap<String, Object>() {{
            put("messageNot", chatResponse.getMessageNot());
            put("groupId", chatResponse.getNotification().getGroupId());
            put("message", chatResponse.getNotification().getMessage());
            put("nomUser", chatResponse.getNotification().getNomUser());
            put("userId", chatResponse.getNotification().getUserId());
            put("clon", chatResponse.getNotification().getClon());
        }};

        Call<JsonObject> call = new RestClient().getApiService().sendGroupNotifications(
                body
        );
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                response.body();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                call.toString();
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow only closes this screen, returning to whatever activity started it.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
