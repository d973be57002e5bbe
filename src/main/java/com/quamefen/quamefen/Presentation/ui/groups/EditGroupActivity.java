/*
 * Lets the user edit a group passed in the "group" extra, or fill in a new one when that extra is
 * absent. onCreate prefills the form from the group. It then calls getFriends, which loads the
 * user's friends into a checklist backed by mFriendsSelected; that list is the group's own user
 * list whenever the group has one. Tapping the image opens a camera-or-gallery dialog, and
 * onActivityResult stores the chosen path in filePathImage. Tapping the create label calls
 * editGroup, which sends every field, the selected friends as JSON and the optional image as one
 * multipart request. On success it sets the reloadGroups preference and closes.
 */
package com.quamefen.quamefen.Presentation.ui.groups;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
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

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class EditGroupActivity extends BaseActivity {

    private Toolbar toolbar;

    private TextInputEditText name_et;
    private TextInputEditText descriptionn_et;
    private TextView create_group_tv;

    private RecyclerView rv_values;
    private RecyclerView.Adapter mAdapter;

    private ArrayList<NewUser> mFriends;
    /**
     * This is the same list instance the FriendSelectorAdapter receives and the click handler
     * toggles, and editGroup serializes it, so the checklist, the toggling and the upload all see
     * one shared selection.
     */
    private ArrayList<NewUser> mFriendsSelected;

    private NewUser user;

    private boolean isPublic = false;

    private Switch public_switch;
    private Group group;

    private ImageView iv_group;
    /**
     * Stays null until an image is picked or taken; editGroup attaches a file part only when this
     * is non-empty.
     */
    private String filePathImage;
    /**
     * Written by createImageFile before the camera starts, and read back in onActivityResult
     * because the camera writes to that file rather than returning the picture.
     */
    String currentPhotoPath;


    /**
     * Request codes that let onActivityResult tell a camera result from a gallery result.
     */
    private int REQUEST_TAKE_PHOTO = 5123;
    private int REQUEST_PICK_PHOTO = 5124;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit_group);

        // Starts empty so the adapter and editGroup always have a list, even when there is no
        // group or it has no users.
        mFriendsSelected = new ArrayList<>();

        user = UserService.getNewUser(this);
        // Null when the extra is missing; editGroup then sends an empty group id.
        group = (Group) getIntent().getSerializableExtra("group");
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Shows the custom toolbar layout in place of the default title; three of its icons are
        // hidden just below.
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.custom_toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.findViewById(R.id.location_filter_iv).setVisibility(View.GONE);
        toolbar.findViewById(R.id.sos_iv).setVisibility(View.GONE);
        toolbar.findViewById(R.id.friends_filter_iv).setVisibility(View.GONE);

        rv_values = findViewById(R.id.rv_values);
        create_group_tv = findViewById(R.id.create_group_tv);
        name_et = findViewById(R.id.name_et);
        descriptionn_et = findViewById(R.id.description_et);
        iv_group = findViewById(R.id.iv_group);

        public_switch = findViewById(R.id.public_switch);

        public_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                isPublic = isChecked;
            }
        });

        // Placeholder image shown until the user picks or takes a photo.
        Picasso.with(this).load(R.drawable.empty_img).centerInside().fit().into(iv_group);

        iv_group.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                showDialogTakeImage(iv_group);
            }
        });

        create_group_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                editGroup();
            }
        });


        // Prefill runs before getFriends, so the adapter is later built with the group's current
        // members already selected.
        if(group != null){

            if(group.getUsers() != null)
            mFriendsSelected = group.getUsers();

            if(group.getTitulo() != null)
            name_et.setText(group.getTitulo());
            if(group.getDescripcion() != null)
            descriptionn_et.setText(group.getDescripcion());

            // A privado value of "0" means public, so "0" turns the switch on and any other value
            // leaves it off.
            isPublic = group.getPrivado().equals("0");

            public_switch.setChecked(isPublic);

        }

        // Runs only after the prefill above, so the selection list is final before the friend
        // adapter is created.
        getFriends();
    }

    /**
     * Builds one plain-text part per form field and sends them with an optional image part; the
     * response decides whether the screen closes or shows an error.
     */
    public void editGroup(){

        String privado = "";

        // The flag is sent as the strings "false" or "true", not in the "0" form that onCreate
        // reads.
        if(isPublic){
            privado = "false";
        }
        else {
            privado = "true";
        }


        String id_group = group != null ? group.getId() : "";
        String id_user = user.getId();
        Gson gson = new Gson();

        String lang = Locale.getDefault().getLanguage();

        // Serializes the full NewUser objects of the current selection; an empty selection becomes
        // "[]".
        String friends_json = gson.toJson(mFriendsSelected);

        RequestBody un_id_usuario = RequestBody.create(MediaType.parse("text/plain"), id_user);
        RequestBody un_id_g = RequestBody.create(MediaType.parse("text/plain"), id_group);
        RequestBody un_titulo = RequestBody.create(MediaType.parse("text/plain"), name_et.getText().toString());
        RequestBody un_descripcion = RequestBody.create(MediaType.parse("text/plain"), descriptionn_et.getText().toString());
        RequestBody un_privacidad = RequestBody.create(MediaType.parse("text/plain"), privado);
        RequestBody un_usuarios = RequestBody.create(MediaType.parse("text/plain"), friends_json);
        RequestBody un_language = RequestBody.create(MediaType.parse("text/plain"), lang);
        RequestBody un_level = RequestBody.create(MediaType.parse("text/plain"), "19");

        HashMap<String, RequestBody> map = new HashMap<>();


        // With no image chosen the map stays empty, so the request carries only the text parts.
        if (!TextUtils.isEmpty(filePathImage)) {
            File fileImage = new File(filePathImage);
            // The MIME type is guessed from the file extension, so "photo.jpg" gives image/jpeg;
            // for an unknown extension it is null and the part is sent with no media type.
            String mimeType = URLConnection.guessContentTypeFromName(filePathImage);
            RequestBody fileBody = RequestBody.create(mimeType != null ? MediaType.parse(mimeType) : null, fileImage);

            // The quotes inside the key, placed into a multipart Content-Disposition header, yield
            // a part named file with filename image.
            map.put("file\"; filename=\"image", fileBody);
        }


        showProgress();


        Call<JsonObject> data = new RestClient().getApiService().editGroup(un_id_usuario, un_id_g, un_titulo, un_descripcion, un_privacidad, un_usuarios, un_language, un_level, map);

        data.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                dismissProgress();
                // Retrofit leaves the body null for unsuccessful responses, so the error body is
                // parsed and shown instead.
                if (response.body() == null) {
                    parseErrorMessage(response.errorBody());
                }
                else if(response.body() != null){

                    // commit writes the reloadGroups flag synchronously, so it is stored before
                    // the activity finishes.
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(EditGroupActivity.this).edit();
                    editor.putBoolean("reloadGroups", true);
                    editor.commit();

                    finish();
                    finish();
                }

            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // Network or conversion failures show the throwable's text in an alert and also
                // log it.
                dismissProgress();
                showAlertDialog(t.toString());
                Log.e("onFailure", t.toString());
            }
        });
    }

    /**
     * Reuses the dashboard menu but hides its home, call, edit, delete and chat items on this
     * screen.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.menu_dashboard, menu);

        MenuItem actionHome = menu.findItem(R.id.action_home);
        actionHome.setVisible(false);

        MenuItem actionCall = menu.findItem(R.id.action_call);
        actionCall.setVisible(false);

        MenuItem actionEdit = menu.findItem(R.id.action_edit);
        actionEdit.setVisible(false);

        MenuItem actionDelete = menu.findItem(R.id.action_delete);
        actionDelete.setVisible(false);

        MenuItem actionChat = menu.findItem(R.id.action_chat);
        actionChat.setVisible(false);

        return true;
    }


    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /**
     * Requests the user's friends for the device language and fills the selectable list once they
     * arrive; the progress indicator is dismissed on every path.
     */
    public void getFriends() {

        String id_user = user.getId();

        String lang = Locale.getDefault().getLanguage();

        int level = 19;
        Call<JsonArray> data = new RestClient().getApiService().getFriends(id_user, lang, level);

        showProgress();

        data.enqueue(new Callback<JsonArray>() {
            @Override
            public void onResponse(Call<JsonArray> call, Response<JsonArray> response) {
                // A null body leaves mFriends and the list as they were.
                if (response.body() == null) {
                    dismissProgress();
                    return;
                }
                String arrayJson = response.body().toString();
                // A TypeToken is needed because Gson cannot recover the generic List<NewUser> type
                // from a plain class literal.
                Type type = new TypeToken<List<NewUser>>() {
                }.getType();
                ArrayList<NewUser> data = new Gson().fromJson(arrayJson, type);

                // An empty or null result keeps the previous friends, so no adapter is built if
                // the user has no friends.
                if (data != null && data.size() > 0) {
                    mFriends = data;
                    // Clearing the adapter makes refreshDataFriends build a new one around the new
                    // mFriends list instead of notifying the one built around the old list.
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
     * Creates the adapter on first use and otherwise only asks the existing one to redraw.
     */
    public void refreshDataFriends() {
        if (rv_values == null)
            return;

        if (mAdapter == null) {
            // A span count of 1 lays the friends out in a single column.
            GridLayoutManager layoutManager = new GridLayoutManager(this, 1);
            rv_values.setLayoutManager(layoutManager);
            mAdapter = new FriendSelectorAdapter(this, mFriends, mFriendsSelected, new ItemClickListener(){
                @Override
                public void onItemClick(View v, int position) {

                    // The position indexes mFriends, the full friend list, not the selection.
                    NewUser user = mFriends.get(position);

                    boolean exist = false;
                    int pos = 0;
                    int index = 0;

                    // Toggle the friend's selection: remove it if already selected, otherwise add it
                    for (NewUser user_aux : mFriendsSelected) {

                        // Matching is by id, not by object identity, because the group's users and
                        // the fetched friends are separate deserialized objects. With selected ids
                        // [a, b], tapping b removes index 1 and tapping c appends c.
                        if(user_aux.getId().equals(user.getId())){
                            exist = true;
                            pos = index;
                        }
                        index += 1;
                    }

                    if(exist){
                        mFriendsSelected.remove(pos);
                    }
                    else{
                        mFriendsSelected.add(user);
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
     * The dialog's positive button opens the camera, the negative one the gallery, and the neutral
     * one cancels.
     */
    private void showDialogTakeImage(final ImageView viewUpload) {

        // Uses the theme's colorPrimary for the title and widgets, falling back to
        // colorPrimaryDefault.
        int color = BaseApp.getColor(this, R.attr.colorPrimary, R.color.colorPrimaryDefault);

        new MaterialDialog.Builder(this).
                backgroundColorRes(R.color.white)
                .titleColor(color)
                .contentColorRes(R.color.grey)
                .widgetColor(color)
                .cancelable(true)
                .content(R.string.attach_image_from)
                .buttonsGravity(GravityEnum.END)
                .neutralText(android.R.string.cancel)
                .positiveText(R.string.camera)
                .onPositive((dialog, which) -> {
                    launchCamera();
                })
                .negativeText(R.string.gallery)
                .onNegative((dialog, which) -> {
                    pickImage();
                })
                .show();
    }

    /**
     * createTempFile adds random characters between the timestamp prefix and ".jpg", so two photos
     * taken in the same second still get separate files in the app's external pictures folder.
     */
    private File createImageFile() throws IOException {

        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        currentPhotoPath = image.getAbsolutePath();
        return image;
    }

    private void launchCamera() {


        // If either permission is missing, both are requested and the camera is not started in
        // this call; the user taps again after granting.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    730);
        } else {

            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Ensure that there's a camera activity to handle the intent
            if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                // Create the File where the photo should go
                File photoFile = null;
                try {
                    photoFile = createImageFile();
                } catch (IOException ex) {
                    // Error occurred while creating the File
                    showAlertDialog(ex.getLocalizedMessage());
                }
                // Continue only if the File was successfully created
                if (photoFile != null) {
                    // The camera app gets a FileProvider content URI for the file; the authority
                    // string has to match a provider declared for the app.
                    Uri photoURI = FileProvider.getUriForFile(this,
                            "com.quamefen.mm93.fileprovider",
                            photoFile);
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                    startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
                }
            }

        }
    }


    private void pickImage() {


        // With read permission missing, it is requested and the picker is not opened in this call.
        if (ContextCompat
                .checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
            ActivityCompat
                    .requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                            730);
        } else {
            // When the system would show a permission rationale, an explanation alert is shown
            // instead of the picker.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.READ_EXTERNAL_STORAGE)) {

                showAlertDialog(getResources().getString(R.string.permiso_multimedia));
            } else {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                startActivityForResult(intent, REQUEST_PICK_PHOTO);
            }

        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PICK_PHOTO && resultCode == Activity.RESULT_OK) {
            if (data.getData() == null) {

                filePathImage = currentPhotoPath;

                iv_group.setTag(filePathImage);
                Picasso.with(this).load("file://" + filePathImage).into(iv_group);

            } else {

                filePathImage = FilePath.getPath(this, data.getData());
                iv_group.setTag(filePathImage);
                Picasso.with(this).load("file://" + filePathImage).into(iv_group);

            }
        } else if (requestCode == REQUEST_TAKE_PHOTO && resultCode == Activity.RESULT_OK) {
            // Because EXTRA_OUTPUT was set, the photo normally lands in currentPhotoPath and data
            // is null or has no URI; if the camera app returns a URI anyway, that URI's path is
            // used instead. Any failure here is shown as an alert.
            try {
                if (data != null) {
                    if (data.getData() != null) {
                        filePathImage = FilePath.getPath(this, data.getData());
                        iv_group.setTag(filePathImage);
                        Picasso.with(this).load("file://" + filePathImage).into(iv_group);
                    } else {
                        filePathImage = currentPhotoPath;
                        iv_group.setTag(filePathImage);
                        Picasso.with(this).load("file://" + filePathImage).into(iv_group);
                    }
                } else {

                    filePathImage = currentPhotoPath;
                    iv_group.setTag(filePathImage);
                    Picasso.with(this).load("file://" + filePathImage).into(iv_group);
                }
            } catch (Exception e) {
                showAlertDialog(e.getLocalizedMessage());
            }
        }
    }


}
