/*
 * Fetches a banner for the installed app version and language and shows it before the user moves
 * on to MainActivity. onCreate asks for location permission when neither level is granted, then
 * reads the version name and calls getBanner. The parsed Banner goes to showBanner, which may open
 * an update dialog, loads the image with Glide and makes it open a link. Each tap on the image is
 * reported through analyticsBanner. The close button calls goToDashboard, which starts
 * MainActivity and finishes this screen.
 */
package com.quamefen.quamefen.Presentation.ui.banner;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.core.app.ActivityCompat;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.quamefen.quamefen.Data.RestClient;
import com.quamefen.quamefen.Data.UserService;
import com.quamefen.quamefen.Domain.Banner;
import com.quamefen.quamefen.Presentation.ui.MainActivity;
import com.quamefen.quamefen.Presentation.ui.utilities.BaseActivity;
import com.quamefen.quamefen.Presentation.ui.utilities.MyConfig;
import com.quamefen.quamefen.R;

import java.lang.reflect.Type;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BannerActivity extends BaseActivity {
    /**
     * Background image whose visibility comes from MyConfig.showBgImage; GONE removes it from the
     * layout entirely.
     */
    protected ImageView bg_iv;
    private Button bt_close;
    protected ImageView iv_banner;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_banner);

        // Permission is requested only when both fine and coarse location are missing; having
        // either one granted skips the request.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestSimpleLocationPermission(true);
        }

        iv_banner = findViewById(R.id.iv_banner);
        bt_close = findViewById(R.id.bt_close);
        bg_iv = findViewById(R.id.bg_iv);

        bg_iv.setVisibility(MyConfig.showBgImage() ? View.VISIBLE : View.GONE);

        try {
            PackageInfo pInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
            String versionName = pInfo.versionName;
            getBanner(versionName);
            Log.d("currentVErsion", versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        bt_close.setOnClickListener(view -> goToDashboard());
    }


    public void getBanner(String currentVersion) {
        showProgress();

        String locale = Locale.getDefault().getLanguage();

        RestClient restClient = new RestClient();
        // Sends an empty first argument, 19, the platform "android", the version name and a
        // language code such as "en".
        final Call<JsonObject> call = restClient.getApiService().getBanners("", 19, "android", currentVersion, locale);
        call.enqueue(new Callback<JsonObject>() {

            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // Progress is dismissed first so it closes on both the success and error paths.
                dismissProgress();

                if (response.body() != null) {
                    String responseJson = response.body().toString();
                    Type type = new TypeToken<Banner>() {
                    }.getType();
                    Banner banner = new Gson().fromJson(responseJson, type);

                    if (banner != null) {
                        showBanner(banner);
                    }


                } else {
                    // A response without a body, as Retrofit gives for an HTTP error status, hands
                    // its error body to parseErrorMessage.
                    parseErrorMessage(response.errorBody());
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                dismissProgress();
                showAlertDialog(t.toString());
                Log.e("onFailure", t.toString());
            }
        });
    }

    public void showBanner(Banner banner) {

        // A null banner skips all display and goes straight to MainActivity.
        if (banner == null) {
            goToDashboard();
            return;
        }

        // A non-empty update URL shows a dialog whose Ok button opens that URL. The method then
        // continues, so the banner image below is still loaded behind the dialog.
        if (banner.getUpdateUrl() != null && !banner.getUpdateUrl().equals("")) {
            new AlertDialog.Builder(BannerActivity.this, R.style.AlertDialogCustom)
                    .setTitle(getResources().getString(R.string.app_name))
                    .setMessage(banner.getUpdateText())
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            launchWeb(banner.getUpdateUrl());
                        }
                    })
                    .show();
        }

        // An empty image URL ends here, leaving iv_banner with no image and no click handler.
        if (banner.getUrlImage().isEmpty()) {
            return;
        }

        Glide.with(this).load(banner.getUrlImage()).into(iv_banner);
        // Taps are wired only when the banner has a link; each tap reports analytics first, then
        // opens the link.
        if (!TextUtils.isEmpty(banner.getUrl())) {
            iv_banner.setOnClickListener(view -> {
                analyticsBanner(banner);
                launchWeb(banner.getUrl());
            });
        }
    }


    /**
     * Posts an analytics record with the current user id and banner id, sending the other id
     * fields empty. Both callbacks ignore the outcome.
     */
    public void analyticsBanner(Banner banner) {
        JsonObject jsonParams = new JsonObject();
        jsonParams.addProperty("idUser", UserService.getNewUser(BannerActivity.this).getId());
        jsonParams.addProperty("idpunto", "");
        jsonParams.addProperty("idbanner", banner.getId());
        jsonParams.addProperty("idruta", "");
        jsonParams.addProperty("idevento", "");
        jsonParams.addProperty("idviaje", "");
        jsonParams.addProperty("clon", Integer.valueOf(19));

        RestClient restClient = new RestClient();
        Call<JsonObject> call = restClient.getApiService().analytics(jsonParams);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {

            }
        });

    }


    public void goToDashboard() {
        startActivity(new Intent(this, MainActivity.class));
        // finish stops the back button from returning to the banner.
        finish();
    }

    private void launchWeb(String url) {
        // Null or empty URLs are ignored, so no Intent is built for them.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(i);
    }

}
