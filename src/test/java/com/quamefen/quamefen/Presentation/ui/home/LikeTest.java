package com.quamefen.quamefen.Presentation.ui.home;

import static com.quamefen.quamefen.Presentation.ui.home.NewsFeedTest.count;
import static com.quamefen.quamefen.Presentation.ui.home.NewsFeedTest.post;
import static com.quamefen.quamefen.Presentation.ui.home.NewsFeedTest.row;
import static com.quamefen.quamefen.Presentation.ui.home.NewsFeedTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.quamefen.quamefen.AppTest;
import com.quamefen.quamefen.Domain.NewUser;
import com.quamefen.quamefen.Presentation.ui.MainActivity;
import com.quamefen.quamefen.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.stream.Collectors;

/** Job 10: like and unlike a post in the feed. */
public class LikeTest extends AppTest {

    @Test
    public void likeAndUnlikeAPost() {
        NewUser bea = signedIn("bea@like.es", "Bea");
        String postId = new Gson().fromJson(post(bea, "hello"), JsonObject.class).get("id").getAsString();
        signedIn("ana@like.es", "Ana");
        MainActivity main = launch(MainActivity.class, new Intent());
        RecyclerView rv = main.findViewById(R.id.rv_values);
        idleUntil("the feed", () -> count(rv) == 1);
        View row = row(rv, 0);

        row.findViewById(R.id.likes_ll).performClick();
        assertEquals("1", text(row, R.id.tv_likes));
        assertEquals(R.drawable.like, shadowOf(((ImageView) row.findViewById(R.id.likes_iv)).getDrawable()).getCreatedFromResId());
        idleUntil("the like stored", () -> likes().equals("[1]"));
        // a second tap takes it back
        row.findViewById(R.id.likes_ll).performClick();
        assertEquals("0", text(row, R.id.tv_likes));
        assertEquals(R.drawable.like_unchecked, shadowOf(((ImageView) row.findViewById(R.id.likes_iv)).getDrawable()).getCreatedFromResId());
        idleUntil("the like taken back", () -> likes().equals("[]"));
        row.findViewById(R.id.unlikes_iv).performClick();
        assertEquals("1", text(row, R.id.tv_unnlikes));
        idleUntil("the unlike stored", () -> likes().equals("[2]"));

        // Bea has taken the post down meanwhile: the server's message shows
        call("POST", "news/removeShare.php", "{\"idUser\":\"" + bea.getId() + "\",\"idmuro\":\"" + postId + "\"}");
        row.findViewById(R.id.likes_ll).performClick();
        idleUntil("the server's message", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Publicación no encontrada"));
    }

    static String likes() {
        return server.rows("likes").stream().map(l -> l.get("accion").getAsString()).collect(Collectors.toList()).toString();
    }
}
