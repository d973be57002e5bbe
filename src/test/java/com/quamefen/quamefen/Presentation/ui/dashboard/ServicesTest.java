/*
 * Tests the services tab, whose screen is DashboardFragment, and provides static helpers that
 * StravaTest also imports. The helpers lay views out tall so lists bind every row, flatten a view
 * tree's text, find and tap list rows by text, wait for a fragment type, run the clock on for the
 * map, and open a drawer entry or bottom tab. services() signs in, opens the main activity on the
 * services tab and waits for its location filter icon. The tests walk the menu with its breadcrumb
 * trail and links, leaf lists and maps, a 25-point list paged by 20, routes and trips, and a
 * configured category that opens a single point.
 */
package com.quamefen.quamefen.Presentation.ui.dashboard;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.JsonObject;
import com.quamefen.quamefen.AppTest;
import com.quamefen.quamefen.Domain.NewUser;
import com.quamefen.quamefen.Domain.Viaje;
import com.quamefen.quamefen.Presentation.ui.MainActivity;
import com.quamefen.quamefen.Presentation.ui.home.HomeFragment;
import com.quamefen.quamefen.Presentation.ui.poi.PoiFragment;
import com.quamefen.quamefen.Presentation.ui.poi.PointRoutesActivity;
import com.quamefen.quamefen.Presentation.ui.route.RouteFragment;
import com.quamefen.quamefen.Presentation.ui.travel.TravelActivity;
import com.quamefen.quamefen.Presentation.ui.webview.WebViewFragment;
import com.quamefen.quamefen.R;

import org.junit.Test;

import java.time.Duration;

/** The club-services menu, its result lists and maps. */
public class ServicesTest extends AppTest {

    /** Lays the view out on a tall screen, so that a list binds all its rows. */
    public static <V extends View> V laidOut(V v) {
        // The width is exactly 1080 and the height at most 20000, so a RecyclerView binds far more
        // rows than a normal screen would hold.
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST));
        v.layout(0, 0, 1080, v.getMeasuredHeight());
        return v;
    }

    public static String texts(View v) {
        // Depth first, each TextView's text is followed by a pipe, so a row with a title and a
        // subtitle gives Title|Subtitle|.
        StringBuilder b = new StringBuilder(v instanceof TextView ? ((TextView) v).getText() + "|" : "");
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) b.append(texts(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }

    /** The row of a list that shows the text, or null. */
    public static View row(RecyclerView rv, String text) {
        // Lays the list out again on every call and returns the first attached row whose flattened
        // text contains the string. This is a case-sensitive substring match.
        for (int i = 0; i < laidOut(rv).getChildCount(); i++) if (texts(rv.getChildAt(i)).contains(text)) return rv.getChildAt(i);
        return null;
    }

    public static void tap(RecyclerView rv, String text) {
        // Waits until the row is bound, then looks it up again, because the list may have been
        // rebound in the meantime.
        idleUntil(text, () -> row(rv, text) != null);
        row(rv, text).performClick();
    }

    /** The last fragment of that type the screen holds, once it holds one. */
    @SuppressWarnings("unchecked")
    public static <F extends Fragment> F top(FragmentActivity a, Class<F> type) {
        idleUntil(type.getSimpleName(), () -> a.getSupportFragmentManager().getFragments().stream().anyMatch(type::isInstance));
        // reduce keeps the last match in the manager's fragment order. Since the wait above has
        // succeeded, get cannot find it empty.
        return (F) a.getSupportFragmentManager().getFragments().stream().filter(type::isInstance).reduce((x, y) -> y).get();
    }

    /** Runs the clock on by 0.6 s: the map shows what it is given half a second later. */
    public static boolean later() {
        // Returns true so it can open an && condition in idleUntil, letting the map catch up
        // before its markers are counted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        return true;
    }

    public static void drawer(MainActivity main, String entry) {
        ListView list = main.findViewById(R.id.list_slidermenu);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Clicks every row whose text contains the entry, not only the first one, and each row
            // view is built fresh by the adapter.
            if (texts(row).contains(entry)) row.performClick();
        }
    }

    public static void bottom(MainActivity main, int item) {
        ((BottomNavigationView) main.findViewById(R.id.bottom_nav_view)).setSelectedItemId(item);
    }

    /** A signed-in phone on the services tab of the main screen. */
    public static MainActivity services(String email) {
        // Every account signed in here has the same first name, whatever the email.
        signedIn(email, "Ana");
        MainActivity main = launch(MainActivity.class, new Intent());
        bottom(main, R.id.navigation_notifications);
        // The location filter icon becomes visible only when the services menu is ready.
        idleUntil("the services menu", () -> main.findViewById(R.id.location_filter_iv).getVisibility() == View.VISIBLE);
        return main;
    }

    @Test
    public void menuDrillsWithBreadcrumbsAndOpensLinks() {
        MainActivity main = services("ana@club.example");
        View v = top(main, DashboardFragment.class).getView();
        RecyclerView list = v.findViewById(R.id.rv_values);
        TextView title = v.findViewById(R.id.title_tv);
        // Drilling in gives the title the entry's name and shows a breadcrumb of the root and the
        // entry.
        tap(list, "El club");
        assertEquals("El club", title.getText().toString());
        assertEquals("Ciclismo|El club|", texts(laidOut(v.findViewById(R.id.rv_traces))));
        // Back returns to the root: the title resets, the breadcrumb row is hidden and the
        // submenu's entries are gone.
        v.findViewById(R.id.back_tv).performClick();
        assertEquals("Ciclismo", title.getText().toString());
        assertEquals(View.GONE, v.findViewById(R.id.ll_traces).getVisibility());
        assertNull(row(list, "Presidencia"));

        tap(list, "El club");
        tap(list, "Web del club");
        assertEquals("https://club93.example/", top(main, WebViewFragment.class).getArguments().getString("url"));
        // Back closes the web page and leaves the submenu in place for the next taps.
        main.onBackPressed();
        tap(list, "Presidencia");
        // This entry starts an activity carrying the user with id 1.
        assertEquals("1", ((NewUser) awaitNextStarted().getSerializableExtra("user")).getId());
        tap(list, "Noticias del club");
        // The news entry replaces the hosted fragment with HomeFragment.
        idleUntil("the news", () -> main.getSupportFragmentManager().findFragmentById(R.id.host_fragment) instanceof HomeFragment);
    }

    @Test
    public void leavesListPointsPagedByTwentyOnListAndMap() throws Exception {
        MainActivity main = services("bea@club.example");
        DashboardFragment d = top(main, DashboardFragment.class);
        View v = d.getView();
        RecyclerView list = v.findViewById(R.id.rv_values), mapMenu = v.findViewById(R.id.rv_map);
        PlaceMapFragment map = (PlaceMapFragment) d.getChildFragmentManager().findFragmentById(R.id.map_fragment);
        // The filter icon opens the map menu. Its categories draw markers, two cafés here, and the
        // second click switches back to the list.
        main.findViewById(R.id.location_filter_iv).performClick();
        tap(mapMenu, "Servicios");
        tap(mapMenu, "Cafeterías");
        idleUntil("the cafés on the map of services", () -> later() && map.googleMap.getMarkers().size() == 2);
        main.findViewById(R.id.location_filter_iv).performClick();

        tap(list, "Talleres");
        idleUntil("the workshops", () -> row(list, "Bike Service Alcúdia") != null && row(list, "Taller Ciclos Son Rapinya") != null);
        // The workshops list hides the reservation link.
        assertEquals(View.GONE, v.findViewById(R.id.reserva_tv).getVisibility());
        v.findViewById(R.id.mapa_tv).performClick();
        // The map link hides the swipe list and shows the same two workshops as markers.
        assertEquals(View.GONE, v.findViewById(R.id.srl_values).getVisibility());
        idleUntil("the workshops on the map", () -> later() && map.googleMap.getMarkers().size() == 2);
        v.findViewById(R.id.back_tv).performClick();

        for (int i = 0; i < 23; i++) {
            // Copies of point 2 with ids 100 to 122 raise the cafés from 2 to 25, more than one
            // page of 20.
            JsonObject bar = server.state().getAsJsonArray("points").get(2).getAsJsonObject().deepCopy();
            bar.addProperty("id", String.valueOf(100 + i));
            server.state().getAsJsonArray("points").add(bar);
        }
        tap(list, "Cafeterías");
        // laidOut binds all rows, which makes the list fetch its second page. That page adds 5 to
        // the first 20, for 25.
        idleUntil("two pages of cafés", () -> laidOut(list).getAdapter() instanceof PuntosAdapter && list.getAdapter().getItemCount() == 25);
        v.findViewById(R.id.back_tv).performClick();

        tap(list, "Rutas");
        tap(list, "Palma – Valldemossa");
        // A route entry opens RouteFragment with routeId 1 as its argument.
        assertEquals("1", top(main, RouteFragment.class).getArguments().getSerializable("routeId"));
        main.onBackPressed();
        // Back closes the route, and back_tv then leaves the routes list for the menu root.
        v.findViewById(R.id.back_tv).performClick();

        tap(list, "Viajes");
        tap(list, "Mallorca norte en dos días");
        Intent travel = awaitNextStarted();
        // The trip entry starts TravelActivity with the whole Viaje as a serializable extra.
        assertEquals("Mallorca norte en dos días", ((Viaje) travel.getSerializableExtra("viaje")).getTitulo());
        TravelActivity t = (TravelActivity) launch(travel);
        t.findViewById(R.id.points_tv).performClick();
        PointRoutesActivity points = (PointRoutesActivity) launch(awaitNextStarted());
        tap(points.findViewById(R.id.rv_values), "Forn de Valldemossa");
        // A point tapped from the trip's list opens PoiFragment inside PointRoutesActivity,
        // showing that point's name.
        assertEquals("Forn de Valldemossa", ((TextView) top(points, PoiFragment.class).getView().findViewById(R.id.tv_name)).getText().toString());
    }

    @Test
    public void customCategoryEntryOpensItsOnlyPoint() {
        // menu0_categoria is removed again once the user has signed in, so the screen can only
        // rely on what was read at sign-in.
        server.state().getAsJsonObject("config").addProperty("menu0_categoria", 13);
        server.state().getAsJsonObject("config").addProperty("menu0_categoria_tipo", "punto");
        signedIn("carla@club.example", "Carla");
        server.state().getAsJsonObject("config").remove("menu0_categoria");
        MainActivity main = launch(MainActivity.class, new Intent());
        // The Pasaporte entry is opened and closed again before the services tab is chosen.
        drawer(main, "Pasaporte");
        main.onBackPressed();
        bottom(main, R.id.navigation_notifications);
        View poi = top(main, PoiFragment.class).getView();
        assertEquals("Lloguer de Bicis Pollença", ((TextView) poi.findViewById(R.id.tv_name)).getText().toString());
    }
}
