/*
 * Shows the email and password login screen, sends the credentials to the REST login endpoint and
 * routes the user onward from the reply. A reply carrying a user id is stored through UserService
 * and leads to getTutorial, which opens TutorialActivity when the server lists tutorial images and
 * goToBanners otherwise. Replies that ask for account activation open a dialog whose confirm
 * button calls requestActivationMail with the typed email. onStart skips the form when a stored
 * user with an id exists and the Facebook flag is not set, and fbLogin offers a token login that
 * stores the user and goes straight to banners.
 */
package com.quamefen.quamefen.Presentation.ui.login;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.quamefen.quamefen.Data.RestClient;
import com.quamefen.quamefen.Data.UserService;
import com.quamefen.quamefen.Domain.MessageApiResponse;
import com.quamefen.quamefen.Domain.NewUser;
import com.quamefen.quamefen.Domain.Tutorial;
import com.quamefen.quamefen.Presentation.ui.banner.BannerActivity;
import com.quamefen.quamefen.Presentation.ui.tutorial.TutorialActivity;
import com.quamefen.quamefen.Presentation.ui.utilities.BaseActivity;
import com.quamefen.quamefen.R;

import io.victoralbertos.jolyglot.GsonSpeaker;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Locale;

import org.fuckboilerplate.rx_social_connect.RxSocialConnect;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginActivity extends BaseActivity {

    /**
     * Views bound in onCreate; they stay null until setContentView and the findViewById calls
     * there have run.
     */
    protected Button bt_login;
    protected Button bt_recover_password;
    protected Button bt_sign_up;
    protected EditText et_email;
    protected EditText et_password;
    protected RelativeLayout vg_root;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        vg_root = (RelativeLayout) findViewById(R.id.vg_root);
        bt_sign_up = (Button) findViewById(R.id.bt_sign_up);
        bt_recover_password = (Button) findViewById(R.id.bt_recover_password);
        bt_login = (Button) findViewById(R.id.bt_login);

        et_email = (EditText) findViewById(R.id.et_email);
        et_password = (EditText) findViewById(R.id.et_password);

        // The root layout takes focus first so that the email field starts without focus when the
        // screen opens.
        vg_root.requestFocus();
        et_email.clearFocus();


        // The social connect library is registered with a Gson-backed Jolyglot speaker before
        // closeConnections is called, and the closeConnections result is subscribed to but
        // ignored.
        RxSocialConnect.register(getApplication(), "e&c-key").using(new GsonSpeaker());
        RxSocialConnect.closeConnections().subscribe();

        // Sign-in reads the fields at click time, so whatever is typed when the button is pressed
        // is what gets sent.
        bt_login.setOnClickListener(view ->
                login()
        );

        // Recover password and sign up open their own screens on top of this one without finishing
        // it, so going back returns here.
        bt_recover_password.setOnClickListener(view -> {
            startActivity(new Intent(this, RecoverPasswordActivity.class));
        });

        bt_sign_up.setOnClickListener(view -> {
            startActivity(new Intent(this, RegisterActivity.class));
        });

    }




    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }



    public void login() {
        final String email = et_email.getEditableText().toString();
        final String password = et_password.getEditableText().toString();
        JsonObject json = new JsonObject();
        json.addProperty("email", email);
        json.addProperty("password", password);
        json.addProperty("clon", 19);
        // lang is the default locale's language code, such as es or en.
        json.addProperty("lang", Locale.getDefault().getLanguage());



        showProgress();
        new RestClient().getApiService().login(json).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                dismissProgress();
                // The JsonObject body is turned back into text and re-read by Gson into NewUser
                // using this type.
                Type userType = new TypeToken<NewUser>() {}.getType();
                if(response.body()!=null){
                    String bodyString = response.body().toString();
                    Gson gson = new Gson();
                    NewUser user = gson.fromJson(bodyString, userType);
                    if(user!=null) {
                        // Only a user with an id counts as logged in: it is saved and the tutorial
                        // fetch starts, while the message checks below still run for the same
                        // reply.
                        if (user.getId() != null) {
                            //salvar nuevo user
                            UserService.setNewUser(LoginActivity.this, user);
                            getTutorial();
                        }
                        // The resend dialog is shown when the flag is true and a message
                        // exists. The return stops the plain alert below from also showing.
                        if (true == user.isShow_send_activate_mail()) {
                            if(user.getMessage()!=null){
                                LoginActivity.this.showResendMail(user.getMessage(), email);
                                return;
                            }
                        }

                        // Reached when no resend dialog was shown; a plain alert is shown if a
                        // message came back.
                        if(user.getMessage()!=null){
                            LoginActivity.this.showAlertDialog(user.getMessage());
                        }
                    }

                }else{


                    // For a non-success status the error body is read as a string and parsed the
                    // same way, so an error reply can also ask for the activation mail.
                    try {
                        String bodyString = response.errorBody().string();
                        Gson gson = new Gson();
                        NewUser user = gson.fromJson(bodyString, userType);
                        if(user!=null) {

                            if (true == user.isShow_send_activate_mail()) {
                                if(user.getMessage()!=null){
                                    LoginActivity.this.showResendMail(user.getMessage(), email);
                                    return;
                                }
                            }

                            if(user.getMessage()!=null){
                                LoginActivity.this.showAlertDialog(user.getMessage());

                            }
                        }
                    } catch (IOException e) {
                        // Read failures are printed and otherwise ignored.
                        e.printStackTrace();
                    }

                    // Runs after the NewUser checks unless the resend dialog returned early.
                    LoginActivity.this.parseErrorMessage(response.errorBody());

                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // Network or conversion failures show the throwable's text and log it under the
                // onFailure tag.
                dismissProgress();
                LoginActivity.this.showAlertDialog(t.toString());
                Log.e("onFailure", t.toString());
            }
        });

    }

    /**
     * Builds a dialog titled with the app name that shows the server message. The positive button
     * sends a new activation mail to the email used at login, and the negative button has an empty
     * handler so it only closes the dialog.
     */
    private void showResendMail(String message, String email) {

        AlertDialog.Builder builder = new AlertDialog.Builder(
                this, R.style.AlertDialogCustom);
        builder.setTitle(R.string.app_name);
        builder.setMessage(message);
        builder.setPositiveButton(getResources().getText(R.string.reenviarMailActivacion), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                requestActivationMail(email);
            }
        });


        builder.setNegativeButton(getResources().getText(R.string.cancel),new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    private void requestActivationMail(String email) {
        String lang = Locale.getDefault().getLanguage();
        // Asks the server to resend the activation mail for the given email with the device
        // language and the value 19; no progress indicator is shown for this call.
        new RestClient().getApiService().resendActivateMail(email, lang, 19).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if(response.body()!=null){
                    String bodyString = response.body().toString();
                    Type userType = new TypeToken<MessageApiResponse>() {
                    }.getType();
                    Gson gson = new Gson();
                    MessageApiResponse messageApiResponse = gson.fromJson(bodyString, userType);
                    // A message takes priority: it is shown in a plain Ok dialog and the error
                    // field is then not checked. Without a message a non-null error is shown
                    // instead; with neither, or with a null body, nothing is shown.
                    if(messageApiResponse.getMessage()!=null){

                        AlertDialog.Builder builder = new AlertDialog.Builder(
                                LoginActivity.this, R.style.AlertDialogCustom);
                        builder.setTitle(R.string.app_name);
                        builder.setMessage(messageApiResponse.getMessage());
                        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });

                        AlertDialog alert = builder.create();
                        alert.show();

                        return;
                    }
                    if(messageApiResponse.getError()!=null){
                        LoginActivity.this.showAlertDialog(messageApiResponse.getError());
                        return;
                    }
                }

            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // Failures are only logged, so the user sees no feedback here.
                Log.e("onFailure", t.toString());
            }
        });

    }


    /**
     * Token login sends the token with clon 19, apiVersion 2.5 and the language. Unlike login, any
     * parsed user is saved without checking its id and the tutorial step is skipped, going
     * directly to banners. A non-success reply goes to parseErrorMessage.
     */
    public void fbLogin(final String token) {
        JsonObject json = new JsonObject();
        json.addProperty("token", token);
        json.addProperty("clon", 19);
        json.addProperty("apiVersion", 2.5);
        json.addProperty("lang", Locale.getDefault().getLanguage());



        showProgress();
        new RestClient().getApiService().fbLogin(json).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                dismissProgress();
                Type userType = new TypeToken<NewUser>() {}.getType();
                if(response.body()!=null){
                    String bodyString = response.body().toString();
                    Gson gson = new Gson();
                    NewUser user = gson.fromJson(bodyString, userType);

                    if(user!=null) {
                        //salvar nuevo user
                        UserService.setNewUser(LoginActivity.this, user);
                        LoginActivity.this.goToBanners();
                    }

                }else{
                    LoginActivity.this.parseErrorMessage(response.errorBody());

                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                dismissProgress();
                LoginActivity.this.showAlertDialog(t.toString());
                Log.e("onFailure", t.toString());
            }
        });


    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs on every start. A Facebook login flag keeps the user on this screen; otherwise a
        // stored user with an id goes straight to banners, which also finishes this activity. With
        // no stored user, or one without an id, the login form stays.
        boolean b = UserService.getLoggedWithFacebook(this);
        if(b){

            return;
        }
        NewUser newUser = UserService.getNewUser(this);
        if(newUser!=null){
            if(newUser.getId()!=null){
                goToBanners();
            }
        }
    }

    /**
     * Loads the tutorial list after a login with a user id. Each Tutorial's getImagen value is
     * collected in list order: two tutorials give a two-item images extra for TutorialActivity,
     * and this activity is finished. An empty list, a null body, a non-success reply or a failure
     * all fall back to goToBanners.
     */
    private void getTutorial() {
        showProgress();
        new RestClient().getApiService().getTutorial(19).enqueue(new Callback<JsonArray>() {
            @Override
            public void onResponse(Call<JsonArray> call, Response<JsonArray> response) {
                dismissProgress();

                if(response.body()!=null){
                    String bodyString = response.body().toString();
                    Type tutorialType = new TypeToken<ArrayList<Tutorial>>() {}.getType();
                    Gson gson = new Gson();
                    ArrayList<Tutorial> tutorials = gson.fromJson(bodyString, tutorialType);
                    if(tutorials!=null && tutorials.size()>0){
                        ArrayList<String> images = new ArrayList<>();
                        for(Tutorial tutorial: tutorials){
                            images.add(tutorial.getImagen());
                        }
                        Intent intent = new Intent(LoginActivity.this, TutorialActivity.class);

                        intent.putStringArrayListExtra("images", images);
                        startActivity(intent);
                        finish();

                    }else{
                        goToBanners();
                    }
                }else{
                    goToBanners();
                }
            }

            @Override
            public void onFailure(Call<JsonArray> call, Throwable t) {
                dismissProgress();
                goToBanners();
            }
        });


    }

    /**
     * Opens the banner screen and finishes this one so back navigation does not return to login.
     */
    public void goToBanners() {
        Intent intent = new Intent(LoginActivity.this, BannerActivity.class);
        startActivity(intent);
        finish();
    }
}
