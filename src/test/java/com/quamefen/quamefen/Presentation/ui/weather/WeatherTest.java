package com.quamefen.quamefen.Presentation.ui.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.quamefen.quamefen.AppTest;
import com.quamefen.quamefen.Presentation.ui.MainActivity;
import com.quamefen.quamefen.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

/** Job 37: the weather entry of the unused bottom menus shows the server's five days for the phone's place. */
public class WeatherTest extends AppTest {

    @Test
    public void weatherForThePhonesPlace() throws Exception {
        signedIn("eva@club.test", "Eva");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location soller = new Location(LocationManager.GPS_PROVIDER);
        soller.setLatitude(39.7669);
        soller.setLongitude(2.7153);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(soller);

        MainActivity main = launch(MainActivity.class, new Intent());
        // the weather item of setupNewBottomMenu, which MyConfig leaves unused, calls goToWeather
        Method goToWeather = MainActivity.class.getDeclaredMethod("goToWeather");
        goToWeather.setAccessible(true);
        goToWeather.invoke(main);
        shadowOf(Looper.getMainLooper()).idle();
        View screen = main.getSupportFragmentManager().findFragmentById(R.id.host_fragment).getView();
        idleUntil("the report", () -> screen.findViewById(R.id.rl_root).getVisibility() == View.VISIBLE);

        JsonObject report = com.google.gson.JsonParser.parseString(call("GET", "weather/getWeather.php?lat=39.7669&long=2.7153&lang=en", null)).getAsJsonObject();
        assertEquals("Sóller", text(screen, R.id.tv_address));
        assertEquals(report.get("fecha").getAsString(), text(screen, R.id.tv_day_1));
        int[] temps = {R.id.tv_temperature_1, R.id.tv_temperature_2, R.id.tv_temperature_3, R.id.tv_temperature_4, R.id.tv_temperature_5};
        int[] days = {R.id.tv_day_1, R.id.tv_day_2, R.id.tv_day_3, R.id.tv_day_4, R.id.tv_day_5};
        int[] icons = {R.id.iv_ic_temperature_1, R.id.iv_ic_temperature_2, R.id.iv_ic_temperature_3, R.id.iv_ic_temperature_4, R.id.iv_ic_temperature_5};
        for (int i = 0; i < 5; i++) {
            JsonObject day = report.getAsJsonObject("dia" + (i + 1));
            assertEquals(day.get("temperatura").getAsString(), text(screen, temps[i]));
            if (i > 0) assertEquals(day.get("dia").getAsString(), text(screen, days[i]));
            int icon = main.getResources().getIdentifier(day.get("imagen").getAsString(), "drawable", main.getPackageName());
            assertTrue(icon != 0);
            assertEquals(icon, shadowOf(((ImageView) screen.findViewById(icons[i])).getDrawable()).getCreatedFromResId());
        }
    }

    private static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
