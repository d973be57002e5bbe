/*
 * Lets the user write a comment and attach photos and videos to a news post, either a new one or,
 * when the "edit" extra is set, the existing New passed in the intent. onCreate reads the linked
 * point, route, event or trip and wires the buttons. The camera, gallery and video pickers report
 * back through onActivityResult, which appends to filesUpload and rebuilds the pager with
 * setUpViewPagerPhotos. Deleting a pager item drops it from filesUpload and, for remote files,
 * records its file name in filesToRemove. shareImage then sends the ids, the comment and every
 * local file as a multipart request, using editNew with the removal list in edit mode, and
 * broadcasts "refreshNews" on success.
 */
package com.quamefen.quamefen.Presentation.ui.news;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.quamefen.quamefen.Data.RestClient;
import com.quamefen.quamefen.Data.UserService;
import com.quamefen.quamefen.Domain.Evento;
import com.quamefen.quamefen.Domain.New;
import com.quamefen.quamefen.Domain.NewFileUpload;
import com.quamefen.quamefen.Domain.NewUser;
import com.quamefen.quamefen.Domain.Punto;
import com.quamefen.quamefen.Domain.Ruta;
import com.quamefen.quamefen.Domain.Viaje;
import com.quamefen.quamefen.Presentation.ui.utilities.BaseActivity;
import com.quamefen.quamefen.Presentation.ui.utilities.BaseApp;
import com.quamefen.quamefen.Presentation.ui.utilities.FilePath;
import com.quamefen.quamefen.Presentation.ui.utilities.Utilities;
import com.quamefen.quamefen.R;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PublishActivity extends BaseActivity {

    private TextView publish_tv, cancel_tv, et_title;
    private Viaje viaje;
    private EditText et_comment;
    private Evento evento;
    private Ruta ruta;
    private NewUser u;
    private Punto punto;
    private New mNew;
    private ImageView image_iv;
    /**
     * Ordered media shown in the pager and uploaded by shareImage. Entries are local file paths,
     * content strings or remote URLs, each flagged as video or not.
     */
    private ArrayList<NewFileUpload> filesUpload;
    private ViewPager vp_photos;
    private CirclePageIndicator cpi_photos;
    private Button bt_add_photo;
    /**
     * True only when the "edit" extra is set. Then onResume loads the existing media of mNew and
     * shareImage calls editNew instead of shareImage.
     */
    private boolean edit = false;
    private String idMuro, idEvento, idPunto, idRuta, idViaje;
    /**
     * Incremented on each pager rebuild and used as the pager's view id.
     */
    private int counter = 0;
    private Uri selectedVideoUri;
    private String filePathImage;
    private String filePathVideo;
    /**
     * Request codes matched in onActivityResult; SELECT_VIDEO works out to 333.
     */
    private int REQUEST_TAKE_PHOTO = 5123;
    private int REQUEST_PICK_PHOTO = 5124;
    private int SELECT_VIDEO = 0 + 333;
    /**
     * Created on the first deletion of a remote item. It holds only the part after the last "/" of
     * each deleted URL and is sent as a JSON array in edit mode.
     */
    private ArrayList<String> filesToRemove;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_publish);

        filesUpload = new ArrayList<>();

        u = UserService.getNewUser(this);

        vp_photos = (ViewPager) findViewById(R.id.vp_photos);
        cpi_photos = (CirclePageIndicator) findViewById(R.id.cpi_photos);
        image_iv = (ImageView) findViewById(R.id.iv_preview);
        publish_tv = (TextView) findViewById(R.id.publish_tv);
        cancel_tv = (TextView) findViewById(R.id.cancel_tv);
        et_title = (TextView) findViewById(R.id.et_title);
        bt_add_photo = (Button)findViewById(R.id.bt_add_photo);
        et_comment = (EditText) findViewById(R.id.et_comment);

        evento = (Evento) getIntent().getSerializableExtra("event");
        ruta = (Ruta) getIntent().getSerializableExtra("route");
        punto = (Punto) getIntent().getSerializableExtra("poi");
        viaje = (Viaje) getIntent().getSerializableExtra("viaje");
        mNew = (New) getIntent().getSerializableExtra("new");
        idEvento = getIntent().getStringExtra("idEvento");
        idMuro = getIntent().getStringExtra("idMuro");
        idPunto = getIntent().getStringExtra("idPunto");
        idRuta = getIntent().getStringExtra("idRuta");
        idViaje = getIntent().getStringExtra("idviaje");
        edit = getIntent().getBooleanExtra("edit", false);

        // Each later match overwrites the title, so when several extras are present the trip title
        // wins, then the event, route and point titles.
        if (punto != null) {
            et_title.setText(punto.getTitle());
        }

        if (ruta != null) {
            et_title.setText(ruta.getTitle());
        }

        if (evento != null) {
            et_title.setText(evento.getTitle());
        }

        if (viaje != null) {
            et_title.setText(viaje.getTitulo());
        }

        // Only the comment is prefilled here; the existing media are added in onResume.
        if (edit){
            if(mNew != null){
                et_comment.setText(mNew.getComentario());
            }
        }

        bt_add_photo.setOnClickListener(v -> {
            try {
                // Both storage permissions must be granted before the source dialog opens.
                // Otherwise both are requested with code 9090 unless a rationale should be shown
                // first, and the user has to tap again after granting.
                if (ContextCompat.checkSelfPermission(PublishActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED
                        || ContextCompat.checkSelfPermission(PublishActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(PublishActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        ActivityCompat.requestPermissions(PublishActivity.this,
                                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                9090);
                    }
                } else {
                    showDialogTakeImage(image_iv);
                }
            } catch (Exception e) {
                // Failures are reported to the server through sendError instead of being shown to
                // the user.
                sendError(e.getLocalizedMessage());
            }
        });

        publish_tv.setOnClickListener(v -> {
            shareImage();
        });

        cancel_tv.setOnClickListener(v -> {
            finish();
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // onResume also runs after returning from a picker or the camera. So each media path of
        // mNew is added only if no entry has the same path and its file name is not queued for
        // removal. Without this check the existing media would be duplicated, or would come back
        // after deletion.
        if (edit) {
            if (mNew != null) {

                ArrayList<NewFileUpload> values = new ArrayList<>();

                // The single image field and the images list both feed the pager, and
                // Utilities.isVideoUrl sets the video flag from the path.
                if (mNew.getImagen() != null && !mNew.getImagen().equals("")) {
                    NewFileUpload newFileUpload = new NewFileUpload(mNew.getImagen(), Utilities.isVideoUrl(mNew.getImagen()));
                    boolean exists = false;
                    for (NewFileUpload nfu : filesUpload) {
                        if (nfu.getPath().equals(newFileUpload.getPath()))
                            exists = true;
                    }
                    if (!exists && !isQueuedForRemoval(newFileUpload.getPath()))
                        filesUpload.add(newFileUpload);
                }

                if (mNew.getImagenes() != null) {
                    for (String s : mNew.getImagenes()) {
                        if (!s.equals("")) {
                            NewFileUpload newFileUpload = new NewFileUpload(s, Utilities.isVideoUrl(s));
                            boolean exists = false;
                            for (NewFileUpload nfu : filesUpload) {
                                if (nfu.getPath().equals(newFileUpload.getPath()))
                                    exists = true;
                            }
                            if (!exists && !isQueuedForRemoval(newFileUpload.getPath()))
                                filesUpload.add(newFileUpload);
                        }
                    }
                }

                setUpViewPagerPhotos();
            }
        }
    }


    /**
     * Compares only the text after the last "/", the same way the delete callback stores names. A
     * path ending in "/b.jpg" checks for "b.jpg"; a path without "/" is compared whole, since
     * lastIndexOf gives -1 and the substring starts at 0.
     */
    private boolean isQueuedForRemoval(String path) {
        return filesToRemove != null && filesToRemove.contains(path.substring(path.lastIndexOf("/") + 1));
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    private void showDialogTakeImage(ImageView fileTxt) {

        try {

            int primaryColor = BaseApp.getColor(this, R.attr.colorPrimary, R.color.colorPrimaryDefault);
            // Camera (positive button) goes straight to takePicture. Gallery (negative button)
            // opens a second dialog to choose between video and photo.
            new MaterialDialog.Builder(this)
                    .backgroundColorRes(R.color.white)
                    .titleColor(primaryColor)
                    .contentColorRes(R.color.grey)
                    .widgetColor(primaryColor)
                    .cancelable(true)
                    .content(R.string.attach_image_from)
                    .buttonsGravity(GravityEnum.END)
                    .neutralText(android.R.string.cancel)
                    .positiveText(R.string.camera)
                    .onPositive((dialog, which) -> {
                        takePicture();
                    })
                    .negativeText(R.string.gallery)
                    .onNegative((dialog, which) -> {
                        selectFileType(fileTxt);
                    })
                    .show();
        } catch (Exception e) {
            sendError(e.getLocalizedMessage());
        }

    }//end method showDialogTakeImage

    private void selectFileType(ImageView fileTxt) {

        int primaryColor = BaseApp.getColor(this, R.attr.colorPrimary, R.color.colorPrimaryDefault);
        new MaterialDialog.Builder(this)
                .backgroundColorRes(R.color.white)
                .titleColor(primaryColor)
                .contentColorRes(R.color.grey)
                .widgetColor(primaryColor)
                .cancelable(true)
                .content(R.string.attach_image_from)
                .buttonsGravity(GravityEnum.END)
                .neutralText(android.R.string.cancel)
                .positiveText("Video")
                .onPositive((dialog, which) -> {
                    pickVideo(fileTxt);
                })
                .negativeText("Photo")
                .onNegative((dialog, which) -> {
                    pickImage();
                })
                .show();
    }

    private void pickImage() {

        // Without READ_EXTERNAL_STORAGE the permission is requested with code 730 and the method
        // returns, so the user must choose the gallery again after granting.
        int permissionStatus = ContextCompat.checkSelfPermission(PublishActivity.this,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        if (permissionStatus == PackageManager.PERMISSION_DENIED) {
            List<String> permissions = new ArrayList<>();
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            ActivityCompat.requestPermissions(this, permissions.toArray(new String[0]), 730);
            return;
        }
        //End Permission check

        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            return;
        } else {
            // ACTION_GET_CONTENT can return a content URI, which onActivityResult turns into a
            // file path with FilePath.getPath.
            Intent photoPickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
            photoPickerIntent.setType("image/*");
            startActivityForResult(photoPickerIntent, REQUEST_PICK_PHOTO);
        }

    }//end method pickImage

    private void takePicture() {

        int permissionCamera = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        int permissionStorage = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // The camera needs both CAMERA and WRITE_EXTERNAL_STORAGE. If either is denied, both are
        // requested with code 730 and nothing is launched.
        if (permissionCamera != PackageManager.PERMISSION_DENIED && permissionStorage != PackageManager.PERMISSION_DENIED) {


            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.resolveActivity(getPackageManager());
            // Create the File where the photo should go
            File photoFile = null;
            try {
                // createImageFile also stores the path in currentPhotoPath, which onActivityResult
                // falls back to when the camera returns no data URI.
                photoFile = createImageFile();

            } catch (IOException ex) {
                sendError(ex.getLocalizedMessage());
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The authority string must match a FileProvider declared for the app, or
                // getUriForFile throws. The camera app writes the full image to this URI.
                Uri photoURI = FileProvider.getUriForFile(this,
                        "com.quamefen.mm93.fileprovider",
                        photoFile);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(intent, REQUEST_TAKE_PHOTO);
            }

        } else {
            List<String> permissions = new ArrayList<>();
            permissions.add(Manifest.permission.CAMERA);
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            ActivityCompat.requestPermissions(this, permissions.toArray(new String[0]), 730);
        }
    }

    /**
     * Absolute path of the last file made by createImageFile; it is read when the camera result
     * arrives.
     */
    String currentPhotoPath;

    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // createTempFile adds random characters between prefix and suffix, giving names like
        // JPEG_yyyyMMdd_HHmmss_<digits>.jpg. Two shots in the same second therefore still get
        // distinct files in the app's external pictures directory.
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        currentPhotoPath = image.getAbsolutePath();
        return image;
    }

    private void pickVideo(ImageView fileTxt) {
        Intent intent = new Intent();
        intent.setType("video/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // The result comes back with request code SELECT_VIDEO.
        startActivityForResult(Intent.createChooser(intent, "Select a Video "), SELECT_VIDEO);
    }

    private void loadImage(ImageView v, String s) {

        try {
            // Adds the path as a photo, redraws the pager and tags the given view with the same
            // path.
            NewFileUpload newFileUpload = new NewFileUpload(s, false);
            filesUpload.add(newFileUpload);
            setUpViewPagerPhotos();
            filePathImage = s;
            v.setTag(filePathImage);

        } catch (Exception e) {
            sendError(e.getLocalizedMessage());
        }

    }//end method loadImage

    protected void setUpViewPagerPhotos() {
        // FragmentPagerAdapter tags its cached fragments with the container's view id and the
        // position. Giving the pager a fresh id on each rebuild stops fragments from the previous
        // list being reused for new positions.
        vp_photos.setId(++counter);

        PublishFilesFragmentAdapter adapter = new PublishFilesFragmentAdapter(getSupportFragmentManager());
        // Delete callback: it keeps every entry whose path differs from the tapped one, so all
        // duplicates of that path are removed. Removed entries containing "http" count as already
        // uploaded, and their file name is queued for the server; then the pager is rebuilt from
        // the new list.
        adapter.setup(filesUpload, path -> {
            ArrayList<NewFileUpload> values = new ArrayList<>();

            for (NewFileUpload nfu : filesUpload) {
                if (!nfu.getPath().equals(path)) {
                    values.add(nfu);
                } else {
                    if (nfu.getPath().contains("http")) {
                        if (filesToRemove == null)
                            filesToRemove = new ArrayList<>();
                        String ext = nfu.getPath().substring(nfu.getPath().lastIndexOf("/") + 1);
                        filesToRemove.add(ext);
                    }
                }
            }

            filesUpload = values;
            setUpViewPagerPhotos();
        });

        vp_photos.setAdapter(null);
        vp_photos.setAdapter(adapter);
        // The dot indicator is hidden when there are zero or one items.
        cpi_photos.setVisibility(filesUpload.size() <= 1 ? View.GONE : View.VISIBLE);
        cpi_photos.setViewPager(vp_photos);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Gallery photo: the returned URI is resolved to a path, and the pick is ignored when
        // FilePath.getPath gives null.
        if (requestCode == REQUEST_PICK_PHOTO && resultCode == Activity.RESULT_OK) {
            if (data != null && data.getData() != null) {

                String realPath;
                realPath = FilePath.getPath(this, data.getData());

                if (realPath != null) {
                    NewFileUpload newFileUpload = new NewFileUpload(realPath, false);
                    filesUpload.add(newFileUpload);
                    setUpViewPagerPhotos();

                    filePathImage = realPath;
                }
            }

        } else if (requestCode == REQUEST_TAKE_PHOTO && resultCode == -1) {

            // Camera result (-1 is Activity.RESULT_OK). With EXTRA_OUTPUT set, the photo is
            // already at currentPhotoPath, which is used when data or its URI is null. A data URI,
            // when present, is resolved like a gallery pick instead.
            try {
                if (data != null) {
                    if (data.getData() == null) {

                        NewFileUpload newFileUpload = new NewFileUpload(currentPhotoPath, false);
                        filesUpload.add(newFileUpload);
                        setUpViewPagerPhotos();

                        filePathImage = currentPhotoPath;
                    } else {
                        String realPath;
                        realPath = FilePath.getPath(this, data.getData());

                        NewFileUpload newFileUpload = new NewFileUpload(realPath, false);
                        filesUpload.add(newFileUpload);
                        setUpViewPagerPhotos();

                        filePathImage = realPath;
                    }
                } else {
                    filePathImage = currentPhotoPath;
                    NewFileUpload newFileUpload = new NewFileUpload(filePathImage, false);
                    filesUpload.add(newFileUpload);
                    setUpViewPagerPhotos();
                }

            } catch (Exception e) {
                sendError(e.getLocalizedMessage());
            }

        } else if (resultCode == RESULT_OK && requestCode == SELECT_VIDEO) {

            // Video pick: the URI is kept in selectedVideoUri, and the resolved path is added with
            // the video flag. A null path is ignored.
            filePathVideo = FilePath.getPath(this, selectedVideoUri = data.getData());

            if (filePathVideo != null) {
                try {

                    NewFileUpload newFileUpload = new NewFileUpload(filePathVideo, true);
                    filesUpload.add(newFileUpload);
                    setUpViewPagerPhotos();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Checked apart from the chain above and for any request code: a result code of 4646 adds
        // the returned URI string, unresolved, as a video.
        if (resultCode == 4646) {
            filePathVideo = data.getData().toString();

            NewFileUpload newFileUpload = new NewFileUpload(filePathVideo, true);
            filesUpload.add(newFileUpload);
            setUpViewPagerPhotos();
        }

    }

    public void shareImage() {
        // Unset ids are sent as empty strings. clon defaults to "19", is replaced by the route's
        // clon when it has one, and then by mNew's idclon whenever mNew is present.
        String routeId = "";
        String poiId = "";
        String eventId = "";
        String travelId = "";
        String id_item = "";
        String userId;
        String comment;
        String clon = "19";

        if (punto != null) {
            poiId = punto.getId();
        }

        if (ruta != null) {
            routeId = ruta.getId();
            if (ruta.getClon() != null)
                clon = ruta.getClon();
        }

        if (evento != null) {
            eventId = evento.getId();
        }

        if (viaje != null) {
            travelId = viaje.getId();
        }

        if (mNew != null) {
            clon = mNew.getIdclon();
            // The type of mNew picks which id field receives its item id, so an edited post stays
            // linked to its point, route, event or trip.
            if (mNew.getType().equals("ruta")) {
                routeId = mNew.getIdItem();
            } else if (mNew.getType().equals("punto")) {
                poiId = mNew.getIdItem();
            } else if (mNew.getType().equals("evento")) {
                eventId = mNew.getIdItem();
            } else if (mNew.getType().equals("comentario")) {
                mNew.getId();
            } else if (mNew.getType().equals("viaje")) {
                travelId = mNew.getIdItem();
            }
        }

        userId = u.getId();
        comment = et_comment.getText().toString();

        // Each text field goes as a plain-text part; the wall and publication ids are always empty
        // here.
        RequestBody id_user = RequestBody.create(MediaType.parse("text/plain"), userId);
        RequestBody id_route = RequestBody.create(MediaType.parse("text/plain"), routeId);
        RequestBody id_poi = RequestBody.create(MediaType.parse("text/plain"), poiId);
        RequestBody id_event = RequestBody.create(MediaType.parse("text/plain"), eventId);
        RequestBody id_muro = RequestBody.create(MediaType.parse("text/plain"), "");
        RequestBody id_publicacion = RequestBody.create(MediaType.parse("text/plain"), "");
        RequestBody id_travel = RequestBody.create(MediaType.parse("text/plain"), travelId);
        RequestBody commentBody = RequestBody.create(MediaType.parse("text/plain"), comment);
        RequestBody id_ = RequestBody.create(MediaType.parse("text/plain"), id_item);
        RequestBody clon_ = RequestBody.create(MediaType.parse("text/plain"), clon);
        Map<String, RequestBody> map = new HashMap<>();

        if (filesUpload != null) {
            int k = 0;
            for (NewFileUpload nfu : filesUpload) {

                String mimeType = URLConnection.guessContentTypeFromName(nfu.getPath());
                String path = nfu.getPath().replace("file://", "");
                RequestBody image = RequestBody.create(mimeType != null ? MediaType.parse(mimeType) : null, new File(path));

                if (!nfu.getPath().contains("http")) {
                    if (!nfu.isVideo()) {
                        map.put("file[" + k + "]\"; filename=\"image" + k, image);
                    } else {
                        map.put("file[" + k + "]\"; filename=\"video" + k, image);
                    }

                    k++;
                }
            }
        }

        showProgress();
        Call<JsonObject> call = new RestClient().getApiService().shareImage(id_user, id_route, id_poi, id_event, id_muro, id_publicacion, id_travel, commentBody, id_, clon_, map);

        // In edit mode the request is replaced by editNew. It adds the post id and the removal
        // list as JSON, for example ["b.jpg"], or [] when nothing was deleted.
        if (edit) {
            ArrayList<String> values = new ArrayList<>();

            if (filesToRemove != null)
                for (String s : filesToRemove)
                    values.add(s);

            String json = new Gson().toJson(values);
            RequestBody removeFiles = RequestBody.create(MediaType.parse("text/plain"), json);
            RequestBody nId = RequestBody.create(MediaType.parse("text/plain"), mNew.getId());
            call = new RestClient().getApiService().editNew(id_user, id_route, id_poi, id_event, id_muro, id_publicacion, id_travel, commentBody, id_, clon_,  map, nId, removeFiles);
        }

        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                dismissProgress();
                // A null body means an error response, which is parsed from errorBody. Otherwise
                // the news list is told to refresh through a local "refreshNews" broadcast and the
                // screen closes.
                if (response.body() == null) {
                    parseErrorMessage(response.errorBody());
                } else {
                    if (response.body() != null) {
                        LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(new Intent("refreshNews"));
                        finish();
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // Network or conversion failures show the exception text in a dialog and log it.
                dismissProgress();
                showAlertDialog(t.toString());
                Log.e("onFailure", t.toString());
            }
        });

    }

    /**
     * Posts the current user's id and the message to the errors endpoint; the reply and any
     * failure are ignored.
     */
    public void sendError(String error){
        JsonObject _object = new JsonObject();
        _object.addProperty("idUser", UserService.getNewUser(this).getId());
        _object.addProperty("error", error);

        Call<JsonObject> call = new RestClient().getApiService().errors(_object);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {

            }
        });
    }

    public void showVideoTrimmer() {
    }
}
