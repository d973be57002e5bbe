package com.quamefen.quamefen.Presentation.ui.home;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.quamefen.quamefen.AppTest;
import com.quamefen.quamefen.Domain.NewUser;
import com.quamefen.quamefen.Presentation.ui.MainActivity;
import com.quamefen.quamefen.R;

import org.junit.Test;

import java.time.Duration;

/** Job 9: the feed on MainActivity's first screen, its pages and its two tabs; helpers for the feed tests. */
public class NewsFeedTest extends AppTest {

    @Test
    public void feedFallsBackToAllPagesRefreshesAndSwitchesTabs() {
        NewUser bea = signedIn("bea@feed.es", "Bea");
        for (int i = 1; i <= 12; i++) post(bea, "bea " + i);
        post(signedIn("carl@feed.es", "Carl"), "carl");
        NewUser ana = signedIn("ana@feed.es", "Ana");
        MainActivity main = launch(MainActivity.class, new Intent());
        RecyclerView rv = main.findViewById(R.id.rv_values);

        // Ana follows nobody: the followed feed is empty, so everyone's posts show, a page of 10
        idleUntil("the feed", () -> count(rv) == 10);
        assertEquals("carl", text(row(rv, 0), R.id.tv_description));
        // scrolled to its end the next page comes; the empty page after that keeps the feed
        row(rv, 9);
        idleUntil("page 2", () -> count(rv) == 13);
        row(rv, 12);
        settle();
        assertEquals(13, count(rv));

        main.findViewById(R.id.follow_tv).performClick();
        idleUntil("the empty followed feed", () -> count(rv) == 0);
        assertEquals(View.VISIBLE, main.findViewById(R.id.empty_ll).getVisibility());

        // once Ana follows Bea, the tabs switch between everyone's posts and Bea's
        follow(ana, bea);
        main.findViewById(R.id.all_tv).performClick();
        idleUntil("everyone's posts", () -> count(rv) == 10 && "carl".equals(text(row(rv, 0), R.id.tv_description)));
        main.findViewById(R.id.follow_tv).performClick();
        idleUntil("the followed feed", () -> count(rv) == 10 && "bea 12".equals(text(row(rv, 0), R.id.tv_description)));
        assertEquals(View.GONE, main.findViewById(R.id.empty_ll).getVisibility());
    }

    public static String post(NewUser user, String text) {
        JsonObject j = new JsonObject();
        j.addProperty("idUser", user.getId());
        j.addProperty("comentario", text);
        return call("POST", "news/publishNew.php", j.toString());
    }

    /** from asks to follow to, and to accepts on their phone. */
    public static void follow(NewUser from, NewUser to) {
        call("GET", "followers/requestFollower.php?userId=" + from.getId() + "&partnerId=" + to.getId(), null);
        call("GET", "followers/responseFollower.php?xamistadsolicitud=" + from.getId() + "&userId=" + to.getId() + "&accept=true", null);
    }

    public static int count(RecyclerView rv) {
        return rv.getAdapter() == null ? -1 : rv.getAdapter().getItemCount();
    }

    /** The row at pos, scrolled into view. */
    public static View row(RecyclerView rv, int pos) {
        rv.scrollToPosition(pos);
        idleUntil("row " + pos, () -> rv.findViewHolderForAdapterPosition(pos) != null);
        return rv.findViewHolderForAdapterPosition(pos).itemView;
    }

    public static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Lets answers that change nothing arrive. */
    public static void settle() {
        long end = System.currentTimeMillis() + 1000;
        while (System.currentTimeMillis() < end) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }
}
