/*
 * Backs the media pager of the publish screen. Each position gets a PhotoFragment that shows one
 * NewFileUpload with Glide, overlays a play badge on videos and reports delete taps through
 * Listener with the item's path. The adapter holds the list reference given to setup, and getCount
 * reads its current size.
 */
package com.quamefen.quamefen.Presentation.ui.news;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.bumptech.glide.Glide;
import com.quamefen.quamefen.Domain.NewFileUpload;
import com.quamefen.quamefen.R;

import java.util.ArrayList;
import java.util.List;

public class PublishFilesFragmentAdapter extends FragmentPagerAdapter {

    private List<NewFileUpload> urlPhotos = new ArrayList<>();
    private Listener listener;

    public PublishFilesFragmentAdapter(FragmentManager fm) {
        super(fm);
    }

    /**
     * Must be called before the pager asks for items or its count.
     */
    public void setup(List<NewFileUpload> urlPhotos, Listener listener) {
        this.urlPhotos = urlPhotos;
        this.listener = listener;
    }

    @Override
    public PhotoFragment getItem(int position) {
        // Fragment state is passed through setup rather than arguments, so a fragment recreated by
        // the system has no file or listener.
        PhotoFragment fragment = new PhotoFragment();
        fragment.setup(urlPhotos.get(position), position, listener);
        return fragment;
    }

    @Override
    public int getCount() {
        return urlPhotos.size();
    }

    public interface Listener {

        void onImageClick(String path);

    }

    public static class PhotoFragment extends Fragment {

        private String urlPhoto;
        private NewFileUpload file;
        private int position;
        private ImageView iv_photo, delete_iv;
        private PublishFilesFragmentAdapter.Listener listener;
        private boolean hasPlaceholder = false;
        private FrameLayout play_fl;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            ViewGroup vgContent = (ViewGroup) inflater.inflate(R.layout.publish_photo_fragment, container, false);

            play_fl = (FrameLayout) vgContent.findViewById(R.id.play_fl);
            // A missing file hides the play badge and skips loading, which leaves the delete icon
            // without a handler.
            if (file != null && file.isVideo())
                play_fl.setVisibility(View.VISIBLE);
            else
                play_fl.setVisibility(View.GONE);

            iv_photo = (ImageView) vgContent.findViewById(R.id.iv_photo);
            delete_iv = (ImageView) vgContent.findViewById(R.id.delete_iv);

            if (file != null)
                urlPhoto = file.getPath();

            if (urlPhoto != null && !urlPhoto.isEmpty()) {
                iv_photo.setVisibility(View.VISIBLE);
                iv_photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
                Glide.with(getActivity())
                        .load(urlPhoto)
                        .into(iv_photo);

                if (listener != null) {
                    // Captured so that a click reports the path this fragment displayed.
                    String urlImage = urlPhoto;
                    delete_iv.setOnClickListener(view -> {
                        listener.onImageClick(urlImage);
                    });
                }
            }

            return vgContent;
        }

        private void setup(NewFileUpload file, int position, PublishFilesFragmentAdapter.Listener listener) {
            this.file = file;
            this.position = position;
            this.listener = listener;
        }
    }

}
