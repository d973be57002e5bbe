package com.quamefen.quamefen.Presentation.ui.utilities;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.quamefen.quamefen.Domain.LatLong;
import com.quamefen.quamefen.Domain.TypePlace;
import com.quamefen.quamefen.Presentation.ui.MainActivity;
import com.quamefen.quamefen.Presentation.ui.poi.PoiActivity;
import com.quamefen.quamefen.Presentation.ui.webview.WebViewFragment;
import com.quamefen.quamefen.R;
import com.taishi.flipprogressdialog.FlipProgressDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base for app activities: progress dialog, error toast, last known location, fragment stacking on
 * host_fragment, and location-permission handling.
 */
public class BaseActivity extends AppCompatActivity implements PoiActivity {

    private FlipProgressDialog fpd;

    private ProgressDialog progressDialog;

    private LatLong lastLatLong;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // An app-wide static setting that forces light mode for every activity started after this
        // one.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
    }

    public void showAlertDialog(String alertString) {

        AlertDialog.Builder builderFee = new AlertDialog.Builder(this, R.style.AlertDialogCustom);

        builderFee.setTitle(R.string.app_name);

        builderFee.setMessage(alertString);

        builderFee.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        AlertDialog alertFee = builderFee.create();
        alertFee.show();
    }

    public void showProgress() {

        // A single dialog instance is reused across calls. Exceptions from show are dropped.
        fpd = getFlipProgressDialog();
        try {
            // Uses the framework fragment manager, not the support one.
            fpd.show(getFragmentManager(), "");
        }catch (Exception e ){}
    }

    private FlipProgressDialog getFlipProgressDialog() {
        if (fpd != null) {
            return fpd;
        }
        List<Integer> itemList = new ArrayList<>();

        itemList.add(R.drawable.logo_loading);

        fpd = new FlipProgressDialog();
        fpd.setImageList(itemList);
        fpd.setCanceledOnTouchOutside(true);
        fpd.setDimAmount(0.5f);
        fpd.setBackgroundColor(getResources().getColor(R.color.color_bg));
        fpd.setBackgroundAlpha(1.0f);
        fpd.setBorderStroke(0);
        fpd.setBorderColor(Color.WHITE);
        fpd.setCornerRadius(16);
        fpd.setImageSize(200);
        fpd.setImageMargin(10);
        fpd.setOrientation("rotationY");
        fpd.setDuration(1200);
        fpd.setStartAngle(0f);
        fpd.setEndAngle(180f);
        fpd.setMinAlpha(0f);
        fpd.setMaxAlpha(1f);

        return fpd;
    }

    public void dismissProgress() {

        // No-op when the dialog was never created.
        if (fpd == null) {
            return;
        }

        try {
            fpd.dismiss();
        }catch (Exception e){}
    }

    public void parseErrorMessage(ResponseBody response) {

        try {
            // string() consumes the body, so it can be read only once. Without a "message" key,
            // JSONException is logged and no toast is shown.
            String respuesta = response.string();
            JSONObject jsonObject = new JSONObject(respuesta);
            String message = jsonObject.getString("message");
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public LatLong getLastLatLong() {

        // Until a location fix arrives, the centre from MyConfig is returned.
        if (lastLatLong == null) {
            return MyConfig.getCenterMallorca();
        } else {
            return lastLatLong;
        }
    }

    /**
     * Asynchronous: lastLatLong changes only when the task succeeds with a non-null location. It
     * returns silently without either location permission and never asks for one.
     */
    public void updateLatLong() {

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            // i don't requestPermissions here
            return;
        }
        FusedLocationProviderClient fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        fusedLocationClient.getLastLocation()
                .addOnSuccessListener(this, new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        // Got last known location. In some rare situations this can be null.
                        if (location != null) {

                            String text = "" + location.getLatitude();
                            String text1 = "" + location.getLongitude();
                            lastLatLong = new LatLong(location.getLatitude(), location.getLongitude(), location.getAltitude());
                        }
                    }
                });
    }

    public void addDetailFragment(Fragment fragment) {

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // add rather than replace, so the previous fragment stays underneath. addToBackStack lets
        // Back pop it.
        fragmentTransaction.add(R.id.host_fragment, fragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();

        // Only MainActivity hides the bottom bar and tints the toolbar; other subclasses keep
        // their chrome.
        if (this instanceof MainActivity) {
            ((MainActivity) this).showBottomNavView(false);
            ((MainActivity) this).tintToolbar();
        }
    }

    public void addWebDetailFragment(String url) {

        WebViewFragment mDetailFragment = new WebViewFragment();

        Bundle arguments = new Bundle();
        // The "1" key carries the enum ordinal, so reordering TypePlace changes the value
        // WebViewFragment receives.
        arguments.putInt("1", TypePlace.poi.ordinal());
        arguments.putString("url", url);

        mDetailFragment.setArguments(arguments);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        fragmentTransaction.add(R.id.host_fragment, mDetailFragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();

        if (this instanceof MainActivity) {
            ((MainActivity) this).showBottomNavView(false);
            ((MainActivity) this).tintToolbar();
        }
    }

    /**
     * startActivity throws ActivityNotFoundException if no app can handle the URI.
     */
    public void startBrowser(String url) {

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }

    /**
     * Up pops a stacked fragment; with an empty back stack it closes the activity.
     */
    public boolean onSupportNavigateUp() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            onBackPressed();
        } else {
            finish();
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // At the root, with nothing stacked, Back is ignored and the activity stays open.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            super.onBackPressed();
        }
    }

    public void addFragment(Fragment mFragmentReplace) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        fragmentTransaction.add(R.id.host_fragment, mFragmentReplace);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();

        if (this instanceof MainActivity) {
            ((MainActivity) this).showBottomNavView(false);
            ((MainActivity) this).tintToolbar();
        }
    }

    public void requestSimpleLocationPermission(boolean background) {

        // The order matters: grantResults[0] is fine location and [1] is coarse in
        // onRequestPermissionsResult.
        String[] permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

        // 54321 must match the case in onRequestPermissionsResult.
        ActivityCompat.requestPermissions(this, permissions, 54321);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            // Either permission granted ends handling here. grantResults can be empty if the
            // request was interrupted.
            case 54321:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showBackgroundPermissionMessage();
                    break;
                } else if (grantResults.length > 1
                        && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    showBackgroundPermissionMessage();
                    break;
                }
                // No location permission granted: fall through to the settings prompt
            case 4321:
                // When reached from 54321, index 0 was not granted, so the settings dialog always
                // shows on that path.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                } else {
                    new android.app.AlertDialog.Builder(this, R.style.AlertDialogCustom)
                            .setTitle(getResources().getString(R.string.app_name))
                            .setMessage(R.string.permiso_ubicacion_cancelado)
                            .setPositiveButton(R.string.ir_ajustes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Go to settings
                                    Intent intent = new Intent(
                                            android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts(
                                            "package", getPackageName(), null));
                                    startActivity(intent);
                                }
                            }).setNegativeButton(R.string.ahora_no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })
                            .show();
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Keeps BaseApp's single visibility flag in step with the foreground activity.
        BaseApp.activityResumed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        BaseApp.activityPaused();
    }

    private void showBackgroundPermissionMessage() {
    }
}
