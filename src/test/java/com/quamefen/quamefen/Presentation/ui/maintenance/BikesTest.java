/*
 * Drives the bike maintenance screens inside MainActivity under Robolectric and checks each change
 * against the rows of the server's bikes table, whose "piezas" array holds a bike's components.
 * The first test adds a bike through the form's checks, pickers, activity tags and a gallery
 * photo, then reads, edits and swipe-deletes it. The second adds, views, edits and deletes a
 * component. The third covers cancelling a delete, tapping a row, leaving a screen before the
 * server answers, and the lists that stay empty without stored config. Shared helpers wait for the
 * fragment in host_fragment (top), answer the dialogs that open when a field gains focus (pick,
 * date) and fake a finger swipe (swipeLeft); drawer navigation and rows come from ProfileTest.
 */
package com.quamefen.quamefen.Presentation.ui.maintenance;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.quamefen.quamefen.AppTest;
import com.quamefen.quamefen.Domain.NewUser;
import com.quamefen.quamefen.Presentation.ui.MainActivity;
import com.quamefen.quamefen.Presentation.ui.home.NewsFeedTest;
import com.quamefen.quamefen.Presentation.ui.profile.ProfileTest;
import com.quamefen.quamefen.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

public class BikesTest extends AppTest {

    /**
     * The one-element array lets the lambda keep the last fragment it looked up, so the value that
     * passed the wait is the one returned.
     */
    static <F extends Fragment> F top(MainActivity a, Class<F> type) {
        Fragment[] f = new Fragment[1];
        // isInstance is false for null, so the wait goes on while the host holds no fragment or a
        // fragment of another type.
        idleUntil(type.getSimpleName(), () -> type.isInstance(f[0] = a.getSupportFragmentManager().findFragmentById(R.id.host_fragment)));
        return type.cast(f[0]);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Returns null when no AlertDialog from android.app has been shown; dialogs from appcompat are
     * not seen here.
     */
    static String alert() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null ? null : shadowOf(d).getMessage().toString();
    }

    /** A tap on a field that opens a list: picks the entry at that position. */
    static void pick(View root, int field, int position) {
        root.findViewById(field).requestFocus();
        // Focusing the field is what opens the list, so the latest dialog is that list; the
        // position is passed as both position and row id.
        androidx.appcompat.app.AlertDialog d = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        d.getListView().performItemClick(null, position, position);
    }

    static void date(View root, int field, int year, int month, int day) {
        root.findViewById(field).requestFocus();
        // Months are zero-based in DatePickerDialog: date(..., 2020, 2, 15) picks 15 March, stored
        // later as 2020-03-15.
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        d.updateDate(year, month, day);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work the OK click posted, so the field shows the date when the caller
        // goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finger swiping the row left across the list, then the time its animation takes. */
    static void swipeLeft(RecyclerView rv, View row) {
        long t = SystemClock.uptimeMillis();
        // The gesture runs along the row's vertical centre, so it hits that row whatever its
        // position in the list.
        float y = row.getTop() + row.getHeight() / 2f, w = rv.getWidth();
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w - 5, y, 0));
        // Ten moves 20 ms apart, each a tenth of the width further left; with a width of 1000 the
        // x goes 895, 795 and so on down to -5.
        for (int i = 1; i <= 10; i++) rv.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, w - 5 - i * w / 10, y, 0));
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, 0, y, 0));
        // Two seconds of looper time let the swipe animation finish, after which the delete
        // confirmation is showing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** The drawer's bikes, the only bike, and its components tab. */
    static View components(MainActivity main) {
        // The caller's user must have exactly one bike, because the wait below expects a single
        // row and opens it.
        RecyclerView bikes = ProfileTest.fromDrawer(main, R.string.misBicicletas, MaintenanceFragment.class).getView().findViewById(R.id.values_rv);
        idleUntil("my bike listed", () -> bikes.getAdapter() != null && bikes.getAdapter().getItemCount() == 1);
        ProfileTest.row(bikes, 0).performClick();
        View details = top(main, BikeFragment.class).getView();
        // Switching to the components tab makes values_rv in the returned view the component list.
        details.findViewById(R.id.components_tv).performClick();
        return details;
    }

    static JsonObject bike(NewUser me) {
        // Null once the user's bike is gone from the server, which is how deletion is checked.
        return server.rows("bikes").stream().filter(b -> b.get("idusuario").getAsString().equals(me.getId())).findFirst().orElse(null);
    }

    @Test
    public void addViewEditAndDeleteABike() throws Exception {
        NewUser me = signedIn("bikes@test.es", "Bikes");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
        MaintenanceFragment list = ProfileTest.fromDrawer(main, R.string.misBicicletas, MaintenanceFragment.class);
        list.getView().findViewById(R.id.create_iv).performClick();
        View form = top(main, AddBikeFragment.class).getView();
        // Each round fills one more required field, so the messages come in this order: type,
        // brand, model.
        String[] missing = {"Selecciona un tipo de bici", "Introduce la marca", "Introduce el modelo"};
        for (int i = 0; i < 3; i++) {
            if (i == 1) pick(form, R.id.input_tipo, 1);
            if (i == 2) ((EditText) form.findViewById(R.id.input_marca)).setText("Orbea");
            form.findViewById(R.id.save_tv).performClick();
            assertEquals(missing[i], alert());
        }
        // No bike row exists, so none of the rejected saves reached the server.
        assertEquals("nothing sent", 0, server.rows("bikes").size());
        assertEquals("the type's revision kms", "1500", text(form, R.id.input_kms_revision));
        ((EditText) form.findViewById(R.id.input_modelo)).setText("Oiz");
        pick(form, R.id.input_material, 1);
        form.findViewById(R.id.switch_nueva).performClick();
        // Switching the bike to new fills the purchase date with today in dd-MM-yyyy before the
        // picker changes it.
        assertEquals(new SimpleDateFormat("dd-MM-yyyy").format(new Date()), text(form, R.id.input_fecha_compra));
        date(form, R.id.input_fecha_compra, 2020, 2, 15);
        // Month 0 is January, so this is stored as 2021-01-10.
        date(form, R.id.input_fecha_revision, 2021, 0, 10);
        ((EditText) form.findViewById(R.id.input_kms_iniciales)).setText("1.500");
        ViewGroup offered = form.findViewById(R.id.garmin_tags_view);
        // Children 0 and 2 of the offered tags are stored, in that order, as the activities array
        // ["Carretera","Gravel"].
        offered.getChildAt(0).performClick();
        offered.getChildAt(2).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        form.findViewById(R.id.bike_cv).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();
        Intent gallery = shadowOf(main).getNextStartedActivityForResult().intent;
        File photo = new File(main.getCacheDir(), "bici.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // An 8x8 PNG is written to the cache so the upload has a known byte length to compare.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(main).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        form.findViewById(R.id.save_tv).performClick();

        RecyclerView rv = top(main, MaintenanceFragment.class).getView().findViewById(R.id.values_rv);
        idleUntil("my bike listed", () -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == 1);
        JsonObject b = bike(me);
        for (String[] kv : new String[][]{{"objeto", "Montaña"}, {"marca", "Orbea"}, {"modelo", "Oiz"}, {"material", "Carbono"}, {"fechacompra", "2020-03-15"},
                {"fecharevision", "2021-01-10"}, {"kmsiniciales", "1500"}, {"kmrevision", "1500"}, {"nueva", "1"}, {"actividades", "[\"Carretera\",\"Gravel\"]"}})
            assertEquals(kv[0], kv[1], b.get(kv[0]).toString().replaceAll("^\"|\"$", ""));
        String url = b.get("imagen").getAsString();
        // The upload is looked up by the last path segment of the stored image URL and must match
        // the photo's size.
        assertEquals(photo.length(), server.upload(url.substring(url.lastIndexOf('/') + 1)).length);
        View row = ProfileTest.row(rv, 0);
        assertTrue(text(row, R.id.title_tv).startsWith("Orbea Oiz\nKms: 0.0"));
        assertEquals(View.VISIBLE, row.findViewById(R.id.bike_cv).getVisibility());
        assertEquals("maintenance due", View.VISIBLE, row.findViewById(R.id.warning_iv).getVisibility());

        call("POST", "routes/createRoute.php", "{\"user\":\"" + me.getId() + "\",\"idmantenimiento\":\"" + b.get("id").getAsString()
                + "\",\"route\":{\"nombre\":\"Con la Orbea\",\"distancia\":\"1234500\",\"tiempo\":\"3600\"}}");
        // Reopening the list from the drawer reloads the bike, now with the route's distance.
        RecyclerView again = ProfileTest.fromDrawer(main, R.string.misBicicletas, MaintenanceFragment.class).getView().findViewById(R.id.values_rv);
        idleUntil("my bike listed", () -> again.getAdapter() != null && again.getAdapter().getItemCount() == 1);
        ProfileTest.row(again, 0).performClick();
        View details = top(main, BikeFragment.class).getView();
        assertEquals("Orbea", text(details, R.id.input_marca));
        assertEquals("1500", text(details, R.id.input_kms_iniciales));
        assertEquals("1234.5", text(details, R.id.input_kms_recorridos));
        details.findViewById(R.id.components_tv).performClick();
        assertEquals(View.VISIBLE, details.findViewById(R.id.values_rv).getVisibility());

        details.findViewById(R.id.options_iv).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.bottom_sheet_edit_bike).performClick();
        View edit = top(main, AddBikeFragment.class).getView();
        assertTrue("editable \"1\": kms unlocked", edit.findViewById(R.id.input_kms_iniciales).isEnabled());
        assertEquals("1234.5", text(edit, R.id.input_kms_recorridos));
        ((EditText) edit.findViewById(R.id.input_modelo)).setText("Oiz TR");
        edit.findViewById(R.id.save_tv).performClick();
        // The check reads the details view captured before editing, so it passes only once that
        // same screen shows the new model.
        idleUntil("the bike's screen updated", () -> main.getSupportFragmentManager().findFragmentById(R.id.host_fragment) instanceof BikeFragment && text(details, R.id.input_modelo).equals("Oiz TR"));
        assertEquals("1234.5", text(details, R.id.input_kms_recorridos));
        assertEquals("Oiz TR", bike(me).get("modelo").getAsString());

        main.onBackPressed();
        top(main, MaintenanceFragment.class);
        assertTrue(text(ProfileTest.row(again, 0), R.id.title_tv).startsWith("Orbea Oiz TR\nKms: 1234.5"));
        // The row is fetched again after going back, since the list was rebuilt with the edited
        // title.
        swipeLeft(again, ProfileTest.row(again, 0));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Both the server row and the list row have to be gone.
        idleUntil("my bike deleted", () -> bike(me) == null && again.getAdapter().getItemCount() == 0);
    }

    @Test
    public void addViewEditAndDeleteComponents() {
        NewUser me = signedIn("parts@test.es", "Parts");
        // The bike is created directly on the server, so components() finds exactly one.
        call("POST", "maintenance/addBikeWithImage.php", "{\"idusuario\":\"" + me.getId() + "\",\"objeto\":\"Carretera\",\"marca\":\"Trek\",\"modelo\":\"Emonda\",\"kmrecorridos\":\"0\"}");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
        View details = components(main);
        RecyclerView parts = details.findViewById(R.id.values_rv);
        details.findViewById(R.id.options_iv).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.bottom_sheet_add_component).performClick();
        View form = top(main, AddComponentFragment.class).getView();
        form.findViewById(R.id.save_tv).performClick();
        // A component without a name is rejected before anything is sent.
        assertEquals(main.getString(R.string.anadeNombre), alert());
        ((EditText) form.findViewById(R.id.input_name)).setText("Cadena");
        ((EditText) form.findViewById(R.id.input_marca)).setText("Shimano");
        ((EditText) form.findViewById(R.id.input_kms_recorridos)).setText("1.250");
        // Entry 2 of the material list is stored as "Acero"; month 4 below is May, stored as
        // 2022-05-01.
        pick(form, R.id.input_material, 2);
        date(form, R.id.input_fecha_compra, 2022, 4, 1);
        ProfileTest.idleFor(200);
        // After a short idle the bike still has no components, so filling the fields alone sends
        // nothing.
        assertEquals("nothing sent", 0, bike(me).getAsJsonArray("piezas").size());
        form.findViewById(R.id.save_tv).performClick();
        idleUntil("the component shown on the bike", () -> parts.getAdapter().getItemCount() == 1);
        JsonObject part = bike(me).getAsJsonArray("piezas").get(0).getAsJsonObject();
        for (String[] kv : new String[][]{{"nombre", "Cadena"}, {"marca", "Shimano"}, {"kmrecorridos", "1250"}, {"material", "Acero"}, {"fechacompra", "2022-05-01"}})
            assertEquals(kv[0], kv[1], part.get(kv[0]).getAsString());
        assertTrue(text(ProfileTest.row(parts, 0), R.id.title_tv).startsWith("Cadena Shimano"));

        main.onBackPressed();
        top(main, BikeFragment.class);
        ProfileTest.row(parts, 0).performClick();
        View shown = top(main, AddComponentFragment.class).getView();
        assertEquals("Cadena", text(shown, R.id.input_name));
        // A component opened from its row is read-only until the edit icon is tapped.
        assertFalse(shown.findViewById(R.id.input_marca).isEnabled());
        shown.findViewById(R.id.edit_iv).performClick();
        ((EditText) shown.findViewById(R.id.input_marca)).setText("SRAM");
        shown.findViewById(R.id.save_tv).performClick();
        idleUntil("the component edited", () -> text(ProfileTest.row(parts, 0), R.id.title_tv).startsWith("Cadena SRAM"));
        assertEquals("SRAM", bike(me).getAsJsonArray("piezas").get(0).getAsJsonObject().get("marca").getAsString());

        main.onBackPressed();
        top(main, BikeFragment.class);
        swipeLeft(parts, ProfileTest.row(parts, 0));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Both the server's components array and the list must be empty.
        idleUntil("the component deleted", () -> bike(me).getAsJsonArray("piezas").size() == 0 && parts.getAdapter().getItemCount() == 0);
    }

    @Test
    public void leavingBeforeTheAnswerAndListsWithoutConfig() {
        NewUser me = signedIn("late@test.es", "Late");
        String id = new Gson().fromJson(call("POST", "maintenance/addBikeWithImage.php", "{\"idusuario\":\"" + me.getId()
                + "\",\"objeto\":\"Carretera\",\"marca\":\"Trek\",\"modelo\":\"Emonda\",\"kmrecorridos\":\"0\"}"), JsonObject.class).get("id").getAsString();
        call("POST", "maintenance/addBikeComponent.php", "{\"idusuario\":\"" + me.getId() + "\",\"idmantenimiento\":\"" + id + "\",\"nombre\":\"Cadena\"}");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
        View details = components(main);
        RecyclerView parts = details.findViewById(R.id.values_rv);
        // No keeps the component, and a tap on its row opens it
        swipeLeft(parts, ProfileTest.row(parts, 0));
        // The negative button cancels the delete, so the component stays and the same row can be
        // tapped.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        View row = ProfileTest.row(parts, 0);
        long t = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            parts.dispatchTouchEvent(MotionEvent.obtain(t, t + 50 * action, action, row.getLeft() + row.getWidth() / 2f, row.getTop() + row.getHeight() / 2f, 0));
        top(main, AddComponentFragment.class);
        main.onBackPressed();
        top(main, BikeFragment.class);
        // Yes, and the bike's screen left before the answer comes
        swipeLeft(parts, ProfileTest.row(parts, 0));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Posted to the main looper, the back press runs on the next idle, leaving the bike's
        // screen before the delete's answer is handled; settle then lets that answer arrive.
        new Handler(Looper.getMainLooper()).post(main::onBackPressed);
        NewsFeedTest.settle();
        // The delete still reaches the server even though its screen is gone.
        assertEquals(0, bike(me).getAsJsonArray("piezas").size());

        // a new bike saved, and its form left before the answer comes
        top(main, MaintenanceFragment.class).getView().findViewById(R.id.create_iv).performClick();
        View form = top(main, AddBikeFragment.class).getView();
        pick(form, R.id.input_tipo, 1);
        ((EditText) form.findViewById(R.id.input_marca)).setText("Orbea");
        ((EditText) form.findViewById(R.id.input_modelo)).setText("Oiz");
        // Saving and at once going back leaves the form before the answer; the server still stores
        // the second bike.
        form.findViewById(R.id.save_tv).performClick();
        main.onBackPressed();
        NewsFeedTest.settle();
        assertEquals(2, server.rows("bikes").size());
        top(main, MaintenanceFragment.class);

        // with no stored config the type and material lists are empty
        PreferenceManager.getDefaultSharedPreferences(main).edit().remove("clonConfig").commit();
        top(main, MaintenanceFragment.class).getView().findViewById(R.id.create_iv).performClick();
        View empty = top(main, AddBikeFragment.class).getView();
        for (int field : new int[]{R.id.input_tipo, R.id.input_material}) {
            empty.findViewById(field).requestFocus();
            // Each field, once focused, opens a list with no entries.
            assertEquals(0, ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCount());
        }
        main.onBackPressed();
        ProfileTest.row(top(main, MaintenanceFragment.class).getView().findViewById(R.id.values_rv), 0).performClick();
        top(main, BikeFragment.class).getView().findViewById(R.id.options_iv).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.bottom_sheet_add_component).performClick();
        top(main, AddComponentFragment.class).getView().findViewById(R.id.input_material).requestFocus();
        // The component form's material list is empty in the same way.
        assertEquals(0, ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCount());
    }
}
