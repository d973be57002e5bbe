/*
 * Holds the helpers the route tests share through static imports. It also checks a user's own
 * route detail opened from a stats row: its figures, the long description's toggle, favouriting,
 * picking a bike, the owner's edit with a gallery photo, the track link, sharing, the map and
 * deletion. recordedRoute creates the route with known figures so the shown values can be worked
 * out, and server rows are compared with the screen after each action.
 */
package com.quamefen.quamefen.Presentation.ui.route;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quamefen.quamefen.AppTest;
import com.quamefen.quamefen.Domain.NewUser;
import com.quamefen.quamefen.Presentation.ui.news.PublishActivity;
import com.quamefen.quamefen.Presentation.ui.profile.StadisticsDetailActivity;
import com.quamefen.quamefen.R;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** A route's detail (RouteFragment), opened from a row of my stats. */
public class RouteDetailTest extends AppTest {

    /** A JSON request (key, value, ...) to the stand-in server, as another phone would send it; its answer. */
    static JsonElement post(String path, Object... kv) {
        JsonObject body = new JsonObject();
        // Pairs are read two at a time, key then value, and each value goes through Gson so
        // strings, numbers and booleans keep their JSON type; an odd count throws at kv[i + 1].
        for (int i = 0; i < kv.length; i += 2) body.add((String) kv[i], new Gson().toJsonTree(kv[i + 1]));
        return JsonParser.parseString(call("POST", path, body.toString()));
    }

    /** A route of three points this user recorded, 2.6 km in 1:02:05, level 3, saved as StartRouteFragment saves one; its id. */
    static String recordedRoute(String userId, String name) {
        // Thirty copies of the sentence make the description long enough to be cut with a Ver más
        // link.
        String description = String.join(" ", Collections.nCopies(30, "Por el paseo marítimo hasta el puerto."));
        // The JSON is written with single quotes, which are turned into double quotes below; the
        // name is pasted in raw, so it must not hold a quote character.
        String route = "{'nombre':'" + name + "','descripcion':'" + description + "','distancia':'2600','desnivel':'75','iddeporte':'1','nivel':'3','ruta':["
                + "{'latitud':39.5696,'longitud':2.6502},{'latitud':39.579,'longitud':2.644},{'latitud':39.59,'longitud':2.638}]}";
        // tiempo 3725 s is 1 h 2 min 5 s, shown as 01:02:05. The speeds 23.8 and 41.2 show as 23
        // and 41 km/h, and distancia 2600 shows as 2.6 Km.
        String stats = "{'tiempo':'3725','desnivel':'75','velocidad_media':'23.8','velocidad_maxima':'41.2'}";
        // The route and its stats travel as JSON strings inside the request, marked public, and
        // the new id is read from id_ruta in the answer.
        return post("routes/createRoute.php", "user", userId, "route", route.replace('\'', '"'), "route_stats", stats.replace('\'', '"'), "isPublic", "true")
                .getAsJsonObject().get("id_ruta").getAsString();
    }

    static JsonObject route(String id) {
        // Returns the first routes row with this id, and get throws if there is none. Callers keep
        // this object and read it again after later requests, expecting to see their changes.
        return server.rows("routes").stream().filter(r -> r.get("id").getAsString().equals(id)).findFirst().get();
    }

    static <F extends Fragment> F shown(FragmentActivity screen, Class<F> type) {
        // The one-element holder serves the lambda. Each check rescans the activity's fragments
        // and keeps the last one of the type whose view exists, so a fragment that is added but
        // has no view yet is not returned.
        Object[] found = new Object[1];
        idleUntil(type.getSimpleName(), () -> {
            for (Fragment f : screen.getSupportFragmentManager().getFragments())
                if (type.isInstance(f) && f.getView() != null) found[0] = f;
            return found[0] != null;
        });
        return type.cast(found[0]);
    }

    /** A tap on a button of the dialog shown last (framework or appcompat AlertDialog). */
    static void press(int which) {
        // Framework and appcompat AlertDialog are separate classes, so the button is looked up on
        // whichever one was shown last; any other dialog fails the cast.
        Dialog d = ShadowDialog.getLatestDialog();
        (d instanceof AlertDialog ? ((AlertDialog) d).getButton(which) : ((androidx.appcompat.app.AlertDialog) d).getButton(which)).performClick();
    }

    static MaterialDialog materialDialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void ownRouteFromAStatsRow() throws Exception {
        NewUser me = signedIn("ana@example.com", "Ana");
        String id = recordedRoute(me.getId(), "Vuelta al puerto");
        String bikeId = post("maintenance/addBikeWithImage.php", "idusuario", me.getId(), "marca", "Orbea", "modelo", "Orca").getAsJsonObject().get("id").getAsString();
        signedIn("ana@example.com", "Ana");
        // Counts refresh_stadistics broadcasts so the deletion can be shown to send exactly one.
        int[] refreshes = new int[1];
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                refreshes[0]++;
            }
        }, new IntentFilter("refresh_stadistics"));

        // With optionSelected 1, the first row opens this route, as the wait for its name
        // confirms.
        StadisticsDetailActivity stats = launch(StadisticsDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), StadisticsDetailActivity.class).putExtra("optionSelected", 1));
        RecyclerView rows = stats.findViewById(R.id.rv_values);
        idleUntil("my stats rows", () -> rows.getChildCount() > 0);
        rows.getChildAt(0).performClick();
        View v = shown(stats, RouteFragment.class).getView();
        idleUntil("the route", () -> "Vuelta al puerto".equals(text(v, R.id.tv_name)));
        assertEquals("2.6 Km", text(v, R.id.tv_distance));
        assertEquals("75 m", text(v, R.id.tv_desnivel));
        assertEquals("01:02:05", text(v, R.id.tv_time));
        assertEquals("23 km/h", text(v, R.id.tv_av_speed));
        TextView description = v.findViewById(R.id.tv_description);
        // The cut description ends with Ver más; calling its first clickable span expands it until
        // it ends with Ver menos.
        idleUntil("view more", () -> description.getText().toString().endsWith("Ver más"));
        ((Spanned) description.getText()).getSpans(0, description.length(), ClickableSpan.class)[0].onClick(description);
        idleUntil("view less", () -> description.getText().toString().endsWith("Ver menos"));

        v.findViewById(R.id.fav_iv).performClick();
        idleUntil("the favourite", () -> server.rows("favorites").size() == 1);
        // Favourites are stored as ruta: followed by the route id.
        assertEquals("ruta:" + id, server.rows("favorites").get(0).get("item").getAsString());

        // a bike from the picker keeps the route's level
        JsonObject row = route(id);
        // The picker's first item is the only bike. Choosing it sets idmantenimiento while nivel
        // stays 3.
        v.findViewById(R.id.fl_bike).performClick();
        shadowOf(((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
        idleUntil("the bike", () -> bikeId.equals(row.get("idmantenimiento").getAsString()));
        assertEquals("Orbea Orca", text(v, R.id.tv_ibp));
        assertEquals("3", row.get("nivel").getAsString());

        // the owner's edit: name, public (it starts as the route is), score, a photo from the gallery
        v.findViewById(R.id.edit_tv).performClick();
        MaterialDialog edit = materialDialog();
        ((EditText) edit.getCustomView().findViewById(R.id.et_title)).setText("Vuelta al faro");
        CheckBox isPublic = edit.getCustomView().findViewById(R.id.cb_is_public);
        // The box starts checked because recordedRoute saved the route as public.
        assertTrue(isPublic.isChecked());
        isPublic.setChecked(false);
        // The third score view stores nivel 4.
        edit.getCustomView().findViewById(R.id.iv_score_3).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // READ_EXTERNAL_STORAGE is granted first. The photo dialog's negative button takes the
        // gallery path, whose result is a file Uri handed to the activity's pending request.
        edit.getCustomView().findViewById(R.id.bt_add_photo).performClick();
        materialDialog().getActionButton(DialogAction.NEGATIVE).performClick();
        File photo = new File(stats.getCacheDir(), "faro.jpg");
        // A few bytes are written so the file exists when its Uri is returned.
        Files.write(photo.toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
        shadowOf(stats).receiveResult(shadowOf(stats).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        edit.getActionButton(DialogAction.POSITIVE).performClick();
        idleUntil("the edit", () -> "Vuelta al faro".equals(text(v, R.id.tv_name)));
        assertEquals("Vuelta al faro", row.get("nombre").getAsString());
        assertEquals("0", row.get("publico").getAsString());
        assertEquals("4", row.get("nivel").getAsString());
        assertEquals(1, row.getAsJsonArray("fotos").size());
        // The edit keeps the bike chosen earlier.
        assertEquals(bikeId, row.get("idmantenimiento").getAsString());

        v.findViewById(R.id.track_iv).performClick();
        // The track button opens the route's gpx file under the server's base URL.
        assertEquals(server.baseUrl() + "tracks/" + id + ".gpx", nextStarted().getDataString());

        v.findViewById(R.id.share_iv).performClick();
        // Positive in the share dialog starts PublishActivity; RouteMapTest uses negative to share
        // through another app.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(PublishActivity.class.getName(), awaitNextStarted().getComponent().getClassName());

        v.findViewById(R.id.bt_map).performClick();
        shown(stats, RouteMapFragment.class);

        // A confirmed deletion marks the row eliminado 1 rather than removing it and sends one
        // refresh broadcast.
        v.findViewById(R.id.delete_tv).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        idleUntil("the stats refresh", () -> refreshes[0] == 1);
        assertEquals("1", row.get("eliminado").getAsString());
    }
}
