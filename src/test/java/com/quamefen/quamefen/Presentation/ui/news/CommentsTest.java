package com.quamefen.quamefen.Presentation.ui.news;

import static com.quamefen.quamefen.Presentation.ui.home.NewsFeedTest.count;
import static com.quamefen.quamefen.Presentation.ui.home.NewsFeedTest.post;
import static com.quamefen.quamefen.Presentation.ui.home.NewsFeedTest.row;
import static com.quamefen.quamefen.Presentation.ui.home.NewsFeedTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.quamefen.quamefen.AppTest;
import com.quamefen.quamefen.Domain.NewUser;
import com.quamefen.quamefen.Presentation.ui.MainActivity;
import com.quamefen.quamefen.R;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/** Job 14: comment on a post, delete one's own comment, see who liked it (NewDetailFragment, the post's first page). */
@Config(qualifiers = "w360dp-h740dp")
public class CommentsTest extends AppTest {

    @Test
    public void commentDeleteOwnCommentAndSeeLikes() throws Exception {
        NewUser bea = signedIn("bea@comments.es", "Bea");
        String postId = new Gson().fromJson(post(bea, "hello"), JsonObject.class).get("id").getAsString();
        call("POST", "news/sendNewComment.php", "{\"idusuario\":\"" + bea.getId() + "\",\"idnoticia\":\"" + postId + "\",\"comentario\":\"nice\"}");
        NewUser carl = signedIn("carl@comments.es", "Carl");
        call("POST", "interacciones/interacciones.php", "{\"idUser\":\"" + carl.getId() + "\",\"idmuro\":\"" + postId + "\",\"accion\":1}");
        signedIn("ana@comments.es", "Ana");
        MainActivity main = launch(MainActivity.class, new Intent());
        RecyclerView feed = main.findViewById(R.id.rv_values);
        idleUntil("the feed", () -> count(feed) == 1);
        row(feed, 0).performClick();
        NewDetailActivity detail = (NewDetailActivity) launch(awaitNextStarted());
        View page = detail.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":0").getView();
        RecyclerView comments = page.findViewById(R.id.comments_rv);
        idleUntil("Bea's comment", () -> count(comments) == 1 && "nice".equals(text(row(comments, 0), R.id.tv_comment)));

        ((EditText) page.findViewById(R.id.et_message)).setText("great");
        page.findViewById(R.id.bt_send_message).performClick();
        idleUntil("Ana's comment", () -> count(comments) == 2);
        assertEquals("great", text(row(comments, 1), R.id.tv_comment));
        assertEquals("", text(page, R.id.et_message));
        assertEquals(2, server.rows("newsComments").size());

        // swiping Bea's comment away offers nothing; swiping her own asks, then deletes it
        swipeLeft(comments, 0);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        swipeLeft(comments, 1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil("the comment deleted", () -> count(comments) == 1);
        assertEquals("nice", server.rows("newsComments").get(0).get("comentario").getAsString());

        // who liked it
        page.findViewById(R.id.like_ll).performClick();
        assertEquals(View.VISIBLE, page.findViewById(R.id.likes_fl).getVisibility());
        RecyclerView likes = page.findViewById(R.id.likes_rv);
        assertEquals("Carl Test", text(row(likes, 0), R.id.tv_name));
    }

    /** A finger swiping a row of the list to the left, then the row's animation. */
    static void swipeLeft(RecyclerView list, int pos) {
        View row = row(list, pos);
        float y = row.getTop() + row.getHeight() / 2f, x = list.getWidth() - 10;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++)
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x - i * list.getWidth() / 10f, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, 0, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
