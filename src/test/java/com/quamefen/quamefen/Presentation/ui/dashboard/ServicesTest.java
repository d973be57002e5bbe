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
import com.quamefen.quamefen.Presentation.ui.friends.FriendDetailActivity;
import com.quamefen.quamefen.Presentation.ui.home.HomeFragment;
import com.quamefen.quamefen.Presentation.ui.poi.PoiFragment;
import com.quamefen.quamefen.Presentation.ui.poi.PointRoutesActivity;
import com.quamefen.quamefen.Presentation.ui.travel.TravelActivity;
import com.quamefen.quamefen.Presentation.ui.webview.WebViewFragment;
import com.quamefen.quamefen.R;

import org.junit.Test;

import java.time.Duration;

/** Jobs 28 and 39: the club-services menu, its result lists and maps, a travel. */
public class ServicesTest extends AppTest {

    /** Lays the view out on a tall screen, so that a list binds all its rows. */
    public static <V extends View> V laidOut(V v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST));
        v.layout(0, 0, 1080, v.getMeasuredHeight());
        return v;
    }

    public static String texts(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + "|";
        StringBuilder b = new StringBuilder();
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(texts(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }

    /** The row of a list that shows the text, or null. */
    public static View row(RecyclerView rv, String text) {
        laidOut(rv);
        for (int i = 0; i < rv.getChildCount(); i++) if (texts(rv.getChildAt(i)).contains(text)) return rv.getChildAt(i);
        return null;
    }

    public static void tap(RecyclerView rv, String text) {
        idleUntil(text, () -> row(rv, text) != null);
        row(rv, text).performClick();
    }

    @SuppressWarnings("unchecked")
    public static <F extends Fragment> F top(FragmentActivity a, Class<F> type) {
        idleUntil(type.getSimpleName(), () -> a.getSupportFragmentManager().getFragments().stream().anyMatch(type::isInstance));
        return (F) a.getSupportFragmentManager().getFragments().stream().filter(type::isInstance).reduce((x, y) -> y).get();
    }

    /** Runs the main looper's clock on by 0.6 s (the map shows places half a second after it is given them). */
    public static boolean later() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        return true;
    }

    /** A signed-in phone on the services tab of the main screen. */
    public static MainActivity services(String email) {
        signedIn(email, "Ana");
        MainActivity main = launch(MainActivity.class, new Intent());
        ((BottomNavigationView) main.findViewById(R.id.bottom_nav_view)).setSelectedItemId(R.id.navigation_notifications);
        idleUntil("the services menu", () -> main.findViewById(R.id.location_filter_iv).getVisibility() == View.VISIBLE);
        return main;
    }

    @Test
    public void menuDrillsWithBreadcrumbsAndOpensLinks() {
        MainActivity main = services("ana@club.example");
        View v = top(main, DashboardFragment.class).getView();
        RecyclerView list = v.findViewById(R.id.rv_values);
        TextView title = v.findViewById(R.id.title_tv);
        assertEquals("Ciclismo", title.getText().toString());
        tap(list, "El club");
        assertEquals("El club", title.getText().toString());
        assertEquals(View.VISIBLE, v.findViewById(R.id.ll_traces).getVisibility());
        assertEquals("Ciclismo|El club|", texts(laidOut(v.findViewById(R.id.rv_traces))));
        assertNotNull(row(list, "Presidencia"));
        v.findViewById(R.id.back_tv).performClick();
        assertEquals("Ciclismo", title.getText().toString());
        assertEquals(View.GONE, v.findViewById(R.id.ll_traces).getVisibility());
        assertNull(row(list, "Presidencia"));

        tap(list, "El club");
        tap(list, "Web del club");
        assertEquals("https://club93.example/", top(main, WebViewFragment.class).getArguments().getString("url"));
        main.onBackPressed();
        tap(list, "Presidencia");
        Intent user = awaitNextStarted();
        assertEquals(FriendDetailActivity.class.getName(), user.getComponent().getClassName());
        assertEquals("1", ((NewUser) user.getSerializableExtra("user")).getId());
        tap(list, "Noticias del club");
        idleUntil("the news", () -> main.getSupportFragmentManager().findFragmentById(R.id.host_fragment) instanceof HomeFragment);
    }

    @Test
    public void leavesListPointsPagedByTwentyOnListAndMap() throws Exception {
        MainActivity main = services("bea@club.example");
        DashboardFragment d = top(main, DashboardFragment.class);
        View v = d.getView();
        RecyclerView list = v.findViewById(R.id.rv_values);
        PlaceMapFragment map = (PlaceMapFragment) d.getChildFragmentManager().findFragmentById(R.id.map_fragment);
        // the map of services: its menu puts a category's points on the map
        main.findViewById(R.id.location_filter_iv).performClick();
        assertEquals(View.VISIBLE, v.findViewById(R.id.map_fragment).getVisibility());
        RecyclerView mapMenu = v.findViewById(R.id.rv_map);
        tap(mapMenu, "Servicios");
        tap(mapMenu, "Cafeterías");
        idleUntil("the cafés on the map", () -> later() && map.googleMap.getMarkers().size() == 2);
        assertEquals(View.GONE, mapMenu.getVisibility());
        main.findViewById(R.id.location_filter_iv).performClick();

        // a points leaf with list and map panes (newOpciones 3)
        tap(list, "Talleres");
        idleUntil("the workshops", () -> row(list, "Bike Service Alcúdia") != null && row(list, "Taller Ciclos Son Rapinya") != null);
        assertEquals(View.VISIBLE, v.findViewById(R.id.options_ll).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.reserva_tv).getVisibility());
        v.findViewById(R.id.mapa_tv).performClick();
        assertEquals(View.VISIBLE, v.findViewById(R.id.map_fragment).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.srl_values).getVisibility());
        idleUntil("the workshops on the map", () -> later() && map.googleMap.getMarkers().size() == 2);
        v.findViewById(R.id.back_tv).performClick();

        // a list-only leaf is paged by 20
        for (int i = 0; i < 23; i++) {
            JsonObject p = server.state().getAsJsonArray("points").get(2).getAsJsonObject().deepCopy();
            p.addProperty("id", String.valueOf(100 + i));
            p.addProperty("nombre", "Bar " + i);
            server.state().getAsJsonArray("points").add(p);
        }
        tap(list, "Cafeterías");
        idleUntil("two pages of cafés", () -> laidOut(list).getAdapter() instanceof PuntosAdapter && list.getAdapter().getItemCount() == 25);
        assertEquals(View.GONE, v.findViewById(R.id.options_ll).getVisibility());
        v.findViewById(R.id.back_tv).performClick();

        // a travels leaf opens the travel, and the travel its points
        tap(list, "Viajes");
        tap(list, "Mallorca norte en dos días");
        Intent travel = awaitNextStarted();
        assertEquals("Mallorca norte en dos días", ((Viaje) travel.getSerializableExtra("viaje")).getTitulo());
        TravelActivity t = (TravelActivity) launch(travel);
        assertEquals("Mallorca norte en dos días", ((TextView) t.findViewById(R.id.tv_title)).getText().toString());
        t.findViewById(R.id.points_tv).performClick();
        PointRoutesActivity points = (PointRoutesActivity) launch(awaitNextStarted());
        RecyclerView rv = points.findViewById(R.id.rv_values);
        assertEquals(3, rv.getAdapter().getItemCount());
        tap(rv, "Forn de Valldemossa");
        assertEquals("Forn de Valldemossa", ((TextView) top(points, PoiFragment.class).getView().findViewById(R.id.tv_name)).getText().toString());
    }

    @Test
    public void customCategoryEntryOpensItsOnlyPoint() {
        server.state().getAsJsonObject("config").addProperty("menu0_categoria", 13);
        server.state().getAsJsonObject("config").addProperty("menu0_categoria_tipo", "punto");
        signedIn("carla@club.example", "Carla");
        MainActivity main = launch(MainActivity.class, new Intent());
        ListView drawer = main.findViewById(R.id.list_slidermenu);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            View entry = drawer.getAdapter().getView(i, null, drawer);
            if (texts(entry).contains("Pasaporte")) entry.performClick();
        }
        main.onBackPressed();
        ((BottomNavigationView) main.findViewById(R.id.bottom_nav_view)).setSelectedItemId(R.id.navigation_notifications);
        PoiFragment poi = top(main, PoiFragment.class);
        assertEquals("Lloguer de Bicis Pollença", ((TextView) poi.getView().findViewById(R.id.tv_name)).getText().toString());
        server.state().getAsJsonObject("config").remove("menu0_categoria");
    }
}
