/*
 * Collects sign-up details, checks them locally and sends a registration request. The sign-up
 * button requires the terms box to be ticked, then the two emails and the two passwords to match
 * exactly, and it stops at the first failing check with an alert. Passing input is packed into
 * UserSignUp and handed to signUp, whose success dialog finishes this screen when Ok is pressed.
 * The terms box state lives in checked_terms, toggled by the check layout whose listener is
 * attached in onResume.
 */
package com.quamefen.quamefen.Presentation.ui.login;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.quamefen.quamefen.Data.RestClient;
import com.quamefen.quamefen.Domain.MessageApiResponse;
import com.quamefen.quamefen.Domain.UserSignUp;
import com.quamefen.quamefen.Presentation.ui.banner.BannerActivity;
import com.quamefen.quamefen.Presentation.ui.utilities.BaseActivity;
import com.quamefen.quamefen.R;

import java.lang.reflect.Type;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RegisterActivity extends BaseActivity {


    private EditText et_email;
    private EditText et_email_confirm;
    private EditText et_password;
    private EditText et_confirm_password;
    private EditText et_name;
    private EditText et_last_name;
    private EditText et_country;
    private EditText et_zip_code;
    private Spinner spinner_provinces;
    private FrameLayout check_layout;
    private ImageView iv_bg_checked;
    private LinearLayout terms_layout;
    private Button bt_sign_up;
    private TextView terms_tv;
    private TextView back_tv;

    /**
     * Starts at 1; signUp sends it as text, so 1 becomes the string 1.
     */
    int provinceSelected = 1;
    /**
     * Tracks the terms tick box; false until the user taps check_layout.
     */
    private boolean checked_terms = false;

    private View iv_province;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        et_email = (EditText) findViewById(R.id.et_email);
        et_email_confirm = (EditText) findViewById(R.id.et_email_confirm);
        et_password = (EditText) findViewById(R.id.et_password);
        et_confirm_password = (EditText) findViewById(R.id.et_confirm_password);
        et_name = (EditText) findViewById(R.id.et_name);
        et_last_name = (EditText) findViewById(R.id.et_last_name);
        et_country = (EditText) findViewById(R.id.et_country);
        et_zip_code = (EditText) findViewById(R.id.et_zip_code);
        check_layout = (FrameLayout) findViewById(R.id.check_layout);
        iv_bg_checked = (ImageView) findViewById(R.id.iv_bg_checked);
        terms_tv = (TextView) findViewById(R.id.terms_tv);
        back_tv = (TextView) findViewById(R.id.back_tv);

        back_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RegisterActivity.this.finish();
            }
        });

        bt_sign_up = (Button) findViewById(R.id.bt_sign_up);

        bt_sign_up.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {


                // Checks run in a fixed order and each returns after its alert, so only the first
                // problem is reported.
                if(!checked_terms){
                    RegisterActivity.this.showAlertDialog(RegisterActivity.this.getResources().getString(R.string.acepta_terminos));
                    return;
                }
                final String email = et_email.getText().toString();
                final String email_confirm = et_email_confirm.getText().toString();
                final String password = et_password.getText().toString();
                final String confirm_password = et_confirm_password.getText().toString();
                if(!email.equals(email_confirm)){
                    RegisterActivity.this.showAlertDialog(RegisterActivity.this.getResources().getString(R.string.emailsNotMatch));
                    return;
                }
                if(!password.equals(confirm_password)){
                    RegisterActivity.this.showAlertDialog(RegisterActivity.this.getResources().getString(R.string.passwordsNotMatch));
                    return;
                }
                final String name = et_name.getText().toString();
                final String last_name = et_last_name.getText().toString();
                final String country = et_country.getText().toString();
                final String zip_code = et_zip_code.getText().toString();

                // Concatenating with an empty string turns the int into its decimal text, so 1
                // becomes "1".
                final String muncipioId= ""+ provinceSelected;
                // The UserSignUp carries country, zip code and both confirmation values, but
                // signUp reads only email, password, name, last name and municipio from it.
                UserSignUp userSignUp = new UserSignUp(email, password,name, last_name, country,
                                            zip_code, email_confirm, confirm_password, muncipioId);
                signUp(userSignUp);
            }
        });

    }

    @Override
    public void onResume(){
        super.onResume();
        // These listeners are set on each resume; setting a click listener replaces the previous
        // one, so repeats do not stack.
        check_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap flips checked_terms and the tick image together, clearing the
                // background when unticking and drawing point_over_bg when ticking.
                if(checked_terms){
                    checked_terms = false;
                    iv_bg_checked.setBackground(null);
                }else{
                    checked_terms = true;
                    iv_bg_checked.setBackground(getResources().getDrawable(R.drawable.point_over_bg));
                }
            }
        });

        terms_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the privacy page in whatever app handles a view intent for that address.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app-privacy.example/privacidad"));
                startActivity(i);
            }
        });
    }
    private void signUp(UserSignUp userSignUp) {
        showProgress();
        // Besides the five user fields, the request passes android, an empty string, the device
        // language and 19 as fixed values.
        new RestClient().getApiService().register(userSignUp.getEmail(), userSignUp.getPassword(), userSignUp.getName(),
                userSignUp.getLastName(), userSignUp.getMunicipio(), "android", "", Locale.getDefault().getLanguage(),19).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                dismissProgress();
                Type userType = new TypeToken<MessageApiResponse>() {}.getType();
                if(response.body()!=null){
                    String bodyString = response.body().toString();
                    Gson gson = new Gson();
                    MessageApiResponse messageApiResponse = gson.fromJson(bodyString, userType);
                    // A message takes priority and is shown in a dialog whose Ok finishes this
                    // screen, returning to the previous one. Otherwise a non-null error is shown,
                    // and with neither nothing happens.
                    if(messageApiResponse.getMessage()!=null){

                        AlertDialog.Builder builder = new AlertDialog.Builder(
                                RegisterActivity.this, R.style.AlertDialogCustom);
                        builder.setTitle(R.string.app_name);
                        builder.setMessage(messageApiResponse.getMessage());
                        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                RegisterActivity.this.finish();
                            }
                        });

                        AlertDialog alert = builder.create();
                        alert.show();

                        return;
                    }
                    if(messageApiResponse.getError()!=null){
                        RegisterActivity.this.showAlertDialog(messageApiResponse.getError());
                        return;
                    }
                }else{

                    // Non-success status codes hand the raw error body to parseErrorMessage.
                    RegisterActivity.this.parseErrorMessage(response.errorBody());

                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // Transport failures show and log the throwable's text.
                dismissProgress();
                RegisterActivity.this.showAlertDialog(t.toString());
                Log.e("onFailure", t.toString());
            }
        });

    }



    /**
     * Opens the banner screen and finishes this one so it is not left on the back stack.
     */
    public void goToBanners() {
        Intent intent = new Intent(RegisterActivity.this, BannerActivity.class);
        startActivity(intent);

        finish();
    }

}
