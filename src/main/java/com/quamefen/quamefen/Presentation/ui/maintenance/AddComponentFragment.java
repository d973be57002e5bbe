/*
 * Shows a form that creates, views or edits one component of a bike, then sends it to the REST
 * API. onCreateView reads the bike and an optional component from the fragment arguments and fills
 * the fields. It also sets focus listeners that make the two date fields and the material field
 * open pickers instead of taking typed text. The onlyShow and edit flags are shared by setupViews,
 * the edit icon and saveComponent, and they decide which fields are enabled, what the save button
 * says and which endpoint is called. On a successful response the returned bike is parsed and
 * handed to any MaintenanceFragment or BikeFragment in the activity's fragment manager.
 */
package com.quamefen.quamefen.Presentation.ui.maintenance;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.quamefen.quamefen.Data.RestClient;
import com.quamefen.quamefen.Data.UserService;
import com.quamefen.quamefen.Domain.Bike;
import com.quamefen.quamefen.Domain.NewUser;
import com.quamefen.quamefen.Presentation.ui.MainActivity;
import com.quamefen.quamefen.Presentation.ui.utilities.BaseFragment;
import com.quamefen.quamefen.R;

import java.lang.reflect.Type;
import java.util.Calendar;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AddComponentFragment extends BaseFragment {

    /**
     * Form fields, bound in onCreateView and read back as plain strings by saveComponent; the date
     * fields are filled only by obtenerFecha and the material field only by the picker list.
     */
    private EditText input_name, input_tipo, input_marca, input_modelo, input_recorrido, input_descripcion, input_tamanyo, input_material, input_kms_revision, input_kms_recorridos, input_fecha_compra, input_fecha_revision;
    /**
     * Bike from the "bike" argument; saveComponent sends its id as "idmantenimiento" in both add
     * and edit requests.
     */
    private Bike mBike;
    /**
     * Set only when the arguments carry a "component". Edit mode is reached only through the edit
     * icon, and that icon is hidden when there is no component, so saveComponent reads its id only
     * when it exists.
     */
    private Bike.Component mComponent;
    private TextView title_tv, save_tv;
    private ImageView edit_iv;
    /**
     * When true, setupViews disables every field and hides the save button.
     */
    private boolean onlyShow = false;
    /**
     * When true, the save button reads as an update and saveComponent adds "idcomponente" and
     * calls editBikeComponent instead of addBikeComponent.
     */
    private boolean edit = false;

    /**
     * Read once, when the fragment instance is built, so every date picker opens on that day
     * rather than on a date already in the field.
     */
    public final Calendar c = Calendar.getInstance();
    /**
     * Calendar.MONTH is zero-based, which is the same convention the DatePickerDialog constructor
     * expects.
     */
    final int mes = c.get(Calendar.MONTH);
    final int dia = c.get(Calendar.DAY_OF_MONTH);
    final int anio = c.get(Calendar.YEAR);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View root = inflater.inflate(R.layout.fragment_add_component, container, false);

        input_name = root.findViewById(R.id.input_name);
        input_tipo = root.findViewById(R.id.input_tipo);
        input_marca = root.findViewById(R.id.input_marca);
        input_modelo = root.findViewById(R.id.input_modelo);
        input_recorrido = root.findViewById(R.id.input_recorrido);
        input_tamanyo = root.findViewById(R.id.input_tamanyo);
        input_material = root.findViewById(R.id.input_material);
        input_descripcion = root.findViewById(R.id.input_descripcion);
        input_fecha_compra = root.findViewById(R.id.input_fecha_compra);
        input_kms_recorridos = root.findViewById(R.id.input_kms_recorridos);
        input_kms_revision = root.findViewById(R.id.input_kms_revision);
        input_fecha_revision = root.findViewById(R.id.input_fecha_revision);
        title_tv  = root.findViewById(R.id.title_tv);

        save_tv = root.findViewById(R.id.save_tv);
        save_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The name is the only required field; with an empty name an alert is shown and
                // nothing is sent, and every other field may be left empty.
                if(input_name.getText().toString().equals("")){
                    showAlert(getActivity().getResources().getString(R.string.anadeNombre));
                }else{
                    saveComponent();
                }

            }
        });

        edit_iv = root.findViewById(R.id.edit_iv);
        edit_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both flags flip together. A screen opened read-only (onlyShow true, edit false)
                // becomes editable with an update button after one tap, and a second tap returns
                // it to read-only.
                edit = !edit;
                onlyShow = !onlyShow;
                setupViews();
            }
        });

        // The fragment must be created with arguments that hold a "bike"; without arguments,
        // getArguments() returns null and the next call throws.
        Bundle bundle = getArguments();
        mBike =  (Bike) bundle.getSerializable("bike");


        // An existing component prefills every field and keeps the edit icon. Without one the icon
        // is hidden, so a new component is always saved through the add endpoint.
        if(bundle.getSerializable("component") != null){
            mComponent = (Bike.Component) bundle.getSerializable("component");

            input_name.setText(mComponent.getNombre());
            input_tipo.setText(mComponent.getTipo());
            input_marca.setText(mComponent.getMarca());
            input_modelo.setText(mComponent.getModelo());
            input_recorrido.setText(mComponent.getRecorrido());
            input_tamanyo.setText(mComponent.getTamanyo());
            input_material.setText(mComponent.getMaterial());
            input_descripcion.setText(mComponent.getDescripcion());
            input_fecha_compra.setText(mComponent.getFechacompra());
            input_kms_recorridos.setText(mComponent.getKmrecorridos());
            input_kms_revision.setText(mComponent.getKmrevision());
            input_fecha_revision.setText(mComponent.getFecharevision());

        }else{
            edit_iv.setVisibility(View.GONE);
        }

        // Read-only mode is only entered through this argument; setupViews below applies the same
        // title and button state again.
        if(bundle.getBoolean("onlyShow")){
            onlyShow = true;
            title_tv.setText(R.string.verDetalles);
            save_tv.setVisibility(View.GONE);
        }

        // Must run after onlyShow is set from the arguments, so the fields start enabled or
        // disabled to match.
        setupViews();


        // The revision date is never typed. When the field gains focus it drops focus at once and
        // opens the date picker, so the next tap produces a new focus event and opens the picker
        // again.
        input_fecha_revision.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                // These checks run on both gain and loss of focus and clear focus from the other
                // text fields.
                if(input_name.hasFocus()){
                    input_name.clearFocus();
                }
                if(input_tipo.hasFocus()){
                    input_tipo.clearFocus();
                }
                if(input_marca.hasFocus()){
                    input_marca.clearFocus();
                }
                if(input_modelo.hasFocus()){
                    input_modelo.clearFocus();
                }
                if(input_recorrido.hasFocus()){
                    input_recorrido.clearFocus();
                }
                if(input_tamanyo.hasFocus()){
                    input_tamanyo.clearFocus();
                }
                if(input_material.hasFocus()){
                    input_material.clearFocus();
                }
                if(input_descripcion.hasFocus()){
                    input_descripcion.clearFocus();
                }
                if(input_kms_recorridos.hasFocus()){
                    input_kms_recorridos.clearFocus();
                }
                if(input_kms_revision.hasFocus()){
                    input_kms_revision.clearFocus();
                }
                if(input_fecha_compra.hasFocus()){
                    input_fecha_compra.clearFocus();
                }

                // Only gaining focus opens the picker; the loss of focus that clearFocus causes
                // lands here with hasFocus false and does nothing more.
                if(hasFocus) {
                    input_fecha_revision.clearFocus();
                    obtenerFecha(input_fecha_revision);
                }
            }
        });

        // Same pattern as the revision date: gaining focus clears it and opens a picker that
        // writes into the purchase date field.
        input_fecha_compra.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if(input_name.hasFocus()){
                    input_name.clearFocus();
                }
                if(input_tipo.hasFocus()){
                    input_tipo.clearFocus();
                }
                if(input_marca.hasFocus()){
                    input_marca.clearFocus();
                }
                if(input_modelo.hasFocus()){
                    input_modelo.clearFocus();
                }
                if(input_recorrido.hasFocus()){
                    input_recorrido.clearFocus();
                }
                if(input_tamanyo.hasFocus()){
                    input_tamanyo.clearFocus();
                }
                if(input_material.hasFocus()){
                    input_material.clearFocus();
                }
                if(input_descripcion.hasFocus()){
                    input_descripcion.clearFocus();
                }
                if(input_kms_recorridos.hasFocus()){
                    input_kms_recorridos.clearFocus();
                }
                if(input_kms_revision.hasFocus()){
                    input_kms_revision.clearFocus();
                }
                if(input_fecha_compra.hasFocus()){
                    input_fecha_compra.clearFocus();
                }


                if(hasFocus) {
                    input_fecha_compra.clearFocus();
                    obtenerFecha(input_fecha_compra);
                }
            }
        });


        // The material is picked from a list instead of typed. Gaining focus clears it and shows a
        // single-choice dialog.
        input_material.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if(input_name.hasFocus()){
                    input_name.clearFocus();
                }
                if(input_tipo.hasFocus()){
                    input_tipo.clearFocus();
                }
                if(input_marca.hasFocus()){
                    input_marca.clearFocus();
                }
                if(input_modelo.hasFocus()){
                    input_modelo.clearFocus();
                }
                if(input_recorrido.hasFocus()){
                    input_recorrido.clearFocus();
                }
                if(input_tamanyo.hasFocus()){
                    input_tamanyo.clearFocus();
                }
                if(input_fecha_compra.hasFocus()){
                    input_fecha_compra.clearFocus();
                }
                if(input_descripcion.hasFocus()){
                    input_descripcion.clearFocus();
                }
                if(input_kms_recorridos.hasFocus()){
                    input_kms_recorridos.clearFocus();
                }
                if(input_kms_revision.hasFocus()){
                    input_kms_revision.clearFocus();
                }
                if(input_fecha_compra.hasFocus()){
                    input_fecha_compra.clearFocus();
                }


                if(hasFocus) {
                    input_material.clearFocus();
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("");

                    final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.select_dialog_singlechoice);
                    // When no config is stored the adapter stays empty, and the dialog opens with
                    // no entries to choose.
                    if (UserService.getConfig(getActivity()) != null)
                        arrayAdapter.addAll(UserService.getConfig(getActivity()).getMaterialsComponents());

                    builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // which is the position tapped, and it indexes the same adapter that
                            // was filled from the config materials.
                            String strName = arrayAdapter.getItem(which);
                            input_material.setText(strName);
                        }
                    });

                    final AlertDialog dialog = builder.create();
                    // Touching outside the dialog does not dismiss it, so the list stays open
                    // until an entry is chosen or the dialog is closed another way.
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();
                }
            }
        });



        return root;
    }

    /**
     * Applies the onlyShow and edit flags to the screen. It runs once at creation and again after
     * each tap on the edit icon, so it must set both the enabled and the disabled states
     * explicitly.
     */
    private void setupViews(){

        input_name.setEnabled(!onlyShow);
        input_tipo.setEnabled(!onlyShow);
        input_marca.setEnabled(!onlyShow);
        input_modelo.setEnabled(!onlyShow);
        input_recorrido.setEnabled(!onlyShow);
        input_tamanyo.setEnabled(!onlyShow);
        input_material.setEnabled(!onlyShow);
        input_descripcion.setEnabled(!onlyShow);
        input_fecha_compra.setEnabled(!onlyShow);
        input_kms_recorridos.setEnabled(!onlyShow);
        input_kms_revision.setEnabled(!onlyShow);
        input_fecha_revision.setEnabled(!onlyShow);

        // Read-only mode hides the save button. Otherwise the button is shown and its label
        // depends on edit: update for an existing component, save for a new one.
        if(onlyShow){
            title_tv.setText(R.string.verDetalles);
            save_tv.setVisibility(View.GONE);
        }else{
            if(edit){
                save_tv.setText(R.string.actualizar);
                save_tv.setVisibility(View.VISIBLE);
            }else{
                save_tv.setText(R.string.guardar);
                save_tv.setVisibility(View.VISIBLE);
            }

        }

    }

    /**
     * Opens a date picker starting at the date captured at construction and writes the chosen date
     * into the given field as year-month-day, with month and day padded to two digits.
     */
    private void obtenerFecha(EditText input_fecha){

        DatePickerDialog recogerFecha = new DatePickerDialog(getActivity(), R.style.AlertDialogCustom, new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // The listener receives a zero-based month, so March arrives as 2; with day 5 the
                // padding below yields "-03-05".
                final int mesActual = month + 1;
                //Formateo el día obtenido: antepone el 0 si son menores de 10
                String diaFormateado = (dayOfMonth < 10)? "0" + String.valueOf(dayOfMonth):String.valueOf(dayOfMonth);
                //Formateo el mes obtenido: antepone el 0 si son menores de 10
                String mesFormateado = (mesActual < 10)? "0" + String.valueOf(mesActual):String.valueOf(mesActual);
                //Muestro la fecha con el formato deseado

                String date = year + "-" + mesFormateado + "-" + diaFormateado;
                // The field receives the formatted string; the date is never stored anywhere else
                // in this class.
                input_fecha.setText(date);

            }
            //Estos valores deben ir en ese orden, de lo contrario no mostrara la fecha actual

        },anio, mes, dia);
        //Muestro el widget
        recogerFecha.show();

    }

    /**
     * Builds the JSON body from the current field text and sends it asynchronously. The progress
     * indicator stays up until either callback runs.
     */
    private void saveComponent(){

        String id = mBike.getId();
        String nombre = input_name.getText().toString();
        String tipo = input_tipo.getText().toString();
        String marca = input_marca.getText().toString();
        String modelo = input_modelo.getText().toString();
        String recorrido = input_recorrido.getText().toString();
        String tamanyo = input_tamanyo.getText().toString();
        String material = input_material.getText().toString();
        String descripcion = input_descripcion.getText().toString();
        String fecha_compra = input_fecha_compra.getText().toString();

        String km_recorridos = input_kms_recorridos.getText().toString();
        String km_revision = input_kms_revision.getText().toString();
        String fecha_revision = input_fecha_revision.getText().toString();

        // Dots and commas are removed so the distances go out as digits only, for example "12.500"
        // becomes "12500".
        km_recorridos = km_recorridos.replace(".","").replace(",","");
        km_revision = km_revision.replace(".","").replace(",","");


        // The stored user supplies "idusuario" for both request kinds.
        NewUser user = UserService.getNewUser(getActivity());

        JsonObject params = new JsonObject();

        // The device's default locale language, such as "es", is sent with the request.
        String lang = Locale.getDefault().getLanguage();


        // The edit body is the add body plus "idcomponente", taken from the component loaded from
        // the arguments.
        if(edit){
            try {

                params.addProperty("idcomponente", mComponent.getId());
                params.addProperty("idusuario", user.getId());

                params.addProperty("lang", lang);
                params.addProperty("idmantenimiento", id);
                params.addProperty("nombre", nombre);
                params.addProperty("tipo", tipo);
                params.addProperty("marca", marca);
                params.addProperty("modelo", modelo);
                params.addProperty("recorrido", recorrido);
                params.addProperty("tamanyo", tamanyo);
                params.addProperty("material", material);
                params.addProperty("descripcion", descripcion);
                params.addProperty("fechacompra", fecha_compra);
                params.addProperty("kmrecorridos", km_recorridos);
                params.addProperty("kmrevision", km_revision);
                params.addProperty("fecharevision", fecha_revision);

            } catch (JsonIOException e) {
                e.printStackTrace();
            }

        }else{
            try {

                params.addProperty("idusuario", user.getId());
                params.addProperty("lang", lang);
                params.addProperty("idmantenimiento", id);
                params.addProperty("nombre", nombre);
                params.addProperty("tipo", tipo);
                params.addProperty("marca", marca);
                params.addProperty("modelo", modelo);
                params.addProperty("recorrido", recorrido);
                params.addProperty("tamanyo", tamanyo);
                params.addProperty("material", material);
                params.addProperty("descripcion", descripcion);
                params.addProperty("fechacompra", fecha_compra);
                params.addProperty("kmrecorridos", km_recorridos);
                params.addProperty("kmrevision", km_revision);
                params.addProperty("fecharevision", fecha_revision);

            } catch (JsonIOException e) {
                e.printStackTrace();
            }

        }




        // Shown before the request starts; onResponse and onFailure each dismiss it first.
        showProgress();



        // The add call is always created, and in edit mode it is replaced by the edit call; only
        // the call held in apiCall when enqueue runs is sent.
        Call<JsonObject> apiCall = new RestClient().getApiService().addBikeComponent(params);

        if(edit){
            apiCall = new RestClient().getApiService().editBikeComponent(params);
        }


        // enqueue returns at once. On Android, Retrofit delivers these callbacks on the main
        // thread, so they can touch views and fragments directly.
        apiCall.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                dismissProgress();
                // Retrofit leaves the body null for non-success responses, and those go to the
                // error branch below.
                if(response.body() != null) {

                    String json = response.body().toString();

                    // The TypeToken gives Gson the Bike type, so the response JSON is parsed as a
                    // full bike.
                    Type type = new TypeToken<Bike>() {
                    }.getType();

                    Bike bike = new Gson().fromJson(json, type);

                    // getActivity() is null if the fragment was detached before the reply arrived,
                    // and in that case the result is dropped.
                    if(bike != null && getActivity() != null) {
                        // Every fragment currently held by the activity's manager is checked. Each
                        // MaintenanceFragment and BikeFragment receives the updated bike, so their
                        // screens show the changed component.
                        for (Fragment f : ((MainActivity) getActivity()).getSupportFragmentManager().getFragments()) {
                            if (f instanceof MaintenanceFragment) {
                                ((MaintenanceFragment) f).updateBikes(bike);
                            }

                            if (f instanceof BikeFragment) {
                                ((BikeFragment) f).updateBike(bike);
                            }
                        }
                    }
                } else if (getActivity() != null) {
                    // The raw error body is handed to parseErrorMessage, and only while the
                    // fragment is still attached.
                    parseErrorMessage(response.errorBody());
                }

            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // A failed request hides the progress indicator and shows the error. The form keeps
                // what the user typed.
                dismissProgress();
                // String.valueOf stops a null message from throwing and shows it as the text
                // "null".
                if (getActivity() != null) {
                    showAlert(String.valueOf(t.getLocalizedMessage()));
                }


            }
        });
    }

}
