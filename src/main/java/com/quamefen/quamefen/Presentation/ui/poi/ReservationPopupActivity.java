/*
 * Shows a popup-sized form where the user picks start and end dates and writes a comment, then
 * posts a reservation for the point passed in the intent. Tapping either date field opens a date
 * picker that writes the choice back as day-month-year text. The focus listeners keep the keyboard
 * closed and drop focus from the other fields. Confirm sends the dates and comment along with the
 * device language, the stored user's id, name, login and passport data, and the point's btn1url,
 * all as text/plain parts. A progress indicator shows until the call ends, and the server's
 * message or error appears as a toast.
 */
package com.quamefen.quamefen.Presentation.ui.poi;

import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.quamefen.quamefen.Data.RestClient;
import com.quamefen.quamefen.Data.UserService;
import com.quamefen.quamefen.Domain.NewUser;
import com.quamefen.quamefen.Domain.Punto;
import com.quamefen.quamefen.Domain.ReservationPassResponse;
import com.quamefen.quamefen.Presentation.ui.utilities.BaseActivity;
import com.quamefen.quamefen.R;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Calendar;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ReservationPopupActivity extends BaseActivity {

    /**
     * The calendar is read once, when the activity object is created. mes, dia and anio keep that
     * day and are the picker's starting values every time it opens; mes is zero-based, as Calendar
     * months are.
     */
    public final Calendar c = Calendar.getInstance();
    final int mes = c.get(Calendar.MONTH);
    final int dia = c.get(Calendar.DAY_OF_MONTH);
    final int anio = c.get(Calendar.YEAR);
    private EditText et_date_start;
    private EditText et_date_end;
    private EditText et_comment;
    private TextView confirm_tv;
    private TextView cancel_tv;
    /**
     * Taken from the intent extra "poi"; its btn1url is sent with the reservation, so it must be
     * present before confirm is tapped.
     */
    private Punto poi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reservation_popup);

        // MATCH_PARENT width with WRAP_CONTENT height makes the window span the screen but only as
        // tall as the form.
        this.getWindow().setLayout((int) WindowManager.LayoutParams.MATCH_PARENT, (int) WindowManager.LayoutParams.WRAP_CONTENT);

        poi = (Punto) this.getIntent().getSerializableExtra("poi");

        // Views must be looked up first, because the listeners read these fields.
        assignViews();
        assignListeners();
    }

    private void assignViews() {
        et_date_start = (EditText) findViewById(R.id.et_date_start);
        et_date_end = (EditText) findViewById(R.id.et_date_end);
        et_comment = (EditText) findViewById(R.id.et_comment);
        confirm_tv = (TextView) findViewById(R.id.confirm_tv);
        cancel_tv = (TextView) findViewById(R.id.cancel_tv);
    }

    private void assignListeners() {
        confirm_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendReservationRquest();
            }
        });
        cancel_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ReservationPopupActivity.this.finish();
            }
        });

        et_date_start.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if (et_comment.hasFocus()) {
                    et_comment.clearFocus();
                }
                if (et_date_end.hasFocus()) {
                    et_date_end.clearFocus();
                }

                // The keyboard is hidden whether focus was gained or lost, because dates are
                // chosen in the picker rather than typed.
                closeKeyboard();

                if (hasFocus) {
                    // Dropping focus right away means the field never stays focused, so the next
                    // tap gains focus again and reopens the picker. Clearing also fires this
                    // listener with hasFocus false, which only clears the other fields and hides
                    // the keyboard.
                    et_date_start.clearFocus();

                    obtenerFecha(et_date_start);
                }
            }
        });

        et_date_end.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (et_comment.hasFocus()) {
                    et_comment.clearFocus();
                }
                if (et_date_start.hasFocus()) {
                    et_date_start.clearFocus();
                }

                closeKeyboard();

                // Same handling as the start field, with the roles of the two date fields swapped.
                if (hasFocus) {
                    et_date_end.clearFocus();

                    obtenerFecha(et_date_end);
                }
            }
        });
    }

    /**
     * The picker opens at the date stored when the activity was created and writes the choice into
     * the given field. For example, day 5 with month index 2 becomes "05-03-" followed by the
     * year, because DatePicker months start at 0.
     */
    private void obtenerFecha(final EditText et) {
        DatePickerDialog recogerFecha = new DatePickerDialog(this, R.style.AlertDialogCustom, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                //Formateo el día obtenido: antepone el 0 si son menores de 10
                String diaFormateado = (day < 10) ? "0" + String.valueOf(day) : String.valueOf(day);
                //Formateo el mes obtenido: antepone el 0 si son menores de 10
                String mesFormateado = (month + 1 < 10) ? "0" + String.valueOf(month + 1) : String.valueOf(month + 1);
                //Muestro la fecha con el formato deseado
                et.setText(diaFormateado + "-" + mesFormateado + "-" + year);
            }
        }, anio, mes, dia);
        //Muestro el widget
        recogerFecha.show();
    }

    public void closeKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Acts only when the input method is taking text. Without a focused view, a new View is
        // used so that getWindowToken has an object to be called on.
        if (imm.isAcceptingText()) {
            View view = this.getCurrentFocus();
            if (view == null) {
                view = new View(this);
            }
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Field text is read at tap time and sent as typed, including empty strings.
     */
    public void sendReservationRquest() {

        final NewUser newUserModel = UserService.getNewUser(this);

        String dtini = et_date_start.getText().toString();
        String dtfin = et_date_end.getText().toString();
        String comment = et_comment.getText().toString();
        String language = Locale.getDefault().getLanguage();
        // Every part is plain text; idapp is the fixed string "19".
        RequestBody id_user = RequestBody.create(MediaType.parse("text/plain"), newUserModel.getId());
        RequestBody name_quien = RequestBody.create(MediaType.parse("text/plain"), newUserModel.getNombre());
        RequestBody email_user = RequestBody.create(MediaType.parse("text/plain"), newUserModel.getLogin());
        RequestBody btn1url = RequestBody.create(MediaType.parse("text/plain"), poi.getBtn1url());
        RequestBody data_ini = RequestBody.create(MediaType.parse("text/plain"), dtini);

        RequestBody data_fin = RequestBody.create(MediaType.parse("text/plain"), dtfin);
        RequestBody text1 = RequestBody.create(MediaType.parse("text/plain"), comment);
        RequestBody locale = RequestBody.create(MediaType.parse("text/plain"), language);
        RequestBody idapp = RequestBody.create(MediaType.parse("text/plain"), "19");

        RequestBody book_code = RequestBody.create(MediaType.parse("text/plain"), newUserModel.getPassportCode());
        RequestBody book_finish_date = RequestBody.create(MediaType.parse("text/plain"), newUserModel.getPassportDateFinish());

        // Shown before the call is queued. Both callbacks dismiss it.
        showProgress();

        Call<JsonObject> call = new RestClient().getApiService().reservarPyrenees(id_user, email_user, name_quien, btn1url, data_ini, data_fin, text1, book_code, book_finish_date, idapp, locale);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                Log.e("onResponse", response.toString());

                // Dismissed before any branching, so every response path clears the indicator.
                ReservationPopupActivity.this.dismissProgress();
                if (response.body() != null) {

                    String json = response.body().toString();
                    Type listType = new TypeToken<ReservationPassResponse>() {
                    }.getType();
                    ReservationPassResponse result = (new Gson()).fromJson(json, listType);

                    if (result != null) {
                        // Message and error are checked separately. Each one present shows a toast
                        // and closes the popup.
                        if (result.getMessage() != null) {
                            Toast.makeText(ReservationPopupActivity.this, result.getMessage(), Toast.LENGTH_SHORT).show();
                            ReservationPopupActivity.this.finish();
                        }
                        if (result.getError() != null) {
                            Toast.makeText(ReservationPopupActivity.this, result.getError(), Toast.LENGTH_SHORT).show();
                            ReservationPopupActivity.this.finish();
                        }
                    }

                } else {
                    // For a non-2xx reply, the error body is parsed into the same response type.
                    // Only its error is shown, and the popup stays open so the user can try again.
                    // An IOException while reading the body is printed and otherwise ignored.
                    String json = null;
                    try {
                        json = response.errorBody().string();
                        Type listType = new TypeToken<ReservationPassResponse>() {
                        }.getType();
                        ReservationPassResponse result = (new Gson()).fromJson(json, listType);

                        if (result!=null && result.getError()!=null) {
                            Toast.makeText(ReservationPopupActivity.this, result.getError(), Toast.LENGTH_SHORT).show();
                        }

                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }

            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // A network failure is only logged; the popup stays open with its entered values.
                Log.e("onFailure", t.toString());

                ReservationPopupActivity.this.dismissProgress();
            }
        });

    }

}
