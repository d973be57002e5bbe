/*
 * Robolectric tests that drive the point and event screens of MainActivity with taps, as a user
 * would, and check both what the views show and what rows the test server's tables hold
 * afterwards. The open helper reaches a point or event from the services menu, and each test
 * carries on from the PoiFragment view it returns. routeOpened and reserve wrap flows across
 * several screens that more than one test reuses. Answers that arrive later are awaited with
 * idleUntil conditions, and the server field shared through AppTest is read to confirm what the
 * app sent.
 */
package com.quamefen.quamefen.Presentation.ui.poi;

import static com.quamefen.quamefen.Presentation.ui.dashboard.ServicesTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.maps.GoogleMap;
import com.google.gson.JsonObject;
import com.quamefen.quamefen.AppTest;
import com.quamefen.quamefen.Data.UserService;
import com.quamefen.quamefen.Domain.Punto;
import com.quamefen.quamefen.Domain.Ruta;
import com.quamefen.quamefen.Presentation.ui.MainActivity;
import com.quamefen.quamefen.Presentation.ui.dashboard.DashboardFragment;
import com.quamefen.quamefen.Presentation.ui.dashboard.PassportFragment;
import com.quamefen.quamefen.Presentation.ui.dashboard.PlaceMapFragment;
import com.quamefen.quamefen.Presentation.ui.home.NewsFeedTest;
import com.quamefen.quamefen.Presentation.ui.route.RouteFragment;
import com.quamefen.quamefen.Presentation.ui.utilities.ImageGalleryDialogFragment;
import com.quamefen.quamefen.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** A point or an event, its photos, links, map and routes; comments; passport and reservation; a video. */
public class PoiTest extends AppTest {

    /** A signed-in phone showing an item of a leaf of the services menu. */
    static View open(String email, String leaf, String item) {
        // services is statically imported from ServicesTest and yields the signed-in activity
        // showing the services menu.
        MainActivity main = services(email);
        RecyclerView list = top(main, DashboardFragment.class).getView().findViewById(R.id.rv_values);
        // The same RecyclerView is tapped twice: after the leaf is tapped, the item is expected to
        // be found in that list.
        tap(list, leaf);
        tap(list, item);
        return top(main, PoiFragment.class).getView();
    }

    /**
     * Throws ClassCastException if the id names a view that is not a TextView, and
     * NullPointerException if the root has no such view.
     */
    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Opens the point's route list and taps its row found by "Ruta". It returns the title of the
     * Ruta that the shown RouteFragment received under "route", so the caller can check which
     * route the point offers.
     */
    static String routeOpened(View v) throws Exception {
        v.findViewById(R.id.bt_routes).performClick();
        // The cast fails if the routes button started any activity other than PointRoutesActivity.
        PointRoutesActivity routes = (PointRoutesActivity) launch(awaitNextStarted());
        RecyclerView list = routes.findViewById(R.id.rv_values);
        row(list, "Ruta").performClick();
        return ((Ruta) top(routes, RouteFragment.class).getArguments().getSerializable("route")).getTitle();
    }

    @Test
    public void pointShowsItsDetailPhotosMapAndRoutes() throws Exception {
        View v = open("eva@club.example", "Talleres", "Taller Ciclos Son Rapinya");
        MainActivity main = (MainActivity) v.getContext();
        assertEquals("Camí de la Vileta 12, Palma", text(v, R.id.tv_address));
        // The point has no web address, so its field is hidden rather than shown empty.
        assertEquals(View.GONE, v.findViewById(R.id.tv_web).getVisibility());
        // The phone field starts a dial intent whose data is a tel: URI built from the point's
        // number.
        v.findViewById(R.id.tv_phone).performClick();
        assertEquals("tel:971000101", nextStarted().getDataString());

        ViewPager photos = laidOut(v.findViewById(R.id.vp_photos));
        // ViewPager only has children for the pages it has created, so both pages must exist
        // before the loop below reads getChildAt(0) and getChildAt(1).
        idleUntil("both photo pages", () -> laidOut(photos).getChildCount() == 2);
        // Of the two pages, one opens the image gallery dialog and the other starts an activity
        // playing the point's video; the next lines check each.
        for (int i = 0; i < 2; i++) photos.getChildAt(i).findViewById(R.id.iv_photo).performClick();
        top(main, ImageGalleryDialogFragment.class);
        VideoView video = launch(nextStarted()).findViewById(R.id.video_view);
        assertTrue(shadowOf(video).getVideoURIString().endsWith("taller-son-rapinya.mp4"));

        v.findViewById(R.id.fav_iv).performClick();
        // The favourite is stored under the item key "punto:" plus the point's id, so this point
        // (id 1) gives "punto:1".
        idleUntil("the favourite", () -> server.rows("favorites").stream().anyMatch(f -> f.get("item").getAsString().equals("punto:1")));
        v.findViewById(R.id.share_iv).performClick();
        // Sharing asks for confirmation first; only the positive button starts the activity that
        // carries the Punto under "poi".
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("1", ((Punto) awaitNextStarted().getSerializableExtra("poi")).getId());

        v.findViewById(R.id.bt_map).performClick();
        View mapScreen = top(main, PoiMapFragment.class).getView();
        PlaceMapFragment map = (PlaceMapFragment) top(main, PoiMapFragment.class).getChildFragmentManager().findFragmentById(R.id.map_fragment);
        // A single marker shows the map holds just this point.
        idleUntil("the point on its map", () -> later() && map.googleMap.getMarkers().size() == 1);
        mapScreen.findViewById(R.id.layers_tv).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idleUntil("the satellite map", () -> map.googleMap.getMapType() == GoogleMap.MAP_TYPE_SATELLITE);
        mapScreen.findViewById(R.id.bt_how_to_arrive).performClick();
        assertEquals("google.navigation:q=39.586,2.621", nextStarted().getDataString());
        // Going back returns to the point's view, so routeOpened can still tap bt_routes on v.
        main.onBackPressed();

        assertEquals("Palma – Valldemossa", routeOpened(v));
    }

    @Test
    public void eventShowsItsDetailAndRoutes() throws Exception {
        View v = open("gala@club.example", "Eventos", "Marcha cicloturista Volta al Nord");
        // Events have no comments button, while their e-mail field is shown.
        assertEquals(View.GONE, v.findViewById(R.id.bt_comments).getVisibility());
        assertEquals(View.VISIBLE, v.findViewById(R.id.tv_email).getVisibility());
        v.findViewById(R.id.fav_iv).performClick();
        // Event favourites use the "evento:" prefix, so this event (id 1) gives "evento:1".
        idleUntil("the favourite", () -> server.rows("favorites").stream().anyMatch(f -> f.get("item").getAsString().equals("evento:1")));
        assertEquals("Port de Pollença – Cap de Formentor", routeOpened(v));
        // taken out of the favourites, and the screen left before the answer comes
        v.findViewById(R.id.fav_iv).performClick();
        ((MainActivity) v.getContext()).onBackPressed();
        // After the screen is gone, the pending removal must still reach the server, so the row is
        // checked only once pending work has settled.
        NewsFeedTest.settle();
        assertTrue(server.rows("favorites").stream().noneMatch(f -> f.get("item").getAsString().equals("evento:1")));
    }

    @Test
    public void commentingUpdatesTheListCountAndScore() {
        View poi = open("fede@club.example", "Talleres", "Bike Service Alcúdia");
        poi.findViewById(R.id.bt_comments).performClick();
        View comments = top((MainActivity) poi.getContext(), CommentFragment.class).getView();
        // With no comments yet, the empty-list message is visible.
        assertEquals(View.VISIBLE, comments.findViewById(R.id.tv_no_comments).getVisibility());
        comments.findViewById(R.id.add_comment_fb).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_body)).setText("Me cambiaron la cadena en diez minutos");
        // Score icons count from zero, so iv_score_3 is the fourth icon and is stored as "4" in
        // placeComments.
        dialog.findViewById(R.id.iv_score_3).performClick();
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        idleUntil("the new comment", () -> row(comments.findViewById(R.id.rv_values), "Me cambiaron la cadena") != null);
        assertEquals("4", server.rows("placeComments").get(0).get("valoracion").getAsString());
        assertEquals(View.GONE, comments.findViewById(R.id.tv_no_comments).getVisibility());
        // The point's own screen updates its count without being reopened.
        assertEquals("1", text(poi, R.id.tv_comments_count));
        ImageView fourth = poi.findViewById(R.id.iv_score_3);
        // With a score of 4, icons 0 to 3 share the lit colour filter and icon 4 keeps another, so
        // the fourth matches the first and differs from the fifth.
        assertEquals(((ImageView) poi.findViewById(R.id.iv_score_0)).getColorFilter(), fourth.getColorFilter());
        assertNotEquals(fourth.getColorFilter(), ((ImageView) poi.findViewById(R.id.iv_score_4)).getColorFilter());

        comments.findViewById(R.id.add_comment_fb).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        idleUntil("the server's message", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Escribe un comentario", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /**
     * Focus, not a click, opens the date picker, so requestFocus is what brings up the dialog.
     */
    static void pick(ReservationPopupActivity popup, int field, int day) {
        popup.findViewById(field).requestFocus();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so 9 is October; day 3 later shows in the reservation
        // row as "03-10-…".
        picker.updateDate(2026, 9, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits until the chosen date is written into the field, so the next pick or the confirm
        // sees it.
        idleUntil("the date", () -> ((TextView) popup.findViewById(field)).length() > 0);
    }

    /** The point's first button, then dates and a comment sent from the reservation popup. */
    static ReservationPopupActivity reserve(View poi) throws Exception {
        poi.findViewById(R.id.bt_1).performClick();
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true); // the user taps the screen
        ReservationPopupActivity popup = (ReservationPopupActivity) launch(awaitNextStarted());
        pick(popup, R.id.et_date_start, 3);
        pick(popup, R.id.et_date_end, 5);
        ((EditText) popup.findViewById(R.id.et_comment)).setText("Dos bicis de carretera");
        // Clearing earlier toasts makes the wait below end only on the toast raised by this
        // confirm.
        ShadowToast.reset();
        popup.findViewById(R.id.confirm_tv).performClick();
        idleUntil("the answer", () -> ShadowToast.getTextOfLatestToast() != null);
        // The popup is returned so the caller can tell a refusal, which leaves it open, from an
        // accepted request, which finishes it.
        return popup;
    }

    @Test
    public void passportActivationLetsAPremiumPointBeReserved() throws Exception {
        View poi = open("hugo@club.example", "Talleres", "Taller Ciclos Son Rapinya");
        MainActivity main = (MainActivity) poi.getContext();
        // Without an active passport, the reservation is refused and the popup stays open.
        assertFalse(reserve(poi).isFinishing());
        assertEquals("Necesitas un pasaporte activo para reservar", ShadowToast.getTextOfLatestToast());

        drawer(main, "Pasaporte");
        View v = top(main, PassportFragment.class).getView();
        ((EditText) v.findViewById(R.id.code_et)).setText("PASS93-NOPE");
        v.findViewById(R.id.send_tv).performClick();
        // A wrong code leaves the passport inactive and is only reported in a toast.
        idleUntil("the server's message", () -> "El código no es válido".equals(ShadowToast.getTextOfLatestToast()));
        ((EditText) v.findViewById(R.id.code_et)).setText("PASS93-TRIAL");
        v.findViewById(R.id.send_tv).performClick();
        // Once a valid code is accepted, the active block is shown and the buy option hidden.
        idleUntil("the active passport", () -> v.findViewById(R.id.active_ll).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, v.findViewById(R.id.buyPass_tv).getVisibility());
        assertEquals("PASS93-TRIAL", ((TextView) v.findViewById(R.id.code_tv)).getText().toString());
        assertTrue(((TextView) v.findViewById(R.id.date_tv)).getText().toString().startsWith("Pasaporte válido hasta "));
        // The code is saved both in the locally stored user and in exactly one server user row.
        assertEquals("PASS93-TRIAL", UserService.getNewUser(RuntimeEnvironment.getApplication()).getPassportCode());
        assertEquals(1, server.rows("users").stream().filter(u -> u.get("passportCode").getAsString().equals("PASS93-TRIAL")).count());

        // Back returns to the point, so reserve can tap its button again.
        main.onBackPressed();
        assertTrue(reserve(poi).isFinishing());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Solicitud de reserva enviada"));
        // The e-mail stored with the reservation is the point's address, not the signed-in user's;
        // the fields are joined with spaces so one assertion checks all four.
        JsonObject row = server.rows("reservations").get(0);
        assertEquals("03-10-2026 05-10-2026 taller@ciclos.example Dos bicis de carretera", row.get("fecha_inicio").getAsString() + " "
                + row.get("fecha_fin").getAsString() + " " + row.get("email").getAsString() + " " + row.get("comentario").getAsString());
    }

    @Test
    public void passportActivatedAfterTheScreenWasLeft() {
        signedIn("iris@club.example", "Iris");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
        drawer(main.get(), "Pasaporte");
        View v = top(main.get(), PassportFragment.class).getView();
        ((EditText) v.findViewById(R.id.code_et)).setText("PASS93-2025");
        v.findViewById(R.id.send_tv).performClick();
        // The activity is torn down right after the code is sent, before any answer arrives.
        main.pause().stop().destroy();
        NewsFeedTest.settle();
        // The code must still be saved locally, so storing it must not depend on the passport
        // screen still being alive.
        assertEquals("PASS93-2025", UserService.getNewUser(RuntimeEnvironment.getApplication()).getPassportCode());
    }
}
