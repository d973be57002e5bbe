/*
 * Shows a five-day forecast for the host activity's last known position. onCreateView binds the
 * address header and five slots of day label, temperature and icon, then immediately calls
 * getWeather. getWeather sends the coordinates and device language through RestClient's API
 * asynchronously, with the progress indicator shown until a response or failure arrives. A usable
 * body is re-parsed into ReportWeather and passed to populateWeatherReport, which reveals the root
 * view and fills each slot. Each icon is the drawable whose name is the lowercased weather code.
 * The host activity must be a BaseActivity.
 */
package com.quamefen.quamefen.Presentation.ui.weather;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.quamefen.quamefen.Data.RestClient;
import com.quamefen.quamefen.Domain.LatLong;
import com.quamefen.quamefen.Domain.ReportWeather;
import com.quamefen.quamefen.Presentation.ui.utilities.BaseActivity;
import com.quamefen.quamefen.Presentation.ui.utilities.BaseFragment;
import com.quamefen.quamefen.R;

import java.lang.reflect.Type;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class WeatherFragment extends BaseFragment {

    /**
     * Container for the whole report; it is made visible only once a report has been parsed.
     */
    protected View rl_root;
    protected TextView tv_address;
    protected TextView tv_temperature_1, tv_temperature_2, tv_temperature_3, tv_temperature_4, tv_temperature_5;
    protected TextView tv_day_1, tv_day_2, tv_day_3, tv_day_4, tv_day_5;
    protected ImageView iv_ic_temperature_1, iv_ic_temperature_2, iv_ic_temperature_3, iv_ic_temperature_4, iv_ic_temperature_5;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_weather, container, false);

        rl_root = view.findViewById(R.id.rl_root);

        tv_address = (TextView) view.findViewById(R.id.tv_address);

        tv_day_1 = (TextView) view.findViewById(R.id.tv_day_1);
        tv_day_2 = (TextView) view.findViewById(R.id.tv_day_2);
        tv_day_3 = (TextView) view.findViewById(R.id.tv_day_3);
        tv_day_4 = (TextView) view.findViewById(R.id.tv_day_4);
        tv_day_5 = (TextView) view.findViewById(R.id.tv_day_5);

        tv_temperature_1 = (TextView) view.findViewById(R.id.tv_temperature_1);
        tv_temperature_2 = (TextView) view.findViewById(R.id.tv_temperature_2);
        tv_temperature_3 = (TextView) view.findViewById(R.id.tv_temperature_3);
        tv_temperature_4 = (TextView) view.findViewById(R.id.tv_temperature_4);
        tv_temperature_5 = (TextView) view.findViewById(R.id.tv_temperature_5);

        iv_ic_temperature_1 = (ImageView) view.findViewById(R.id.iv_ic_temperature_1);
        iv_ic_temperature_2 = (ImageView) view.findViewById(R.id.iv_ic_temperature_2);
        iv_ic_temperature_3 = (ImageView) view.findViewById(R.id.iv_ic_temperature_3);
        iv_ic_temperature_4 = (ImageView) view.findViewById(R.id.iv_ic_temperature_4);
        iv_ic_temperature_5 = (ImageView) view.findViewById(R.id.iv_ic_temperature_5);

        // The request starts as soon as the views exist, so every field above is bound before any
        // callback can fill it.
        getWeather();
        return view;

    }

    public void getWeather() {
        // Coordinates come from the host activity, so this cast fails if the fragment is attached
        // to anything other than a BaseActivity.
        LatLong latLong = ((BaseActivity) getActivity()).getLastLatLong();
        // Two-letter language code of the device, for example "en", sent so the service can
        // localise place and day names.
        String lang = Locale.getDefault().getLanguage();
        Call<JsonObject> call = new RestClient().getApiService().getWeather(latLong.getLatitude(), latLong.getLongitude(), lang);
        // Progress is shown only after the call is built; both callbacks dismiss it before doing
        // anything else.
        showProgress();
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                dismissProgress();
                // Retrofit returns a null body for non-2xx responses. The spinner is already gone
                // at this point, so the screen stays unfilled without any message. An answer that
                // comes after the screen was left is dropped.
                if (response.body() == null || !isAdded()) return;
                // The JsonObject body is turned back into text and parsed again by Gson into the
                // domain type, so field names in ReportWeather must match the service's JSON keys.
                String result = response.body().toString();
                Type type = new TypeToken<ReportWeather>() {
                }.getType();
                ReportWeather weather = new Gson().fromJson(result, type);
                // A body of JSON null parses to null, and then the view is left as it is.
                if (weather != null) {
                    populateWeatherReport(weather);
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {

                dismissProgress();
                // Network or parse failures are only logged; nothing on screen changes.
                Log.e("onFailure", t.toString());
            }
        });
    }


    /**
     * Fills the five fixed slots from the report's five day entries in order; every entry is
     * dereferenced, so a report missing any day throws here.
     */
    private void populateWeatherReport(ReportWeather weather) {

        // Whatever visibility the layout gives the root holds until the first successful report.
        rl_root.setVisibility(View.VISIBLE);

        tv_address.setText(weather.getPlace());

        tv_temperature_1.setText(weather.getWeatherDay1().getTemperature());
        // The first slot is labelled with the report's date, while slots two to five use each
        // day's own day name.
        tv_day_1.setText(weather.getDate());

        setIconDependsOnCodeWeather(weather.getWeatherDay1().getImage(), iv_ic_temperature_1);

        tv_temperature_2.setText(weather.getWeatherDay2().getTemperature());
        tv_day_2.setText(weather.getWeatherDay2().getDay());
        setIconDependsOnCodeWeather(weather.getWeatherDay2().getImage(), iv_ic_temperature_2);

        tv_temperature_3.setText(weather.getWeatherDay3().getTemperature());
        tv_day_3.setText(weather.getWeatherDay3().getDay());
        setIconDependsOnCodeWeather(weather.getWeatherDay3().getImage(), iv_ic_temperature_3);

        tv_temperature_4.setText(weather.getWeatherDay4().getTemperature());
        tv_day_4.setText(weather.getWeatherDay4().getDay());
        setIconDependsOnCodeWeather(weather.getWeatherDay4().getImage(), iv_ic_temperature_4);

        tv_temperature_5.setText(weather.getWeatherDay5().getTemperature());
        tv_day_5.setText(weather.getWeatherDay5().getDay());
        setIconDependsOnCodeWeather(weather.getWeatherDay5().getImage(), iv_ic_temperature_5);


    }

    /**
     * Resolves a drawable by name at run time: code "Sun" looks up a drawable named "sun" in this
     * app's package.
     */
    private void setIconDependsOnCodeWeather(String code, ImageView iv_ic_temperature_1) {
        int id = getResources().getIdentifier(code.toLowerCase(), "drawable", getActivity().getApplicationContext().getPackageName());
        // getIdentifier returns 0 when no drawable has that name; the icon then keeps whatever
        // image it already had.
        if (id == 0) return;
        iv_ic_temperature_1.setImageResource(id);
    }



}
