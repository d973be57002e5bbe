/*
 * Signs up three users, makes Pau private through the server, then opens the followers screen as
 * Mia and uses its menu entry to start AddFriendActivity. Typing in its search narrows the
 * server's user list. A public match opens FriendDetailActivity, and a private one opens
 * UserDetailActivity, whose request button must leave a pending follow on the server and an entry
 * in Pau's request list. Row reading and dialog text come from FollowersTest's static helpers.
 */
package com.quamefen.quamefen.Presentation.ui.friends;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quamefen.quamefen.AppTest;
import com.quamefen.quamefen.Domain.NewUser;
import com.quamefen.quamefen.Presentation.ui.MainActivity;
import com.quamefen.quamefen.R;

import org.junit.Test;

import java.util.List;

/** Find people from the followers screen's menu and ask a private user to follow. */
public class FindPeopleTest extends AppTest {

    @Test
    public void typedTextFindsUsersAndAPrivateOneGetsARequest() throws Exception {
        NewUser pau = signedIn("pau@x.es", "Pau");
        signedIn("pablo@x.es", "Pablo");
        NewUser me = signedIn("me@x.es", "Mia");
        call("POST", "user/updatePublicProfile.php", "{\"idUser\":\"" + pau.getId() + "\",\"privado\":true}");

        MainActivity main = launch(MainActivity.class, new Intent());
        main.findViewById(R.id.navigation_garmin).performClick();
        // The bottom item shows FriendsFragment under the tag HOME, so the test waits on that tag.
        idleUntil("the followers screen", () -> main.getSupportFragmentManager().findFragmentByTag("HOME") instanceof FriendsFragment);
        shadowOf(main).clickMenuItem(R.id.action_followers);
        AddFriendActivity find = (AddFriendActivity) launch(awaitNextStarted());
        SearchView search = find.findViewById(R.id.search_view);
        RecyclerView list = find.findViewById(R.id.rv_values);
        // Each poll clears and retypes the query, so the filter runs again once the server's users
        // have arrived; the signed-in Mia is not among the results.
        idleUntil("the server's users", () -> {
            search.setQuery("", false);
            search.setQuery("pa", false);
            return !FollowersTest.names(list).isEmpty();
        });
        assertEquals(List.of("Pablo Test", "Pau Test"), FollowersTest.names(list));

        search.setQuery("pab", false);
        FollowersTest.row(list, 0).performClick();
        // The Pablo intent is only inspected, not launched; its user extra carries the found user.
        Intent pablo = nextStarted();
        assertEquals(FriendDetailActivity.class.getName(), pablo.getComponent().getClassName());
        assertEquals("Pablo", ((NewUser) pablo.getSerializableExtra("user")).getNombre());

        search.setQuery("pau", false);
        FollowersTest.row(list, 0).performClick();
        UserDetailActivity detail = (UserDetailActivity) launch(nextStarted());
        assertEquals("Pau Test", ((TextView) detail.findViewById(R.id.tv_name)).getText().toString());
        detail.findViewById(R.id.tv_request).performClick();
        idleUntil("the server's answer", () -> "Solicitud enviada a Pau Test".equals(FollowersTest.alertMessage()));
        // A fresh request is stored with pendiente set to 1.
        assertEquals("1", FollowersTest.follows(me, pau).get("pendiente").getAsString());
        // Pau's phone now lists the request
        String pauRequests = call("GET", "followers/getFollowRequests.php?idusuario=" + pau.getId() + "&idusuariopeticion=" + pau.getId() + "&lang=es&idclon=19", null);
        assertEquals(true, pauRequests.contains("\"idusuarioemisor\":\"" + me.getId() + "\""));
    }
}
