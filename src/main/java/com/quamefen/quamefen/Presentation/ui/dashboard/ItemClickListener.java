package com.quamefen.quamefen.Presentation.ui.dashboard;

import android.view.View;

public interface ItemClickListener {
    /**
     * position is the adapter position of the tapped row.
     */
    void onItemClick(View view, int position);
}
