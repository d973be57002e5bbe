package com.quamefen.quamefen.Presentation.ui.utilities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.quamefen.quamefen.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Full-screen pager over a list of photo URLs, opened at the tapped photo. setup must be called
 * before the dialog is shown.
 */
public class ImageGalleryDialogFragment extends DialogFragment {

    private List<String> urls = new ArrayList<>();
    private int position;

    public static ImageGalleryDialogFragment newInstance() {
        ImageGalleryDialogFragment fragment = new ImageGalleryDialogFragment();
        fragment.setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        return fragment;
    }

    public void setup(List<String> urls, int position) {
        this.urls = urls;
        this.position = position;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_image_gallery, container, false);
        ViewPager vp_gallery = v.findViewById(R.id.vp_gallery);
        vp_gallery.setAdapter(new GalleryAdapter());
        vp_gallery.setCurrentItem(position, false);
        return v;
    }

    private class GalleryAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return urls.size();
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            ImageView imageView = new ImageView(container.getContext());
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            container.addView(imageView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            Glide.with(ImageGalleryDialogFragment.this).load(urls.get(position)).into(imageView);
            return imageView;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }
    }
}
