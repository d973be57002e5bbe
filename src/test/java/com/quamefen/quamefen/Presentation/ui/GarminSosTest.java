/*
 * Drives MainActivity through two flows against the test server: linking and unlinking a Garmin
 * account through the connect sheet and its web page, and the SOS action at two simulated
 * positions. Each test signs a user in, launches the activity and then clicks views or calls
 * methods directly. Because answers arrive on other threads, every check waits with idleUntil.
 * Assertions compare what the app stored through UserService with the rows the server recorded,
 * and check dialogs, toasts and started intents.
 */
package com.quamefen.quamefen.Presentation.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.quamefen.quamefen.AppTest;
import com.quamefen.quamefen.Data.UserService;
import com.quamefen.quamefen.Domain.NewUser;
import com.quamefen.quamefen.Presentation.ui.webview.WebViewFragment;
import com.quamefen.quamefen.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.List;

/** Garmin connect and disconnect from the connect sheet, and SOS (MyConfig hides both entries: they are opened as those entries would). */
public class GarminSosTest extends AppTest {

    @Test
    public void garminConnectsAndDisconnects() throws Exception {
        NewUser me = signedIn("eva@club.test", "Eva");
        MainActivity main = launch(MainActivity.class, new Intent());
        // the Garmin item of the unused bottom menus opens this sheet
        connectSheet(main).findViewById(R.id.bottom_sheet_garmin).performClick();
        // The click starts a request whose answer swaps the host fragment, so the test idles until
        // a WebViewFragment is there.
        idleUntil("the Garmin page", () -> screen(main) instanceof WebViewFragment);
        WebView web = screen(main).getView().findViewById(R.id.webView);
        // The latest garminTokens row holds the token pair issued for this request, and the
        // expected confirm address is built from it.
        JsonObject request = last("garminTokens");
        String confirm = shadowOf(web).getLastLoadedUrl();
        assertEquals("https://connect.garmin.com/oauthConfirm?oauth_token=" + request.get("oauth_token").getAsString()
                + "&oauth_token_secret=" + request.get("oauth_token_secret").getAsString(), confirm);
        // No real page loads here, so the web client's callbacks are invoked by hand, as a page
        // start and finish would trigger them.
        shadowOf(web).getWebViewClient().onPageStarted(web, confirm, null);
        shadowOf(web).getWebViewClient().onPageFinished(web, confirm);

        // the user accepts at Garmin, which redirects to the club's backend
        shadowOf(web).getWebViewClient().onPageStarted(web, "https://backend.partner-one.example/?oauth_token="
                + request.get("oauth_token").getAsString() + "&oauth_verifier=v123", null);
        // After the redirect carrying oauth_token and oauth_verifier, the test waits until the
        // app's stored user holds a Garmin id.
        idleUntil("the Garmin id", () -> UserService.getNewUser(main).getIdusuario_garmin() != null);
        // This row object is checked again after disconnecting, so the later assertion relies on
        // it reflecting the server's update.
        JsonObject row = server.rows("users").stream().filter(u -> u.get("id").getAsString().equals(me.getId())).findFirst().get();
        assertEquals(row.get("idusuario_garmin").getAsString(), UserService.getNewUser(main).getIdusuario_garmin());
        assertEquals(row.get("garmin_oauth_token").getAsString(), UserService.getNewUser(main).getGarmin_oauth_token());
        assertEquals("Garmin connected", ShadowToast.getTextOfLatestToast());
        assertEquals("https://vendor-portal.example/garmin/bienvenida.php", shadowOf(web).getLastLoadedUrl());

        // With an id stored, the same item opens a confirmation dialog instead of the web page,
        // and its negative button unlinks.
        connectSheet(main).findViewById(R.id.bottom_sheet_garmin).performClick();
        AlertDialog connected = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.garmin_conectado), shadowOf(connected).getMessage().toString());
        connected.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Unlinking leaves an empty string, not null, both in the stored user and on the server
        // row.
        idleUntil("the Garmin link removed", () -> "".equals(UserService.getNewUser(main).getIdusuario_garmin()));
        assertEquals("", row.get("idusuario_garmin").getAsString());
    }

    @Test
    public void sosSendsTheLocationAndPhoneNearTheIslandAndDialsFarAway() throws Exception {
        signedIn("luis@club.test", "Luis");
        // Both permissions are granted before launch, so neither the location read nor the direct
        // call stops at a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CALL_PHONE);
        MainActivity main = launch(MainActivity.class, new Intent());
        // The position is simulated before callButton, so the fix the app reads is this one.
        at(39.5696, 2.6502);
        // the SOS icon (off in MyConfig) calls callButton
        main.callButton();
        // Waiting for the location view rules out an earlier dialog still being the latest.
        idleUntil("the SOS sheet", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.fragment_history_bottom_sheet_location) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.fragment_history_bottom_sheet_location).performClick();
        AlertDialog phone = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) phone.findViewById(R.id.input)).setText("600111222");
        phone.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The wait needs the single row to carry a phone, because it may exist before the typed
        // number is added.
        idleUntil("the phone with the location", () -> server.rows("sosLocations").size() == 1 && last("sosLocations").has("phone"));
        JsonObject sos = last("sosLocations");
        assertEquals("39.5696", sos.get("lat").getAsString());
        assertEquals("2.6502", sos.get("long").getAsString());
        assertEquals("600111222", sos.get("phone").getAsString());
        idleUntil("the confirmation", () -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Se ha enviado la ubicación correctamente"));

        main.callButton();
        idleUntil("the SOS sheet", () -> ShadowDialog.getLatestDialog().findViewById(R.id.fragment_history_bottom_sheet_location_call) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.fragment_history_bottom_sheet_location_call).performClick();
        // The call entry starts ACTION_CALL, and the count check below shows it also records a
        // second sosLocations row.
        Intent call = awaitNextStarted();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:555020200", call.getDataString());
        assertEquals(2, server.rows("sosLocations").size());

        // At a second, distant point, callButton skips the sheet and starts ACTION_DIAL, which
        // only fills the dialer instead of placing the call.
        at(40.4168, -3.7038);
        main.callButton();
        Intent dial = awaitNextStarted();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:112", dial.getDataString());
    }

    /**
     * showConnectivityOptions is private, so reflection invokes it, and the sheet it shows is then
     * the latest tracked dialog.
     */
    private static android.app.Dialog connectSheet(MainActivity main) throws Exception {
        Method sheet = MainActivity.class.getDeclaredMethod("showConnectivityOptions");
        sheet.setAccessible(true);
        sheet.invoke(main);
        return ShadowDialog.getLatestDialog();
    }

    private static void at(double lat, double lon) {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lon);
        // The shadow LocationManager hands this fix to the app's location requests.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
    }

    private static Fragment screen(MainActivity main) {
        // Idling first lets pending fragment transactions commit before the host container is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.host_fragment);
    }

    private static JsonObject last(String table) {
        List<JsonObject> rows = server.rows(table);
        // On an empty table this throws, so callers wait for rows before reading.
        return rows.get(rows.size() - 1);
    }
}
