package com.quamefen.quamefen.Presentation.ui.news;

import static com.quamefen.quamefen.Presentation.ui.home.NewsFeedTest.count;
import static com.quamefen.quamefen.Presentation.ui.home.NewsFeedTest.row;
import static com.quamefen.quamefen.Presentation.ui.home.NewsFeedTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonObject;
import com.quamefen.quamefen.AppTest;
import com.quamefen.quamefen.Presentation.ui.MainActivity;
import com.quamefen.quamefen.Presentation.ui.video.VideoActivity;
import com.quamefen.quamefen.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** Job 13: publish a post with a photo from the camera and a video from the gallery, then edit it. */
public class PublishTest extends AppTest {

    static final byte[] PHOTO = "a photo".getBytes(), CLIP = "a clip".getBytes();

    @Test
    public void publishAPhotoAndAVideoThenEditThePost() throws Exception {
        signedIn("ana@publish.es", "Ana");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        MainActivity main = launch(MainActivity.class, new Intent());
        RecyclerView rv = main.findViewById(R.id.rv_values);
        idleUntil("the empty feed", () -> count(rv) == 0);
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
        JsonObject stored = server.rows("news").get(0);
        assertEquals("my ride", stored.get("comentario").getAsString());
        String photoUrl = stored.getAsJsonArray("imagenes").get(0).getAsString();
        String videoUrl = stored.getAsJsonArray("imagenes").get(1).getAsString();
        assertArrayEquals(PHOTO, server.upload(photoUrl.substring(photoUrl.lastIndexOf('/') + 1)));
        assertArrayEquals(CLIP, server.upload(videoUrl.substring(videoUrl.lastIndexOf('/') + 1)));
        assertTrue(videoUrl.endsWith(".mp4"));

        // the feed reloads on the app's "refreshNews" broadcast and shows it
        idleUntil("the post in the feed", () -> count(rv) == 1);
        View post = row(rv, 0);
        assertEquals("my ride", text(post, R.id.tv_description));
        // in its detail, tapping the video page plays that video
        post.performClick();
        NewDetailActivity detail = (NewDetailActivity) launch(awaitNextStarted());
        assertEquals(View.GONE, play(detail.getWindow().getDecorView()).getVisibility());
        detail.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.vp_photos + ":1").getView().findViewById(R.id.iv_photo).performClick();
        Intent video = awaitNextStarted();
        assertEquals(VideoActivity.class.getName(), video.getComponent().getClassName());
        assertEquals(videoUrl, video.getStringExtra("url"));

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
        assertEquals(1, server.rows("news").get(0).getAsJsonArray("imagenes").size());
        assertEquals(videoUrl, server.rows("news").get(0).getAsJsonArray("imagenes").get(0).getAsString());

        // a video post shows its play button in the feed and in its detail
        idleUntil("the edited post", () -> count(rv) == 1 && play(row(rv, 0)).getVisibility() == View.VISIBLE);
        play(row(rv, 0)).performClick();
        assertEquals(videoUrl, awaitNextStarted().getStringExtra("url"));
        row(rv, 0).performClick();
        detail = (NewDetailActivity) launch(awaitNextStarted());
        assertEquals(View.VISIBLE, play(detail.getWindow().getDecorView()).getVisibility());
    }

    static void button(DialogAction which) {
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(which).performClick();
    }

    /** The play button over a post's photos (each photo page has its own for a video page). */
    static View play(View post) {
        ViewGroup box = (ViewGroup) post.findViewById(R.id.cpi_photos).getParent();
        for (int i = 0; ; i++) if (box.getChildAt(i).getId() == R.id.play_fl) return box.getChildAt(i);
    }
}
