/*
 * Shows another user's name and photo, received in the Intent as the serializable "user" extra,
 * and lets the signed-in user send a follow request by tapping tv_request. sendRequest builds a
 * JSON body from both users' ids and posts it with Retrofit. The server's "Message" text is shown
 * in an alert dialog for both success and error responses, and the throwable text is shown on a
 * network failure. The progress dialog from BaseActivity is shown before the call and dismissed on
 * every callback path.
 */
package com.quamefen.quamefen.Presentation.ui.friends;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.quamefen.quamefen.Data.RestClient;
import com.quamefen.quamefen.Data.UserService;
import com.quamefen.quamefen.Domain.NewUser;
import com.quamefen.quamefen.Presentation.ui.utilities.BaseActivity;
import com.quamefen.quamefen.R;

import java.io.IOException;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UserDetailActivity extends BaseActivity {

    private Toolbar toolbar;

    private NewUser partner;
    private TextView tv_name;
    private ImageView iv_user;
    private TextView tv_request;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_detail);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // setDisplayOptions replaces all display flags, so the up arrow must be enabled after it.
        // In the other order the up flag would be cleared.
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.custom_toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Null when the extra is missing. The views then keep their layout defaults and
        // sendRequest returns without doing anything.
        partner = (NewUser) getIntent().getSerializableExtra("user");

        tv_name = (TextView) findViewById(R.id.tv_name);
        tv_request = (TextView) findViewById(R.id.tv_request);
        iv_user = (ImageView) findViewById(R.id.iv_user);

        tv_request.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendRequest();
            }
        });

        if(partner != null){

            tv_name.setText(partner.getNombre() + " " + partner.getApellidos());

            // A photo is loaded only for a non-empty URL. Otherwise iv_user keeps the image from
            // the layout.
            if(partner.getImagen() != null && !partner.getImagen().equals("")){
                Glide.with(this).load(partner.getImagen()).into(iv_user);
            }

        }

    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    public void sendRequest() {

        if(partner == null){
            return;
        }

        // getId is called on this without a check, so a user must be available here.
        NewUser user = UserService.getNewUser(this);
        String idioma = Locale.getDefault().getLanguage();

        JsonObject jsonObject = new JsonObject();
        try {
            jsonObject.addProperty("userId", user.getId());
            jsonObject.addProperty("partnerId", partner.getId());
            jsonObject.addProperty("lang", idioma);
            // "clon" gets the same fixed 19 that FriendsViewModel sends on its calls.
            jsonObject.addProperty("clon", 19);
        }catch (JsonIOException e) {
            e.printStackTrace();
        }

        showProgress();

        Call<JsonObject> apiService = new RestClient().getApiService().requestFollower(jsonObject);

        apiService.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(final Call<JsonObject> call, final Response<JsonObject> response) {

                // No body means an error response. Its error body is read as a JSON object holding
                // "Message". If that parse fails, only a stack trace is printed and no dialog
                // appears.
                if(response.body() == null){
                    dismissProgress();
                    try {
                        showAlertDialog(new JSONObject(response.errorBody().string()).getString("Message"));
                    } catch (JSONException | IOException e) {
                        e.printStackTrace();
                    }
                    return;
                }

                dismissProgress();

                // The Gson JsonObject body is re-parsed with org.json to read "Message". A missing
                // key throws and no dialog is shown.
                try {
                    String jsonInString = response.body().toString();
                    JSONObject jsonObj = new JSONObject(jsonInString);
                    String msg = jsonObj.getString("Message");

                    showAlertDialog(msg);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // On a network failure, the throwable's text itself is what the user sees in the
                // dialog.
                dismissProgress();
                Log.e("onFailure", t.toString());
                showAlertDialog(t.toString());
            }
        });

    }

}
