package com.quamefen.quamefen.Presentation.ui.dashboard;

import android.view.View;

public interface PuntoItemClickListener {
    /**
     * isButton is true when the row's button was tapped, false for a tap on the row itself.
     */
    void onItemClick(View view, int position, boolean isButton);
}
