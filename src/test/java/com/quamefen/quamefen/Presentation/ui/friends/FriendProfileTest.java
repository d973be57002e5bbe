/*
 * Prepares Ana on the server with a description, an image, 21 posts and Bob as an accepted
 * follower. It then opens her profile the way find-people does, with a user taken from the
 * server's search. The test checks the header and pages her posts by scrolling. It then sends a
 * follow request and files a report. Next it opens her followers list, where Mia follows Bob and
 * is refused for herself, and finally it blocks Ana. Each action is confirmed both by dialog text
 * or list contents and by the server's rows.
 */
package com.quamefen.quamefen.Presentation.ui.friends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.quamefen.quamefen.AppTest;
import com.quamefen.quamefen.Domain.NewUser;
import com.quamefen.quamefen.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** Another user's profile as find-people opens it, their followers and follow from that list. */
public class FriendProfileTest extends AppTest {

    @Test
    public void profilePagesReportsFollowsBlocksAndListsFollowers() throws Exception {
        NewUser ana = signedIn("ana@x.es", "Ana"), bob = signedIn("bob@x.es", "Bob");
        NewUser me = signedIn("me@x.es", "Mia");
        JsonObject data = new JsonObject();
        data.addProperty("id", ana.getId());
        data.addProperty("descripcion", "Rutas de montaña");
        data.addProperty("imagen", server.baseUrl() + "img/ciclismo.png");
        call("POST", "user/updateUser.php", data.toString());
        // Twenty-one posts give two full pages of ten and a third page holding one.
        for (int i = 1; i <= 21; i++) call("POST", "news/publishNew.php", "{\"idUser\":\"" + ana.getId() + "\",\"comentario\":\"Salida " + i + "\"}");
        FollowersTest.follow(bob, ana, true);

        // as AddFriendActivity opens it: the user from the server's search, under "user"
        NewUser found = new Gson().fromJson(call("GET", "followers/getAllUsers.php?userId=" + me.getId() + "&target=ana&lang=es&clon=19", null)
                .replaceAll("^\\[|\\]$", ""), NewUser.class);
        // found comes from the search's array answer with its outer brackets removed, which parses
        // as one user only while Ana is the single match; it is passed under user.
        FriendDetailActivity profile = launch(FriendDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), FriendDetailActivity.class).putExtra("user", found));
        assertEquals("Ana Test", ((TextView) profile.findViewById(R.id.name_tv)).getText().toString());
        assertEquals("Rutas de montaña", ((TextView) profile.findViewById(R.id.description_tv)).getText().toString());
        // Bob is the one accepted follower; Mia has not asked yet.
        assertEquals("1 Seguidores", ((TextView) profile.findViewById(R.id.followers_tv)).getText().toString());
        // Tapping the picture opens a dialog, which is dismissed so later lookups find newer
        // dialogs.
        profile.findViewById(R.id.user_iv).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();

        // her posts, ten a page, as the list is scrolled
        RecyclerView news = profile.findViewById(R.id.rv_values);
        // The first page holds ten posts.
        idleUntil("the first page", () -> news.getAdapter() != null && news.getAdapter().getItemCount() == 10);
        // Each pass lays the rows out and scrolls far past the end so the list asks for the next
        // page, until the adapter holds 20 posts and then all 21.
        for (int count : new int[]{20, 21}) {
            idleUntil(count + " posts", () -> {
                FollowersTest.names(news);
                news.scrollBy(0, 100000);
                return news.getAdapter().getItemCount() == count;
            });
        }

        // Either outcome counts as closed: the loader fragment may be removed or only detached.
        idleUntil("the loader to close", () -> {
            android.app.Fragment loader = profile.getFragmentManager().findFragmentByTag("");
            return loader == null || !loader.isAdded();
        });

        // follow, then report
        profile.findViewById(R.id.request_friend_tv).performClick();
        idleUntil("the request", () -> "Solicitud enviada a Ana Test".equals(FollowersTest.alertMessage()));
        assertEquals("1", FollowersTest.follows(me, ana).get("pendiente").getAsString());
        profile.findViewById(R.id.report_iv).performClick();
        // The report menu's first item files a report, which is recorded in the server's reports
        // rows.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idleUntil("the report", () -> server.rows("reports").size() == 1);
        assertEquals(ana.getId(), server.rows("reports").get(0).get("idusuariodenunciado").getAsString());

        // Ana accepts; her followers list offers "seguir" for Bob, and the server refuses it for oneself
        call("POST", "followers/responseFollower.php", "{\"userId\":\"" + ana.getId() + "\",\"xamistadsolicitud\":\"" + me.getId() + "\",\"accept\":true}");
        // Ana's acceptance makes Mia a follower too, so the list opened next shows two names.
        profile.findViewById(R.id.followers_tv).performClick();
        FollowersListActivity followers = (FollowersListActivity) launch(awaitNextStarted());
        RecyclerView list = followers.findViewById(R.id.rv_values);
        assertEquals(List.of("Bob Test", "Mia Test"), FollowersTest.names(list));
        // Mia does not follow Bob yet, so his row offers Seguir.
        TextView seguir = FollowersTest.row(list, 0).findViewById(R.id.delete_tv);
        assertEquals("Seguir", seguir.getText().toString());
        seguir.performClick();
        idleUntil("the request to Bob", () -> "Solicitud enviada a Bob Test".equals(FollowersTest.alertMessage()));
        assertEquals("1", FollowersTest.follows(me, bob).get("pendiente").getAsString());
        // Mia's own row also offers the action, and the server answers it with a refusal.
        FollowersTest.row(list, 1).findViewById(R.id.delete_tv).performClick();
        idleUntil("the server's refusal", () -> "Usuario no válido".equals(FollowersTest.alertMessage()));

        // block
        profile.findViewById(R.id.report_iv).performClick();
        // The second item of the same menu blocks the user instead of reporting.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idleUntil("the block", () -> server.rows("blocks").size() == 1);
        assertEquals(ana.getId(), server.rows("blocks").get(0).get("idusuariodestino").getAsString());
    }
}
