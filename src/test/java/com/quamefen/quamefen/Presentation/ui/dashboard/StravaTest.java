/*
 * Checks the Strava flow that starts from the connect sheet. The sheet's Strava option loads the
 * OAuth authorize page in a web view, and the redirect with a code is passed to the page's client
 * to finish the connection. The activity list then shows the athlete and two activities. One
 * activity is drawn as a four-point track, imported once as a route, and refused with the server's
 * message when imported again. Logging out clears the stored Strava user, the server's tokens and
 * the screen. answerYes taps a view and confirms the alert it raises.
 */
package com.quamefen.quamefen.Presentation.ui.dashboard;

import static com.quamefen.quamefen.Presentation.ui.dashboard.ServicesTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quamefen.quamefen.AppTest;
import com.quamefen.quamefen.Data.UserService;
import com.quamefen.quamefen.Domain.NewUser;
import com.quamefen.quamefen.Presentation.ui.MainActivity;
import com.quamefen.quamefen.Presentation.ui.route.RouteMapFragment;
import com.quamefen.quamefen.Presentation.ui.webview.WebViewFragment;
import com.quamefen.quamefen.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;

/** Strava through the connect sheet, against the Strava stand-in. */
public class StravaTest extends AppTest {

    static void answerYes(View tapped) {
        // The reset before the click means only a dialog raised by this click is found. The reset
        // after it keeps a later wait from matching this one.
        ShadowAlertDialog.reset();
        tapped.performClick();
        idleUntil("the question", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowAlertDialog.reset();
    }

    @Test
    public void connectListShowImportAndLogOut() throws Exception {
        NewUser me = signedIn("ines@club.example", "Inés");
        MainActivity main = launch(MainActivity.class, new Intent());
        // this club's bottom menu does not offer the connect sheet; other clubs' menus open it so
        Method sheet = MainActivity.class.getDeclaredMethod("showConnectivityOptions");
        sheet.setAccessible(true);
        sheet.invoke(main);
        ShadowDialog.getLatestDialog().findViewById(R.id.bottom_sheet_strava).performClick();
        WebView web = top(main, WebViewFragment.class).getView().findViewById(R.id.webView);
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("strava.com/oauth/authorize"));
        // the user signs in on Strava's page, which sends the browser to the redirect_uri with a code
        shadowOf(web).getWebViewClient().onPageStarted(web, "http://localhost/exchange_token?state=&code=c0de42&scope=read", null);

        View v = top(main, StravaFragment.class).getView();
        RecyclerView acts = v.findViewById(R.id.values_rv);
        idleUntil("the activities", () -> acts.getAdapter() != null);
        // The user line joins the username, first name and last name with newlines.
        assertEquals("marta_ferrer\nMarta\nFerrer", ((TextView) v.findViewById(R.id.user_tv)).getText().toString());
        assertEquals(2, acts.getAdapter().getItemCount());

        row(acts, "Vuelta por Valldemossa").findViewById(R.id.show_tv).performClick();
        PlaceMapFragment map = (PlaceMapFragment) top(main, RouteMapFragment.class).getChildFragmentManager().findFragmentById(R.id.map_fragment);
        // later() runs the clock on before each check, because the map draws its track after a
        // delay.
        idleUntil("the track on the map", () -> later() && map.googleMap.getPolylines().size() == 1);
        assertEquals(4, map.googleMap.getPolylines().get(0).getPoints().size());
        main.onBackPressed();

        answerYes(row(acts, "Vuelta por Valldemossa").findViewById(R.id.import_tv));
        idleUntil("the imported route", () -> server.rows("routes").stream().anyMatch(r -> r.get("nombre").getAsString().equals("Vuelta por Valldemossa") && r.get("idusuario").getAsString().equals(me.getId())));
        // The second import of the same activity must be refused, and the server's message is
        // shown in an alert.
        answerYes(row(acts, "Vuelta por Valldemossa").findViewById(R.id.import_tv));
        idleUntil("the server's message", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Esta actividad de Strava ya está importada", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        answerYes(v.findViewById(R.id.logout_tv));
        idleUntil("the logout", () -> UserService.getStravaUser(RuntimeEnvironment.getApplication()) == null);
        assertEquals(0, server.rows("stravaTokens").size());
        // Log out removes the Strava screen from the fragment manager and also empties the
        // server's stravaTokens.
        idleUntil("the screen closed", () -> main.getSupportFragmentManager().getFragments().stream().noneMatch(f -> f instanceof StravaFragment));
    }
}
