/*
 * Drives the main screen's drawer to the favourites screen twice. The first visit is for a freshly
 * signed-in user, where only the empty message shows. The second comes after two setFavorite calls
 * to the server mark one point and one route. It checks that each list holds one named row, and
 * that tapping a row replaces the host fragment with the matching detail screen and its argument.
 * openFavourites and top both idle the main looper before reading the fragment in host_fragment,
 * so each assertion sees the transaction that the click posted.
 */
package com.quamefen.quamefen.Presentation.ui.favorites;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.quamefen.quamefen.AppTest;
import com.quamefen.quamefen.Domain.NewUser;
import com.quamefen.quamefen.Presentation.ui.DrawerItem;
import com.quamefen.quamefen.Presentation.ui.MainActivity;
import com.quamefen.quamefen.Presentation.ui.poi.PoiFragment;
import com.quamefen.quamefen.Presentation.ui.route.RouteFragment;
import com.quamefen.quamefen.R;

import com.taishi.flipprogressdialog.FlipProgressDialog;

import org.junit.Test;


/** The favourites entry of the drawer lists my favourite points and routes, each opening its detail. */
public class FavoritesTest extends AppTest {

    @Test
    public void favouritePointsAndRoutesOpenTheirDetails() throws Exception {
        NewUser me = signedIn("eva@club.test", "Eva");
        MainActivity main = launch(MainActivity.class, new Intent());
        // Before any favourite exists, the screen shows empty_tv and hides the scrolling lists.
        View screen = openFavourites(main);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.empty_tv).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.scroll).getVisibility());

        // The two calls differ only in idpunto versus idruta, which selects whether a point or a
        // route is marked.
        call("POST", "favorites/setFavorite.php", "{\"idusuario\":\"" + me.getId() + "\",\"idpunto\":\"3\",\"favorito\":true}");
        call("POST", "favorites/setFavorite.php", "{\"idusuario\":\"" + me.getId() + "\",\"idruta\":\"1\",\"favorito\":true}");
        // Opening the entry again builds a new screen, so it loads the favourites just stored.
        View favourites = openFavourites(main);
        // Waits for the routes adapter to be set, as the sign that the server's answer has been
        // bound.
        idleUntil("the lists", () -> ((RecyclerView) favourites.findViewById(R.id.routes_rv)).getAdapter() != null);
        assertEquals(View.GONE, favourites.findViewById(R.id.empty_tv).getVisibility());
        RecyclerView points = favourites.findViewById(R.id.points_rv), routes = favourites.findViewById(R.id.routes_rv);
        assertEquals(1, points.getAdapter().getItemCount());
        assertEquals(1, routes.getAdapter().getItemCount());
        assertEquals("Café Ciclista Sóller", ((TextView) points.getChildAt(0).findViewById(R.id.tv_name)).getText().toString());
        assertEquals("Palma – Valldemossa", ((TextView) routes.getChildAt(0).findViewById(R.id.tv_name)).getText().toString());

        points.getChildAt(0).performClick();
        Fragment detail = top(main);
        assertEquals(PoiFragment.class, detail.getClass());
        assertEquals("3", ((com.quamefen.quamefen.Domain.Punto) detail.getArguments().getSerializable("poi")).getId());
        // Back leaves the point detail, so the favourites lists are on top again before the route
        // row is tapped.
        main.onBackPressed();
        routes.getChildAt(0).performClick();
        detail = top(main);
        assertEquals(RouteFragment.class, detail.getClass());
        // The route detail receives the bare id under routeId, while the point detail receives a
        // serialised point under poi.
        assertEquals("1", detail.getArguments().getSerializable("routeId"));
    }

    /** Taps the drawer's favourites entry (id 9) and waits until its loader is gone. */
    private static View openFavourites(MainActivity main) {
        ListView drawer = main.findViewById(R.id.list_slidermenu);
        ListAdapter items = drawer.getAdapter();
        // Every entry whose id matches is clicked; the loop does not stop at the first.
        for (int i = 0; i < items.getCount(); i++)
            if (((DrawerItem) items.getItem(i)).getId() == 9) items.getView(i, null, drawer).performClick();
        Fragment screen = top(main);
        assertEquals(FavoritesFragment.class, screen.getClass());
        // The loader dialog is looked for in the framework fragment manager, not the support one.
        idleUntil("the answer", () -> main.getFragmentManager().getFragments().stream().noneMatch(f -> f instanceof FlipProgressDialog));
        return screen.getView();
    }

    private static Fragment top(MainActivity main) {
        // Runs the posted fragment transactions first; without this the previous fragment would
        // still be found in the host.
        shadowOf(Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.host_fragment);
    }
}
