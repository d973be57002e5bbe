/*
 * Supplies one PhotoFragment per image URL to a ViewPager. setup stores the URL list and a click
 * listener, getCount reports the list size, and getItem builds a page whose fragment loads its URL
 * with Glide and reports taps with its position. Because the fragment manager can recreate pages
 * on its own, each page also stores its URL and position as arguments.
 */
package com.quamefen.quamefen.Presentation.ui.tutorial;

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
import com.quamefen.quamefen.R;

import java.util.ArrayList;
import java.util.List;

public class TutorialPagerAdapter extends FragmentPagerAdapter {

    /**
     * Empty until setup, so the pager shows no pages; setup keeps the caller's list itself, not a
     * copy.
     */
    private List<String> urlPhotos = new ArrayList<>();
    private Listener listener;

    public TutorialPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    public void setup(List<String> urlPhotos, Listener listener) {
        this.urlPhotos = urlPhotos;
        this.listener = listener;
    }

    /**
     * FragmentPagerAdapter calls this only for a position with no fragment already held by the
     * fragment manager, so pages restored after recreation skip it.
     */
    @Override
    public PhotoFragment getItem(int position) {
        PhotoFragment fragment = new PhotoFragment();
        fragment.setup(urlPhotos.get(position), position, listener);
        return fragment;
    }

    @Override
    public int getCount() {
        return urlPhotos.size();
    }

    /**
     * Receives its URL, position and listener through setup, which also keeps the URL and
     * position as fragment arguments.
     */
    public static class PhotoFragment extends Fragment {

        private String urlPhoto;

        private ImageView iv_photo;
        private FrameLayout fl_play;

        private Listener listener;
        private int position;
        private boolean hasPlaceholder = false;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {

            ViewGroup root = (ViewGroup) inflater.inflate(R.layout.photo_fragment, parent, false);

            // A page that the fragment manager restores has only its arguments.
            if (urlPhoto == null && getArguments() != null) {
                urlPhoto = getArguments().getString("urlPhoto");
                position = getArguments().getInt("position");
            }

            iv_photo = root.findViewById(R.id.iv_photo);
            fl_play = root.findViewById(R.id.play_fl);

            // The play overlay is hidden on every page.
            fl_play.setVisibility(View.GONE);

            // Without a URL the page stays blank and gets no click handler.
            if (urlPhoto == null || urlPhoto.isEmpty()) {
                return root;
            }

            iv_photo.setScaleType(ImageView.ScaleType.FIT_CENTER);

            Glide.with(getActivity())
                    .load(urlPhoto)
                    .into(iv_photo);

            // The listener is not kept in the arguments, so a page restored by the fragment
            // manager has none and ignores taps.
            if (listener != null) {
                iv_photo.setOnClickListener(v -> listener.onImageClick(position));
            }
            return root;
        }

        /**
         * Called from getItem right after construction, before the fragment is attached, which is
         * when setArguments is allowed.
         */
        private void setup(String urlPhoto, int position, Listener listener) {
            this.urlPhoto = urlPhoto;
            this.position = position;
            this.listener = listener;
            Bundle arguments = new Bundle();
            arguments.putString("urlPhoto", urlPhoto);
            arguments.putInt("position", position);
            setArguments(arguments);
        }
    }

    /**
     * Receives the tapped page's index, which matches its position in the URL list.
     */
    public interface Listener {
        void onImageClick(int position);
    }
}
