/*
 * Screen for finding an existing group or creating a new one, with two tabs switched by the search
 * and create labels. On start it loads the group list. Whether that call returns groups, no body
 * or fails, it then loads the friend list, so the two requests run one after the other. Groups are
 * kept twice: the full server list and the list on screen, which the search box rebuilds by title.
 * Tapping a group either opens its detail screen or, for a private group, asks before sending a
 * join request. The create tab collects name, description, visibility, ticked friends and an
 * optional image from the gallery or camera, posts them as a multipart request and closes the
 * screen on success.
 */
package com.quamefen.quamefen.Presentation.ui.groups;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.textfield.TextInputEditText;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.quamefen.quamefen.Data.RestClient;
import com.quamefen.quamefen.Data.UserService;
import com.quamefen.quamefen.Domain.Group;
import com.quamefen.quamefen.Domain.NewUser;
import com.quamefen.quamefen.Presentation.ui.dashboard.ItemClickListener;
import com.quamefen.quamefen.Presentation.ui.friends.FriendSelectorAdapter;
import com.quamefen.quamefen.Presentation.ui.utilities.BaseActivity;
import com.quamefen.quamefen.Presentation.ui.utilities.BaseApp;
import com.quamefen.quamefen.Presentation.ui.utilities.FilePath;
import com.quamefen.quamefen.R;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Activity whose fields hold the state of both tabs; the Retrofit callbacks run on the main thread
 * and update these fields directly.
 */
public class AddGroupActivity extends BaseActivity {

    private Toolbar toolbar;
    /**
     * Signed-in user, read once in onCreate; the loaders read the stored user again if this field
     * or its id is null.
     */
    private NewUser u;
    /**
     * mOriginalGroups holds the last non-empty list from the server; mGroups is what the groups
     * adapter shows, either that same list or a filtered copy built by the search box.
     */
    private ArrayList<Group> mGroups;
    private ArrayList<Group> mOriginalGroups;
    private ArrayList<NewUser> mFriends;
    /**
     * Friends ticked in the create tab. The same list object is handed to FriendSelectorAdapter,
     * so the adapter sees the click handler's edits here, and createGroup serializes the list as
     * it stands.
     */
    private ArrayList<NewUser> mFriendsSelected;
    private TextInputEditText name_et,description_et;
    private RecyclerView rv_values, rv_values2;
    /**
     * Set to null so that refreshDataPublicGroups builds a new adapter around the current mGroups
     * instead of only notifying the old one.
     */
    private RecyclerView.Adapter mAdapter, mAdapter2;
    private Switch public_switch;
    private LinearLayout search_ll,create_ll;
    private ImageView iv_group;
    /**
     * Mirrors the public switch; createGroup sends the opposite value as the private flag.
     */
    private boolean isPublic = false;
    private TextView search_tv, create_tv,create_group_tv;
    private SearchView searchView;
    /**
     * True while a create request is in flight, so repeated taps on the create button send only
     * one request.
     */
    private boolean isCreating = false;

    /**
     * Hides three icons that the shared custom toolbar layout carries. It then starts with the
     * search tab highlighted and the create panel gone, wires every click and starts the group
     * load, which in turn triggers the friend load.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_group);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayOptions(androidx.appcompat.app.ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.custom_toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.findViewById(R.id.location_filter_iv).setVisibility(View.GONE);
        toolbar.findViewById(R.id.sos_iv).setVisibility(View.GONE);
        toolbar.findViewById(R.id.friends_filter_iv).setVisibility(View.GONE);
        mFriendsSelected = new ArrayList<>();
        u = UserService.getNewUser(AddGroupActivity.this);
        name_et = findViewById(R.id.name_et);
        description_et = findViewById(R.id.description_et);
        rv_values = findViewById(R.id.rv_values);
        rv_values2 = findViewById(R.id.rv_values_2);
        searchView = findViewById(R.id.search_view);
        search_tv = findViewById(R.id.search_tv);
        create_tv = findViewById(R.id.create_tv);
        create_group_tv = findViewById(R.id.create_group_tv);
        search_ll = findViewById(R.id.search_ll);
        create_ll = findViewById(R.id.create_ll);
        iv_group = findViewById(R.id.iv_group);
        public_switch = findViewById(R.id.public_switch);
        public_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                isPublic = isChecked;
            }
        });
        // Shows a placeholder until an image is chosen; filePathImage stays null, so createGroup
        // sends no file part unless onActivityResult sets a path.
        Picasso.with(this).load(R.drawable.empty_img).centerInside().fit().into(iv_group);
        search_tv.setBackground(getResources().getDrawable(R.drawable.bg_button_selected));
        search_tv.setTextColor(getResources().getColor(R.color.color_button_selected_title));
        create_tv.setBackground(getResources().getDrawable(R.drawable.bg_button));
        create_tv.setTextColor(getResources().getColor(R.color.color_button_title));
        search_ll.setVisibility(View.VISIBLE);
        create_ll.setVisibility(View.GONE);
        // Each tab label swaps the two labels' backgrounds and text colors and shows its own panel
        // while hiding the other; the create handler below is the mirror image of this one.
        search_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search_tv.setBackground(getResources().getDrawable(R.drawable.bg_button_selected));
                search_tv.setTextColor(getResources().getColor(R.color.color_button_selected_title));
                create_tv.setBackground(getResources().getDrawable(R.drawable.bg_button));
                create_tv.setTextColor(getResources().getColor(R.color.color_button_title));
                search_ll.setVisibility(View.VISIBLE);
                create_ll.setVisibility(View.GONE);
            }
        });
        create_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                create_tv.setBackground(getResources().getDrawable(R.drawable.bg_button_selected));
                create_tv.setTextColor(getResources().getColor(R.color.color_button_selected_title));
                search_tv.setBackground(getResources().getDrawable(R.drawable.bg_button));
                search_tv.setTextColor(getResources().getColor(R.color.color_button_title));
                create_ll.setVisibility(View.VISIBLE);
                search_ll.setVisibility(View.GONE);
            }
        });
        iv_group.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialogTakeImage(iv_group);
            }
        });
        create_group_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createGroup();
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                return false;
            }

            // Filters only from two characters up. Typing "ab" keeps every group whose lowercased
            // title contains "ab", such as "Lab team", while one or zero characters restores the
            // full list. mGroups becomes a new list object, so the adapter is dropped and rebuilt
            // around it. If no server list has arrived, a longer query leaves mGroups as an empty
            // list without redrawing.
            @Override
            public boolean onQueryTextChange(String newText) {
                mGroups = new ArrayList<>();
                if(newText.length() > 1) {
                    if(mOriginalGroups != null) {
                        for (Group g : mOriginalGroups) {
                            if(g.getTitulo().toLowerCase().contains(newText.toLowerCase())) {
                                mGroups.add(g);
                            }
                        }
                        mAdapter = null;
                        refreshDataPublicGroups();
                    }
                }
                else {
                    mGroups = mOriginalGroups;
                    mAdapter = null;
                    refreshDataPublicGroups();
                }
                return false;
            }
        });
        getAllGroups();
    }

    /**
     * The up arrow only closes this screen and returns to whatever started it.
     */
    @Override
    public boolean onSupportNavigateUp(){
        finish();
        return true;
    }

    /**
     * Sends every field as a text/plain part. The private flag is "true" unless the switch is on,
     * the ticked friends go as one JSON array string of the full user objects, and the language is
     * the device locale's language code. isCreating is cleared in both callbacks, so a failure
     * lets the user try again.
     */
    public void createGroup() {
        if (isCreating) {
            return;
        }

        int i = mFriendsSelected.size();
        String privateS = "true";
        if (isPublic) {
            privateS = "false";
        }
        String friends = new Gson().toJson(mFriendsSelected);
        String idioma = Locale.getDefault().getLanguage();

        RequestBody userId = RequestBody.create(MediaType.parse("text/plain"), u.getId());
        RequestBody titulo = RequestBody.create(MediaType.parse("text/plain"), name_et.getText().toString());
        RequestBody description = RequestBody.create(MediaType.parse("text/plain"), description_et.getText().toString());
        RequestBody privado = RequestBody.create(MediaType.parse("text/plain"), privateS);
        RequestBody users = RequestBody.create(MediaType.parse("text/plain"), friends);
        RequestBody lang = RequestBody.create(MediaType.parse("text/plain"), idioma);
        RequestBody clon = RequestBody.create(MediaType.parse("text/plain"), "19");

        Map<String, RequestBody> archivo = new HashMap<>();

        // para la fotografía
        if (!TextUtils.isEmpty(filePathImage)) {
            // The MIME type is guessed from the file name's extension, so a path ending in .jpg
            // gives image/jpeg; when no type can be guessed, the body is created with no media
            // type. The map key holds escaped quotes so that the multipart header written from it
            // names the part file with the filename image.
            String mimeType = URLConnection.guessContentTypeFromName(filePathImage);
            RequestBody rb1 = RequestBody.create(mimeType != null ? MediaType.parse(mimeType) : null, new File(filePathImage));
            archivo.put("file\"; filename=\"image", rb1);
        }

        showProgress();
        Call<JsonObject> call = new RestClient().getApiService().createGroup(userId, titulo
                , description, privado, users
                , lang, clon, archivo);
        isCreating = true;
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                dismissProgress();
                isCreating = false;
                // A null body, as with an error status, passes the error body to the inherited
                // parseErrorMessage.
                if (response.body() == null) {
                    parseErrorMessage(response.errorBody());
                } else {
                    if (response.body() != null) {
                        // Success only raises the reloadGroups flag in the default preferences for
                        // whichever screen reads it. commit writes synchronously, so the flag is
                        // stored before finish closes this screen.
                        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(AddGroupActivity.this);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putBoolean("reloadGroups", true);
                        editor.commit();
                        finish();
                    }
                }

            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // Network or conversion failures re-enable creating and show the throwable's text
                // in a dialog.
                isCreating = false;
                dismissProgress();
                showAlertDialog(t.toString());
                Log.e("onFailure", t.toString());
            }
        });
    }

    /**
     * Follows the same flow as getAllGroups but calls the public-groups endpoint. It replaces both
     * group lists only on a non-empty result and ends by calling getFriends whether the body is
     * null, the list is empty or the call fails.
     */
    public void getPublicGroups() {
        String userId = null;
        // Uses the cached user's id and reloads the stored user when the field or its id is null.
        if(this.u != null && this.u.getId() != null) {
            userId = u.getId();
        }
        if(userId == null) {
            NewUser currentUser = UserService.getNewUser(AddGroupActivity.this);
            userId = currentUser.getId();
        }
        String idioma = Locale.getDefault().getLanguage();
        RestClient mRestClient;
        mRestClient = new RestClient();
        Call<JsonArray> call = mRestClient.getApiService().getPublicGroups(userId, idioma, 19);
        showProgress();
        call.enqueue(new Callback<JsonArray>() {
            @Override
            public void onResponse(Call<JsonArray> call, Response<JsonArray> response) {
                if (response.body() == null) {
                    dismissProgress();
                    getFriends();
                    return;
                }
                String res = response.body().toString();
                Type listType = new TypeToken<List<Group>>(){}.getType();
                ArrayList<Group> groups = new Gson().fromJson(res, listType);
                if (groups != null && groups.size() > 0) {
                    mOriginalGroups = groups;
                    mGroups = mOriginalGroups;
                    mAdapter = null;
                    refreshDataPublicGroups();
                }
                dismissProgress();
                getFriends();
            }

            @Override
            public void onFailure(Call<JsonArray> call, Throwable t) {
                dismissProgress();
                Log.e("onFailure", t.toString());
                getFriends();
            }
        });
    }

    /**
     * Called from onCreate. A null or empty list keeps whatever groups were shown before, and
     * getFriends runs after every outcome shown here, so the friend list loads only once this
     * request has finished.
     */
    public void getAllGroups() {
        String userId = null;
        if(this.u != null && this.u.getId() != null) {
            userId = u.getId();
        }
        if(userId == null) {
            NewUser currentUser = UserService.getNewUser(AddGroupActivity.this);
            userId = currentUser.getId();
        }
        String idioma = Locale.getDefault().getLanguage();
        RestClient mRestClient;
        mRestClient = new RestClient();
        Call<JsonArray> call = mRestClient.getApiService().getAllGroups(userId, idioma, 19);
        showProgress();
        call.enqueue(new Callback<JsonArray>() {
            @Override
            public void onResponse(Call<JsonArray> call, Response<JsonArray> response) {
                if (response.body() == null) {
                    dismissProgress();
                    getFriends();
                    return;
                }
                String res = response.body().toString();
                // Gson parses the body's JSON text through a TypeToken, because the generic type
                // ArrayList<Group> cannot be named by a plain class literal.
                Type listType = new TypeToken<ArrayList<Group>>() {}.getType();
                ArrayList<Group> groups = new Gson().fromJson(res, listType);
                if (groups != null && groups.size() > 0) {
                    mOriginalGroups = groups;
                    mGroups = mOriginalGroups;
                    mAdapter = null;
                    refreshDataPublicGroups();
                }
                // Dismisses this request's progress before getFriends shows its own.
                dismissProgress();
                getFriends();
            }

            @Override
            public void onFailure(Call<JsonArray> call, Throwable t) {
                dismissProgress();
                Log.e("onFailure", t.toString());
                getFriends();
            }
        });
    }

    /**
     * Builds a one-column grid adapter over mGroups when mAdapter is null; otherwise it only
     * notifies the existing adapter. Callers that swap mGroups for a new list set mAdapter to null
     * first, because the old adapter was built with the old list.
     */
    public void refreshDataPublicGroups() {
        if (rv_values == null) {
            return;
        }
        if (mAdapter == null) {
            GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 1);
            rv_values.setLayoutManager(gridLayoutManager);
            mAdapter = new GroupsAdapter(AddGroupActivity.this, mGroups, new ItemClickListener() {
                @Override
                public void onItemClick(View view, final int position) {
                    // Reads mGroups at tap time, so after a filter the position indexes the
                    // filtered list: position 0 is the first match, not the first group overall.
                    final Group mGroup = mGroups.get(position);
                    // A privado value of "1" marks a private group, and the user must confirm in a
                    // dialog before a join request is sent. Any other value opens the detail
                    // screen with the subscribe button enabled.
                    if(mGroup.getPrivado().equals("1")) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(AddGroupActivity.this, R.style.AlertDialogCustom);
                        builder.setTitle(R.string.grupo_privado);
                        builder.setPositiveButton(R.string.si, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                sendRequestToPrivateGroup(mGroup);
                            }
                        });
                        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                        builder.show();
                    } else {
                        Intent intent = new Intent(AddGroupActivity.this, GroupDetailActivity.class);
                        intent.putExtra("group", mGroup);
                        intent.putExtra("showSubscribeButton", true);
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
     * Posts the user id, group id, language and the fixed clon value as one JSON object, then
     * shows the server's Message field in a dialog. The user here is read from storage, not from
     * the field.
     */
    public void sendRequestToPrivateGroup(final Group group) {
        NewUser u = UserService.getNewUser(AddGroupActivity.this);
        String userId = u.getId();
        String idioma = Locale.getDefault().getLanguage();
        JsonObject postParams = new JsonObject();
        try {
            postParams.addProperty("userId", userId);
            postParams.addProperty("groupId", group.getId());
            postParams.addProperty("lang", idioma);
            postParams.addProperty("clon", 19);
        } catch (JsonIOException e) {
            e.printStackTrace();
        }
        showProgress();
        RestClient mRestClient = new RestClient();
        Call<JsonObject> call = mRestClient.getApiService().sendRequestPrivateGroup(postParams);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                dismissProgress();
                if (response.body() != null) {
                    //show response dialog
                    String res = response.body().toString();
                    // If the body has no string Message, the JSONException is only printed and no
                    // dialog appears; a failed call is only logged.
                    try {
                        JSONObject objResponse = new JSONObject(res);
                        String message = objResponse.getString("Message");
                        showAlertDialog(message);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                dismissProgress();
                Log.e("onFailure", t.toString());
            }
        });
    }

    /**
     * Loads friends for a user id chosen by the same rules as the group loaders. Only a non-empty
     * list replaces mFriends and redraws the list; a null body, an empty list or a failure leaves
     * it unchanged.
     */
    public void getFriends() {
        String userId = null;
        if(this.u != null && this.u.getId() != null) {
            userId = u.getId();
        }
        if(userId == null) {
            NewUser currentUser = UserService.getNewUser(AddGroupActivity.this);
            userId = currentUser.getId();
        }
        String idioma = Locale.getDefault().getLanguage();
        RestClient mRestClient;
        mRestClient = new RestClient();
        Call<JsonArray> call = mRestClient.getApiService().getFriends(userId, idioma, 19);
        showProgress();
        call.enqueue(new Callback<JsonArray>() {
            @Override
            public void onResponse(Call<JsonArray> call, Response<JsonArray> response) {
                if (response.body() == null) {
                    dismissProgress();
                    return;
                }
                String res = response.body().toString();
                Type listType = new TypeToken<List<NewUser>>(){}.getType();
                ArrayList<NewUser> friends = new Gson().fromJson(res, listType);
                if (friends != null && friends.size() > 0) {
                    mFriends = friends;
                    mAdapter = null;
                    refreshDataFriends();
                }
                dismissProgress();
            }

            @Override
            public void onFailure(Call<JsonArray> call, Throwable t) {
                dismissProgress();
                Log.e("onFailure", t.toString());
            }
        });
    }

    /**
     * Uses the same build-or-notify pattern as the groups list, with mAdapter2 and the second
     * recycler. The adapter receives both mFriends and the shared mFriendsSelected.
     */
    public void refreshDataFriends() {
        if (rv_values2 == null) {
            return;
        }
        if (mAdapter2 == null) {
            GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 1);
            rv_values2.setLayoutManager(gridLayoutManager);
            mAdapter2 = new FriendSelectorAdapter(AddGroupActivity.this, mFriends, mFriendsSelected, new ItemClickListener() {
                @Override
                public void onItemClick(View view, final int position) {
                    // Toggles a friend by id. The loop records the index of a matching entry in
                    // mFriendsSelected, keeping the last one if several share the id, then removes
                    // that entry or appends the friend. With [A, B] ticked, tapping B finds x = 1
                    // and leaves [A]; tapping C instead gives [A, B, C].
                    NewUser friend = mFriends.get(position);
                    boolean isSelected = false;
                    int p = 0;
                    int x = 0;
                    for (NewUser f : mFriendsSelected) {
                        if (f.getId().equals(friend.getId())) {
                            isSelected = true;
                            x = p;
                        }
                        p++;
                    }
                    if (isSelected) {
                        //remove
                        mFriendsSelected.remove(x);
                    } else {
                        //add
                        mFriendsSelected.add(friend);
                    }
                }
            });
            rv_values2.setHasFixedSize(true);
            rv_values2.setAdapter(mAdapter2);
        } else {
            mAdapter2.notifyDataSetChanged();
        }
    }

    /**
     * Offers the camera as the positive button and the gallery as the negative one, tinted with
     * the theme's primary color or the default color. Cancel only closes the dialog; the chosen
     * image comes back through onActivityResult.
     */
    private void showDialogTakeImage(ImageView imageView) {
        int color = BaseApp.getColor(this, R.attr.colorPrimary, R.color.colorPrimaryDefault);
        new MaterialDialog.Builder(this)
                .backgroundColorRes(R.color.white)
                .titleColor(color)
                .contentColorRes(R.color.grey)
                .widgetColor(color)
                .cancelable(true)
                .content(R.string.attach_image_from)
                .buttonsGravity(GravityEnum.END)
                .neutralText(android.R.string.cancel)
                .positiveText(R.string.camera)
                .onPositive((dialog, which) -> launchCamera())
                .negativeText(R.string.gallery)
                .onNegative((dialog, which) -> pickImage())
                .show();

    }

    /**
     * Absolute path of the last file made by createImageFile; onActivityResult uses it when a
     * result carries no content Uri.
     */
    String currentPhotoPath;

    /**
     * Creates an empty file in the app's external Pictures directory. createTempFile adds a unique
     * part between the JPEG_ timestamp prefix and .jpg, so two shots in the same second still get
     * separate files.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        // This can be null when external storage is unavailable, and createTempFile then uses the
        // default temporary directory.
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        currentPhotoPath = image.getAbsolutePath();
        return image;
    }

    /**
     * Request codes that let onActivityResult tell a camera result from a gallery result.
     */
    private int REQUEST_TAKE_PHOTO = 5123, REQUEST_PICK_PHOTO = 5124;

    /**
     * Compares both permission checks with -1, the denied result. If either permission is denied,
     * it asks for both and returns without launching, so the camera opens only on a later tap.
     */
    private void launchCamera() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != -1 &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != -1) {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Ensure that there's a camera activity to handle the intent
            if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                // Create the File where the photo should go
                File photoFile = null;
                // The camera writes into the temp file through a FileProvider content Uri. If the
                // file cannot be created, the exception is dropped and nothing launches; the
                // resolveActivity check above avoids starting an intent that no app can handle.
                try {
                    photoFile = createImageFile();
                } catch (IOException ex) {
                    // Error occurred while creating the File
                    ex.getLocalizedMessage();
                }
                // Continue only if the File was successfully created
                if (photoFile != null) {
                    Uri photoURI = FileProvider.getUriForFile(this,
                            "com.quamefen.mm93.fileprovider",
                            photoFile);
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                    startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
                }
            }
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    730);
        }
    }

    /**
     * Asks for read permission and returns while it is denied, so the picker opens only on a later
     * tap. If the system reports that a rationale should be shown, it shows the media-permission
     * message instead of opening the picker.
     */
    private void pickImage() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == -1) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    730);
            return;
        }
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            showAlertDialog(getResources().getString(R.string.permiso_multimedia));
            return;
        }
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, REQUEST_PICK_PHOTO);
    }

    /**
     * Local path of the chosen image; createGroup attaches it only when it is non-empty.
     */
    private String filePathImage;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == REQUEST_PICK_PHOTO && resultCode == RESULT_OK) {
            if (intent.getData() == null) {
                filePathImage = currentPhotoPath;
                iv_group.setTag(currentPhotoPath);
                Picasso.with(this).load("file://" + filePathImage).into(iv_group);
                return;
            }
            filePathImage = FilePath.getPath(this, intent.getData());
            iv_group.setTag(filePathImage);
            Picasso.with(this).load("file://" + filePathImage).into(iv_group);
        } else if (requestCode == REQUEST_TAKE_PHOTO && resultCode == RESULT_OK) {
            try {
                if (intent == null) {
                    filePathImage = currentPhotoPath;
                    iv_group.setTag(currentPhotoPath);
                    Picasso.with(this).load("file://" + filePathImage).into(iv_group);
                } else if (intent.getData() != null) {
                    filePathImage = FilePath.getPath(this, intent.getData());
                    iv_group.setTag(filePathImage);
                    Picasso.with(this).load("file://" + filePathImage).into(iv_group);
                } else {
                    filePathImage = currentPhotoPath;
                    iv_group.setTag(currentPhotoPath);
                    Picasso.with(this).load("file://" + filePathImage).into(iv_group);
                }
            } catch (Exception e) {
                showAlertDialog(e.getLocalizedMessage());
            }
        }
    }
}
