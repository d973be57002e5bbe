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
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.quamefen.quamefen.AppTest;
import com.quamefen.quamefen.Domain.NewUser;
import com.quamefen.quamefen.Presentation.ui.news.PublishActivity;
import com.quamefen.quamefen.Presentation.ui.profile.StadisticsDetailActivity;
import com.quamefen.quamefen.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Job 25: a route's detail (RouteFragment), opened from a row of my stats. */
public class RouteDetailTest extends AppTest {

    /** A route this user recorded, sent as StartRouteFragment's save sends it; returns its id. */
    static String recordedRoute(String userId, String name) {
        JsonArray track = new JsonArray();
        for (double[] p : new double[][]{{39.5696, 2.6502, 20}, {39.5790, 2.6440, 60}, {39.5900, 2.6380, 95}}) {
            JsonObject point = new JsonObject();
            point.addProperty("latitud", p[0]);
            point.addProperty("longitud", p[1]);
            point.addProperty("altitud", p[2]);
            track.add(point);
        }
        JsonObject route = new JsonObject();
        route.addProperty("nombre", name);
        route.addProperty("descripcion", String.join(" ", java.util.Collections.nCopies(30, "Por el paseo marítimo hasta el puerto.")));
        route.addProperty("distancia", "2600");
        route.addProperty("desnivel", "75");
        route.addProperty("iddeporte", "1");
        route.add("ruta", track);
        JsonObject stats = new JsonObject();
        stats.addProperty("tiempo", "3725");
        stats.addProperty("desnivel", "75");
        stats.addProperty("velocidad_media", "23.8");
        stats.addProperty("velocidad_maxima", "41.2");
        JsonObject body = new JsonObject();
        body.addProperty("user", userId);
        body.addProperty("route", route.toString());
        body.addProperty("route_stats", stats.toString());
        body.addProperty("isPublic", "true");
        return new com.google.gson.Gson().fromJson(call("POST", "routes/createRoute.php", body.toString()), JsonObject.class).get("id_ruta").getAsString();
    }

    static <F extends Fragment> F shown(FragmentActivity screen, Class<F> type) {
        Object[] found = new Object[1];
        idleUntil(type.getSimpleName(), () -> {
            for (Fragment f : screen.getSupportFragmentManager().getFragments())
                if (type.isInstance(f) && f.getView() != null) found[0] = f;
            return found[0] != null;
        });
        return type.cast(found[0]);
    }

    @Test
    public void ownRouteFromAStatsRow() throws Exception {
        NewUser me = signedIn("ana@example.com", "Ana");
        String id = recordedRoute(me.getId(), "Vuelta al puerto");
        JsonObject bike = new JsonObject();
        bike.addProperty("idusuario", me.getId());
        bike.addProperty("marca", "Orbea");
        bike.addProperty("modelo", "Orca");
        String bikeId = new com.google.gson.Gson().fromJson(call("POST", "maintenance/addBikeWithImage.php", bike.toString()), JsonObject.class).get("id").getAsString();
        signedIn("ana@example.com", "Ana");
        int[] refreshes = new int[1];
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                refreshes[0]++;
            }
        }, new IntentFilter("refresh_stadistics"));

        StadisticsDetailActivity stats = launch(StadisticsDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), StadisticsDetailActivity.class).putExtra("optionSelected", 1));
        RecyclerView rows = stats.findViewById(R.id.rv_values);
        idleUntil("my stats rows", () -> rows.getChildCount() > 0);
        rows.getChildAt(0).performClick();
        RouteFragment detail = shown(stats, RouteFragment.class);
        View v = detail.getView();
        idleUntil("the route", () -> "Vuelta al puerto".equals(text(v, R.id.tv_name)));
        assertEquals("2.6 Km", text(v, R.id.tv_distance));
        assertEquals("75 m", text(v, R.id.tv_desnivel));
        assertEquals("01:02:05", text(v, R.id.tv_time));
        assertEquals("23 km/h", text(v, R.id.tv_av_speed));
        assertEquals(View.VISIBLE, v.findViewById(R.id.edit_tv).getVisibility());
        TextView description = v.findViewById(R.id.tv_description);
        idleUntil("view more", () -> description.getText().toString().endsWith("Ver más"));
        ((Spanned) description.getText()).getSpans(0, description.length(), ClickableSpan.class)[0].onClick(description);
        idleUntil("view less", () -> description.getText().toString().endsWith("Ver menos"));

        // favourite
        v.findViewById(R.id.fav_iv).performClick();
        idleUntil("the favourite", () -> server.rows("favorites").size() == 1);
        assertEquals("ruta:" + id, server.rows("favorites").get(0).get("item").getAsString());

        // the owner's edit: name, description, public, score
        v.findViewById(R.id.edit_tv).performClick();
        MaterialDialog edit = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) edit.getCustomView().findViewById(R.id.et_title)).setText("Vuelta al faro");
        ((CheckBox) edit.getCustomView().findViewById(R.id.cb_is_public)).setChecked(false);
        edit.getCustomView().findViewById(R.id.iv_score_3).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        edit.getCustomView().findViewById(R.id.bt_add_photo).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();
        File photo = new File(stats.getCacheDir(), "faro.jpg");
        Files.write(photo.toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
        shadowOf(stats).receiveResult(shadowOf(stats).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        edit.getActionButton(DialogAction.POSITIVE).performClick();
        JsonObject row = server.rows("routes").stream().filter(r -> r.get("id").getAsString().equals(id)).findFirst().get();
        idleUntil("the edit", () -> "Vuelta al faro".equals(text(v, R.id.tv_name)));
        assertEquals("Vuelta al faro", row.get("nombre").getAsString());
        assertEquals("0", row.get("publico").getAsString());
        assertEquals("4", row.get("nivel").getAsString());
        assertEquals(1, row.getAsJsonArray("fotos").size());

        // bike assignment
        v.findViewById(R.id.fl_bike).performClick();
        androidx.appcompat.app.AlertDialog bikes = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(bikes.getListView()).performItemClick(0);
        idleUntil("the bike", () -> bikeId.equals(row.get("idmantenimiento").getAsString()));
        assertEquals("Orbea Orca", text(v, R.id.tv_ibp));

        // the track link
        v.findViewById(R.id.track_iv).performClick();
        assertEquals(server.baseUrl() + "tracks/" + id + ".gpx", nextStarted().getDataString());

        // share: publish on my wall
        v.findViewById(R.id.share_iv).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        Intent publish = awaitNextStarted();
        assertEquals(PublishActivity.class.getName(), publish.getComponent().getClassName());

        // the map
        v.findViewById(R.id.bt_map).performClick();
        shown(stats, RouteMapFragment.class);

        // delete
        v.findViewById(R.id.delete_tv).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        idleUntil("the deletion", () -> refreshes[0] == 1);
        assertEquals("1", row.get("eliminado").getAsString());
    }

    /** A tap on a button of the dialog shown last (framework or appcompat AlertDialog). */
    static void press(int which) {
        Dialog d = ShadowDialog.getLatestDialog();
        (d instanceof AlertDialog ? ((AlertDialog) d).getButton(which) : ((androidx.appcompat.app.AlertDialog) d).getButton(which)).performClick();
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }
}
