// Stand-in for com.taishi.flipprogressdialog.FlipProgressDialog: a loading DialogFragment that flips its images in turn.
package com.taishi.flipprogressdialog;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

public class FlipProgressDialog extends DialogFragment {

    private List<Integer> imageList = new ArrayList<>();
    private boolean canceledOnTouchOutside;
    private float dimAmount;
    private int backgroundColor = Color.WHITE;
    private float backgroundAlpha = 1f;
    private int borderStroke;
    private int borderColor = Color.WHITE;
    private float cornerRadius;
    private int imageSize = 100;
    private int imageMargin;
    private String orientation = "rotationY";
    private long duration = 1000;
    private float startAngle;
    private float endAngle = 180f;
    private float minAlpha;
    private float maxAlpha = 1f;

    private ImageView imageView;
    private ObjectAnimator animator;
    private int imageIndex;

    public void setImageList(List<Integer> imageList) { this.imageList = imageList; }

    public void setCanceledOnTouchOutside(boolean canceledOnTouchOutside) { this.canceledOnTouchOutside = canceledOnTouchOutside; }

    public void setDimAmount(float dimAmount) { this.dimAmount = dimAmount; }

    public void setBackgroundColor(int backgroundColor) { this.backgroundColor = backgroundColor; }

    public void setBackgroundAlpha(float backgroundAlpha) { this.backgroundAlpha = backgroundAlpha; }

    public void setBorderStroke(int borderStroke) { this.borderStroke = borderStroke; }

    public void setBorderColor(int borderColor) { this.borderColor = borderColor; }

    public void setCornerRadius(float cornerRadius) { this.cornerRadius = cornerRadius; }

    public void setImageSize(int imageSize) { this.imageSize = imageSize; }

    public void setImageMargin(int imageMargin) { this.imageMargin = imageMargin; }

    public void setOrientation(String orientation) { this.orientation = orientation; }

    public void setDuration(long duration) { this.duration = duration; }

    public void setStartAngle(float startAngle) { this.startAngle = startAngle; }

    public void setEndAngle(float endAngle) { this.endAngle = endAngle; }

    public void setMinAlpha(float minAlpha) { this.minAlpha = minAlpha; }

    public void setMaxAlpha(float maxAlpha) { this.maxAlpha = maxAlpha; }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        float density = getResources().getDisplayMetrics().density;

        GradientDrawable background = new GradientDrawable();
        background.setColor(backgroundColor);
        background.setAlpha((int) (backgroundAlpha * 255));
        background.setCornerRadius(cornerRadius * density);
        if (borderStroke > 0) {
            background.setStroke((int) (borderStroke * density), borderColor);
        }
        FrameLayout frame = new FrameLayout(getActivity());
        frame.setBackground(background);

        imageView = new ImageView(getActivity());
        int size = (int) (imageSize * density);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size);
        int margin = (int) (imageMargin * density);
        params.setMargins(margin, margin, margin, margin);
        frame.addView(imageView, params);
        imageIndex = 0;
        showImage();

        dialog.setContentView(frame);
        dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setDimAmount(dimAmount);
        }
        return dialog;
    }

    private void showImage() {
        if (imageList != null && !imageList.isEmpty()) {
            imageView.setImageResource(imageList.get(imageIndex % imageList.size()));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        animator = ObjectAnimator.ofPropertyValuesHolder(imageView,
                PropertyValuesHolder.ofFloat(orientation, startAngle, endAngle),
                PropertyValuesHolder.ofFloat("alpha", minAlpha, maxAlpha));
        animator.setDuration(duration);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationRepeat(Animator animation) {
                imageIndex++;
                showImage();
            }
        });
        animator.start();
    }

    @Override
    public void onStop() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        super.onStop();
    }
}
