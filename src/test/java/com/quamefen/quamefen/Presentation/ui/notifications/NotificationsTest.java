/*
 * One Robolectric test in which a featured user sends a notification from MainActivity's send
 * screen. A second user then sees it on top of the server's pages of notifications and deletes it
 * by swiping. Twenty notifications are seeded first, so the badge reads 21 and the list pages 10,
 * 20, 21 as it is scrolled to the bottom. The private helpers idle the main looper (settle, text),
 * draw a left swipe across a row, and take the newest row of a server table.
 */
package com.quamefen.quamefen.Presentation.ui.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.quamefen.quamefen.AppTest;
import com.quamefen.quamefen.Domain.NewUser;
import com.quamefen.quamefen.Presentation.ui.MainActivity;
import com.quamefen.quamefen.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.List;

/** A featured user sends a notification, another user sees it among the server's pages and deletes one by swiping. */
public class NotificationsTest extends AppTest {

    @Test
    public void sentNotificationIsSeenPagedAndDeleted() throws Exception {
        // Eva is created first; she is the one who later reads the notifications.
        NewUser eva = signedIn("eva@club.test", "Eva");
        NewUser ana = signedIn("ana@club.test", "Ana");
        // Twenty notifications, "Aviso 1" to "Aviso 20", are sent as Ana on the server before her
        // own.
        for (int i = 1; i <= 20; i++)
            call("POST", "notifications/sendNotifications.php", "{\"idusuario\":\"" + ana.getId() + "\",\"titulo\":\"Aviso " + i + "\",\"mensaje\":\"Texto " + i + "\"}");
        // Ana is marked as featured directly in her server row, then signs in again after the
        // change.
        server.rows("users").stream().filter(u -> u.get("id").getAsString().equals(ana.getId())).findFirst().get().addProperty("destacado", "1");
        signedIn("ana@club.test", "Ana");

        MainActivity main = launch(MainActivity.class, new Intent());
        main.findViewById(R.id.send_notifications_iv).performClick();
        Activity send = launch(nextStarted());
        ((EditText) send.findViewById(R.id.et_title)).setText("Salida del domingo");
        ((EditText) send.findViewById(R.id.et_comment)).setText("Quedamos a las 9h");
        send.findViewById(R.id.publish_tv).performClick();
        idleUntil("the notification sent", send::isFinishing);
        // The newest row of the table is the notification just sent from the screen.
        JsonObject sent = last("notifications");
        assertEquals("Salida del domingo", sent.get("titulo").getAsString());
        assertEquals("Quedamos a las 9h", sent.get("mensaje").getAsString());

        signedIn("eva@club.test", "Eva");
        main = launch(MainActivity.class, new Intent());
        TextView badge = main.findViewById(R.id.badge_notification);
        // The badge counts 21: the 20 seeded notifications plus the one sent from the screen.
        idleUntil("the badge", () -> "21".contentEquals(badge.getText()));
        main.findViewById(R.id.notifications_iv).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View screen = main.getSupportFragmentManager().findFragmentById(R.id.host_fragment).getView();
        RecyclerView list = screen.findViewById(R.id.rv_values);
        // Only the first page of 10 out of 21 is loaded at first.
        idleUntil("the first page", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 10);
        assertEquals(View.GONE, screen.findViewById(R.id.empty_tv).getVisibility());
        settle();
        // The newest notification is first in the list.
        View first = list.getChildAt(0);
        assertEquals("Salida del domingo", text(first, R.id.tv_title));
        assertEquals("Quedamos a las 9h", text(first, R.id.tv_body));
        assertFalse(text(first, R.id.tv_date).isEmpty());

        // Each scroll to the bottom loads the next page: 10 becomes 20, then 21, with the last
        // page holding one item.
        for (int expected : new int[]{20, 21}) {
            list.scrollBy(0, 100000);
            idleUntil("the page up to " + expected, () -> list.getAdapter().getItemCount() == expected);
            settle();
        }
        // The oldest notification ends the list.
        assertEquals("Aviso 1", text(list.getChildAt(list.getChildCount() - 1), R.id.tv_title));

        list.scrollToPosition(0);
        settle();
        swipeLeft(list, list.getChildAt(0));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.eliminar), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the deletion, the first page shows 10 items and starts at "Aviso 20", the newest
        // one left.
        idleUntil("the list without it", () -> list.getAdapter().getItemCount() == 10 && "Aviso 20".equals(text(list.getChildAt(0), R.id.tv_title)));
        // Deleting adds Eva's id to the notification's borrada array rather than removing the
        // notification for everyone.
        assertTrue(sent.getAsJsonArray("borrada").toString().contains("\"" + eva.getId() + "\""));
    }

    /** Runs the looper with time passing, so that layout passes and animations finish. */
    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Idling first lets pending binds reach the row; a null row yields "".
     */
    private static String text(View row, int id) {
        shadowOf(Looper.getMainLooper()).idle();
        return row == null ? "" : ((TextView) row.findViewById(id)).getText().toString();
    }

    /** A finger drawn from the right edge of the row to its left edge. */
    private static void swipeLeft(RecyclerView list, View row) {
        long t = SystemClock.uptimeMillis();
        // The finger starts 5 px inside the right edge; for example, on a 360 px list x = 355 and
        // each of the ten moves goes 35.5 px further left, 20 ms apart, up to 0.
        float y = row.getTop() + row.getHeight() / 2f, x = list.getWidth() - 5;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++)
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x - i * x / 10, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, 0, y, 0));
        settle();
    }

    private static JsonObject last(String table) {
        // The newest row is the last one in the table.
        List<JsonObject> rows = server.rows(table);
        return rows.get(rows.size() - 1);
    }
}
