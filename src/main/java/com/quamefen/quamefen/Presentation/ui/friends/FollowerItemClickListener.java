package com.quamefen.quamefen.Presentation.ui.friends;

import android.view.View;

public interface FollowerItemClickListener {
    /**
     * isButton is true when the row's action button was tapped, false for a tap on the row.
     */
    void onItemClick(View view, int position, boolean isButton);
}
