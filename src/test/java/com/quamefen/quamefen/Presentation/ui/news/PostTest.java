package com.quamefen.quamefen.Presentation.ui.news;

import static com.quamefen.quamefen.Presentation.ui.home.NewsFeedTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.quamefen.quamefen.AppTest;
import com.quamefen.quamefen.Domain.NewUser;
import com.quamefen.quamefen.Domain.Ruta;
import com.quamefen.quamefen.Presentation.ui.MainActivity;
import com.quamefen.quamefen.Presentation.ui.route.RouteFragment;
import com.quamefen.quamefen.Presentation.ui.route.RouteMapFragment;
import com.quamefen.quamefen.Presentation.ui.video.VideoActivity;
import com.quamefen.quamefen.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/**
 * Open a post from the feed (its tab pages, the route it refers to, its stats
 * box); publish a post with a photo and a video, then edit it; comment on a post, delete one's own
 * comment, see who liked it. A phone's screen (360x740 dp) leaves room for the comments.
 */
@Config(qualifiers = "w360dp-h740dp")
public class PostTest extends AppTest {

    static final byte[] PHOTO = "a photo".getBytes(), CLIP = "a clip".getBytes();

    @Test
    public void openARoutePostCommentAndSeeWhoLikedIt() throws Exception {
        NewUser bea = signedIn("bea@detail.es", "Bea");
        call("POST", "routes/sendStats.php", "{\"user_id\":\"" + bea.getId() + "\",\"idruta\":\"1\",\"route_stats\":{\"time\":4200,\"distance\":19500,\"desnivel\":420}}");
        String id = new Gson().fromJson(call("POST", "news/publishNew.php", "{\"idUser\":\"" + bea.getId() + "\",\"idruta\":\"1\",\"comentario\":\"ride\"}"), JsonObject.class).get("id").getAsString();
        call("POST", "news/sendNewComment.php", "{\"idusuario\":\"" + bea.getId() + "\",\"idnoticia\":\"" + id + "\",\"comentario\":\"nice\"}");
        NewUser carl = signedIn("carl@detail.es", "Carl");
        call("POST", "interacciones/interacciones.php", "{\"idUser\":\"" + carl.getId() + "\",\"idruta\":\"1\",\"accion\":1}");
        follow(signedIn("ana@detail.es", "Ana"), bea);
        MainActivity main = launch(MainActivity.class, new Intent());
        RecyclerView rv = main.findViewById(R.id.rv_values);
        idleUntil("the feed", () -> count(rv) == 1);
        View row = row(rv, 0);
        // Bea's ride on the route: 4200 s over 19.5 km
        assertEquals(View.VISIBLE, row.findViewById(R.id.stats_fl).getVisibility());
        assertEquals("01:10:00", text(row, R.id.tv_time));
        assertEquals("19.5 Km", text(row, R.id.tv_distance));

        row.performClick();
        Intent open = awaitNextStarted();
        assertEquals("1", ((Ruta) open.getSerializableExtra("route")).getId());
        NewDetailActivity post = (NewDetailActivity) launch(open);
        View screen = post.getWindow().getDecorView();
        assertEquals("Likes 1", text(screen, R.id.likes_tv));
        // three tabs: the post, its comments (1) and its likes (1), each with its page
        assertEquals("1", text(screen, R.id.tab2_tv));
        assertEquals("1", text(screen, R.id.tab3_tv));
        assertEquals(3, ((ViewPager) post.findViewById(R.id.viewpager)).getAdapter().getCount());
        FragmentManager fm = post.getSupportFragmentManager();
        View page = fm.findFragmentByTag("android:switcher:" + R.id.viewpager + ":0").getView();
        assertEquals("Palma – Valldemossa", text(page, R.id.title_tv));
        // the item label, in the toolbar and on the page, opens the route
        assertEquals(post.getString(R.string.ruta), text(screen, R.id.show_item_tv));
        post.findViewById(R.id.show_item_tv).performClick();
        idleUntil("the route", () -> fm.findFragmentById(R.id.host_fragment) instanceof RouteFragment);
        assertEquals("1", fm.findFragmentById(R.id.host_fragment).getArguments().getSerializable("routeId"));
        idleUntil("the route shown", () -> routeShown(fm));
        post.onBackPressed();
        idleUntil("back on the post", () -> fm.findFragmentById(R.id.host_fragment) == null);
        page.findViewById(R.id.showItem_tv).performClick();
        idleUntil("the route again", () -> routeShown(fm));
        post.onBackPressed();

        // comment, then delete one's own comment (swiping Bea's offers nothing)
        RecyclerView comments = page.findViewById(R.id.comments_rv);
        idleUntil("Bea's comment", () -> count(comments) == 1 && "nice".equals(text(row(comments, 0), R.id.tv_comment)));
        ((EditText) page.findViewById(R.id.et_message)).setText("great");
        page.findViewById(R.id.bt_send_message).performClick();
        idleUntil("Ana's comment", () -> count(comments) == 2);
        assertEquals("great", text(row(comments, 1), R.id.tv_comment));
        assertEquals("", text(page, R.id.et_message));
        assertEquals(2, server.rows("newsComments").size());
        swipeLeft(comments, 0);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        swipeLeft(comments, 1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil("the comment deleted", () -> count(comments) == 1);
        assertEquals("nice", server.rows("newsComments").get(0).get("comentario").getAsString());

        // who liked it
        page.findViewById(R.id.like_ll).performClick();
        assertEquals(View.VISIBLE, page.findViewById(R.id.likes_fl).getVisibility());
        assertEquals("Carl Test", text(row(page.findViewById(R.id.likes_rv), 0), R.id.tv_name));

        // in the feed the stats box opens the route on the map inside MainActivity
        row.findViewById(R.id.stats_fl).performClick();
        idleUntil("the route map", () -> main.getSupportFragmentManager().findFragmentById(R.id.host_fragment) instanceof RouteMapFragment);
    }

    @Test
    public void publishAPhotoAndAVideoThenEditThePost() throws Exception {
        signedIn("ana@publish.es", "Ana");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        MainActivity main = launch(MainActivity.class, new Intent());
        RecyclerView rv = main.findViewById(R.id.rv_values);
        idleUntil("the feed", () -> count(rv) >= 0);
        main.findViewById(R.id.publish_tv).performClick();
        PublishActivity publish = (PublishActivity) launch(awaitNextStarted());

        // nothing to publish: the server's message
        publish.findViewById(R.id.publish_tv).performClick();
        idleUntil("the server's message", () -> "Escribe algo o añade una foto".equals(ShadowToast.getTextOfLatestToast()));

        // a photo from the camera, which writes it where the app asks
        publish.findViewById(R.id.bt_add_photo).performClick();
        button(DialogAction.POSITIVE);
        ShadowActivity.IntentForResult camera = shadowOf(publish).getNextStartedActivityForResult();
        Uri shot = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Files.write(new File(publish.getExternalFilesDir(Environment.DIRECTORY_PICTURES), shot.getLastPathSegment()).toPath(), PHOTO);
        shadowOf(publish).receiveResult(camera.intent, Activity.RESULT_OK, null);
        // a video from the gallery
        publish.findViewById(R.id.bt_add_photo).performClick();
        button(DialogAction.NEGATIVE);
        button(DialogAction.POSITIVE);
        ShadowActivity.IntentForResult gallery = shadowOf(publish).getNextStartedActivityForResult();
        File clip = new File(publish.getCacheDir(), "clip.mp4");
        Files.write(clip.toPath(), CLIP);
        shadowOf(publish).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(clip)));
        ((EditText) publish.findViewById(R.id.et_comment)).setText("my ride");
        publish.findViewById(R.id.publish_tv).performClick();
        idleUntil("the post published", publish::isFinishing);
        while (nextStarted() != null) ; // the camera and the gallery

        // the server holds the post with both files and serves them back by URL
        JsonObject stored = stored("my ride");
        String photoUrl = stored.getAsJsonArray("imagenes").get(0).getAsString();
        String videoUrl = stored.getAsJsonArray("imagenes").get(1).getAsString();
        assertArrayEquals(PHOTO, server.upload(photoUrl.substring(photoUrl.lastIndexOf('/') + 1)));
        assertArrayEquals(CLIP, server.upload(videoUrl.substring(videoUrl.lastIndexOf('/') + 1)));

        // the feed reloads on the app's "refreshNews" broadcast and shows it
        idleUntil("the post in the feed", () -> "my ride".equals(text(row(rv, 0), R.id.tv_description)));
        View post = row(rv, 0);
        // in its detail, tapping the video page plays that video
        post.performClick();
        ActivityController<NewDetailActivity> opened = Robolectric.buildActivity(NewDetailActivity.class, awaitNextStarted()).setup();
        NewDetailActivity detail = opened.get();
        assertEquals(View.GONE, play(detail.getWindow().getDecorView()).getVisibility());
        // and again once the phone is turned, on the pages that the fragment manager restores
        for (int turned = 0; turned < 2; turned++) {
            NewDetailActivity shown = turned == 0 ? detail : opened.recreate().get();
            View page = shown.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.vp_photos + ":1").getView();
            assertEquals(View.VISIBLE, page.findViewById(R.id.play_fl).getVisibility());
            page.findViewById(R.id.iv_photo).performClick();
            Intent video = awaitNextStarted();
            assertEquals(VideoActivity.class.getName(), video.getComponent().getClassName());
            assertEquals(videoUrl, video.getStringExtra("url"));
        }

        // edit: take the photo out, so the post is the video alone
        post.findViewById(R.id.shares_iv).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        PublishActivity edit = (PublishActivity) launch(awaitNextStarted());
        assertEquals("my ride", ((EditText) edit.findViewById(R.id.et_comment)).getText().toString());
        for (Fragment file : edit.getSupportFragmentManager().getFragments())
            if (file.getView() != null && file.getView().findViewById(R.id.play_fl).getVisibility() == View.GONE)
                file.getView().findViewById(R.id.delete_iv).performClick();
        edit.findViewById(R.id.publish_tv).performClick();
        idleUntil("the post edited", edit::isFinishing);
        assertEquals("[\"" + videoUrl + "\"]", stored("my ride").get("imagenes").toString());

        // a video post shows its play button in the feed and in its detail
        idleUntil("the edited post", () -> play(row(rv, 0)).getVisibility() == View.VISIBLE);
        play(row(rv, 0)).performClick();
        assertEquals(videoUrl, awaitNextStarted().getStringExtra("url"));
        row(rv, 0).performClick();
        detail = (NewDetailActivity) launch(awaitNextStarted());
        assertEquals(View.VISIBLE, play(detail.getWindow().getDecorView()).getVisibility());
    }

    /** The route screen once its answer has filled it in, as a user sees it before going back. */
    static boolean routeShown(FragmentManager fm) {
        Fragment route = fm.findFragmentById(R.id.host_fragment);
        return route instanceof RouteFragment && route.getView() != null
                && "Palma – Valldemossa".equals(text(route.getView(), R.id.tv_name));
    }

    static void button(DialogAction which) {
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(which).performClick();
    }

    /** The play button over a post's photos (each photo page has its own for a video page). */
    static View play(View post) {
        ViewGroup box = (ViewGroup) post.findViewById(R.id.cpi_photos).getParent();
        for (int i = 0; ; i++) if (box.getChildAt(i).getId() == R.id.play_fl) return box.getChildAt(i);
    }

    static JsonObject stored(String text) {
        return server.rows("news").stream().filter(n -> text.equals(n.get("comentario").getAsString())).findFirst().get();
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
