/*
 * Runs one long scenario against the server state that AppTest exposes as server. Two accounts
 * sign in, the stored one gets a destacado flag and a notification, and the banner config gets a
 * newer version and a link. The launch screen hands off to the banner activity, which asks for a
 * permission, offers the update, counts a banner tap and then opens the main activity. The main
 * activity is then checked for the badge, push token, every drawer entry and bottom tab, the
 * services map filter, and log out from the profile. The helpers idle the main looper before
 * reading the hosted fragment, and they look up user rows by id.
 */
package com.quamefen.quamefen.Presentation.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.JsonObject;
import com.quamefen.quamefen.AppTest;
import com.quamefen.quamefen.Data.UserService;
import com.quamefen.quamefen.Domain.NewUser;
import com.quamefen.quamefen.Presentation.ui.LaunchScreen.LaunchScreenActivity;
import com.quamefen.quamefen.Presentation.ui.banner.BannerActivity;
import com.quamefen.quamefen.Presentation.ui.chats.ChatsFragment;
import com.quamefen.quamefen.Presentation.ui.dashboard.DashboardFragment;
import com.quamefen.quamefen.Presentation.ui.dashboard.PassportFragment;
import com.quamefen.quamefen.Presentation.ui.favorites.FavoritesFragment;
import com.quamefen.quamefen.Presentation.ui.friends.FriendsFragment;
import com.quamefen.quamefen.Presentation.ui.groups.GroupsFragment;
import com.quamefen.quamefen.Presentation.ui.home.HomeFragment;
import com.quamefen.quamefen.Presentation.ui.login.LoginActivity;
import com.quamefen.quamefen.Presentation.ui.maintenance.MaintenanceFragment;
import com.quamefen.quamefen.Presentation.ui.poi.PoiFragment;
import com.quamefen.quamefen.Presentation.ui.profile.NewProfileFragment;
import com.quamefen.quamefen.Presentation.ui.webview.WebViewFragment;
import com.quamefen.quamefen.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/** A stored session starts at the banner, then the main shell: drawer, bottom bar, badge, push token, log out. */
public class MainShellTest extends AppTest {

    @Test
    public void storedSessionGoesThroughBannerToTheMainShell() throws Exception {
        NewUser other = signedIn("max@club.test", "Max");
        // Signed in last, so this account is the stored session: only its row gets destacado, and
        // the stored user is later asserted to be destacado.
        NewUser me = signedIn("eva@club.test", "Eva");
        // Set on the server row before launch, so the launch screen has to fetch the user again
        // for the isDestacado check to pass.
        row(me.getId()).addProperty("destacado", "1");
        // The single notification posted here is what the badge later shows as 1.
        call("POST", "notifications/sendNotifications.php", "{\"idusuario\":\"" + other.getId() + "\",\"titulo\":\"Salida\",\"mensaje\":\"Domingo 9h\"}");
        server.state().getAsJsonObject("banner").addProperty("latestVersion", "1.1");
        server.state().getAsJsonObject("banner").addProperty("url", "https://club.example/otono");

        launch(LaunchScreenActivity.class, new Intent(Intent.ACTION_MAIN));
        // The launch screen must forward to the banner and not directly to the main screen.
        Intent next = awaitNextStarted();
        assertEquals(BannerActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(UserService.getNewUser(RuntimeEnvironment.getApplication()).isDestacado());

        Activity banner = launch(next);
        // Only the request code of the banner's first permission request is checked.
        assertEquals(54321, shadowOf(banner).getLastRequestedPermission().requestCode);
        idleUntil("the update prompt", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Hay una versión nueva de la app.", shadowOf(update).getMessage().toString());
        update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // nextDataOrNull gives null until an intent is started, and String.valueOf turns that into
        // the text null, which never matches, so this polls until the update button's store intent
        // appears.
        idleUntil("the store", () -> "market://details?id=com.quamefen.mm93".equals(String.valueOf(nextDataOrNull())));
        banner.findViewById(R.id.iv_banner).performClick();
        assertEquals("https://club.example/otono", nextStarted().getDataString());
        // The analytics row for banner 1 is written asynchronously, so it is awaited and not
        // asserted at once.
        idleUntil("the banner tap counted", () -> server.rows("analytics").stream().anyMatch(a -> a.get("idbanner").getAsString().equals("1")));
        banner.findViewById(R.id.bt_close).performClick();
        next = nextStarted();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity main = (MainActivity) launch(next);
        TextView badge = main.findViewById(R.id.badge_notification);
        // The badge starts hidden and becomes visible only after the unread count arrives.
        idleUntil("the badge", () -> badge.getVisibility() == View.VISIBLE);
        assertEquals("1", badge.getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.send_notifications_iv).getVisibility());
        // The tokens array appears on the user's row only once the app registers, and its first
        // entry must report platform android.
        idleUntil("the push token on the server", () -> row(me.getId()).has("tokens"));
        assertEquals("android", row(me.getId()).getAsJsonArray("tokens").get(0).getAsJsonObject().get("platform").getAsString());
        // With no drawer or tab tapped yet, the host shows HomeFragment.
        assertTrue(screen(main) instanceof HomeFragment);

        ListView drawer = main.findViewById(R.id.list_slidermenu);
        ListAdapter items = drawer.getAdapter();
        List<Integer> ids = new ArrayList<>();
        // Each adapter item is a DrawerItem, and the entry is identified by its id, not its
        // position.
        for (int i = 0; i < items.getCount(); i++) ids.add(((DrawerItem) items.getItem(i)).getId());
        // The opens table below is indexed by position, so this exact order, with 11 after 0, must
        // match it entry for entry.
        assertEquals(List.of(0, 11, 2, 3, 4, 5, 6, 7, 8, 9), ids);
        // 11, the extra services, has one option with one point: its detail opens at once
        Class<?>[] opens = {PassportFragment.class, PoiFragment.class, DashboardFragment.class, HomeFragment.class,
                NewProfileFragment.class, MaintenanceFragment.class, FriendsFragment.class, GroupsFragment.class, ChatsFragment.class, FavoritesFragment.class};
        for (int i = 0; i < ids.size(); i++) {
            Class<?> expected = opens[i];
            // A fresh row view is built for each position and clicked, so no row has to be laid
            // out on screen.
            items.getView(i, null, drawer).performClick();
            // After the check, the back stack is emptied so the next entry starts from the same
            // root screen.
            idleUntil("drawer entry " + ids.get(i) + " opening " + expected.getSimpleName(), () -> expected == screen(main).getClass());
            while (main.getSupportFragmentManager().getBackStackEntryCount() > 0) main.onBackPressed();
        }

        BottomNavigationView bottom = main.findViewById(R.id.bottom_nav_view);
        int[] tabs = {R.id.navigation_dashboard, R.id.navigation_garmin, R.id.navigation_notifications, R.id.navigation_weather, R.id.navigation_home};
        // Indexed in parallel with tabs, so tab i must open tabOpens[i].
        Class<?>[] tabOpens = {ChatsFragment.class, FriendsFragment.class, DashboardFragment.class, WebViewFragment.class, HomeFragment.class};
        for (int i = 0; i < tabs.length; i++) {
            Class<?> expected = tabOpens[i];
            bottom.setSelectedItemId(tabs[i]);
            idleUntil("bottom item opening " + expected.getSimpleName(), () -> expected == screen(main).getClass());
            while (main.getSupportFragmentManager().getBackStackEntryCount() > 0) main.onBackPressed();
        }

        // The services tab is opened again, because the loop above ended on home.
        bottom.setSelectedItemId(R.id.navigation_notifications);
        View filter = main.findViewById(R.id.location_filter_iv);
        idleUntil("the location filter icon", () -> filter.getVisibility() == View.VISIBLE);
        // The filter icon switches the services screen from its rv_values list to the map.
        filter.performClick();
        assertEquals(View.VISIBLE, screen(main).getView().findViewById(R.id.map_fragment).getVisibility());
        assertEquals(View.GONE, screen(main).getView().findViewById(R.id.rv_values).getVisibility());

        // ids.indexOf(4) finds the profile entry wherever it sits in the drawer.
        items.getView(ids.indexOf(4), null, drawer).performClick();
        idleUntil("the profile", () -> screen(main) instanceof NewProfileFragment && screen(main).getView() != null);
        screen(main).getView().findViewById(R.id.logout_tv).performClick();
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertNull(UserService.getNewUser(main));
        // Log out clears the stored user, starts the login screen and finishes the main activity.
        assertTrue(main.isFinishing());
    }

    /**
     * Idles the main looper first so pending fragment transactions are committed before
     * host_fragment is read.
     */
    private static Fragment screen(MainActivity main) {
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.host_fragment);
    }

    /**
     * Returns null when no intent has been started yet, otherwise the started intent's data URI.
     */
    private static Object nextDataOrNull() {
        Intent i = nextStarted();
        return i == null ? null : i.getData();
    }

    private static JsonObject row(String id) {
        // Optional.get throws NoSuchElementException when no user row has that id, so a missing
        // row fails the test at once.
        return server.rows("users").stream().filter(u -> u.get("id").getAsString().equals(id)).findFirst().get();
    }
}
