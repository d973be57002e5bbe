/*
 * Reads a URL string from the launching intent, hooks a MediaController to the VideoView and
 * starts playback only when that extra is present.
 */
package com.quamefen.quamefen.Presentation.ui.video;

import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.quamefen.quamefen.Presentation.ui.utilities.BaseActivity;
import com.quamefen.quamefen.R;

/**
 * Plays the video whose address comes in the "url" extra, with the standard playback controls.
 */
public class VideoActivity extends BaseActivity {

    private VideoView video_view;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);

        String url = getIntent().getStringExtra("url");

        video_view = findViewById(R.id.video_view);
        MediaController mediaController = new MediaController(this);
        // Anchoring places the controller bar over the video view rather than elsewhere in the
        // window.
        mediaController.setAnchorView(video_view);
        video_view.setMediaController(mediaController);

        // Without the extra the view gets no source and start() is never called, so the screen
        // shows an idle player.
        if (url != null) {
            video_view.setVideoURI(Uri.parse(url));
            video_view.start();
        }
    }
}
