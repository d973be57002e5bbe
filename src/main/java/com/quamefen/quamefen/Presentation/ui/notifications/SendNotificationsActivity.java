/*
 * Lets the user write a notification title and body in a window half the screen tall, then posts
 * them to the server. The publish button calls sendNotification, which wraps the user id, a type
 * value and both texts as plain-text request parts and enqueues the send. The activity closes on
 * success, shows the server's error when the body is empty, and shows an alert on a network
 * failure. Cancel and the up button close the window without sending.
 */
package com.quamefen.quamefen.Presentation.ui.notifications;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.quamefen.quamefen.Data.RestClient;
import com.quamefen.quamefen.Data.UserService;
import com.quamefen.quamefen.Domain.NewUser;
import com.quamefen.quamefen.Presentation.ui.utilities.BaseActivity;
import com.quamefen.quamefen.R;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SendNotificationsActivity extends BaseActivity {
    
    private TextView publish_tv, cancel_tv;
    private EditText et_title, et_comment;
    private NewUser u;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_send_notifications);

        int width = ViewGroup.LayoutParams.MATCH_PARENT;
        // Half the screen height in pixels, truncated: a 1920-pixel display gives a 960-pixel
        // window.
        Double tempHeight = getResources().getDisplayMetrics().heightPixels * 0.5;
        int height = tempHeight.intValue();
        // Called after setContentView so the window takes the full width and the computed height.
        getWindow().setLayout(width, height);

        // Its id becomes the user part of the request.
        u = UserService.getNewUser(this);

        publish_tv = findViewById(R.id.publish_tv);
        cancel_tv = findViewById(R.id.cancel_tv);
        et_title = findViewById(R.id.et_title);
        et_comment = findViewById(R.id.et_comment);

        publish_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendNotification();
            }
        });

        cancel_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    public void sendNotification() {
        // The progress indicator is dismissed in both callbacks.
        showProgress();
        // Each field is sent as a separate text/plain part, passed to sendNotifications in the
        // order user, title, body, type.
        RequestBody userTxt = RequestBody.create(MediaType.parse("text/plain"), u.getId());
        RequestBody typeTxt = RequestBody.create(MediaType.parse("text/plain"), "19");
        RequestBody titleTxt = RequestBody.create(MediaType.parse("text/plain"), et_title.getText().toString());
        RequestBody bodyTxt = RequestBody.create(MediaType.parse("text/plain"), et_comment.getText().toString());

        RestClient client = new RestClient();
        client.getApiService().sendNotifications(userTxt, titleTxt, bodyTxt, typeTxt).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                dismissProgress();
                // Retrofit gives a null body for an unsuccessful status, so the error body goes to
                // parseErrorMessage and the window stays open for another attempt.
                if (response.body() == null) {
                    parseErrorMessage(response.errorBody());
                    return;
                }
                finish();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                dismissProgress();
                // Network or conversion failures show the throwable's text in an alert.
                showAlertDialog(t.toString());
            }
        });
    }
}
