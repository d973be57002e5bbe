package com.quamefen.quamefen.Presentation.ui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.quamefen.quamefen.AppTest;
import com.quamefen.quamefen.Domain.New;
import com.quamefen.quamefen.Domain.NewUser;
import com.quamefen.quamefen.Presentation.ui.MainActivity;
import com.quamefen.quamefen.Presentation.ui.friends.FollowersListActivity;
import com.quamefen.quamefen.Presentation.ui.friends.FriendDetailActivity;
import com.quamefen.quamefen.Presentation.ui.news.PublishActivity;
import com.quamefen.quamefen.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.stream.Collectors;

/**
 * On MainActivity's first screen: the feed, its pages and its two tabs; like and
 * unlike a post; the menu of one's own post and of another's, the author and their followers.
 */
public class NewsFeedTest extends AppTest {

    @Test
    public void feedFallsBackToAllPagesAndSwitchesTabs() {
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

    @Test
    public void leavingBeforeTheFeedAnswers() {
        // Dan follows nobody: the empty followed feed's late answer would start the fallback to all posts
        signedIn("dan@feed.es", "Dan");
        Robolectric.buildActivity(MainActivity.class, new Intent()).create().start().resume().pause().stop().destroy();
        settle();
    }

    @Test
    public void manageOwnPostLikeReportAndBlockAnother() throws Exception {
        NewUser bea = signedIn("bea@actions.es", "Bea");
        String beas = new Gson().fromJson(post(bea, "bea's"), JsonObject.class).get("id").getAsString();
        follow(signedIn("carl@actions.es", "Carl"), bea);
        NewUser ana = signedIn("ana@actions.es", "Ana");
        post(ana, "mine");
        MainActivity main = launch(MainActivity.class, new Intent());
        RecyclerView rv = main.findViewById(R.id.rv_values);
        // the followed feed holds Ana's own post; its menu edits it or removes it from her wall
        idleUntil("the feed", () -> count(rv) == 1);
        row(rv, 0).findViewById(R.id.shares_iv).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Intent edit = awaitNextStarted();
        assertEquals(PublishActivity.class.getName(), edit.getComponent().getClassName());
        assertTrue(edit.getBooleanExtra("edit", false));
        assertEquals("mine", ((New) edit.getSerializableExtra("new")).getComentario());
        row(rv, 0).findViewById(R.id.shares_iv).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil("the post removed", () -> count(rv) == 0);
        assertTrue(server.rows("news").stream().noneMatch(n -> n.get("comentario").getAsString().equals("mine")));

        main.findViewById(R.id.all_tv).performClick();
        idleUntil("Bea's post", () -> "bea's".equals(text(row(rv, 0), R.id.tv_description)));
        View row = row(rv, 0);
        // like, take it back, unlike: the counts and the icon change and the server stores each
        row.findViewById(R.id.likes_ll).performClick();
        assertEquals("1", text(row, R.id.tv_likes));
        assertEquals(R.drawable.like, shadowOf(((ImageView) row.findViewById(R.id.likes_iv)).getDrawable()).getCreatedFromResId());
        idleUntil("the like stored", () -> likes().equals("[1]"));
        row.findViewById(R.id.likes_ll).performClick();
        assertEquals("0", text(row, R.id.tv_likes));
        assertEquals(R.drawable.like_unchecked, shadowOf(((ImageView) row.findViewById(R.id.likes_iv)).getDrawable()).getCreatedFromResId());
        idleUntil("the like taken back", () -> likes().equals("[]"));
        row.findViewById(R.id.unlikes_iv).performClick();
        assertEquals("1", text(row, R.id.tv_unnlikes));
        idleUntil("the unlike stored", () -> likes().equals("[2]"));

        // the author's name opens her profile, her followers their list
        row.findViewById(R.id.tv_username).performClick();
        Intent profile = awaitNextStarted();
        assertEquals(FriendDetailActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(bea.getId(), ((NewUser) profile.getSerializableExtra("user")).getId());
        assertEquals("1 " + main.getString(R.string.followers), text(row, R.id.followers_tv));
        row.findViewById(R.id.followers_tv).performClick();
        FollowersListActivity followers = (FollowersListActivity) launch(awaitNextStarted());
        assertEquals(1, count(followers.findViewById(R.id.rv_values)));

        // someone else's post: report it, then block its author
        row.findViewById(R.id.shares_iv).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idleUntil("the report", () -> server.rows("reports").size() == 1);
        assertEquals(bea.getId(), server.rows("reports").get(0).get("idusuariodenunciado").getAsString());
        row.findViewById(R.id.shares_iv).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idleUntil("the block", () -> server.rows("blocks").size() == 1);
        assertEquals(ana.getId(), server.rows("blocks").get(0).get("idusuario").getAsString());
        assertEquals(bea.getId(), server.rows("blocks").get(0).get("idusuariodestino").getAsString());

        // Bea has taken her post down meanwhile: a like shows the server's message
        call("POST", "news/removeShare.php", "{\"idUser\":\"" + bea.getId() + "\",\"idmuro\":\"" + beas + "\"}");
        row.findViewById(R.id.likes_ll).performClick();
        idleUntil("the server's message", () -> String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains("Publicación no encontrada"));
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

    static String likes() {
        return server.rows("likes").stream().map(l -> l.get("accion").getAsString()).collect(Collectors.toList()).toString();
    }
}
