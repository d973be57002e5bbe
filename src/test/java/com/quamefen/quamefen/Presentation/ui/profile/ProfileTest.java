/*
 * Robolectric tests of the profile screens reached from the drawer: a paged wall of one's own
 * posts, stats by sport with their route lists, editable personal data with pickers and privacy,
 * and the password, photo and logout actions. Each test signs a user in and seeds server rows
 * through call, then opens activities with open, which records every controller so closeScreens
 * can end them after the test. Navigation goes through fromDrawer, and each check reads the views
 * and the server's users, news, likes or routes rows. Delayed results are awaited with idleUntil
 * conditions, which row and idleFor build on.
 */
package com.quamefen.quamefen.Presentation.ui.profile;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonObject;
import com.quamefen.quamefen.AppTest;
import com.quamefen.quamefen.Data.LocationsService;
import com.quamefen.quamefen.Data.UserService;
import com.quamefen.quamefen.Domain.New;
import com.quamefen.quamefen.Domain.NewUser;
import com.quamefen.quamefen.Presentation.ui.DrawerItem;
import com.quamefen.quamefen.Presentation.ui.MainActivity;
import com.quamefen.quamefen.Presentation.ui.home.HomeFragment;
import com.quamefen.quamefen.Presentation.ui.login.LoginActivity;
import com.quamefen.quamefen.Presentation.ui.news.NewDetailActivity;
import com.quamefen.quamefen.Presentation.ui.route.RouteFragment;
import com.quamefen.quamefen.R;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

public class ProfileTest extends AppTest {

    /**
     * JUnit creates a new instance for each test, so this list only holds the controllers of the
     * running test.
     */
    private final List<ActivityController<? extends AppCompatActivity>> opened = new ArrayList<>();

    <A extends AppCompatActivity> ActivityController<A> open(Class<A> type, Intent intent) {
        // setup takes the activity through create, start and resume, so the returned controller is
        // already resumed.
        ActivityController<A> c = Robolectric.buildActivity(type, intent).setup();
        opened.add(c);
        return c;
    }

    /** The system ends the screens a test leaves open, and their receivers with them. */
    @After
    public void closeScreens() {
        // The state is read once, before any step, so a resumed activity gets pause, stop and
        // destroy in that order. One left stopped by a test is in CREATED and only gets destroy,
        // and a destroyed one passes no check at all.
        for (ActivityController<? extends AppCompatActivity> c : opened) {
            Lifecycle.State state = c.get().getLifecycle().getCurrentState();
            if (state.isAtLeast(Lifecycle.State.RESUMED)) c.pause();
            if (state.isAtLeast(Lifecycle.State.STARTED)) c.stop();
            if (state.isAtLeast(Lifecycle.State.CREATED)) c.destroy();
        }
    }

    /** Taps a drawer entry by its name and waits for its screen. */
    public static <F extends Fragment> F fromDrawer(MainActivity a, int name, Class<F> type) {
        // Every entry whose name equals the string is clicked, not just the first.
        ListView list = a.findViewById(R.id.list_slidermenu);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((DrawerItem) list.getAdapter().getItem(i)).getItemName().equals(a.getString(name)))
                list.getAdapter().getView(i, null, list).performClick();
        // A lambda can only capture effectively final locals, so a one-element array lets it keep
        // the fragment it found. The wait ends as soon as host_fragment holds the requested type.
        Fragment[] f = new Fragment[1];
        idleUntil("the drawer's screen", () -> type.isInstance(f[0] = a.getSupportFragmentManager().findFragmentById(R.id.host_fragment)));
        return type.cast(f[0]);
    }

    public static View row(RecyclerView rv, int position) {
        // Scrolling only requests layout, so the holder for the position is waited for before its
        // view is read.
        rv.scrollToPosition(position);
        idleUntil("row " + position, () -> rv.findViewHolderForAdapterPosition(position) != null);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Waits wall-clock time rather than a condition; it is used to show that nothing more happens
     * in that time, as with 300 ms at the end of the wall.
     */
    public static void idleFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        idleUntil("a while", () -> System.currentTimeMillis() > end);
    }

    static String myRoute(NewUser me, String name) {
        // Creates a route for the user with sport id 1 and fixed distance, time and climb. The
        // name goes into the JSON unescaped, so it must not contain quotes. Returns whatever call
        // returns.
        return call("POST", "routes/createRoute.php", "{\"user\":\"" + me.getId() + "\",\"route\":{\"nombre\":\"" + name + "\",\"iddeporte\":\"1\",\"distancia\":\"12000\",\"tiempo\":\"3600\",\"desnivel\":\"150\"}}");
    }

    @Test
    public void wallPagesAndActsOnMyPosts() {
        NewUser me = signedIn("wall@test.es", "Wall");
        // 23 posts give three pages of 10, 10 and 3; the last one posted ("post 23") is expected
        // at the top of the wall.
        for (int i = 1; i <= 23; i++) call("POST", "news/publishNew.php", "{\"idUser\":\"" + me.getId() + "\",\"comentario\":\"post " + i + "\"}");
        MainActivity main = open(MainActivity.class, new Intent()).get();
        RecyclerView rv = fromDrawer(main, R.string.mi_perfil, NewProfileFragment.class).getView().findViewById(R.id.rv_values);
        // The first page shows 10 rows, and reaching row 9 loads the next page, giving 20.
        // Reaching row 19 loads the last 3, giving 23.
        idleUntil("my first page", () -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == 10);
        row(rv, 9);
        idleUntil("my second page", () -> rv.getAdapter().getItemCount() == 20);
        row(rv, 19);
        idleUntil("my last page", () -> rv.getAdapter().getItemCount() == 23);
        row(rv, 22);
        // Reaching row 22 at the end must not load anything more, so after 300 ms the count is
        // still 23.
        idleFor(300);
        assertEquals("the end of the wall keeps it", 23, rv.getAdapter().getItemCount());

        row(rv, 0).findViewById(R.id.likes_ll).performClick();
        // A like is stored in the likes table with accion "1" for this user.
        idleUntil("my like stored", () -> server.rows("likes").stream().anyMatch(l -> l.get("idusuario").getAsString().equals(me.getId()) && l.get("accion").getAsString().equals("1")));
        row(rv, 0).performClick();
        Intent open = nextStarted();
        assertEquals(NewDetailActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("post 23", ((New) open.getSerializableExtra("new")).getDescripcion());

        // On one's own post this button removes it after confirmation. The server then holds 22
        // news rows, and the wall reloads from its first page of 10 with "post 22" at the top.
        row(rv, 0).findViewById(R.id.shares_iv).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil("the post removed from my wall", () -> server.rows("news").size() == 22 && rv.getAdapter().getItemCount() == 10);
        assertEquals("post 22", ((android.widget.TextView) row(rv, 0).findViewById(R.id.tv_description)).getText().toString());
    }

    @Test
    public void statsBySportOpenRoutesAndRefresh() {
        NewUser me = signedIn("stats@test.es", "Stats");
        myRoute(me, "Vuelta corta");
        myRoute(me, "Vuelta larga");
        ActivityController<MainActivity> mc = open(MainActivity.class, new Intent());
        View root = fromDrawer(mc.get(), R.string.mi_perfil, NewProfileFragment.class).getView();
        RecyclerView rv = root.findViewById(R.id.rv_values);
        // The view is hidden, but performClick still runs its listener regardless of visibility.
        assertEquals("hidden while showSportsOptions is false", View.GONE, root.findViewById(R.id.estadisticas_tv).getVisibility());
        root.findViewById(R.id.estadisticas_tv).performClick();
        // The list switches to a UserStadisticsAdapter with 3 rows, one per sport.
        idleUntil("my stats per sport", () -> rv.getAdapter() instanceof UserStadisticsAdapter && rv.getAdapter().getItemCount() == 3);
        row(rv, 0).performClick();
        Intent detail = nextStarted();
        // The first row opens the detail for option 1; both seeded routes use sport 1, so the
        // detail lists 2 routes.
        assertEquals(1, detail.getIntExtra("optionSelected", 0));

        fromDrawer(mc.get(), R.string.noticias, HomeFragment.class);  // the profile is gone, its receiver with it
        // The main activity is paused and stopped so that only the detail activity is resumed.
        mc.pause().stop();
        ActivityController<StadisticsDetailActivity> dc = open(StadisticsDetailActivity.class, detail);
        RecyclerView rows = dc.get().findViewById(R.id.rv_values);
        idleUntil("my cycling routes", () -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 2);
        row(rows, 0).performClick();
        idleUntil("the route", () -> dc.get().getSupportFragmentManager().findFragmentById(R.id.host_fragment) instanceof RouteFragment);
        View delete = dc.get().getSupportFragmentManager().findFragmentById(R.id.host_fragment).getView().findViewById(R.id.delete_tv);
        idleUntil("my route's delete", () -> delete.getVisibility() == View.VISIBLE);
        // Deleting my route from its detail asks for confirmation, and the list behind it then
        // drops to 1 row.
        delete.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil("the list refreshed", () -> rows.getAdapter().getItemCount() == 1);

        myRoute(me, "Otra vuelta");
        // commit writes the flag at once, so it is set before the resume below. On resume the list
        // reloads and picks up the route just created, giving 2 rows.
        PreferenceManager.getDefaultSharedPreferences(dc.get()).edit().putBoolean("routeEdited", true).commit();
        dc.pause().resume();
        idleUntil("the list reloaded", () -> rows.getAdapter().getItemCount() == 2);
    }

    static JsonObject serverUser(NewUser u) {
        // get() throws NoSuchElementException if no server user has this id.
        return server.rows("users").stream().filter(x -> x.get("id").getAsString().equals(u.getId())).findFirst().get();
    }

    static String latestAlert() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null while no alert has been shown yet.
        return d == null ? null : shadowOf(d).getMessage().toString();
    }

    /** Moves the focus onto a field and off again, as a tap on the next field does. */
    static void edit(EditText field, String text, View next) {
        // Focusing the field before setText is needed so that moving to next counts as leaving it,
        // which is when the edit is saved.
        field.requestFocus();
        field.setText(text);
        next.requestFocus();
    }

    @Test
    public void dataFieldsPickersLocationAndPrivacy() {
        NewUser me = signedIn("data@test.es", "Data");
        // The user is made private both on the server and in the locally stored copy, so the
        // switch starts checked.
        call("POST", "user/updatePublicProfile.php", "{\"idUser\":\"" + me.getId() + "\",\"privado\":true}");
        me.setPrivado("1");
        UserService.setNewUser(RuntimeEnvironment.getApplication(), me);
        ActivityController<MainActivity> mc = open(MainActivity.class, new Intent());
        View root = fromDrawer(mc.get(), R.string.mi_perfil, NewProfileFragment.class).getView();
        root.findViewById(R.id.datos_tv).performClick();
        Switch priv = root.findViewById(R.id.switch_private);
        idleFor(300);
        assertTrue(priv.isChecked());
        // After 300 ms no alert has appeared, so showing the saved state does not by itself send a
        // privacy change.
        assertNull("opening a private profile sends nothing", latestAlert());
        priv.performClick();
        // Toggling the switch sends privado "0" and shows the public-profile alert.
        idleUntil("my profile public", () -> serverUser(me).get("privado").getAsString().equals("0") && "Tu perfil ahora es público".equals(latestAlert()));

        EditText name = root.findViewById(R.id.input_name), surname = root.findViewById(R.id.input_surname);
        edit(name, "Datos", surname);
        idleUntil("my name saved", () -> serverUser(me).get("nombre").getAsString().equals("Datos"));
        root.findViewById(R.id.input_sport).requestFocus();
        // Focusing the sport field opens a list dialog; item 0 stores the ciclismo string.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idleUntil("my sport saved", () -> serverUser(me).get("deportefavorito").getAsString().equals(mc.get().getString(R.string.ciclismo)));
        root.findViewById(R.id.input_gender).requestFocus();
        // Item 1 of the gender list stores the mujer string.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idleUntil("my gender saved", () -> serverUser(me).get("genero").getAsString().equals(mc.get().getString(R.string.mujer)));
        root.findViewById(R.id.input_date).requestFocus();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The month index 1 is February because months count from zero. The server gets the date
        // as year-month-day ("…-02-03"), while the field shows day/month/year ("03/02/…").
        date.updateDate(1990, 1, 3);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil("my birth date saved", () -> serverUser(me).get("fechanac").getAsString().equals("1990-02-03"));
        assertEquals("03/02/1990", ((TextView) root.findViewById(R.id.input_date)).getText().toString());

        root.findViewById(R.id.input_location).requestFocus();
        // Focusing the location field starts the province selector, which the test then opens
        // itself from the captured intent.
        Intent pick = nextStarted();
        mc.pause().stop();
        ProvinceSelectorActivity places = open(ProvinceSelectorActivity.class, pick).get();
        RecyclerView levels = places.findViewById(R.id.rv_values);
        for (String level : new String[]{"España", "Illes Balears", "Mallorca", "Sóller"}) {
            idleUntil(level, () -> levels.getAdapter() != null && levels.getAdapter().getItemCount() > 0);
            View r = null;
            // Rows are scanned from the top until the name matches, and each tap shows the next
            // level down.
            for (int i = 0; r == null; i++) if (((TextView) row(levels, i).findViewById(R.id.tv_name)).getText().toString().equals(level)) r = row(levels, i);
            r.performClick();
        }
        // Confirming the last level closes the picker.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil("the picker closed", places::isFinishing);
        assertNotNull("the places are cached", LocationsService.getAllLocations(places));
        // The profile's activity is brought back so the chosen place is saved and shown.
        mc.restart().resume();
        idleUntil("my place saved", () -> serverUser(me).get("idmunicipio").getAsString().equals("702"));
        assertEquals("Sóller", ((TextView) root.findViewById(R.id.input_location)).getText().toString());
        edit((EditText) root.findViewById(R.id.input_description), "Me gusta rodar", name);
        idleUntil("my description saved", () -> serverUser(me).get("descripcion").getAsString().equals("Me gusta rodar"));
        // Editing the description afterwards must not reset the saved place id.
        assertEquals("later edits keep the place", "702", serverUser(me).get("idmunicipio").getAsString());
    }

    @Test
    public void passwordPhotoAndLogout() throws Exception {
        NewUser me = signedIn("pass@test.es", "Pass");
        MainActivity main = open(MainActivity.class, new Intent()).get();
        View root = fromDrawer(main, R.string.mi_perfil, NewProfileFragment.class).getView();
        root.findViewById(R.id.datos_tv).performClick();
        root.findViewById(R.id.tv_changePassword).performClick();
        // Three tries: a confirmation that does not match, a wrong current password, then a valid
        // change. The server password stays "secret" for the first two and becomes "nueva" only on
        // the third.
        String[][] tries = {{"secret", "nueva", "otra"}, {"mala", "nueva", "nueva"}, {"secret", "nueva", "nueva"}};
        // The mismatch message comes from the app's own strings, while the other two answers are
        // fixed texts.
        String[] answers = {main.getString(R.string.passwordsNotMatch), "La contraseña actual no es correcta", "Contraseña actualizada"};
        for (int i = 0; i < 3; i++) {
            ((EditText) root.findViewById(R.id.input_oldPassword)).setText(tries[i][0]);
            ((EditText) root.findViewById(R.id.input_newPassword)).setText(tries[i][1]);
            ((EditText) root.findViewById(R.id.input_confirmPassword)).setText(tries[i][2]);
            root.findViewById(R.id.tv_updatePassword).performClick();
            // The answer is copied to a local so the lambda captures an effectively final value.
            String answer = answers[i];
            idleUntil(answer, () -> answer.equals(latestAlert()));
            assertEquals(i < 2 ? "secret" : "nueva", serverUser(me).get("clave").getAsString());
        }

        // Read permission is granted up front so that choosing the gallery goes straight to the
        // picker intent.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        root.findViewById(R.id.user_iv).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();
        Intent gallery = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        File photo = new File(main.getCacheDir(), "yo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // An 8×8 PNG written to the cache stands in for the picked image.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(main).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        idleUntil("my photo uploaded", () -> !serverUser(me).get("imagen").getAsString().isEmpty());
        String url = serverUser(me).get("imagen").getAsString();
        // The uploaded file is looked up by the last segment of the stored URL, and its size must
        // equal the PNG's.
        assertEquals(photo.length(), server.upload(url.substring(url.lastIndexOf('/') + 1)).length);
        // The image view's tag holds the local path of the shown photo.
        assertEquals(photo.getPath(), root.findViewById(R.id.user_iv).getTag());
        edit((EditText) root.findViewById(R.id.input_surname), "Nuevo", root.findViewById(R.id.input_name));
        idleUntil("my surname saved", () -> serverUser(me).get("apellidos").getAsString().equals("Nuevo"));
        // Saving another field afterwards must keep the stored photo URL.
        assertEquals("later edits keep the photo", url, serverUser(me).get("imagen").getAsString());

        root.findViewById(R.id.logout_tv).performClick();
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        // Logging out opens the login screen and clears the locally stored user.
        assertNull(UserService.getNewUser(main));
    }
}
