package com.quamefen.quamefen.Presentation.ui.news;

import static com.quamefen.quamefen.Presentation.ui.home.NewsFeedTest.count;
import static com.quamefen.quamefen.Presentation.ui.home.NewsFeedTest.row;
import static com.quamefen.quamefen.Presentation.ui.home.NewsFeedTest.text;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.quamefen.quamefen.AppTest;
import com.quamefen.quamefen.Domain.NewUser;
import com.quamefen.quamefen.Domain.Ruta;
import com.quamefen.quamefen.Presentation.ui.MainActivity;
import com.quamefen.quamefen.Presentation.ui.route.RouteFragment;
import com.quamefen.quamefen.Presentation.ui.route.RouteMapFragment;
import com.quamefen.quamefen.R;

import org.junit.Test;

/** Job 11: open a post from the feed, its tab pages and the item it refers to; a route post's stats box. */
public class PostDetailTest extends AppTest {

    @Test
    public void openARoutePostItsRouteAndItsMap() throws Exception {
        NewUser bea = signedIn("bea@detail.es", "Bea");
        call("POST", "routes/sendStats.php", "{\"user_id\":\"" + bea.getId() + "\",\"route_stats\":{\"id\":\"1\"}}");
        call("POST", "news/publishNew.php", "{\"idUser\":\"" + bea.getId() + "\",\"idruta\":\"1\",\"comentario\":\"ride\"}");
        signedIn("ana@detail.es", "Ana");
        MainActivity main = launch(MainActivity.class, new Intent());
        RecyclerView rv = main.findViewById(R.id.rv_values);
        idleUntil("the feed", () -> count(rv) == 1);
        View row = row(rv, 0);
        // Bea's ride on the route: 4200 s over 19.5 km
        assertEquals(View.VISIBLE, row.findViewById(R.id.stats_fl).getVisibility());
        assertEquals("01:10:00", text(row, R.id.tv_time));
        assertEquals("19.5 Km", text(row, R.id.tv_distance));

        row.performClick();
        Intent detail = awaitNextStarted();
        assertEquals("1", ((Ruta) detail.getSerializableExtra("route")).getId());
        NewDetailActivity post = (NewDetailActivity) launch(detail);
        assertEquals("Likes 0", text(post.getWindow().getDecorView(), R.id.likes_tv));
        // three tabs: the post, its comments (0) and its likes (0), each with its page
        assertEquals("0", text(post.getWindow().getDecorView(), R.id.tab2_tv));
        assertEquals("0", text(post.getWindow().getDecorView(), R.id.tab3_tv));
        ViewPager pages = post.findViewById(R.id.viewpager);
        assertEquals(3, pages.getAdapter().getCount());
        View page = post.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":0").getView();
        assertEquals("Palma – Valldemossa", text(page, R.id.title_tv));
        // the item label, in the toolbar and on the page, opens the route
        assertEquals(post.getString(R.string.ruta), text(post.getWindow().getDecorView(), R.id.show_item_tv));
        post.findViewById(R.id.show_item_tv).performClick();
        idleUntil("the route", () -> post.getSupportFragmentManager().findFragmentById(R.id.host_fragment) instanceof RouteFragment);
        assertEquals("1", post.getSupportFragmentManager().findFragmentById(R.id.host_fragment).getArguments().getSerializable("routeId"));
        post.onBackPressed();
        idleUntil("back on the post", () -> post.getSupportFragmentManager().findFragmentById(R.id.host_fragment) == null);
        page.findViewById(R.id.showItem_tv).performClick();
        idleUntil("the route again", () -> post.getSupportFragmentManager().findFragmentById(R.id.host_fragment) instanceof RouteFragment);

        // the stats box opens the route on the map inside MainActivity
        row.findViewById(R.id.stats_fl).performClick();
        idleUntil("the route map", () -> main.getSupportFragmentManager().findFragmentById(R.id.host_fragment) instanceof RouteMapFragment);
    }
}
