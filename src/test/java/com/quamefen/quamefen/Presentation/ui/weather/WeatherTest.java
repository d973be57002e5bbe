/*
 * Opens the weather screen through MainActivity's private goToWeather by reflection. It checks
 * that the screen shows the server's report for the simulated location: the place name, the date,
 * five temperatures, the day names and the icons. It then opens the screen in a second activity
 * and destroys that activity before the report arrives.
 */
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
import com.google.gson.JsonParser;
import com.quamefen.quamefen.AppTest;
import com.quamefen.quamefen.Presentation.ui.MainActivity;
import com.quamefen.quamefen.Presentation.ui.home.NewsFeedTest;
import com.quamefen.quamefen.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Method;

/** The weather entry of the unused bottom menus shows the server's five days for the phone's place. */
public class WeatherTest extends AppTest {

    @Test
    public void weatherForThePhonesPlace() throws Exception {
        signedIn("eva@club.test", "Eva");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location soller = new Location(LocationManager.GPS_PROVIDER);
        soller.setLatitude(39.7669);
        soller.setLongitude(2.7153);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // The fix is set before MainActivity starts, with fine location already granted.
        shadowOf(lm).simulateLocation(soller);

        MainActivity main = launch(MainActivity.class, new Intent());
        // the weather item of setupNewBottomMenu, which MyConfig leaves unused, calls goToWeather
        Method goToWeather = MainActivity.class.getDeclaredMethod("goToWeather");
        goToWeather.setAccessible(true);
        goToWeather.invoke(main);
        shadowOf(Looper.getMainLooper()).idle();
        // The weather screen is whatever fragment sits in host_fragment once the transaction has
        // run.
        View screen = main.getSupportFragmentManager().findFragmentById(R.id.host_fragment).getView();
        idleUntil("the report", () -> screen.findViewById(R.id.rl_root).getVisibility() == View.VISIBLE);

        // The same request, with the fix's coordinates and lang=en, supplies the expected values.
        JsonObject report = JsonParser.parseString(call("GET", "weather/getWeather.php?lat=39.7669&long=2.7153&lang=en", null)).getAsJsonObject();
        assertEquals("Sóller", text(screen, "tv_address"));
        // Day 1 shows the report's fecha, while days 2 to 5 show each day's dia.
        assertEquals(report.get("fecha").getAsString(), text(screen, "tv_day_1"));
        for (int i = 1; i <= 5; i++) {
            JsonObject day = report.getAsJsonObject("dia" + i);
            assertEquals(day.get("temperatura").getAsString(), text(screen, "tv_temperature_" + i));
            if (i > 1) assertEquals(day.get("dia").getAsString(), text(screen, "tv_day_" + i));
            // The icon drawable is looked up by the name in imagen; 0 means no such drawable
            // exists.
            int icon = main.getResources().getIdentifier(day.get("imagen").getAsString(), "drawable", main.getPackageName());
            ImageView shown = screen.findViewById(main.getResources().getIdentifier("iv_ic_temperature_" + i, "id", main.getPackageName()));
            assertTrue(icon != 0);
            assertEquals(icon, shadowOf(shown.getDrawable()).getCreatedFromResId());
        }

        // left before the answer comes
        ActivityController<MainActivity> left = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
        goToWeather.invoke(left.get());
        // Running the pending transactions creates the weather fragment so its request starts
        // before the activity is paused, stopped and destroyed; settle then runs with that screen
        // already gone.
        left.get().getSupportFragmentManager().executePendingTransactions();
        left.pause().stop().destroy();
        NewsFeedTest.settle();
    }

    private static String text(View screen, String id) {
        // The view id is resolved by name; an unknown name gives 0, findViewById returns null and
        // the cast call fails.
        return ((TextView) screen.findViewById(screen.getResources().getIdentifier(id, "id", screen.getContext().getPackageName()))).getText().toString();
    }
}
