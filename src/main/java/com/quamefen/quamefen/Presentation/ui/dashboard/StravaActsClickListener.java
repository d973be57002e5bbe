/*
 * Receives a tap on an activity row; the adapter always sets exactly one of import_ and show_.
 */
package com.quamefen.quamefen.Presentation.ui.dashboard;

import android.view.View;

public interface StravaActsClickListener {
    void onItemClick(View view, int position, boolean import_, boolean show_);
}
