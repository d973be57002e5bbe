/*
 * Opens a posted route on the map from its post in the home feed and checks the figures
 * recordedRoute stored. It also covers the map type and directions, nearby places, likes and
 * favourites, sharing and removing the post, and the owner's edit and delete from the toolbar. The
 * route row fetched at the start is read again after each request to see its stored changes.
 */
package com.quamefen.quamefen.Presentation.ui.route;

import static com.quamefen.quamefen.Presentation.ui.route.RouteDetailTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.maps.GoogleMap;
import com.google.gson.JsonObject;
import com.quamefen.quamefen.AppTest;
import com.quamefen.quamefen.Domain.NewUser;
import com.quamefen.quamefen.Presentation.ui.MainActivity;
import com.quamefen.quamefen.Presentation.ui.dashboard.PlaceMapFragment;
import com.quamefen.quamefen.Presentation.ui.home.HomeFragment;
import com.quamefen.quamefen.Presentation.ui.poi.PoiFragment;
import com.quamefen.quamefen.R;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** A route on the map (RouteMapFragment), opened from its post's stats in the feed. */
public class RouteMapTest extends AppTest {

    @Test
    public void myPostedRouteOnTheMap() throws Exception {
        NewUser me = signedIn("luis@example.com", "Luis");
        String id = recordedRoute(me.getId(), "Subida al castillo");
        // Posting the route puts it first in the feed, where its stats area opens
        // RouteMapFragment.
        post("news/publishNew.php", "idUser", me.getId(), "idruta", id, "comentario", "Hecha");
        JsonObject row = route(id);

        MainActivity main = launch(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        RecyclerView feed = shown(main, HomeFragment.class).getView().findViewById(R.id.rv_values);
        idleUntil("my post", () -> feed.getChildCount() > 0);
        feed.getChildAt(0).findViewById(R.id.stats_fl).performClick();
        RouteMapFragment routeMap = shown(main, RouteMapFragment.class);
        View v = routeMap.getView();
        PlaceMapFragment place = (PlaceMapFragment) routeMap.getChildFragmentManager().getFragments().get(0);
        // The map is ready once the child PlaceMapFragment has a GoogleMap with at least one
        // polyline; its three points are the three recorded points.
        idleUntil("the map", () -> place.googleMap != null && !place.googleMap.getPolylines().isEmpty());
        GoogleMap map = place.googleMap;
        assertEquals(3, map.getPolylines().get(0).getPoints().size());
        // Here 2600 m shows with three decimals, 2.600 km, unlike 2.6 Km on the route detail.
        assertEquals("2.600 km", text(v, R.id.tv_distance_traveled));
        assertEquals("01:02:05", text(v, R.id.tv_time));
        assertEquals("75 m", text(v, R.id.tv_slope));
        assertEquals("23 km/h", text(v, R.id.tv_speed_average));
        assertEquals("41 km/h", text(v, R.id.tv_speed_max));

        // map type, how to arrive
        v.findViewById(R.id.layers_tv).performClick();
        // The negative button of the layers dialog selects the satellite map.
        press(DialogInterface.BUTTON_NEGATIVE);
        idleUntil("satellite", () -> map.getMapType() == GoogleMap.MAP_TYPE_SATELLITE);
        v.findViewById(R.id.bt_how_to_arrive).performClick();
        // Directions point at the route's first point.
        assertEquals("google.navigation:q=39.5696,2.6502", nextStarted().getDataString());

        // the nearby places strip: a category, then its place
        RecyclerView near = v.findViewById(R.id.rv_values);
        // A single category appears; opening it and idling half a second puts its places on the
        // map. A place's marker opens PoiFragment, and back returns to the route map.
        idleUntil("the nearby places", () -> near.getChildCount() == 1);
        near.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        map.performMarkerClick(map.getMarkers().stream().filter(m -> "Taller Ciclos Son Rapinya".equals(m.getTitle())).findFirst().get());
        shown(main, PoiFragment.class);
        main.onBackPressed();

        // like, take it back, like again; favourite
        v.findViewById(R.id.like_iv).performClick();
        idleUntil("the like", () -> "1".equals(text(v, R.id.like_tv)));
        assertEquals("ruta:" + id, server.rows("likes").get(0).get("item").getAsString());
        // A second tap takes the like back by deleting its row rather than storing a negative one.
        v.findViewById(R.id.like_iv).performClick();
        idleUntil("the like taken back", () -> "0".equals(text(v, R.id.like_tv)));
        assertTrue("no thumbs-down stored", server.rows("likes").isEmpty());
        v.findViewById(R.id.like_iv).performClick();
        idleUntil("the like again", () -> "1".equals(text(v, R.id.like_tv)));
        v.findViewById(R.id.fav_iv).performClick();
        idleUntil("the favourite", () -> server.rows("favorites").size() == 1);

        // share in another app, then remove from my wall
        v.findViewById(R.id.share_iv).performClick();
        // Negative shares the gpx link through ACTION_SEND; positive, below, removes the post and
        // empties news.
        press(DialogInterface.BUTTON_NEGATIVE);
        Intent send = awaitNextStarted();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(server.baseUrl() + "tracks/" + id + ".gpx", send.getStringExtra(Intent.EXTRA_TEXT));
        v.findViewById(R.id.share_iv).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        idleUntil("the post removed", () -> server.rows("news").isEmpty());

        // the owner's edit from the toolbar, with a photo from the camera
        View edit = main.getToolbar().findViewById(R.id.friends_filter_iv);
        // The toolbar icon with this id is visible for the owner here and opens the route's edit
        // dialog.
        assertEquals(View.VISIBLE, edit.getVisibility());
        edit.performClick();
        MaterialDialog dialog = materialDialog();
        ((EditText) dialog.getCustomView().findViewById(R.id.et_title)).setText("Subida al castell");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // CAMERA and WRITE_EXTERNAL_STORAGE are granted first. The photo dialog's positive button
        // starts the camera and leaves a file in the app's pictures folder, which the next lines
        // pick up.
        dialog.getCustomView().findViewById(R.id.bt_add_photo).performClick();
        materialDialog().getActionButton(DialogAction.POSITIVE).performClick();
        Intent camera = shadowOf(main).getNextStartedActivityForResult().intent;
        File shot = main.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles()[0];
        // The file is filled before the camera result comes back with no data intent, so the photo
        // is taken from that file.
        Files.write(shot.toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        // Waits for both the new name and the photo. publico and nivel keep 1 and 3 because no
        // checkbox or score was touched.
        idleUntil("the edit with its photo", () -> "Subida al castell".equals(row.get("nombre").getAsString()) && row.getAsJsonArray("fotos").size() == 1);
        assertEquals("still public", "1", row.get("publico").getAsString());
        assertEquals("keeps its level", "3", row.get("nivel").getAsString());

        // delete from the toolbar
        main.getToolbar().findViewById(R.id.delete_iv).performClick();
        // Confirming the delete marks the row eliminado 1.
        press(DialogInterface.BUTTON_POSITIVE);
        idleUntil("the deletion", () -> "1".equals(row.get("eliminado").getAsString()));
    }
}
