package com.quamefen.quamefen.Presentation.ui.poi;

import android.os.Bundle;
import android.text.TextUtils;

import com.quamefen.quamefen.Domain.NewComment;
import com.quamefen.quamefen.Domain.Punto;
import com.quamefen.quamefen.Domain.TypePlace;
import com.quamefen.quamefen.Presentation.ui.utilities.BaseActivity;
import com.quamefen.quamefen.R;

/**
 * Shows one point (extra "poi") or event (extra "evento") in a PoiFragment. Its comments, map and
 * web pages stack over it in host_fragment; a new comment updates the count and the score marks.
 */
public class PoiActivity extends BaseActivity {

    private static final String TAG_POI = "PoiFragment";

    private PoiFragment poiFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_poi);

        if (savedInstanceState == null) {
            Bundle args = getIntent().getExtras() != null ? new Bundle(getIntent().getExtras()) : new Bundle();
            if (!args.containsKey("1")) {
                args.putInt("1", TypePlace.poi.ordinal());
            }
            poiFragment = PoiFragment_.builder().arg(args).build();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.host_fragment, poiFragment, TAG_POI)
                    .commit();
        } else {
            poiFragment = (PoiFragment) getSupportFragmentManager().findFragmentByTag(TAG_POI);
        }
    }

    public void setCommentsCount(int count) {
        if (poiFragment != null && poiFragment.tv_comments_count != null) {
            poiFragment.tv_comments_count.setText(String.valueOf(count));
        }
    }

    /**
     * Shows the rounded mean of the comments' scores; comments sent without a score (0) are left
     * out.
     */
    public void refreshRatios(Punto punto) {
        if (poiFragment == null || poiFragment.getView() == null || punto.getComentarios() == null) {
            return;
        }
        int sum = 0;
        int count = 0;
        for (NewComment comment : punto.getComentarios()) {
            String valoracion = comment.getValoracion();
            if (!TextUtils.isEmpty(valoracion) && TextUtils.isDigitsOnly(valoracion)) {
                int value = Integer.parseInt(valoracion);
                if (value > 0) {
                    sum += value;
                    count++;
                }
            }
        }
        poiFragment.setScore(count == 0 ? 0 : Math.round((float) sum / count));
    }

    /**
     * Back pops a stacked screen first; on the point itself it closes this activity.
     */
    @Override
    public void onBackPressed() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            super.onBackPressed();
        } else {
            finish();
        }
    }
}
