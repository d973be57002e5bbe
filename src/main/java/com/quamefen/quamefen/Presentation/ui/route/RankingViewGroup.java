package com.quamefen.quamefen.Presentation.ui.route;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * A row of a route's ranking, one RouteStats per row.
 */
public class RankingViewGroup extends LinearLayout {

    public RankingViewGroup(Context context) {
        super(context);
    }
}
