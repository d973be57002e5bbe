package com.quamefen.quamefen.Presentation.ui.home;

import static com.quamefen.quamefen.Presentation.ui.home.NewsFeedTest.count;
import static com.quamefen.quamefen.Presentation.ui.home.NewsFeedTest.follow;
import static com.quamefen.quamefen.Presentation.ui.home.NewsFeedTest.post;
import static com.quamefen.quamefen.Presentation.ui.home.NewsFeedTest.row;
import static com.quamefen.quamefen.Presentation.ui.home.NewsFeedTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.quamefen.quamefen.AppTest;
import com.quamefen.quamefen.Domain.New;
import com.quamefen.quamefen.Domain.NewUser;
import com.quamefen.quamefen.Presentation.ui.MainActivity;
import com.quamefen.quamefen.Presentation.ui.friends.FollowersListActivity;
import com.quamefen.quamefen.Presentation.ui.friends.FriendDetailActivity;
import com.quamefen.quamefen.Presentation.ui.news.PublishActivity;
import com.quamefen.quamefen.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 12: the menu of one's own post and of another's, the author's profile and followers. */
public class PostMenuTest extends AppTest {

    @Test
    public void manageOwnPostAndReportOrBlockAnother() throws Exception {
        NewUser bea = signedIn("bea@menu.es", "Bea");
        post(bea, "bea's");
        follow(signedIn("carl@menu.es", "Carl"), bea);
        NewUser ana = signedIn("ana@menu.es", "Ana");
        post(ana, "mine");
        MainActivity main = launch(MainActivity.class, new Intent());
        RecyclerView rv = main.findViewById(R.id.rv_values);
        // the followed feed holds Ana's own post
        idleUntil("the feed", () -> count(rv) == 1);
        View mine = row(rv, 0);

        mine.findViewById(R.id.shares_iv).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Intent edit = awaitNextStarted();
        assertEquals(PublishActivity.class.getName(), edit.getComponent().getClassName());
        assertTrue(edit.getBooleanExtra("edit", false));
        assertEquals("mine", ((New) edit.getSerializableExtra("new")).getComentario());

        // removed from her wall, it leaves the server and the feed
        mine.findViewById(R.id.shares_iv).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil("the post removed", () -> count(rv) == 0);
        assertEquals(1, server.rows("news").size());

        main.findViewById(R.id.all_tv).performClick();
        idleUntil("Bea's post", () -> count(rv) == 1);
        View beas = row(rv, 0);
        beas.findViewById(R.id.tv_username).performClick();
        Intent profile = awaitNextStarted();
        assertEquals(FriendDetailActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(bea.getId(), ((NewUser) profile.getSerializableExtra("user")).getId());
        assertEquals("1 " + main.getString(R.string.followers), text(beas, R.id.followers_tv));
        beas.findViewById(R.id.followers_tv).performClick();
        Activity followers = launch(awaitNextStarted());
        assertTrue(followers instanceof FollowersListActivity);
        RecyclerView list = followers.findViewById(R.id.rv_values);
        assertEquals(1, list.getAdapter().getItemCount());

        // someone else's post: report it, then block its author
        beas.findViewById(R.id.shares_iv).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idleUntil("the report", () -> server.rows("reports").size() == 1);
        assertEquals(bea.getId(), server.rows("reports").get(0).get("idusuariodenunciado").getAsString());
        beas.findViewById(R.id.shares_iv).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idleUntil("the block", () -> server.rows("blocks").size() == 1);
        assertEquals(ana.getId(), server.rows("blocks").get(0).get("idusuario").getAsString());
        assertEquals(bea.getId(), server.rows("blocks").get(0).get("idusuariodestino").getAsString());
    }
}
