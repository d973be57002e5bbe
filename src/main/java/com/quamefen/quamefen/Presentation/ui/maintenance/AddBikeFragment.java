/*
 * Lets the user create, edit or just view a bike through a form, then sends it to the server as a
 * multipart request. onCreateView builds the form, fills it from a Bike passed in the arguments,
 * reads the edit and onlyShow flags, and only then calls setupViews, which locks fields and sets
 * the save button from that state. Type, material and dates are never typed in: focusing those
 * fields opens a list or date dialog that writes the chosen value back. Dates are shown day first
 * and reversed to year first on save. A camera or gallery result sets filePathImage, which
 * saveBike later attaches, and a parsed success reply goes to the open maintenance and bike
 * screens before the fragment goes back.
 */
package com.quamefen.quamefen.Presentation.ui.maintenance;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import co.lujun.androidtagview.TagContainerLayout;
import co.lujun.androidtagview.TagView;

import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.ceylonlabs.imageviewpopup.ImagePopup;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.quamefen.quamefen.Data.RestClient;
import com.quamefen.quamefen.Data.UserService;
import com.quamefen.quamefen.Domain.Bike;
import com.quamefen.quamefen.Domain.NewUser;
import com.quamefen.quamefen.Presentation.ui.MainActivity;
import com.quamefen.quamefen.Presentation.ui.utilities.BaseApp;
import com.quamefen.quamefen.Presentation.ui.utilities.BaseFragment;
import com.quamefen.quamefen.Presentation.ui.utilities.FilePath;
import com.quamefen.quamefen.R;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Callback;
import retrofit2.Response;

public class AddBikeFragment extends BaseFragment {
    private TextView title_tv;
    private TextView save_tv;
    private EditText input_tipo;
    private EditText input_marca;
    private EditText input_modelo;
    private EditText input_material;
    private EditText input_fecha_compra;
    private EditText input_fecha_ultima_revision;
    private EditText input_kms_iniciales;
    private EditText input_kms_recorridos;
    private EditText input_kms_revision;
    private EditText input_fecha_revision;
    private Switch switch_nueva;
    private TextView tv_kms_revision_title;
    private TextView tv_fecha_revision_title;
    private FrameLayout switch_nueva_fl;

    private TextView tv_kms_revision_info;
    private TextView tv_fecha_revision_info;
    private TextView tv_fecha_ultima_revision_info;
    private TextView tv_fecha_compra_info;
    private TextView tv_kms_iniciales_info;
    private TextView tv_kms_recorridos_info;

    private TextView tv_garmin_info;
    /**
     * Bike given in the "bike" argument, or null for a new bike; edit mode needs it non-null
     * because saveBike sends its id.
     */
    private Bike mBike;
    private TagContainerLayout selected_tags_view;
    private TagContainerLayout garmin_tags_view;
    /**
     * Activity tags chosen for this bike; tag clicks add and remove entries, and saveBike sends it
     * as a JSON array.
     */
    private ArrayList<String> mBikeActivities;

    private ImageView bike_iv;
    private CardView bike_cv;
    /**
     * Local path of a newly picked or photographed image; it stays null until onActivityResult
     * sets it, and saveBike attaches a file only when it holds text.
     */
    private String filePathImage;
    /**
     * Set from the "edit" argument; it picks editBike over addBike and stops a chosen bike type
     * from overwriting the revision kms.
     */
    private boolean edit = false;
    /**
     * Set from the "onlyShow" argument; setupViews then disables the inputs and hides the save
     * button.
     */
    private boolean onlyShow = false;

    /**
     * Read once when the fragment is built, so every date picker opens on that day, not on the
     * date already in the field. Calendar.MONTH is zero-based, matching what DatePickerDialog
     * expects.
     */
    public final Calendar c = Calendar.getInstance();
    final int mes = c.get(Calendar.MONTH);
    final int dia = c.get(Calendar.DAY_OF_MONTH);
    final int anio = c.get(Calendar.YEAR);
    private TextInputLayout ti_fecha_revision;
    private TextInputLayout ti_kms_revision;

    public AddBikeFragment() {
    }


    /**
     * Arguments are not read here; onCreateView reads them after the views exist, because it
     * writes into them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {

        }
    }

    /**
     * Binds every view, hooks the listeners, loads the passed bike, then applies the mode flags
     * through setupViews.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_add_bike, container, false);

        input_tipo = (EditText) rootView.findViewById(R.id.input_tipo);
        input_marca = (EditText) rootView.findViewById(R.id.input_marca);
        input_modelo = (EditText) rootView.findViewById(R.id.input_modelo);
        input_material = (EditText) rootView.findViewById(R.id.input_material);
        input_fecha_compra = (EditText) rootView.findViewById(R.id.input_fecha_compra);

        input_kms_iniciales = (EditText) rootView.findViewById(R.id.input_kms_iniciales);
        input_kms_recorridos = (EditText) rootView.findViewById(R.id.input_kms_recorridos);
        // The travelled kms field is read-only and starts at "0"; a passed bike overwrites it with
        // its accumulated kms.
        input_kms_recorridos.setEnabled(false);
        input_kms_recorridos.setText("0");
        ti_kms_revision = (TextInputLayout) rootView.findViewById(R.id.ti_kms_revision);
        tv_kms_revision_title = (TextView) rootView.findViewById(R.id.tv_kms_revision_title);
        input_kms_revision = (EditText) rootView.findViewById(R.id.input_kms_revision);
        ti_fecha_revision = (TextInputLayout) rootView.findViewById(R.id.ti_fecha_revision);
        tv_fecha_revision_title = (TextView) rootView.findViewById(R.id.tv_fecha_revision_title);
        input_fecha_revision = (EditText) rootView.findViewById(R.id.input_fecha_revision);
        input_fecha_ultima_revision = (EditText) rootView.findViewById(R.id.input_fecha_ultima_revision);
        switch_nueva = (Switch) rootView.findViewById(R.id.switch_nueva);
        switch_nueva_fl = (FrameLayout) rootView.findViewById(R.id.switch_nueva_fl);


        title_tv = (TextView) rootView.findViewById(R.id.title_tv);


        selected_tags_view = (TagContainerLayout) rootView.findViewById(R.id.selected_tags_view);
        garmin_tags_view = (TagContainerLayout) rootView.findViewById(R.id.garmin_tags_view);

        // Both tag containers get the same transparent background and primary-colored tags.
        Resources res = getActivity().getResources();
        selected_tags_view.setBackgroundColor(res.getColor(R.color.transparent));
        selected_tags_view.setTagBackgroundColor(res.getColor(R.color.color_primary));
        selected_tags_view.setTagTextColor(res.getColor(R.color.color_shadow));

        garmin_tags_view.setBackgroundColor(res.getColor(R.color.transparent));
        garmin_tags_view.setTagBackgroundColor(res.getColor(R.color.color_primary));
        garmin_tags_view.setTagTextColor(res.getColor(R.color.color_shadow));

        tv_kms_revision_info = (TextView) rootView.findViewById(R.id.tv_kms_revision_info);
        // Each info label opens an alert with its own explanation; four of them share the same
        // text.
        tv_kms_revision_info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAlert(getActivity().getResources().getString(R.string.i_bici_kms));
            }
        });

        tv_fecha_revision_info = (TextView) rootView.findViewById(R.id.tv_fecha_revision_info);
        tv_fecha_revision_info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAlert(getActivity().getResources().getString(R.string.i_bici_fecha));
            }
        });

        tv_fecha_ultima_revision_info = (TextView) rootView.findViewById(R.id.tv_fecha_ultima_revision_info);
        tv_fecha_ultima_revision_info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAlert(getActivity().getResources().getString(R.string.datoAproximado));
            }
        });

        tv_fecha_compra_info = (TextView) rootView.findViewById(R.id.tv_fecha_compra_info);
        tv_fecha_compra_info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAlert(getActivity().getResources().getString(R.string.datoAproximado));
            }
        });

        tv_kms_recorridos_info = (TextView) rootView.findViewById(R.id.tv_kms_recorridos_info);
        tv_kms_recorridos_info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAlert(getActivity().getResources().getString(R.string.datoAproximado));
            }
        });

        tv_kms_iniciales_info = (TextView) rootView.findViewById(R.id.tv_kms_iniciales_info);
        tv_kms_iniciales_info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAlert(getActivity().getResources().getString(R.string.datoAproximado));
            }
        });

        tv_garmin_info = (TextView) rootView.findViewById(R.id.tv_garmin_info);
        tv_garmin_info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAlert(getActivity().getResources().getString(R.string.garminActivitiesInfo));
            }
        });


        save_tv = (TextView) rootView.findViewById(R.id.save_tv);
        // Saving runs the validation in saveBike first, so a tap with missing fields only shows an
        // alert.
        save_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveBike();
            }
        });
        bike_iv = (ImageView) rootView.findViewById(R.id.bike_iv);
        bike_cv = (CardView) rootView.findViewById(R.id.bike_cv);
        // Tapping the image card offers camera, gallery or viewing the stored image.
        bike_cv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDialogTakeImage(bike_iv);
            }
        });

        // The activity tags come from the stored config; with no config or no list, the tag area
        // stays empty and gets no click listener.
        if (UserService.getConfig(getActivity()) != null) {
            if (UserService.getConfig(getActivity()).getGarminActivities() != null) {
                ArrayList<String> activities = UserService.getConfig(getActivity()).getGarminActivities();
                garmin_tags_view.setTags(activities);
                garmin_tags_view.setOnTagClickListener(new TagView.OnTagClickListener() {
                    @Override
                    public void onTagClick(int i, String s) {
                        // The contains check keeps the selection free of duplicates, and setTags
                        // redraws the whole selected list each time.
                        if (!mBikeActivities.contains(s)) {
                            mBikeActivities.add(s);
                            selected_tags_view.setTags(mBikeActivities);
                        }
                    }

                    @Override
                    public void onTagLongClick(int i, String s) {

                    }

                    @Override
                    public void onTagCrossClick(int i) {

                    }

                    @Override
                    public void onSelectedTagDrag(int i, String s) {

                    }
                });
            }
        }

        // Tapping a selected tag removes it, so a tag moves between the offered and selected lists
        // with single taps.
        selected_tags_view.setOnTagClickListener(new TagView.OnTagClickListener() {
            @Override
            public void onTagClick(int i, String s) {
                if (mBikeActivities.contains(s)) {
                    mBikeActivities.remove(s);
                    selected_tags_view.setTags(mBikeActivities);
                }
            }

            @Override
            public void onTagLongClick(int i, String s) {

            }

            @Override
            public void onTagCrossClick(int i) {

            }

            @Override
            public void onSelectedTagDrag(int i, String s) {

            }
        });


        // Created here, before any tag can be tapped, so the click listeners above always find a
        // list.
        mBikeActivities = new ArrayList<String>();

        Bundle bundle = this.getArguments();
        if (bundle != null) {
            // A bike in the arguments fills the form; without one the form stays blank for a new
            // bike.
            if (bundle.getSerializable("bike") != null) {
                mBike = (Bike) bundle.getSerializable("bike");
                input_marca.setText(mBike.getMarca());
                input_modelo.setText(mBike.getModelo());
                input_material.setText(mBike.getMaterial());
                // Server dates are stored year first and shown day first: a value "a-b-c" is
                // displayed as "c-b-a".
                input_fecha_compra.setText(reverseDate(mBike.getFechacompra()));
                // The initial kms field is filled from getKmrecorridos, while the read-only
                // travelled field shows getAccumulatedKms.
                input_kms_iniciales.setText(mBike.getKmrecorridos());
                // Appending "" makes the number a string, since setText with an int would look up
                // a string resource instead.
                input_kms_recorridos.setText(mBike.getAccumulatedKms() + "");
                input_kms_revision.setText(mBike.getKmrevision());
                input_fecha_revision.setText(reverseDate(mBike.getFecharevision()));
                input_fecha_ultima_revision.setText(reverseDate(mBike.getFechaultimarevision()));
                input_tipo.setText(mBike.getObjeto());

                // A null activity list keeps the empty list created above; otherwise tag clicks
                // then edit the list taken from the bike.
                if (mBike.getActividades() != null) {
                    mBikeActivities = mBike.getActividades();
                    selected_tags_view.setTags(mBikeActivities);
                }

                // The image is loaded only when the bike has a non-empty image reference.
                if(mBike.getImagen() !=null && !mBike.getImagen().equals(""))
                    Glide.with(getActivity()).load(mBike.getImagen()).into(bike_iv);


            }
            // Edit mode changes the title and button text and hides the "new bike" switch, so the
            // switch stays at whatever state it already held.
            if (bundle.getBoolean("edit")) {
                this.edit = true;
                title_tv.setText(R.string.editarBici);
                save_tv.setText(R.string.actualizar);
                switch_nueva_fl.setVisibility(View.GONE);
            }
            if (bundle.getBoolean("onlyShow")) {
                this.onlyShow = true;
            }

        }


        // Must run after the arguments are read, because it depends on edit, onlyShow and mBike.
        setupViews();

        switch_nueva.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Switching on resets the travelled kms to "0" and sets both the purchase and last
                // revision dates to today, in the same day-first form the date pickers write;
                // switching off leaves the fields as they are.
                if (b) {
                    input_kms_recorridos.setText("0");
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy");
                    final String fechaActual = simpleDateFormat.format(Calendar.getInstance().getTime());
                    input_fecha_compra.setText(fechaActual);
                    input_fecha_ultima_revision.setText(fechaActual);
                }
            }
        });

        // Each dialog field clears focus from the other fields, then, on gaining focus, clears its
        // own focus and opens its dialog. Clearing its own focus means the field never keeps the
        // keyboard, and focusing it again opens the dialog again.
        input_fecha_revision.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // The clearFocus call below triggers this listener a second time with b false,
                // which only repeats these checks.
                if (input_marca.hasFocus()) {
                    input_marca.clearFocus();
                }

                if (input_modelo.hasFocus()) {
                    input_modelo.clearFocus();
                }

                if (input_material.hasFocus()) {
                    input_material.clearFocus();
                }

                if (input_kms_recorridos.hasFocus()) {
                    input_kms_recorridos.clearFocus();
                }

                if (input_kms_revision.hasFocus()) {
                    input_kms_revision.clearFocus();
                }

                if (input_fecha_compra.hasFocus()) {
                    input_fecha_compra.clearFocus();
                }

                if (input_tipo.hasFocus()) {
                    input_tipo.clearFocus();
                }

                if (input_fecha_ultima_revision.hasFocus()) {
                    input_fecha_ultima_revision.clearFocus();
                }
                // Opening the picker only on focus gain avoids a second picker when focus is lost.
                if (b) {
                    input_fecha_revision.clearFocus();
                    obtenerFecha(input_fecha_revision);

                }
            }
        });

        // Same pattern as the revision date field, for the last revision date.
        input_fecha_ultima_revision.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (input_marca.hasFocus()) {
                    input_marca.clearFocus();
                }

                if (input_modelo.hasFocus()) {
                    input_modelo.clearFocus();
                }

                if (input_material.hasFocus()) {
                    input_material.clearFocus();
                }

                if (input_kms_recorridos.hasFocus()) {
                    input_kms_recorridos.clearFocus();
                }

                if (input_kms_revision.hasFocus()) {
                    input_kms_revision.clearFocus();
                }

                if (input_fecha_compra.hasFocus()) {
                    input_fecha_compra.clearFocus();
                }

                if (input_tipo.hasFocus()) {
                    input_tipo.clearFocus();
                }

                if (input_fecha_revision.hasFocus()) {
                    input_fecha_revision.clearFocus();
                }
                if (b) {
                    input_fecha_ultima_revision.clearFocus();
                    obtenerFecha(input_fecha_ultima_revision);

                }
            }
        });

        // Same pattern again, for the purchase date.
        input_fecha_compra.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (input_marca.hasFocus()) {
                    input_marca.clearFocus();
                }

                if (input_modelo.hasFocus()) {
                    input_modelo.clearFocus();
                }

                if (input_material.hasFocus()) {
                    input_material.clearFocus();
                }

                if (input_kms_recorridos.hasFocus()) {
                    input_kms_recorridos.clearFocus();
                }

                if (input_kms_revision.hasFocus()) {
                    input_kms_revision.clearFocus();
                }

                if (input_fecha_revision.hasFocus()) {
                    input_fecha_revision.clearFocus();
                }

                if (input_tipo.hasFocus()) {
                    input_tipo.clearFocus();
                }

                if (input_fecha_ultima_revision.hasFocus()) {
                    input_fecha_ultima_revision.clearFocus();
                }

                if (b) {
                    input_fecha_compra.clearFocus();
                    obtenerFecha(input_fecha_compra);
                }
            }
        });


        // The material field opens a single-choice list instead of the keyboard, using the same
        // focus-clearing steps as the date fields.
        input_material.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (input_marca.hasFocus()) {
                    input_marca.clearFocus();
                }

                if (input_modelo.hasFocus()) {
                    input_modelo.clearFocus();
                }

                if (input_fecha_compra.hasFocus()) {
                    input_fecha_compra.clearFocus();
                }

                if (input_kms_recorridos.hasFocus()) {
                    input_kms_recorridos.clearFocus();
                }

                if (input_kms_revision.hasFocus()) {
                    input_kms_revision.clearFocus();
                }

                if (input_fecha_revision.hasFocus()) {
                    input_fecha_revision.clearFocus();
                }

                if (input_tipo.hasFocus()) {
                    input_tipo.clearFocus();
                }

                if (input_fecha_ultima_revision.hasFocus()) {
                    input_fecha_ultima_revision.clearFocus();
                }

                // The materials list comes straight from the config, if stored. The chosen entry
                // replaces the field text; the field is never typed into.
                if (b) {
                    // Dropping focus first lets the next tap on the field raise a new focus
                    // change, and so reopen the list.
                    input_material.clearFocus();
                    AlertDialog.Builder builderSingle = new AlertDialog.Builder(getActivity());
                    builderSingle.setTitle("");

                    final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(
                            getActivity(),
                            android.R.layout.select_dialog_singlechoice);

                    // With no config the list is empty and the dialog shows only its empty title.
                    if (UserService.getConfig(getActivity()) != null)
                        arrayAdapter.addAll(UserService.getConfig(getActivity()).getMaterials());


                    builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String strName = arrayAdapter.getItem(which);
                            input_material.setText(strName);
                        }
                    });
                    AlertDialog alert = builderSingle.create();
                    // The dialog does not close on an outside touch, so leaving needs a choice or
                    // the back key.
                    alert.setCanceledOnTouchOutside(false);
                    alert.show();
                }
            }
        });


        // The type field works like the material field, but its choice can also fill the revision
        // kms.
        input_tipo.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (input_marca.hasFocus()) {
                    input_marca.clearFocus();
                }

                if (input_modelo.hasFocus()) {
                    input_modelo.clearFocus();
                }

                if (input_fecha_compra.hasFocus()) {
                    input_fecha_compra.clearFocus();
                }

                if (input_kms_recorridos.hasFocus()) {
                    input_kms_recorridos.clearFocus();
                }

                if (input_kms_revision.hasFocus()) {
                    input_kms_revision.clearFocus();
                }

                if (input_fecha_revision.hasFocus()) {
                    input_fecha_revision.clearFocus();
                }

                if (input_material.hasFocus()) {
                    input_material.clearFocus();
                }

                if (input_fecha_ultima_revision.hasFocus()) {
                    input_fecha_ultima_revision.clearFocus();
                }

                if (b) {
                    input_tipo.clearFocus();
                    AlertDialog.Builder builderSingle = new AlertDialog.Builder(getActivity());
                    builderSingle.setTitle("");

                    final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(
                            getActivity(),
                            android.R.layout.select_dialog_singlechoice);

                    // A missing config or type list leaves the dialog empty instead of failing.
                    final ArrayList<Bike.BikeType> bikeTypes = UserService.getConfig(getActivity()) != null ? UserService.getConfig(getActivity()).getBikesType() : null;
                    // Names are added in the same order as bikeTypes, so a list position also
                    // indexes the matching type.
                    ArrayList<String> bikeTypesString = new ArrayList<String>();

                    if (bikeTypes != null) {
                        for (Bike.BikeType bikeType : bikeTypes) {
                            bikeTypesString.add(bikeType.getNombre());
                        }
                    }

                    arrayAdapter.addAll(bikeTypesString);
                    builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String strName = arrayAdapter.getItem(which);
                            // getPosition returns the first match, so if two types share a name
                            // the kms of the first are used.
                            int position = arrayAdapter.getPosition(strName);
                            String strKms = "";
                            // The revision kms are prefilled from the type only for a new bike; in
                            // edit mode the bike keeps its own revision kms.
                            if (bikeTypes != null && !edit && bikeTypes.get(position) != null) {
                                strKms = bikeTypes.get(position).getKms();
                                input_kms_revision.setText(strKms);

                            }
                            input_tipo.setText(strName);

                        }
                    });
                    AlertDialog alert = builderSingle.create();
                    alert.setCanceledOnTouchOutside(false);
                    alert.show();
                }
            }
        });


        return rootView;
    }

    /**
     * Enables or disables the inputs and sets the title and save button from onlyShow, edit and
     * mBike.
     */
    private void setupViews() {
        input_marca.setEnabled(!onlyShow);
        input_modelo.setEnabled(!onlyShow);
        input_material.setEnabled(!onlyShow);
        input_fecha_ultima_revision.setEnabled(!onlyShow);
        input_fecha_compra.setEnabled(!onlyShow);
        input_kms_iniciales.setEnabled(!onlyShow);
        input_kms_revision.setEnabled(!onlyShow);
        input_fecha_revision.setEnabled(!onlyShow);

        // A bike marked not editable has its dates and kms locked even in edit mode, while brand,
        // model and material stay as onlyShow left them.
        if (mBike != null && !mBike.isEditable()) {
            input_fecha_ultima_revision.setEnabled(false);
            input_fecha_compra.setEnabled(false);
            input_fecha_revision.setEnabled(false);
            input_kms_iniciales.setEnabled(false);
            input_kms_revision.setEnabled(false);
            ti_fecha_revision.setEnabled(false);
            ti_kms_revision.setEnabled(false);
        }

        // onlyShow wins over edit: the save button is hidden whatever the edit flag says.
        if (onlyShow) {
            title_tv.setText(R.string.verDetalles);
            save_tv.setVisibility(View.GONE);
        } else {
            if (edit) {
                save_tv.setText(R.string.actualizar);
                save_tv.setVisibility(View.VISIBLE);
            } else {
                save_tv.setText(R.string.guardar);
                save_tv.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Opens a date picker on the fragment's creation date and writes the chosen day into the given
     * field as dd-MM-yyyy. For example, dayOfMonth 7 and monthOfYear 2 give "07" and "03", because
     * the picker's month counts from zero.
     */
    private void obtenerFecha(final EditText input_fecha) {

        DatePickerDialog recogerFecha = new DatePickerDialog(getActivity(), R.style.AlertDialogCustom, new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                //Formateo el día obtenido: antepone el 0 si son menores de 10
                String diaFormateado = (dayOfMonth < 10) ? "0" + String.valueOf(dayOfMonth) : String.valueOf(dayOfMonth);
                //Formateo el mes obtenido: antepone el 0 si son menores de 10
                String mesFormateado = (monthOfYear + 1 < 10) ? "0" + String.valueOf(monthOfYear + 1) : String.valueOf(monthOfYear + 1);
                //Muestro la fecha con el formato deseado
                input_fecha.setText(diaFormateado + "-" + mesFormateado + "-" + year);
            }
            //Estos valores deben ir en ese orden
            //Al colocar 0 enero sera 1 febrero sera 2...
        }, anio, mes, dia);
        //Muestro el widget
        recogerFecha.show();

    }

    /**
     * Swaps the first and third dash-separated parts, turning year-first into day-first and back.
     * Any text without exactly three parts comes back unchanged, and so does a null, because the
     * exception is caught.
     */
    private String reverseDate(String date) {
        try {
            // For example "a-b-c" gives "c-b-a", while "" splits into one part and is returned as
            // is.
            if (date.split("-").length == 3) {
                String[] date_splitted = date.split("-");
                return date_splitted[2] + "-" + date_splitted[1] + "-" + date_splitted[0];

            }
        } catch (Exception e) {

        }
        return date;
    }


    /**
     * Checks that type, brand, model and travelled kms are filled, then builds one text part per
     * field and sends addBike or editBike. Progress is shown until the reply arrives.
     */
    private void saveBike() {

        // Checks run in form order, and the first empty field alone is reported before returning.
        if (input_tipo.getText().toString().equals("")) {
            showAlert("Selecciona un tipo de bici");
            return;
        }

        if (input_marca.getText().toString().equals("")) {
            showAlert("Introduce la marca");
            return;
        }

        if (input_modelo.getText().toString().equals("")) {
            showAlert("Introduce el modelo");
            return;
        }

        // The travelled kms field starts at "0", so this check fails only if that text was
        // cleared.
        if (input_kms_recorridos.getText().toString().equals("")) {
            showAlert("Introduce los kms recorridos");
            return;
        }
        String tipo = input_tipo.getText().toString();
        String marca = input_marca.getText().toString();
        String modelo = input_modelo.getText().toString();
        String material = input_material.getText().toString();


        // A day-first date is reversed to year first for the server; an empty date has one part,
        // skips the swap and is sent empty.
        String fecha_compra = input_fecha_compra.getText().toString();
        if (fecha_compra.split("-").length == 3)
            fecha_compra = reverseDate(fecha_compra);

        String kms_iniciales = input_kms_iniciales.getText().toString();
        String kms_recorridos = input_kms_recorridos.getText().toString();
        String kms_revision = input_kms_revision.getText().toString();
        String fecha_revision = input_fecha_revision.getText().toString();
        if (fecha_revision.split("-").length == 3)
            fecha_revision = reverseDate(fecha_revision);
        String fecha_ultima_revision = input_fecha_ultima_revision.getText().toString();
        if (fecha_ultima_revision.split("-").length == 3)
            fecha_ultima_revision = reverseDate(fecha_ultima_revision);
        // The switch is sent as "1" or "0".
        String is_new = switch_nueva.isChecked() ? "1" : "0";

        Gson gson = new Gson();
        // Gson writes the list as a JSON array of strings, sent as plain text, so an empty
        // selection goes out as "[]".
        String activities = gson.toJson(mBikeActivities);

        // Both '.' and ',' are stripped from typed kms before sending, so "1.500" and "1,500" both
        // go out as "1500". The accumulated kms are the server's number, shown as "1234.5", and
        // keep their decimal point.
        String strKmsRecorridos = kms_recorridos;
        strKmsRecorridos = strKmsRecorridos.replace(",", "");
        String strKmsRevision = kms_revision.replace(".", "");
        strKmsRevision = strKmsRevision.replace(",", "");
        String strKmsIniciales = kms_iniciales.replace(".", "");
        strKmsIniciales = strKmsIniciales.replace(",", "");


        // The user id comes from the stored user; every field, including the id, is sent as a
        // text/plain multipart part.
        NewUser newUserFromData = UserService.getNewUser(getActivity());
        String language = Locale.getDefault().getLanguage();
        RequestBody _user = RequestBody.create(MediaType.parse("text/plain"), newUserFromData.getId());
        RequestBody _language = RequestBody.create(MediaType.parse("text/plain"), language + "");
        // These two parts are fixed values sent with every save, whatever the form holds.
        RequestBody _ocultar = RequestBody.create(MediaType.parse("text/plain"), "");
        RequestBody _tipo = RequestBody.create(MediaType.parse("text/plain"), tipo + "");
        RequestBody _marca = RequestBody.create(MediaType.parse("text/plain"), marca + "");
        RequestBody _modelo = RequestBody.create(MediaType.parse("text/plain"), modelo + "");
        RequestBody _material = RequestBody.create(MediaType.parse("text/plain"), material + "");
        RequestBody _fechacompra = RequestBody.create(MediaType.parse("text/plain"), fecha_compra + "");
        RequestBody _kms_iniciales = RequestBody.create(MediaType.parse("text/plain"), strKmsIniciales + "");
        RequestBody _kms_recorridos = RequestBody.create(MediaType.parse("text/plain"), strKmsRecorridos + "");
        RequestBody _kms_revision = RequestBody.create(MediaType.parse("text/plain"), strKmsRevision + "");
        RequestBody _fechaRevision = RequestBody.create(MediaType.parse("text/plain"), fecha_revision + "");
        RequestBody _fechaUltimaRevision = RequestBody.create(MediaType.parse("text/plain"), fecha_ultima_revision + "");
        RequestBody _switch = RequestBody.create(MediaType.parse("text/plain"), is_new + "");
        RequestBody _activities = RequestBody.create(MediaType.parse("text/plain"), activities + "");
        RequestBody _ocultarRecordatoriosRetos = RequestBody.create(MediaType.parse("text/plain"), "19" + "");

        // Extra parts go in this map; it stays empty when no new image was picked, so the request
        // then carries no file.
        HashMap<String, RequestBody> sendMap = new HashMap<>();

        if (!TextUtils.isEmpty(filePathImage)) {
            //Create a file object using file path
            File file = new File(filePathImage);
            // Create a request body with file and image media type
            String mimeType = URLConnection.guessContentTypeFromName(filePathImage);
            // The MIME type is guessed from the file extension, for example ".jpg" gives
            // "image/jpeg"; an unknown extension gives null and the part has no media type.
            RequestBody fileBody = RequestBody.create(mimeType != null ? MediaType.parse(mimeType) : null, file);
            // Add the file under the multipart part name expected by the server
            sendMap.put("file\"; filename=\"image", fileBody);
        }


        RestClient mRestClient = new RestClient();
        // This addBike call is built in every case; only the call that ends up in addBikeCall is
        // enqueued.
        retrofit2.Call<JsonObject> addBikeCall = mRestClient.getApiService().addBike(_user, _ocultarRecordatoriosRetos, _ocultar, _tipo, _marca, _modelo, _material, _fechacompra, _kms_iniciales, _kms_recorridos, _kms_revision, _fechaRevision, _fechaUltimaRevision, _switch, _activities, _language, sendMap);


        // In edit mode the call is replaced with editBike, which takes the same parts plus the
        // bike id first.
        if (edit) {
            RequestBody _id = RequestBody.create(MediaType.parse("text/plain"), mBike.getId());
            addBikeCall = new RestClient().getApiService().editBike(_id, _user, _ocultarRecordatoriosRetos, _ocultar, _tipo, _marca, _modelo, _material, _fechacompra, _kms_iniciales, _kms_recorridos, _kms_revision, _fechaRevision, _fechaUltimaRevision, _switch, _activities, _language, sendMap);
        }

        // Every reply path, success or failure, dismisses this progress indicator.
        showProgress();

        addBikeCall.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(retrofit2.Call<JsonObject> call, Response<JsonObject> response) {
                dismissProgress();
                // The response body is parsed as the saved Bike. An empty body leaves the screen
                // open with no message, and a failure only hides the progress. An answer that
                // comes after the screen was left changes nothing.
                if (response.body() != null && isAdded()) {
                    // The JsonObject's text is parsed again with Gson into a Bike.
                    final String responseBody = response.body().toString();
                    Type type = new TypeToken<Bike>() {
                    }.getType();
                    Bike bike = new Gson().fromJson(responseBody, type);
                    if (bike != null) {
                        // The activity is cast to MainActivity, and every maintenance and bike
                        // fragment it holds gets the saved bike before this screen goes back.
                        List<Fragment> fragmentList = ((MainActivity) (getActivity())).getSupportFragmentManager().getFragments();
                        for (Fragment fragment : fragmentList) {
                            if (fragment instanceof MaintenanceFragment) {
                                ((MaintenanceFragment) fragment).updateBikes(bike);
                            }
                            if (fragment instanceof BikeFragment) {
                                ((BikeFragment) fragment).updateBike(bike);
                            }
                        }
                        getActivity().onBackPressed();

                    }
                }
            }

            @Override
            public void onFailure(retrofit2.Call<JsonObject> call, Throwable t) {
                dismissProgress();
            }
        });
    }

    /**
     * Offers camera, gallery or viewing the stored image. neutralText is set twice, and the later
     * value applies, so the neutral button opens the stored image.
     */
    private void showDialogTakeImage(final ImageView imageView) {

        // The title and widget color comes from the theme's colorPrimary, with a fallback color
        // when the theme has none.
        int defaultColor = BaseApp.getColor(getActivity(), R.attr.colorPrimary, R.color.colorPrimaryDefault);
        MaterialDialog materialDialog = new MaterialDialog.Builder(getActivity())
                .backgroundColorRes(R.color.white)
                .titleColor(defaultColor)
                .contentColorRes(R.color.grey)
                .widgetColor(defaultColor)
                .cancelable(true)
                .content(R.string.attach_image_from)
                .buttonsGravity(GravityEnum.END)
                .neutralText(android.R.string.cancel)
                .positiveText(R.string.camera)
                .onPositive((dialogc, which) -> {
                    launchCamera();

                })
                .negativeText(R.string.gallery)
                .onNegative((dialogc, which) -> {
                    pickImage();
                })
                .neutralText(R.string.verFoto)
                .onNeutral((dialogc, which) -> {
                    showBikeImage();
                })
                .show();

    }


    /*
     * Get a temp file to save photo data
     */
    String mCurrentPhotoPath;
    /**
     * Request codes that let onActivityResult tell a camera result from a gallery result.
     */
    private int REQUEST_TAKE_PHOTO = 5123;
    private int REQUEST_PICK_PHOTO = 5124;

    /**
     * Creates an empty .jpg in the app's external pictures folder for the camera to write into.
     * createTempFile adds a unique part between prefix and suffix, so repeated photos do not share
     * a file.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // Remember the path so the camera result can load it
        mCurrentPhotoPath = image.getAbsolutePath();
        return image;
    }

    /**
     * Starts the camera only when both camera and storage-write permissions are granted and some
     * app can handle the capture intent.
     */
    private void launchCamera() {

        int cameraPermissionCheck = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA);
        int writePermissionCheck = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // A check result of -1 is Android's denied value; if either permission is denied, both are
        // requested and the camera is not launched on this tap.
        if (cameraPermissionCheck != -1 && writePermissionCheck != -1) {

            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Ensure that there's a camera activity to handle the intent
            if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                // Create the File where the photo should go
                File photoFile = null;
                // If the file cannot be created, photoFile stays null and nothing is launched.
                try {
                    photoFile = createImageFile();
                } catch (IOException ex) {
                    // Error occurred while creating the File
                    ex.getLocalizedMessage();
                }
                // Continue only if the File was successfully created
                if (photoFile != null) {
                    // The FileProvider turns the file into a content URI, so the camera app can
                    // write the full image to the file created above.
                    Uri photoURI = FileProvider.getUriForFile(getActivity(),
                            "com.quamefen.mm93.fileprovider",
                            photoFile);
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                    startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
                }
            }

        } else {
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    730);
        }
    }

    /**
     * Opens the system content picker for any image once read permission is granted; otherwise it
     * requests that permission.
     */
    private void pickImage() {
        int permissionCheck = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE);

        if (permissionCheck != -1) {

            // When Android asks for a rationale, an explanation alert is shown instead of the
            // picker.
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)) {

                showAlert(getResources().getString(R.string.permiso_multimedia));


            } else {

                Intent pickIntent = new Intent(Intent.ACTION_GET_CONTENT);
                pickIntent.setType("image/*");
                startActivityForResult(pickIntent, REQUEST_PICK_PHOTO);

            }
        } else {
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    730);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A gallery result normally carries a content URI, which FilePath.getPath turns into a
        // file path that Picasso can load.
        if (requestCode == REQUEST_PICK_PHOTO && resultCode == Activity.RESULT_OK) {
            if (data.getData() == null) {
                filePathImage = mCurrentPhotoPath;
                bike_iv.setTag(filePathImage);
                Picasso.with(getActivity()).load("file://" + filePathImage).into(bike_iv);
            } else {
                Uri contentURI = data.getData();
                filePathImage = FilePath.getPath(getActivity(), contentURI);

                bike_iv.setTag(filePathImage);
                Picasso.with(getActivity()).load("file://" + filePathImage).into(bike_iv);
            }
        }


        // When the camera returns no data URI, the photo is read from mCurrentPhotoPath, the file
        // handed to it as EXTRA_OUTPUT.
        if (requestCode == REQUEST_TAKE_PHOTO && resultCode == Activity.RESULT_OK) {
            try{
                if (data != null) {
                    if(data.getData() != null) {
                        Uri contentURI = data.getData();
                        filePathImage = FilePath.getPath(getActivity(), contentURI);
                        bike_iv.setTag(filePathImage);
                       Picasso.with(getActivity()).load("file://" + filePathImage).into(bike_iv);
                    }
                    else{
                        filePathImage = mCurrentPhotoPath;
                        bike_iv.setTag(filePathImage);
                        Picasso.with(getActivity()).load("file://" + filePathImage).into(bike_iv);

                    }
                }else {
                    filePathImage = mCurrentPhotoPath;
                    bike_iv.setTag(filePathImage);
                    Picasso.with(getActivity()).load("file://" + filePathImage).into(bike_iv);


                }

                } catch(Exception e){
                   // Any failure while reading the result is shown to the user as an alert with
                   // its message.
                   showAlert(e.getLocalizedMessage());
                }



            }

        }


    /**
     * Shows only the bike's stored server image in a full-screen black popup loaded by Glide. A
     * newly picked image that is not saved yet is not shown, and nothing happens when the bike has
     * no image.
     */
    private void showBikeImage() {
        if (mBike != null && mBike.getImagen() != null && !mBike.getImagen().equals("")) {
        List<String> imagesList = Arrays.asList(mBike.getImagen());
            ImagePopup imagePopup = new ImagePopup(getActivity());
            imagePopup.setBackgroundColor(Color.BLACK);
            imagePopup.setFullScreen(true);
            imagePopup.initiatePopupWithGlide(mBike.getImagen());
            imagePopup.viewPopup();
        }
    }
}
