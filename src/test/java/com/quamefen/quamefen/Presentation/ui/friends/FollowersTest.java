/*
 * Builds a follow graph around Mia through the server's endpoints, then walks the followers
 * screen's four tabs: followers, followed, requests and friends. Each delete or answer is
 * confirmed through the latest alert dialog and then checked against the server's follows rows, so
 * the screen and the server must agree after every step. The static helpers follow, follows,
 * names, row, answer and alertMessage are also used by FindPeopleTest and FriendProfileTest.
 */
package com.quamefen.quamefen.Presentation.ui.friends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.quamefen.quamefen.AppTest;
import com.quamefen.quamefen.Domain.NewUser;
import com.quamefen.quamefen.Presentation.ui.MainActivity;
import com.quamefen.quamefen.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** The followers screen (bottom item navigation_garmin) against the server's follow state. */
public class FollowersTest extends AppTest {

    @Test
    public void tabsBadgeSearchAndEachAnswerChangeTheServer() {
        NewUser bea = signedIn("bea@x.es", "Bea"), cai = signedIn("cai@x.es", "Cai"), dan = signedIn("dan@x.es", "Dan");
        NewUser eva = signedIn("eva@x.es", "Eva"), fer = signedIn("fer@x.es", "Fer"), gus = signedIn("gus@x.es", "Gus"), me = signedIn("me@x.es", "Mia");
        // Bea follows Mia and Mia follows Cai, both accepted. Dan, Fer and Gus ask to follow Mia,
        // and Mia asks Eva; all four requests are left pending.
        follow(bea, me, true);
        follow(me, cai, true);
        follow(dan, me, false);
        follow(fer, me, false);
        follow(gus, me, false);
        follow(me, eva, false);

        MainActivity main = launch(MainActivity.class, new Intent());
        main.findViewById(R.id.navigation_garmin).performClick();
        idleUntil("the followers screen", () -> main.getSupportFragmentManager().findFragmentByTag("HOME") instanceof FriendsFragment);
        View screen = main.getSupportFragmentManager().findFragmentByTag("HOME").getView();
        TextView badge = screen.findViewById(R.id.badge_notification);
        RecyclerView list = screen.findViewById(R.id.rv_values);
        idleUntil("the pending badge", () -> badge.getVisibility() == View.VISIBLE);
        // The badge counts the four pending requests: three received and one sent.
        assertEquals("4", badge.getText().toString());
        // The first tab lists only Mia's accepted followers, so only Bea.
        assertEquals(List.of("Bea Test"), names(list));

        // remove a follower, then unfollow
        row(list, 0).findViewById(R.id.delete_tv).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        idleUntil("Bea removed", () -> names(list).isEmpty());
        assertNull(follows(bea, me));
        screen.findViewById(R.id.followed_tv).performClick();
        assertEquals(List.of("Cai Test"), names(list));
        row(list, 0).findViewById(R.id.delete_tv).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        idleUntil("Cai unfollowed", () -> names(list).isEmpty());
        assertNull(follows(me, cai));

        // requests, searched from two letters on
        screen.findViewById(R.id.solicitudes_tv).performClick();
        // Opening the requests tab hides the badge.
        assertEquals(View.GONE, badge.getVisibility());
        SearchView search = screen.findViewById(R.id.search_view);
        // With one letter all four names still show, since each ends in Test.
        search.setQuery("e", false);
        // The row positions used below follow this order: Dan at 0, Fer at 1, Gus at 2 and Eva at
        // 3.
        assertEquals(List.of("Dan Test", "Fer Test", "Gus Test", "Eva Test"), names(list));
        search.setQuery("ev", false);
        assertEquals(List.of("Eva Test"), names(list));
        search.setQuery("", false);

        // Gus withdrew his request from his phone: answering it shows the server's message
        call("POST", "followers/stopFollow.php", "{\"idUser\":\"" + gus.getId() + "\",\"idparent\":\"" + me.getId() + "\"}");
        // The screen still lists Gus's request, so the answer reaches a server that no longer
        // holds it.
        row(list, 2).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        idleUntil("the server's answer", () -> "No hay ninguna solicitud pendiente".equals(alertMessage()));

        // refuse Fer (the reload finds no follower), accept Dan, withdraw the one sent to Eva
        row(list, 1).performClick();
        answer(DialogInterface.BUTTON_NEGATIVE);
        // After Fer is refused, the reload drops both Fer and the withdrawn Gus.
        idleUntil("Fer refused", () -> names(list).equals(List.of("Dan Test", "Eva Test")));
        assertNull(follows(fer, me));
        row(list, 0).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        idleUntil("Dan accepted", () -> names(list).equals(List.of("Eva Test")));
        assertEquals("0", follows(dan, me).get("pendiente").getAsString());
        assertEquals("Solicitud aceptada", alertMessage());
        row(list, 0).performClick();
        // For a request Mia sent herself, the negative button withdraws it.
        answer(DialogInterface.BUTTON_NEGATIVE);
        idleUntil("Eva withdrawn", () -> names(list).isEmpty());
        assertNull(follows(me, eva));
        screen.findViewById(R.id.amigos_tv).performClick();
        // The friends tab now holds Dan, whose request was accepted.
        assertEquals(List.of("Dan Test"), names(list));
    }

    /**
     * Sends a follow request from one user to another. When accepted is true, it also answers the
     * request as the receiving user, passing the sender under xamistadsolicitud.
     */
    static void follow(NewUser from, NewUser to, boolean accepted) {
        JsonObject ask = new JsonObject();
        ask.addProperty("userId", from.getId());
        ask.addProperty("partnerId", to.getId());
        call("POST", "followers/requestFollower.php", ask.toString());
        if (!accepted) return;
        JsonObject yes = new JsonObject();
        yes.addProperty("userId", to.getId());
        yes.addProperty("xamistadsolicitud", from.getId());
        yes.addProperty("accept", true);
        call("POST", "followers/responseFollower.php", yes.toString());
    }

    /**
     * Returns the first server follows row with this sender and receiver, or null when there is
     * none; the tests use the null to prove a follow was removed.
     */
    static JsonObject follows(NewUser from, NewUser to) {
        return server.rows("follows").stream().filter(f -> f.get("idusuarioemisor").getAsString().equals(from.getId())
                && f.get("idusuariodestino").getAsString().equals(to.getId())).findFirst().orElse(null);
    }

    /** The names shown in the list's rows, laid out as on the screen. */
    static List<String> names(RecyclerView list) {
        // Measures and lays out the list at a fixed 480 by 2000 size, so the RecyclerView creates
        // and binds child rows for its current items before they are read.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) out.add(((TextView) list.getChildAt(i).findViewById(R.id.tv_name)).getText().toString());
        return out;
    }

    static View row(RecyclerView list, int i) {
        // Lays the list out first so the child at i is a row bound now; i counts only the rows
        // that fit within the 2000 pixel height.
        names(list);
        return list.getChildAt(i);
    }

    static void answer(int button) {
        // Clicks the given button of the most recent AlertDialog, for example BUTTON_POSITIVE to
        // accept or confirm.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
    }

    /** The message of the latest dialog (framework or appcompat), or null. */
    static String alertMessage() {
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        // Returns null both when there is no dialog and when the dialog has no message view.
        TextView message = d == null ? null : d.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }
}
