/*
 * Shows the signed-in user's passport and activates a new one from a typed code. onCreateView
 * loads the stored user through UserService. If that user has an active passport with a finish
 * date, it shows the date, code and image. Otherwise it shows the code form and a buy link.
 * sendCode posts the code asynchronously through RestClient. A success reply carrying a date
 * switches the layout to the active state, updates the user and saves it. Any message in the
 * reply, success or error, is shown as a toast.
 */
package com.quamefen.quamefen.Presentation.ui.dashboard;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.quamefen.quamefen.Data.RestClient;
import com.quamefen.quamefen.Data.UserService;
import com.quamefen.quamefen.Domain.ActivePassportResponse;
import com.quamefen.quamefen.Domain.NewUser;
import com.quamefen.quamefen.Presentation.ui.utilities.BaseFragment;
import com.quamefen.quamefen.R;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PassportFragment extends BaseFragment {

    private LinearLayout active_ll, inactive_ll;
    private TextView send_tv, date_tv, title_tv, passport_tv, code_tv, welcome_tv, buyPass_tv;
    private EditText code_et;
    private ImageView passport_iv;
    /**
     * Loaded in onCreateView and read by sendCode, so sendCode works only after the view has been
     * created. An activation changes this object and writes it back.
     */
    private NewUser user;

    public PassportFragment() {
        // Required empty public constructor
    }

    /**
     * Creates a new instance of this fragment with an empty arguments bundle.
     * The parameters are not used.
     */
    public static PassportFragment newInstance(String param1, String param2) {
        PassportFragment fragment = new PassportFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Must come before the view setup below, which branches on this user's passport fields. It
        // must not be null.
        user = UserService.getNewUser(getActivity());

        View v = inflater.inflate(R.layout.fragment_passport, container, false);

        active_ll = v.findViewById(R.id.active_ll);
        inactive_ll = v.findViewById(R.id.inactive_ll);
        welcome_tv = v.findViewById(R.id.welcome_tv);
        passport_tv = v.findViewById(R.id.passport_tv);
        date_tv = v.findViewById(R.id.date_tv);
        code_tv = v.findViewById(R.id.code_tv);
        title_tv = v.findViewById(R.id.title_tv);
        send_tv = v.findViewById(R.id.send_tv);
        code_et = v.findViewById(R.id.code_et);
        passport_iv = v.findViewById(R.id.passport_iv);
        buyPass_tv = v.findViewById(R.id.buyPass_tv);

        //set up the views
        if (user.isPassportActive() && user.getPassportDateFinish() != null){
            buyPass_tv.setVisibility(View.GONE);
            active_ll.setVisibility(View.VISIBLE);
            String passport = getActivity().getResources().getString(R.string.passport_date);
            // Shows the label and the date joined by one space.
            date_tv.setText(passport + " " + user.getPassportDateFinish());
            if (user.getPassportCode() != null) {
                code_tv.setText( user.getPassportCode());
            }
            // Only a non-empty image address is loaded. Otherwise passport_iv keeps whatever the
            // layout gives it.
            if (user.getPassportImage() != null && !user.getPassportImage().equals("")) {
                Glide.with(getActivity())
                        .load(user.getPassportImage())
                        .into(passport_iv);
            }
        }else {
            active_ll.setVisibility(View.GONE);
            inactive_ll.setVisibility(View.VISIBLE);
            buyPass_tv.setVisibility(View.VISIBLE);
        }

        //set up the listeners
        send_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendCode();
            }
        });

        buyPass_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the store page in an external app that handles ACTION_VIEW, usually a
                // browser.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.trailshop.example/store"));
                startActivity(browserIntent);
            }
        });

        return v;
    }

    /**
     * Reads the code field at the moment it is called. The text is sent as typed, with no check
     * here, even when empty.
     */
    public void sendCode(){

        String id = user.getId();
        String code = code_et.getText().toString();
        // Default-locale language code, such as "en", sent with the request.
        String lang = Locale.getDefault().getLanguage();
        // Each value is wrapped as a text/plain body to match the parts activarPassport takes.
        // Note that the call below passes them in the order code, id, lang, product.
        RequestBody id_ = RequestBody.create(MediaType.parse("text/plain"), id);
        RequestBody code_ = RequestBody.create(MediaType.parse("text/plain"), code);
        RequestBody lang_ = RequestBody.create(MediaType.parse("text/plain"), lang);
        // A fixed product value, the same on every request.
        RequestBody idProduct = RequestBody.create(MediaType.parse("text/plain"), "19");

        // The progress indicator is dismissed in both onResponse and onFailure, so every outcome
        // closes it.
        showProgress();
        RestClient restClient = new RestClient();
        Call<JsonObject> call = restClient.getApiService().activarPassport(code_, id_, lang_, idProduct);
        // The answer may come after the screen was left, when getActivity() is null: the activity
        // that sent the code still stores the activation and shows the message.
        final Activity activity = getActivity();
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                Log.e("onResponse", response.toString());
                dismissProgress();
                // Retrofit fills body() only for successful status codes. The JsonObject is turned
                // back into text and read by Gson as an ActivePassportResponse.
                if (response.body() != null) {
                    String i = response.body().toString();
                    Type type = new TypeToken<ActivePassportResponse>() {
                    }.getType();
                    ActivePassportResponse response_ = new Gson().fromJson(i, type);
                    if (response_ != null) {
                        // The presence of a date is what marks a successful activation. A reply
                        // carrying only a message just shows the toast.
                        if (response_.getDate() != null){
                            String passport = activity.getResources().getString(R.string.passport_date);
                            date_tv.setText(passport + " " + response_.getDate());

                            // The user is saved as well as updated in memory, so the next
                            // onCreateView opens in the active state.
                            user.setPassportActive(true);
                            user.setPassportDateFinish(response_.getDate());
                            user.setPassportCode(response_.getPassportCode());
                            UserService.setNewUser(activity, user);

                            code_tv.setText(response_.getPassportCode());
                            buyPass_tv.setVisibility(View.GONE);
                            active_ll.setVisibility(View.VISIBLE);
                            inactive_ll.setVisibility(View.GONE);
                        }
                        // Checked independently of the date, so a successful activation can also
                        // show a message.
                        if (response_.getMessage() != null) {
                            Toast.makeText(activity, response_.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                }else {
                    // A non-2xx response reuses the same shape, but only its message is shown. An
                    // error body that can't be read, or isn't JSON, is logged and dropped.
                    try {
                        // Reads the error stream once. An I/O failure or malformed JSON is caught
                        // below.
                        String i = response.errorBody().string();
                        Type type = new TypeToken<ActivePassportResponse>() {
                        }.getType();
                        ActivePassportResponse response_ = new Gson().fromJson(i, type);
                        if (response_ != null && response_.getMessage() != null) {
                            Toast.makeText(activity, response_.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    } catch (IOException | JsonParseException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // A network failure only logs and closes the progress indicator. The user sees no
                // message.
                Log.e("onFailure", t.toString());
                dismissProgress();
            }
        });
    }



}
