package com.quamefen.quamefen.Presentation.ui.poi;

import android.text.TextUtils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.quamefen.quamefen.Domain.NewComment;
import com.quamefen.quamefen.Domain.Punto;

import java.util.List;

/**
 * A host of PoiFragment (BaseActivity and so MainActivity, FriendDetailActivity, NewDetailActivity;
 * PointRoutesActivity). After a new comment, CommentFragment asks its host to update the comment
 * count and the score marks of the point shown beneath it.
 */
public interface PoiActivity {

    FragmentManager getSupportFragmentManager();

    default void setCommentsCount(int count) {
        PoiFragment poiFragment = shownPoiFragment();
        if (poiFragment != null && poiFragment.tv_comments_count != null) {
            poiFragment.tv_comments_count.setText(String.valueOf(count));
        }
    }

    /**
     * Shows the rounded mean of the comments' scores; comments sent without a score (0) are left
     * out.
     */
    default void refreshRatios(Punto punto) {
        PoiFragment poiFragment = shownPoiFragment();
        if (poiFragment == null || punto.getComentarios() == null) {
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

    /** The last PoiFragment added to the host that still has its view, or null. */
    private PoiFragment shownPoiFragment() {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for (int i = fragments.size() - 1; i >= 0; i--) {
            if (fragments.get(i) instanceof PoiFragment && fragments.get(i).getView() != null) {
                return (PoiFragment) fragments.get(i);
            }
        }
        return null;
    }
}
