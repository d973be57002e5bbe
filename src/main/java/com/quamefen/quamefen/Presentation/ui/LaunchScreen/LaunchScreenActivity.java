/*
 * Entry screen that installs the splash screen, logs the signing certificate digests, then fetches
 * remote configuration and routes on from it. getConfig sends the device language and any stored
 * user id. On a response it stores the returned user and config through UserService, then calls
 * goLoginOrHome. That opens BannerActivity when a user is stored and LoginActivity otherwise.
 * Failures close the progress indicator and show the error in a dialog.
 */
package com.quamefen.quamefen.Presentation.ui.LaunchScreen;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import androidx.core.splashscreen.SplashScreen;
import androidx.multidex.MultiDex;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.quamefen.quamefen.Data.RestClient;
import com.quamefen.quamefen.Data.UserService;
import com.quamefen.quamefen.Domain.ConfigResponse;
import com.quamefen.quamefen.Presentation.ui.banner.BannerActivity;
import com.quamefen.quamefen.Presentation.ui.login.LoginActivity;
import com.quamefen.quamefen.Presentation.ui.utilities.BaseActivity;
import com.quamefen.quamefen.Presentation.ui.utilities.MyConfig;
import com.quamefen.quamefen.Presentation.ui.utilities.Res;
import com.quamefen.quamefen.R;

import java.lang.reflect.Type;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LaunchScreenActivity extends BaseActivity {
    private Res res;

    /**
     * Wraps the base resources in Res once and returns that same instance afterwards; the null
     * check also covers calls made during super.onCreate, before any field is set.
     */
    @Override
    public Resources getResources() {
        if (res == null) {
            res = new Res(super.getResources());
        }
        return res;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The androidx splash API must be installed before super.onCreate runs.
        SplashScreen.installSplashScreen(this);
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_launch_screen);
            MultiDex.install(this);

            // Log the hash of each signing certificate
            try {
                // Each signature is hashed with the "SHA" digest and logged in Base64; either
                // lookup failure is swallowed, so getConfig still runs.
                PackageInfo info = getPackageManager().getPackageInfo(MyConfig.getPackageName(), PackageManager.GET_SIGNATURES);
                for (Signature signature : info.signatures) {
                    MessageDigest md = MessageDigest.getInstance("SHA");
                    md.update(signature.toByteArray());
                    Log.e("MY KEY HASH:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
                }
            } catch (PackageManager.NameNotFoundException e) {

            } catch (NoSuchAlgorithmException e) {

            }

            getConfig();
        } catch (Exception e) {
            showAlertDialog(e.getLocalizedMessage());
        }
    }

    public void goLoginOrHome() {
        if (UserService.getNewUser(LaunchScreenActivity.this) != null) {
            startActivity(new Intent(LaunchScreenActivity.this, BannerActivity.class));
            // finish removes the launch screen from the back stack in both branches.
            finish();
        } else {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        }
    }


    public void getConfig() {
        showProgress();

        String locale = Locale.getDefault().getLanguage();
        // An empty string is sent when no user is stored or the stored user has no id.
        String userId = "";
        if (UserService.getNewUser(this) != null && UserService.getNewUser(this).getId() != null) {
            userId = UserService.getNewUser(this).getId();
        }

        RestClient restClient = new RestClient();
        final Call<JsonObject> call = restClient.getApiService().getConfig(locale, 19, userId);

        call.enqueue(new Callback<JsonObject>() {

            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.body() == null) {
                    dismissProgress();
                    return;
                }
                String responseJson = response.body().toString();
                Type type = new TypeToken<ConfigResponse>() {
                }.getType();
                // The JsonObject body is turned back into text and parsed again by Gson into
                // ConfigResponse.
                ConfigResponse response1 = new Gson().fromJson(responseJson, type);

                if (response1 != null) {
                    // The user is saved before goLoginOrHome runs, so a user returned by the
                    // server leads straight to BannerActivity even on a first launch.
                    if (response1.getUser() != null) {
                        UserService.setNewUser(LaunchScreenActivity.this, response1.getUser());
                    }

                    if (response1.getConfig() != null) {
                        UserService.setConfig(LaunchScreenActivity.this, response1.getConfig());

                        // Navigation happens only when the response carries a config; otherwise
                        // the progress indicator is dismissed and this screen stays open.
                        goLoginOrHome();
                    }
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

}
