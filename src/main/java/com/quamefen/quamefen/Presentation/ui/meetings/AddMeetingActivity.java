/*
 * Screen for creating, editing or deleting a meeting: it fills a form, collects a date, start and
 * end hour, sport, optional route and optional image, and sends them as a multipart request. A
 * Meeting passed in the intent switches it to edit mode: the form is prefilled, the save button
 * calls editQuedada instead of createQuedada, and the toolbar icon becomes a delete button.
 * Pickers opened from focus and click listeners write the chosen values into fields such as
 * dateSelected, startHourSelected, endHourSelected, sportSelected, routeSelected and
 * filePathImage, which the save methods read and check. getRoutes runs once at the end of
 * onCreate; the route picker does nothing until it has stored a non-empty list. Each network call
 * shows a progress dialog, and on success the activity finishes.
 */
package com.quamefen.quamefen.Presentation.ui.meetings;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.google.android.material.textfield.TextInputEditText;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.quamefen.quamefen.Data.RestClient;
import com.quamefen.quamefen.Data.UserService;
import com.quamefen.quamefen.Domain.Group;
import com.quamefen.quamefen.Domain.Meeting;
import com.quamefen.quamefen.Domain.NewUser;
import com.quamefen.quamefen.Domain.Ruta;
import com.quamefen.quamefen.Presentation.ui.utilities.BaseActivity;
import com.quamefen.quamefen.Presentation.ui.utilities.BaseApp;
import com.quamefen.quamefen.Presentation.ui.utilities.FilePath;
import com.quamefen.quamefen.R;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Form state lives in instance fields: the text fields hold what the user sees, and the separate
 * *Selected fields hold the values sent to the server, in server formats.
 */
public class AddMeetingActivity extends BaseActivity {

    private Toolbar toolbar;
    private TextView tv_title, tv_save, select_route_tv, tv_description, delete_route_tv, difficulty_tv, distance_tv;
    private TextInputEditText name_et, date_et, startHour_et, endHour_et, description_et, participants_et, route_et, sport_et, trackUrl_et;
    private LinearLayout route_ll;
    private ImageView route_iv;
    private boolean isEditing = false;
    /**
     * Absolute path of the last file made by createImageFile; onActivityResult falls back to it
     * when the camera returns no data URI.
     */
    String currentPhotoPath;
    /**
     * dateSelected is yyyy-MM-dd and the hours are HH:mm, while the text fields may show other
     * formats. Each stays null until chosen, which blocks saving. filePathImage holds the image to
     * upload; when it is empty, no file part is sent.
     */
    private String dateSelected, startHourSelected, endHourSelected, filePathImage;
    private NewUser u;
    /**
     * These values are read once, when the activity object is built, and are the starting point of
     * every date and time picker. Reopening a picker therefore starts at the creation time, not at
     * the previously chosen value. The month is zero-based, as DatePickerDialog expects.
     */
    public final Calendar c = Calendar.getInstance();
    final int month = c.get(Calendar.MONTH);
    final int day = c.get(Calendar.DAY_OF_MONTH);
    final int year = c.get(Calendar.YEAR);
    final int hour = c.get(Calendar.HOUR_OF_DAY);
    final int minute = c.get(Calendar.MINUTE);
    /**
     * Stays null until getRoutes receives a non-empty list, so obtenerRuta cannot open before
     * then.
     */
    private ArrayList<Ruta> routes;
    private Ruta routeSelected;
    private Meeting mMeeting;
    /**
     * -1 means no sport chosen. 1, 2 and 3 match ciclismo, senderismo and running, in the order
     * obtenerDeporte lists them.
     */
    private int sportSelected = -1;
    private Group group;
    /**
     * Request codes that onActivityResult uses to tell a camera capture from a gallery pick.
     */
    private int REQUEST_TAKE_PHOTO = 5123;
    private int REQUEST_PICK_PHOTO = 5124;
    private ImageView iv_meeting;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_meeting);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // A custom toolbar layout replaces the default title. Its filter icons are hidden, and the
        // sos icon is hidden here but reused as the delete button in edit mode.
        getSupportActionBar().setDisplayOptions(android.app.ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.custom_toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.findViewById(R.id.location_filter_iv).setVisibility(View.GONE);
        ImageView sos_iv = toolbar.findViewById(R.id.sos_iv);
        sos_iv.setVisibility(View.GONE);
        toolbar.findViewById(R.id.friends_filter_iv).setVisibility(View.GONE);

        // The stored user; its id is sent as idSource in create, edit and delete.
        u = UserService.getNewUser(AddMeetingActivity.this);
        // A non-null meeting means edit mode. The group, when present, overrides the meeting's
        // group id in every request.
        mMeeting = (Meeting) getIntent().getSerializableExtra("meeting");
        group = (Group) getIntent().getSerializableExtra("group");

        route_ll = (LinearLayout) findViewById(R.id.route_ll);
        // The route summary panel stays hidden until showRouteSelected has a route to display.
        route_ll.setVisibility(View.GONE);
        name_et = (TextInputEditText) findViewById(R.id.name_et);
        description_et = (TextInputEditText) findViewById(R.id.description_et);
        date_et = (TextInputEditText) findViewById(R.id.date_et);
        startHour_et = (TextInputEditText) findViewById(R.id.startHour_et);
        endHour_et = (TextInputEditText) findViewById(R.id.endHour_et);
        participants_et = (TextInputEditText) findViewById(R.id.participants_et);
        route_et = (TextInputEditText) findViewById(R.id.route_et);
        sport_et = (TextInputEditText) findViewById(R.id.sport_et);
        trackUrl_et = (TextInputEditText) findViewById(R.id.trackUrl_et);
        tv_title = (TextView) findViewById(R.id.tv_title);
        select_route_tv = (TextView) findViewById(R.id.select_route_tv);
        delete_route_tv = (TextView) findViewById(R.id.delete_route_tv);
        tv_description = (TextView) findViewById(R.id.tv_description);
        tv_save = (TextView) findViewById(R.id.save_tv);
        difficulty_tv = (TextView) findViewById(R.id.difficulty_tv);
        distance_tv = (TextView) findViewById(R.id.distance_tv);
        iv_meeting = (ImageView) findViewById(R.id.iv_meeting);
        route_iv = (ImageView) findViewById(R.id.route_iv);

        // Placeholder image shown until the user attaches a picture.
        Picasso.with(AddMeetingActivity.this).load(R.drawable.empty_img).centerInside().fit().into(iv_meeting);

        if (mMeeting != null) {
            tv_save.setText(R.string.update);

            name_et.setText(mMeeting.getTitulo());
            description_et.setText(mMeeting.getDescripcion());
            // The sport id arrives as a string. Only "1", "2" or "3" set sportSelected; any other
            // value leaves it at -1, and saving then stops with "Select sport".
            if (mMeeting.getIddeporte() != null) {
                if (mMeeting.getIddeporte().equals("1")) {
                    sportSelected = 1;
                    sport_et.setText(R.string.ciclismo);
                } else if (mMeeting.getIddeporte().equals("2")) {
                    sportSelected = 2;
                    sport_et.setText(R.string.senderismo);
                } else if (mMeeting.getIddeporte().equals("3")) {
                    sportSelected = 3;
                    sport_et.setText(R.string.running);
                }
            }
            if (mMeeting.getMaxparticipantes() != null) {
                participants_et.setText(mMeeting.getMaxparticipantes());
            }
            // An empty end hour is shown but not copied into endHourSelected, so it stays null and
            // saving stops with "Empty fields" until a new hour is picked.
            if (mMeeting.getHorafinprevista() != null) {
                endHour_et.setText(mMeeting.getHorafinprevista());
                if (!mMeeting.getHorafinprevista().equals("")) {
                    endHourSelected = mMeeting.getHorafinprevista();
                }
            }
            if (mMeeting.getHorainicio() != null) {
                startHour_et.setText(mMeeting.getHorainicio());
                if (!mMeeting.getHorainicio().equals("")) {
                    startHourSelected = mMeeting.getHorainicio();
                }
            }
            // The server date is dd/MM/yyyy, but requests need yyyy-MM-dd. For example, day 05,
            // month 03 in year Y becomes Y-03-05. If parsing fails, dateSelected stays null and
            // saving is blocked.
            if (mMeeting.getFechaquedada() != null) {
                date_et.setText(mMeeting.getFechaquedada());
                if (!mMeeting.getFechaquedada().equals("")) {
                    try {
                        String myDate = mMeeting.getFechaquedada();
                        Date stringToDate = new SimpleDateFormat("dd/MM/yyyy").parse(myDate);
                        String newStringDate = new SimpleDateFormat("yyyy-MM-dd").format(stringToDate);
                        dateSelected = newStringDate;
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            }
            // The meeting's own route is shown even before the route list loads, so saving keeps
            // its id unless the user removes or replaces it.
            if (mMeeting.getRuta() != null) {
                routeSelected = mMeeting.getRuta();
                showRouteSelected();
            }
            if (mMeeting.getTrack_url() != null) {
                if (!mMeeting.getTrack_url().equals("")) {
                    trackUrl_et.setText(mMeeting.getTrack_url());
                }
            }
            // Only in edit mode, the sos icon becomes a delete button that asks for confirmation
            // first.
            sos_iv.setImageResource(R.drawable.eliminar_quedada);
            sos_iv.setVisibility(View.VISIBLE);
            sos_iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(AddMeetingActivity.this);
                    builder.setTitle(R.string.app_name);
                    builder.setMessage(R.string.eliminar_quedada);
                    // Only the positive answer calls deleteMeeting; the negative one just closes
                    // the dialog.
                    builder.setPositiveButton("Si", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            deleteMeeting();
                        }
                    });
                    builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            });

        } else {
            tv_save.setText(R.string.guardar);
        }

        iv_meeting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDialogTakeImage(iv_meeting);
            }
        });

        // The same button creates or updates, depending on whether a meeting came in the intent.
        tv_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mMeeting == null) {
                    createQuedada();
                } else {
                    editQuedada();
                }

            }
        });


        // Each picker field drops focus from the other text fields and hides the keyboard. On
        // gaining focus it then clears its own focus at once. Without that, a second tap would
        // cause no focus change, and the picker would not open again.
        date_et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (name_et.hasFocus()) {
                    name_et.clearFocus();
                }
                if (description_et.hasFocus()) {
                    description_et.clearFocus();
                }
                if (participants_et.hasFocus()) {
                    participants_et.clearFocus();
                }
                if (startHour_et.hasFocus()) {
                    startHour_et.clearFocus();
                }
                if (endHour_et.hasFocus()) {
                    endHour_et.clearFocus();
                }
                if (route_et.hasFocus()) {
                    route_et.clearFocus();
                }
                if (trackUrl_et.hasFocus()) {
                    trackUrl_et.clearFocus();
                }
                closeKeyboard();
                if (hasFocus) {
                    date_et.clearFocus();
                    obtenerFecha();
                }
            }
        });

        // Same pattern as the date field. The true flag makes obtenerHora store the result in
        // startHourSelected.
        startHour_et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (name_et.hasFocus()) {
                    name_et.clearFocus();
                }
                if (description_et.hasFocus()) {
                    description_et.clearFocus();
                }
                if (participants_et.hasFocus()) {
                    participants_et.clearFocus();
                }
                if (endHour_et.hasFocus()) {
                    endHour_et.clearFocus();
                }
                if (route_et.hasFocus()) {
                    route_et.clearFocus();
                }
                if (date_et.hasFocus()) {
                    date_et.clearFocus();
                }
                if (trackUrl_et.hasFocus()) {
                    trackUrl_et.clearFocus();
                }
                closeKeyboard();
                if (hasFocus) {
                    startHour_et.clearFocus();
                    obtenerHora(startHour_et, true);
                }

            }
        });

        // The false flag makes obtenerHora store the result in endHourSelected instead of the
        // start hour.
        endHour_et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (name_et.hasFocus()) {
                    name_et.clearFocus();
                }
                if (description_et.hasFocus()) {
                    description_et.clearFocus();
                }
                if (participants_et.hasFocus()) {
                    participants_et.clearFocus();
                }
                if (startHour_et.hasFocus()) {
                    startHour_et.clearFocus();
                }
                if (route_et.hasFocus()) {
                    route_et.clearFocus();
                }
                if (date_et.hasFocus()) {
                    date_et.clearFocus();
                }
                if (trackUrl_et.hasFocus()) {
                    trackUrl_et.clearFocus();
                }
                closeKeyboard();
                if (hasFocus) {
                    endHour_et.clearFocus();
                    obtenerHora(endHour_et, false);
                }

            }
        });

        // Unlike the other picker fields, this one does not call closeKeyboard before opening the
        // route list.
        route_et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (name_et.hasFocus()) {
                    name_et.clearFocus();
                }
                if (description_et.hasFocus()) {
                    description_et.clearFocus();
                }
                if (participants_et.hasFocus()) {
                    participants_et.clearFocus();
                }
                if (startHour_et.hasFocus()) {
                    startHour_et.clearFocus();
                }
                if (endHour_et.hasFocus()) {
                    endHour_et.clearFocus();
                }
                if (date_et.hasFocus()) {
                    date_et.clearFocus();
                }
                if (trackUrl_et.hasFocus()) {
                    trackUrl_et.clearFocus();
                }
                if (hasFocus) {
                    route_et.clearFocus();
                    obtenerRuta();
                }

            }
        });

        // A second way to open the route list, with the same focus clearing but without toggling
        // focus on a field.
        select_route_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (name_et.hasFocus()) {
                    name_et.clearFocus();
                }
                if (description_et.hasFocus()) {
                    description_et.clearFocus();
                }
                if (participants_et.hasFocus()) {
                    participants_et.clearFocus();
                }
                if (startHour_et.hasFocus()) {
                    startHour_et.clearFocus();
                }
                if (endHour_et.hasFocus()) {
                    endHour_et.clearFocus();
                }
                if (route_et.hasFocus()) {
                    route_et.clearFocus();
                }
                if (trackUrl_et.hasFocus()) {
                    trackUrl_et.clearFocus();
                }
                obtenerRuta();
            }
        });

        // Clearing routeSelected makes the next save send an empty route id. The field text goes
        // back to its placeholder.
        delete_route_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                routeSelected = null;
                route_ll.setVisibility(View.GONE);
                route_et.setText(getResources().getText(R.string.placeholderRuta));
            }
        });

        // Same focus pattern; opens the three-item sport list.
        sport_et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (name_et.hasFocus()) {
                    name_et.clearFocus();
                }
                if (description_et.hasFocus()) {
                    description_et.clearFocus();
                }
                if (participants_et.hasFocus()) {
                    participants_et.clearFocus();
                }
                if (startHour_et.hasFocus()) {
                    startHour_et.clearFocus();
                }
                if (endHour_et.hasFocus()) {
                    endHour_et.clearFocus();
                }
                if (route_et.hasFocus()) {
                    route_et.clearFocus();
                }
                if (date_et.hasFocus()) {
                    date_et.clearFocus();
                }
                if (trackUrl_et.hasFocus()) {
                    trackUrl_et.clearFocus();
                }
                closeKeyboard();
                if (hasFocus) {
                    sport_et.clearFocus();
                    obtenerDeporte();
                }
            }
        });

        // Loads the route list in the background so obtenerRuta has choices later.
        getRoutes();
    }

    /**
     * Acts only while the input method is accepting text. It uses the focused view's window token,
     * or a new View when nothing has focus.
     */
    public void closeKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (inputMethodManager.isAcceptingText()) {
            View view = getCurrentFocus();
            if (view == null) {
                view = new View(this);
            }
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Fills the route panel from routeSelected: title, distance and difficulty. The first photo is
     * loaded only when the route has at least one; otherwise route_iv keeps its current image.
     */
    public void showRouteSelected() {
        if (routeSelected == null) {
            return;
        }
        route_ll.setVisibility(View.VISIBLE);
        route_et.setText(routeSelected.getTitle());
        distance_tv.setText(routeSelected.getDistancia());
        difficulty_tv.setText(routeSelected.getDificultad());
        if (routeSelected.getFotos()!=null && routeSelected.getFotos().size()>0) {
            Glide.with(AddMeetingActivity.this).load(routeSelected.getFotos().get(0)).into(route_iv);
        }
    }

    /**
     * Stops with an alert when the date, either hour or the sport is missing; the name and other
     * text fields are not checked. Every value, including empty ones, is then sent as a text/plain
     * part.
     */
    public void createQuedada() {
        if (dateSelected == null || startHourSelected == null || endHourSelected == null) {
            showAlertDialog("Empty fields");
            return;
        }
        if (sportSelected == -1) {
            showAlertDialog("Select sport");
            return;
        }
        String idRuta = "";
        String idGroup = "";
        if (routeSelected != null) {
            idRuta = routeSelected.getId();
        }
        // The group id comes from the meeting first, then from the group extra, which wins when
        // both exist. With neither, an empty string is sent.
        if (mMeeting != null) {
            idGroup = mMeeting.getIdgrupo();
        }
        if (group != null) {
            idGroup = group.getId();
        }

        // Two-letter language code of the device locale, for example "es", sent with the request.
        String lang = Locale.getDefault().getLanguage();

        RequestBody idSource = RequestBody.create(MediaType.parse("text/plain"), u.getId());
        RequestBody nameRequest = RequestBody.create(MediaType.parse("text/plain"), name_et.getText().toString());
        RequestBody descriptionRequest = RequestBody.create(MediaType.parse("text/plain"), description_et.getText().toString());
        RequestBody dateRequest = RequestBody.create(MediaType.parse("text/plain"), dateSelected);
        RequestBody startHourRequest = RequestBody.create(MediaType.parse("text/plain"), startHourSelected);
        RequestBody endHourRequest = RequestBody.create(MediaType.parse("text/plain"), endHourSelected);
        // The int is turned into text, so sport 2 is sent as "2".
        RequestBody sportRequest = RequestBody.create(MediaType.parse("text/plain"), "" + sportSelected);
        RequestBody idGroupRequest = RequestBody.create(MediaType.parse("text/plain"), idGroup);
        RequestBody participantsRequest = RequestBody.create(MediaType.parse("text/plain"), participants_et.getText().toString());
        RequestBody trackUrlRequest = RequestBody.create(MediaType.parse("text/plain"), trackUrl_et.getText().toString());
        RequestBody idRutaRequest = RequestBody.create(MediaType.parse("text/plain"), idRuta);
        RequestBody keyApi = RequestBody.create(MediaType.parse("text/plain"), "");
        RequestBody langRequest = RequestBody.create(MediaType.parse("text/plain"), lang);
        RequestBody origin = RequestBody.create(MediaType.parse("text/plain"), "19");

        // The map key contains a closing quote and a filename attribute. When it is placed into a
        // name="..." part header, the header reads name="file"; filename="image".
        HashMap<String, RequestBody> files = new HashMap<>();
        if (!TextUtils.isEmpty(filePathImage)) {
            final File photoFile = new File(filePathImage);
            // The MIME type is guessed from the file extension alone; without a guess the part
            // carries no content type.
            final String contentType = URLConnection.guessContentTypeFromName(filePathImage);
            RequestBody requestImage = RequestBody.create(contentType != null ? MediaType.parse(contentType) : null, photoFile);
            files.put("file\"; filename=\"image", requestImage);
        }

        // A new RestClient is built for each call.
        RestClient instance = new RestClient();
        Call<JsonObject> service = instance.getApiService().createQuedada(idSource, nameRequest, descriptionRequest, langRequest, files, idRutaRequest,
                sportRequest, idGroupRequest, startHourRequest, endHourRequest, dateRequest, participantsRequest, keyApi, origin, trackUrlRequest);
        // The progress dialog is shown before enqueueing; every callback path dismisses it.
        showProgress();
        service.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // A null body is treated as an error. The error body is read as JSON and its
                // "Message" field is shown. If it is not JSON, or has no such field, only a stack
                // trace is printed and the user sees nothing.
                if (response.body() == null) {
                    dismissProgress();
                    String errorMessage;
                    try {
                        errorMessage = response.errorBody().string();
                        JSONObject responseBody = new JSONObject(errorMessage);
                        errorMessage = responseBody.getString("Message");
                        showAlertDialog(errorMessage);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    return;
                }
                // Any non-null body counts as success and closes the screen, whatever it contains.
                if (response.body() != null) {
                    finish();
                }
                dismissProgress();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                dismissProgress();
                showAlertDialog(t.toString());
                Log.e("onFailure", t.toString());
            }
        });
    }

    /**
     * Same checks and parts as createQuedada, plus the meeting id first; it calls the edit
     * endpoint. Save reaches it only when mMeeting is non-null.
     */
    public void editQuedada() {
        if (dateSelected == null || startHourSelected == null || endHourSelected == null) {
            showAlertDialog("Empty fields");
            return;
        }
        if (sportSelected == -1) {
            showAlertDialog("Select sport");
            return;
        }
        String idRuta = "";
        String idGroup = "";
        if (routeSelected != null) {
            idRuta = routeSelected.getId();
        }
        if (mMeeting != null) {
            idGroup = mMeeting.getIdgrupo();
        }
        if (group != null) {
            idGroup = group.getId();
        }

        String lang = Locale.getDefault().getLanguage();

        // mMeeting is dereferenced here; the tv_save branch guarantees it is set.
        RequestBody idMeeting = RequestBody.create(MediaType.parse("text/plain"), mMeeting.getId());
        RequestBody idSource = RequestBody.create(MediaType.parse("text/plain"), u.getId());
        RequestBody nameRequest = RequestBody.create(MediaType.parse("text/plain"), name_et.getText().toString());
        RequestBody descriptionRequest = RequestBody.create(MediaType.parse("text/plain"), description_et.getText().toString());
        RequestBody dateRequest = RequestBody.create(MediaType.parse("text/plain"), dateSelected);
        RequestBody startHourRequest = RequestBody.create(MediaType.parse("text/plain"), startHourSelected);
        RequestBody endHourRequest = RequestBody.create(MediaType.parse("text/plain"), endHourSelected);
        RequestBody sportRequest = RequestBody.create(MediaType.parse("text/plain"), "" + sportSelected);
        RequestBody idGroupRequest = RequestBody.create(MediaType.parse("text/plain"), idGroup);
        RequestBody participantsRequest = RequestBody.create(MediaType.parse("text/plain"), participants_et.getText().toString());
        RequestBody trackUrlRequest = RequestBody.create(MediaType.parse("text/plain"), trackUrl_et.getText().toString());
        RequestBody idRutaRequest = RequestBody.create(MediaType.parse("text/plain"), idRuta);
        RequestBody keyApi = RequestBody.create(MediaType.parse("text/plain"), "");
        RequestBody langRequest = RequestBody.create(MediaType.parse("text/plain"), lang);
        RequestBody origin = RequestBody.create(MediaType.parse("text/plain"), "19");

        HashMap<String, RequestBody> files = new HashMap<>();
        if (!TextUtils.isEmpty(filePathImage)) {
            final File photoFile = new File(filePathImage);
            final String contentType = URLConnection.guessContentTypeFromName(filePathImage);
            RequestBody requestImage = RequestBody.create(contentType != null ? MediaType.parse(contentType) : null, photoFile);
            files.put("file\"; filename=\"image", requestImage);
        }

        RestClient instance = new RestClient();
        Call<JsonObject> service = instance.getApiService().editQuedada(idMeeting, idSource, nameRequest, descriptionRequest, langRequest, files, idRutaRequest,
                sportRequest, idGroupRequest, startHourRequest, endHourRequest, dateRequest, participantsRequest, keyApi, origin, trackUrlRequest);
        showProgress();
        service.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.body() == null) {
                    dismissProgress();
                    String errorMessage;
                    try {
                        errorMessage = response.errorBody().string();
                        JSONObject responseBody = new JSONObject(errorMessage);
                        errorMessage = responseBody.getString("Message");
                        showAlertDialog(errorMessage);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    return;
                }

                if (response.body() != null) {
                    finish();
                }
                dismissProgress();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                dismissProgress();
                showAlertDialog(t.toString());
                Log.e("onFailure", t.toString());
            }
        });
    }

    /**
     * Reachable only from the confirmation dialog set up in edit mode, so mMeeting is set. It
     * sends only the meeting, user and group ids and the origin value.
     */
    public void deleteMeeting() {
        String idGroup = "";

        if (mMeeting != null) {
            idGroup = mMeeting.getIdgrupo();
        }
        if (group != null) {
            idGroup = group.getId();
        }

        RequestBody idMeeting = RequestBody.create(MediaType.parse("text/plain"), mMeeting.getId());
        RequestBody idSource = RequestBody.create(MediaType.parse("text/plain"), u.getId());
        RequestBody idGroupRequest = RequestBody.create(MediaType.parse("text/plain"), idGroup);
        RequestBody origin = RequestBody.create(MediaType.parse("text/plain"), "19");

        RestClient instance = new RestClient();
        Call<JsonObject> service = instance.getApiService().deleteMeeting(idMeeting, idSource, idGroupRequest, origin);
        // Same progress and response handling as the save methods: a non-null body finishes the
        // activity, and a null one shows the server's "Message".
        showProgress();
        service.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.body() == null) {
                    dismissProgress();
                    String errorMessage;
                    try {
                        errorMessage = response.errorBody().string();
                        JSONObject responseBody = new JSONObject(errorMessage);
                        errorMessage = responseBody.getString("Message");
                        showAlertDialog(errorMessage);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    return;
                }

                if (response.body() != null) {
                    finish();
                }
                dismissProgress();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                dismissProgress();
                showAlertDialog(t.toString());
                Log.e("onFailure", t.toString());
            }
        });
    }

    /**
     * Returns silently while routes is null. The titles are added in list order, so the tapped
     * index maps straight back to routes.get(which).
     */
    private void obtenerRuta() {
        if (routes == null) {
            return;
        }
        ArrayList<String> array = new ArrayList<>();
        for (Ruta route : routes
        ) {
            array.add(route.getTitle());
        }
        final String[] list = array.toArray(new String[array.size()]);
        android.app.AlertDialog.Builder mBuilder = new android.app.AlertDialog.Builder(AddMeetingActivity.this, R.style.AlertDialogCustom);
        mBuilder.setTitle(R.string.ruta_propuesta);
        mBuilder.setItems(list, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                // The chosen route replaces any earlier one and updates the panel.
                routeSelected = routes.get(which);
                if (routeSelected != null) {
                    showRouteSelected();
                }
            }
        });
        android.app.AlertDialog mDialog = mBuilder.create();
        mDialog.show();
    }

    /**
     * The order of the three strings fixes the ids: index 0 gives 1 (ciclismo), 1 gives 2
     * (senderismo) and 2 gives 3 (running).
     */
    private void obtenerDeporte() {
        final String[] list = new String[]{getResources().getString(R.string.ciclismo), getResources().getString(R.string.senderismo), getResources().getString(R.string.running)};
        android.app.AlertDialog.Builder mBuilder = new android.app.AlertDialog.Builder(AddMeetingActivity.this, R.style.AlertDialogCustom);
        mBuilder.setTitle(R.string.elige_deporte);
        mBuilder.setItems(list, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The dialog index is zero-based while sport ids start at 1; for example, tapping
                // the second item stores 2.
                sportSelected = which + 1;
                if (sportSelected == 1) {
                    sport_et.setText(R.string.ciclismo);
                } else if (sportSelected == 2) {
                    sport_et.setText(R.string.senderismo);
                } else if (sportSelected == 3) {
                    sport_et.setText(R.string.running);
                }
            }
        });
        android.app.AlertDialog mDialog = mBuilder.create();
        mDialog.show();
    }


    /**
     * The picker shows a 12-hour clock (is24HourView is false), but the stored value is 24-hour
     * and zero-padded. For example, 9:05 becomes "09:05" and 21:30 becomes "21:30". The listener's
     * hour and minute parameters shadow the fields of the same name.
     */
    private void obtenerHora(TextInputEditText et, boolean start) {
        TimePickerDialog recogerHora = new TimePickerDialog(this, R.style.TimePicker, new TimePickerDialog.OnTimeSetListener() {

            @Override
            public void onTimeSet(TimePicker view, int hour, int minute) {
                final String selectedHour, selectedMinute;
                if (hour < 10) {
                    selectedHour = String.valueOf("0" + hour);
                } else {
                    selectedHour = String.valueOf(hour);
                }
                if (minute < 10) {
                    selectedMinute = String.valueOf("0" + minute);
                } else {
                    selectedMinute = String.valueOf(minute);
                }
                et.setText(selectedHour + ":" + selectedMinute);

                // start picks the target field, so one method serves both the start and end hour.
                if (start) {
                    startHourSelected = selectedHour + ":" + selectedMinute;
                } else {
                    endHourSelected = selectedHour + ":" + selectedMinute;
                }

            }
        }, hour, minute, false);
        recogerHora.show();
    }

    /**
     * Shows dd/MM/yyyy and stores yyyy-MM-dd. For example, dayOfMonth 5 with month1 2 in year Y
     * shows "05/03/Y" and stores "Y-03-05". The picker opens at the fields captured when the
     * activity was built.
     */
    private void obtenerFecha() {
        DatePickerDialog recogerFecha = new DatePickerDialog(AddMeetingActivity.this, R.style.AlertDialogCustom, new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int month1, int dayOfMonth) {
                // DatePicker months are zero-based, so one is added before formatting.
                final int mesActual = month1 + 1;
                String selectedDay = String.valueOf(dayOfMonth);
                if (dayOfMonth < 10) {
                    selectedDay = "0" + String.valueOf(dayOfMonth);
                }
                String seletecMonth = String.valueOf(mesActual);
                if (mesActual < 10) {
                    seletecMonth = "0" + String.valueOf(mesActual);
                }

                date_et.setText(selectedDay + "/" + seletecMonth + "/" + year);
                dateSelected = "" + year + "-" + seletecMonth + "-" + selectedDay;
            }

        }, year, month, day);
        recogerFecha.show();
    }

    /**
     * Positive runs launchCamera, negative runs pickImage, and neutral only closes the dialog. The
     * imageView argument is not used; results go to iv_meeting in onActivityResult.
     */
    private void showDialogTakeImage(final ImageView imageView) {
        final int primaryColor = BaseApp.getColor(AddMeetingActivity.this, R.attr.colorPrimary, R.color.colorPrimaryDefault);
        new MaterialDialog.Builder(AddMeetingActivity.this)
                .backgroundColorRes(R.color.white)
                .titleColor(primaryColor)
                .contentColorRes(R.color.grey)
                .widgetColor(primaryColor)
                .cancelable(true)
                .content(R.string.attach_image_from)
                .buttonsGravity(GravityEnum.END)
                .neutralText(android.R.string.cancel)
                .positiveText(R.string.camera).onPositive((materialDialog, dialogAction) -> launchCamera()
        ).negativeText(R.string.gallery).onNegative((materialDialog, dialogAction) -> pickImage()
        ).show();
    }

    /**
     * Creates a new empty .jpg in the app's external Pictures directory. createTempFile adds a
     * unique part after the timestamp prefix, so repeated captures in the same second do not
     * clash.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // Kept for onActivityResult, because a camera given EXTRA_OUTPUT often returns no data
        // URI.
        currentPhotoPath = image.getAbsolutePath();
        return image;
    }

    private void launchCamera() {
        // -1 is PackageManager.PERMISSION_DENIED. The camera starts only when neither permission
        // is denied; otherwise both are requested with code 730.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != -1 && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != -1) {

            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // If no app can handle image capture, nothing happens and no message is shown.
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
                    // A content URI from FileProvider lets the camera app write into this app's
                    // file. The full-size image lands at currentPhotoPath.
                    Uri imageUri = FileProvider.getUriForFile(
                            this,
                            "com.quamefen.mm93.fileprovider",
                            photoFile);

                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                    startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
                }
            }

        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 730);
        }
    }

    private void pickImage() {
        // A denied read permission leads to a request with code 730. When it is granted but
        // shouldShowRequestPermissionRationale is true, a message is shown instead of the picker.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == -1) {
// Permission is not granted
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 730);
        } else {
// Permission has already been granted
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                showAlertDialog(getResources().getString(R.string.permiso_multimedia));
            } else {
                // ACTION_GET_CONTENT filtered to any image type; the result comes back under
                // REQUEST_PICK_PHOTO.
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
            // A gallery result with no data URI falls back to the last camera file path; otherwise
            // the path comes from FilePath.getPath for the URI.
            if (null == data.getData()) {
                filePathImage = currentPhotoPath;
                iv_meeting.setTag(filePathImage);

                Picasso.with(AddMeetingActivity.this).load("file://" + filePathImage).into(iv_meeting);
            } else {
                filePathImage = FilePath.getPath(this, data.getData());
                iv_meeting.setTag(filePathImage);

                Picasso.with(AddMeetingActivity.this).load("file://" + filePathImage).into(iv_meeting);
            }
        } else if (requestCode == REQUEST_TAKE_PHOTO && resultCode == Activity.RESULT_OK) {
            // For camera results, both a null intent and a null data URI mean the photo is at
            // currentPhotoPath. Any exception here is shown as an alert.
            try {
                if (data != null) {
                    if (null == data.getData()) {
                        filePathImage = currentPhotoPath;
                        iv_meeting.setTag(filePathImage);

                        Picasso.with(AddMeetingActivity.this).load("file://" + filePathImage).into(iv_meeting);
                    } else {
                        filePathImage = FilePath.getPath(this, data.getData());
                        iv_meeting.setTag(filePathImage);

                        Picasso.with(AddMeetingActivity.this).load("file://" + filePathImage).into(iv_meeting);
                    }
                } else {
                    filePathImage = currentPhotoPath;
                    iv_meeting.setTag(filePathImage);

                    Picasso.with(AddMeetingActivity.this).load("file://" + filePathImage).into(iv_meeting);
                }

            } catch (Exception ex) {
                showAlertDialog(ex.getLocalizedMessage());
            }
        }
    }

    /**
     * Up navigation just closes the screen without saving.
     */
    @Override
    public boolean onSupportNavigateUp() {
        finish();

        return true;
    }

    /**
     * The saved country, region and province filters are read from default SharedPreferences;
     * filterAll becomes "1" when any of them is non-empty. The other arguments are fixed values.
     * The local u shadows the field but reads the same stored user.
     */
    public void getRoutes() {

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(AddMeetingActivity.this);
        NewUser u = UserService.getNewUser(AddMeetingActivity.this);

        String country = preferences.getString("countrySelected", "");
        String ccaa = preferences.getString("ccaaSelected", "");
        String province = preferences.getString("provinceSelected", "");
        String origen = "4";
        String filterAll = "0";
        if (!country.equals("") || !ccaa.equals("") || !province.equals("")) {
            filterAll = "1";
        }

        String lang = Locale.getDefault().getLanguage();

        Call<JsonArray> call = new RestClient().getApiService().getRoutes(lang, 0, origen, u.getId(), province, ccaa, country, filterAll, "39.62261494", "2.98965454", 19);
        showProgress();
        call.enqueue(new Callback<JsonArray>() {
            @Override
            public void onResponse(Call<JsonArray> call, Response<JsonArray> response) {

                // A null body only hides the progress dialog; routes stays as it was.
                if (response.body() == null) {
                    dismissProgress();
                    return;
                }
                // The JsonArray is serialized back to text and parsed by Gson into Ruta objects
                // through a TypeToken, since a generic list type cannot be named with a class
                // literal.
                String responseString = response.body().toString();
                Type t = new TypeToken<List<Ruta>>() {
                }.getType();
                ArrayList<Ruta> responseList = new Gson().fromJson(responseString, t);
                // Only a non-empty list replaces routes. An empty reply keeps it null, so the
                // route picker stays inert.
                if (responseList != null && responseList.size() > 0) {
                    routes = responseList;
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
}
