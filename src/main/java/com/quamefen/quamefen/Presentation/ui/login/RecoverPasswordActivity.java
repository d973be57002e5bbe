/*
 * Lets the user request a password recovery mail: the typed email is posted with clon 19 and the
 * device language, and the server reply decides what is shown. A successful body's message field
 * appears in an alert and the field is cleared. A non-success reply goes to parseErrorMessage and
 * a network failure shows the throwable's text.
 */
package com.quamefen.quamefen.Presentation.ui.login;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.quamefen.quamefen.Data.RestClient;
import com.quamefen.quamefen.Presentation.ui.utilities.BaseActivity;
import com.quamefen.quamefen.R;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RecoverPasswordActivity extends BaseActivity {



    /**
     * Looked up in onCreate after the layout is set.
     */
    private EditText et_recover_password;
    private Button bt_recover_password;
    private TextView back_tv;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recover_password);
        et_recover_password = (EditText) findViewById(R.id.et_recover_password);

        bt_recover_password = (Button) findViewById(R.id.bt_recover_password);
        back_tv= (TextView)findViewById(R.id.back_tv);


       // The back text only finishes this activity, returning to the screen that started it.
       back_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RecoverPasswordActivity.this.finish();
            }
        });

        //call recoverPassword with the entered email
        bt_recover_password.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The email is read at click time and sent as typed, with no local format or empty
                // check.
                final String email = et_recover_password.getText().toString();
                JsonObject json = new JsonObject();
                json.addProperty("email", email);
                json.addProperty("clon",19);
                json.addProperty("lang", Locale.getDefault().getLanguage());


                // Progress is shown before enqueueing and dismissed first in both callbacks.
                showProgress();
                new RestClient().getApiService().recoverPassword(json).enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                        dismissProgress();
                        if(response.body()!=null){
                            String bodyString= response.body().toString();
                            try {
                                JSONObject jsonObject = new JSONObject(bodyString);
                                // getString throws if message is missing or null. The exception is
                                // then only printed: no alert appears and the email field keeps
                                // its text.
                                String message = jsonObject.getString("message");
                                RecoverPasswordActivity.this.showAlertDialog(message);
                                RecoverPasswordActivity.this.et_recover_password.setText("");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }else{
                            RecoverPasswordActivity.this.parseErrorMessage(response.errorBody());

                        }
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        dismissProgress();
                        RecoverPasswordActivity.this.showAlertDialog(t.toString());
                        Log.e("onFailure", t.toString());
                    }
                });
            }
        });
    }


}
