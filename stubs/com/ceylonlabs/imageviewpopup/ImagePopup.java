// Stand-in for com.ceylonlabs.imageviewpopup.ImagePopup: an image loaded with Glide and shown in a (full-screen) dialog.
package com.ceylonlabs.imageviewpopup;

import android.app.Dialog;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

import com.bumptech.glide.Glide;

public class ImagePopup extends AppCompatImageView {

    private boolean fullScreen;
    private Dialog dialog;

    public ImagePopup(Context context) {
        super(context);
        setScaleType(ImageView.ScaleType.FIT_CENTER);
        setAdjustViewBounds(true);
    }

    public void setFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
    }

    public void initiatePopupWithGlide(String imageUrl) {
        Glide.with(getContext()).load(imageUrl).into(this);
    }

    public void viewPopup() {
        if (dialog == null) {
            dialog = fullScreen
                    ? new Dialog(getContext(), android.R.style.Theme_Black_NoTitleBar_Fullscreen)
                    : new Dialog(getContext());
            int size = fullScreen ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT;
            dialog.setContentView(this, new ViewGroup.LayoutParams(size, size));
            dialog.setCanceledOnTouchOutside(true);
            setOnClickListener(v -> dialog.dismiss());
        }
        dialog.show();
    }
}
