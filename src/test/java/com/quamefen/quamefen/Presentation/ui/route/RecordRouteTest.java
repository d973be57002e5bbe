/*
 * Drives the route-recording screen end to end under Robolectric and checks the dashboard, the map
 * and the rows the server stores when a route is stopped and saved. The screen is reached either
 * from a favourite route's detail or directly through open, and ride feeds it simulated GPS fixes.
 * The helpers work in a fixed order: grant the location permission, open the screen and pick a
 * sport so RxGpsService starts, ride, then stopAndSave and wait for the saved row with row.
 * RxGpsService is shared process state, so stopGps shuts it down after each test.
 */
package com.quamefen.quamefen.Presentation.ui.route;

import static com.quamefen.quamefen.Presentation.ui.route.RouteDetailTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.maps.GoogleMap;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.miguelbcr.io.rx_gps_service.lib.RxGpsService;
import com.quamefen.quamefen.AppTest;
import com.quamefen.quamefen.Domain.Meeting;
import com.quamefen.quamefen.Domain.NewUser;
import com.quamefen.quamefen.Domain.Ruta;
import com.quamefen.quamefen.Presentation.ui.DrawerItem;
import com.quamefen.quamefen.Presentation.ui.MainActivity;
import com.quamefen.quamefen.Presentation.ui.dashboard.PlaceMapFragment;
import com.quamefen.quamefen.Presentation.ui.favorites.FavoritesFragment;
import com.quamefen.quamefen.Presentation.ui.news.PublishActivity;
import com.quamefen.quamefen.Presentation.ui.poi.PoiFragment;
import com.quamefen.quamefen.R;

import java.text.SimpleDateFormat;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Recording a route by GPS (StartRouteFragment) and saving it. */
public class RecordRouteTest extends AppTest {

    /**
     * Runs after every test, passed or failed, so a service started by one test is not still
     * running when the next one asserts that RxGpsService.instance() is null.
     */
    @After
    public void stopGps() {
        RxGpsService.stopService(RuntimeEnvironment.getApplication());
    }

    /** GPS fixes every five seconds, northwards by 0.0004° (about 44 m), slowing from 8 m/s by 1 m/s a fix. */
    static void ride(MainActivity main, double lat, double lon, int fixes) {
        LocationManager lm = main.getSystemService(LocationManager.class);
        // Five fixes give latitudes 39.5696 to 39.5712 and speeds of 8, 7, 6, 5 and 4 m/s. Their
        // four gaps of about 44 m make the 178 m the dashboard shows; four fixes make three gaps,
        // or 133 m.
        for (int i = 0; i < fixes; i++) {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(lat + i * 0.0004);
            fix.setLongitude(lon);
            fix.setSpeed(8f - i);
            fix.setAccuracy(5f);
            fix.setTime(System.currentTimeMillis());
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(lm).simulateLocation(fix);
            // Idling the main looper after each fix lets the app handle that location before the
            // next one and moves the looper clock five seconds, so n fixes span about 5n seconds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        }
    }

    static void grantLocation() {
        // Grants both fine and coarse location to the application and must come before the GPS
        // starts; meetingRide leaves it out at first so it can watch the GPS stop.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** Waits for the row of the server's table whose key has this value. */
    static JsonObject row(String table, String key, String value) {
        // The one-element array lets the lambda hand the match out. On each check the assignment
        // inside the condition stores the first row whose key equals the value, or null, so
        // found[0] holds the match once idleUntil returns. Rows without the key are skipped by
        // r.has(key) rather than failing on get.
        JsonObject[] found = new JsonObject[1];
        idleUntil(table + " " + value, () -> (found[0] = server.rows(table).stream().filter(r -> r.has(key) && r.get(key).getAsString().equals(value)).findFirst().orElse(null)) != null);
        return found[0];
    }

    /**
     * The recording screen opened in MainActivity as its callers would: MainActivity's own (a new route, no arguments) and
     * MeetingsFragment's play button ("meeting"), both switched off in this build. The GPS starts once the sport is chosen.
     */
    static StartRouteFragment open(Bundle args) {
        // A fresh MainActivity is launched and the fragment is added through addDetailFragment
        // with the given arguments; null means a new route.
        MainActivity main = launch(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        StartRouteFragment recording = new StartRouteFragment();
        recording.setArguments(args);
        main.addDetailFragment(recording);
        shown(main, StartRouteFragment.class);
        // the sport: hiking; the GPS starts once it is chosen
        java.util.function.Predicate<Dialog> list = d -> d instanceof androidx.appcompat.app.AlertDialog && ((androidx.appcompat.app.AlertDialog) d).getListView() != null;
        idleUntil("the sports", () -> ShadowDialog.getShownDialogs().stream().anyMatch(list));
        androidx.appcompat.app.AlertDialog sports = (androidx.appcompat.app.AlertDialog) ShadowDialog.getShownDialogs().stream().filter(list).findFirst().get();
        // The GPS must still be off before the choice, which ties its start to picking a sport.
        assertNull(RxGpsService.instance());
        // Item 1 is the second entry; newRoute later finds iddeporte 2 on the saved route.
        shadowOf(sports.getListView()).performItemClick(1);
        idleUntil("the GPS", () -> RxGpsService.instance() != null);
        return recording;
    }

    /** Stop, save, and fill in the save dialog's name; returns the dialog before its send. */
    static MaterialDialog stopAndSave(View v, String name) {
        // The stop button raises a MaterialDialog. Its positive button replaces it with the save
        // dialog, which materialDialog then returns as the latest shown dialog.
        v.findViewById(R.id.ib_stop).performClick();
        materialDialog().getActionButton(DialogAction.POSITIVE).performClick();
        MaterialDialog save = materialDialog();
        ((EditText) save.getCustomView().findViewById(R.id.et_title)).setText(name);
        // The save dialog comes back unsent so callers can set the description, score and bike
        // before pressing its positive button.
        return save;
    }

    @Test
    public void followAFavouriteRoute() {
        // Route 1 is made a favourite on the server before MainActivity starts, so the favourites
        // list has exactly one row to open.
        NewUser me = signedIn("marta@example.com", "Marta");
        post("favorites/setFavorite.php", "idusuario", me.getId(), "idruta", "1", "favorito", true);
        grantLocation();
        MainActivity main = launch(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        ListView drawer = main.findViewById(R.id.list_slidermenu);
        // Every drawer entry whose DrawerItem id is 9 is clicked through a view taken from the
        // adapter; that entry opens FavoritesFragment, which the next line waits for.
        for (int i = 0; i < drawer.getCount(); i++)
            if (((DrawerItem) drawer.getAdapter().getItem(i)).getId() == 9) drawer.getAdapter().getView(i, null, drawer).performClick();
        RecyclerView favourites = shown(main, FavoritesFragment.class).getView().findViewById(R.id.routes_rv);
        idleUntil("my favourite route", () -> favourites.getChildCount() == 1);
        favourites.getChildAt(0).performClick();
        View detail = shown(main, RouteFragment.class).getView();
        idleUntil("the route", () -> text(detail, R.id.tv_name).startsWith("Palma"));
        // Starting from the route detail opens the recording screen directly; unlike open, no
        // sport is picked before the GPS is awaited.
        detail.findViewById(R.id.initRoute_fb).performClick();
        StartRouteFragment recording = shown(main, StartRouteFragment.class);
        View v = recording.getView();
        idleUntil("the GPS", () -> RxGpsService.instance() != null);

        // nothing recorded yet: nothing to save
        v.findViewById(R.id.ib_stop).performClick();
        materialDialog().getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(main.getString(R.string.ask_not_enough_data_send_route),
                materialDialog().getContentView().getText().toString());

        // the screen lock, then ride
        v.findViewById(R.id.fab_lock).performLongClick();
        assertFalse(v.findViewById(R.id.ib_play).isEnabled());
        v.findViewById(R.id.fab_lock).performLongClick();
        v.findViewById(R.id.ib_play).performClick();
        long[] lastTick = new long[1];
        // The subscription keeps the time of the newest stats update, so the wait below matches
        // the screen to the last tick rather than to any time.
        RxGpsService.instance().onRouteStatsUpdates().subscribe(stats -> lastTick[0] = stats.time());
        ride(main, 39.5696, 2.6502, 5);
        // the pause drops a dashboard update still on its way, so the last tick is waited for first
        idleUntil("the dashboard", () -> text(v, R.id.tv_distance_traveled).equals("178 m")
                && text(v, R.id.tv_time).equals(String.format("0:00:%02d", lastTick[0])));
        // Five fixes, each followed by five seconds, put the time between 20 and 29 seconds.
        assertTrue(text(v, R.id.tv_time), text(v, R.id.tv_time).matches("0:00:2\\d"));
        PlaceMapFragment place = (PlaceMapFragment) recording.getChildFragmentManager().getFragments().get(0);
        // One polyline point is expected per fix.
        assertTrue(place.googleMap.getPolylines().stream().anyMatch(l -> l.getPoints().size() == 5));

        // pause, then stop and save: the followed route's stats
        v.findViewById(R.id.ib_play).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // The shown speeds are read before stopping so they can be compared with the saved stats,
        // whose km/h doubles are cut to whole numbers as the screen shows them.
        String average = text(v, R.id.tv_speed_average), max = text(v, R.id.tv_speed_max);
        v.findViewById(R.id.ib_stop).performClick();
        materialDialog().getActionButton(DialogAction.POSITIVE).performClick();
        // For a followed route, confirming the stop saves straight to stats under idruta 1 with no
        // name dialog. distancia_recorrida is in kilometres, so 178 m becomes 0.178.
        JsonObject stats = row("stats", "idusuario", me.getId());
        assertEquals("1", stats.get("idruta").getAsString());
        assertEquals("0.178", stats.get("distancia_recorrida").getAsString());
        int seconds = stats.get("tiempo").getAsInt();
        assertTrue("paused at " + seconds + " s", seconds >= 20 && seconds <= 25);
        assertEquals((int) stats.get("velocidad_media").getAsDouble() + " km/h", average);
        assertEquals((int) stats.get("velocidad_maxima").getAsDouble() + " km/h", max);

        // the nearby places strip opens a point
        RecyclerView near = v.findViewById(R.id.rv_values);
        // The first nearby entry is opened and half a second is idled so its markers reach the map
        // before one is clicked; that marker click opens PoiFragment.
        idleUntil("the nearby places", () -> near.getChildCount() > 0);
        near.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        GoogleMap map = place.googleMap;
        map.performMarkerClick(map.getMarkers().stream().filter(m -> "Taller Ciclos Son Rapinya".equals(m.getTitle())).findFirst().get());
        shown(main, PoiFragment.class);
    }

    @Test
    public void newRoute() {
        NewUser me = signedIn("pau@example.com", "Pau");
        post("maintenance/addBikeWithImage.php", "idusuario", me.getId(), "marca", "Trek", "modelo", "Domane");
        // The bike is stored before this second sign-in, so the user is signed in with the bike
        // already on the server for the save dialog's picker.
        signedIn("pau@example.com", "Pau");
        grantLocation();
        // open(null) records a new route; the four fixes that follow make three gaps of about 44
        // m.
        StartRouteFragment recording = open(null);
        View v = recording.getView();
        ride((MainActivity) recording.getActivity(), 39.60, 2.70, 4);

        MaterialDialog save = stopAndSave(v, "Paseo de tarde");
        ((EditText) save.getCustomView().findViewById(R.id.et_body)).setText("Sin prisa");
        // The fourth score view stores nivel 5, one above its number, as iv_score_3 giving nivel 4
        // in RouteDetailTest also shows.
        save.getCustomView().findViewById(R.id.iv_score_4).performClick();
        save.getCustomView().findViewById(R.id.tv_bike).performClick();
        Dialog bikes = ShadowDialog.getLatestDialog();
        // Picking the first bike stores that bike's id in idmantenimiento.
        shadowOf(((androidx.appcompat.app.AlertDialog) bikes).getListView()).performItemClick(0);
        save.getActionButton(DialogAction.POSITIVE).performClick();
        JsonObject route = row("routes", "nombre", "Paseo de tarde");
        assertEquals("Sin prisa", route.get("descripcion").getAsString());
        // publico is 0 because nothing in the save dialog made the route public.
        assertEquals("0", route.get("publico").getAsString());
        assertEquals("5", route.get("nivel").getAsString());
        assertEquals("2", route.get("iddeporte").getAsString());
        assertEquals(row("bikes", "idusuario", me.getId()).get("id").getAsString(), route.get("idmantenimiento").getAsString());
        // The route stores one ruta point per fix.
        assertEquals(4, route.getAsJsonArray("ruta").size());
        // The route's stats row holds 0.133 km for the three gaps.
        assertEquals("0.133", row("stats", "idruta", route.get("id").getAsString()).get("distancia_recorrida").getAsString());

        // the offer to post it
        idleUntil("the offer to post it", () -> ShadowDialog.getLatestDialog() != bikes);
        press(DialogInterface.BUTTON_POSITIVE);
        Intent publish = awaitNextStarted();
        assertEquals(PublishActivity.class.getName(), publish.getComponent().getClassName());
        assertEquals("Paseo de tarde", ((Ruta) publish.getSerializableExtra("route")).getTitle());
    }

    @Test
    public void meetingRide() {
        NewUser me = signedIn("joan@example.com", "Joan");
        NewUser other = signedIn("aina@example.com", "Aina");
        // The other user creates the meeting for the next day, 86400000 ms after now formatted as
        // yyyy-MM-dd, and the answer is read as a Meeting to get its id.
        Meeting meeting = new Gson().fromJson(post("meetings/createQuedada.php", "userId", other.getId(), "titulo", "Vuelta del sábado",
                "fecha", new SimpleDateFormat("yyyy-MM-dd").format(System.currentTimeMillis() + 86400000L), "horaInicio", "08:00"), Meeting.class);
        // The map marker is later matched on this position's latitude, 39.61.
        post("meetings/updateLocation.php", "idUser", other.getId(), "idquedada", meeting.getId(), "lat", 39.61, "lon", 2.71);
        // The last sign-in was the other user's, so the first user signs in again to become
        // current; the saved route's idusuario checks this.
        signedIn("joan@example.com", "Joan");

        Bundle args = new Bundle();
        // Passing a meeting argument ties the recording to that meeting; the saved route's
        // idquedada is checked against its id.
        args.putSerializable("meeting", meeting);
        StartRouteFragment recording = open(args);
        View v = recording.getView();
        PlaceMapFragment place = (PlaceMapFragment) recording.getChildFragmentManager().getFragments().get(0);
        idleUntil("Aina on the map", () -> {
            // Each check idles 100 ms so pending map work can run before the markers are read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return place.googleMap.getMarkers().stream().anyMatch(m -> m.getPosition().latitude == 39.61);
        });
        assertEquals(2, server.rows("positions").size());

        // without the location permission the GPS stops; play asks for it
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(recording.getString(R.string.location_permissions_required), ShadowToast.getTextOfLatestToast());
        assertNull(RxGpsService.instance());
        // Without permission, play shows a dialog whose positive button requests
        // ACCESS_FINE_LOCATION; after the grant, pressing play again starts the GPS.
        v.findViewById(R.id.ib_play).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        idleUntil("the permission request", () -> shadowOf(recording.getActivity()).getLastRequestedPermission() != null);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(recording.getActivity()).getLastRequestedPermission().requestedPermissions[0]);
        grantLocation();
        v.findViewById(R.id.ib_play).performClick();
        idleUntil("the GPS", () -> RxGpsService.instance() != null);
        ride((MainActivity) recording.getActivity(), 39.60, 2.70, 3);

        // The route is saved with only a name, and its row must carry the meeting's id and the
        // signed-in user's id.
        stopAndSave(v, "Sábado en grupo").getActionButton(DialogAction.POSITIVE).performClick();
        JsonObject route = row("routes", "nombre", "Sábado en grupo");
        assertEquals(meeting.getId(), route.get("idquedada").getAsString());
        assertEquals(me.getId(), route.get("idusuario").getAsString());
    }
}
