package com.quamefen.quamefen.Presentation.ui.meetings;

import android.view.View;

public interface MeetingItemClickListener {
    /**
     * In MeetingsAdapter at most one flag is true: actualizar for the admin's detail icon,
     * showRoute for the play icon; both false for a tap on the row.
     */
    void onItemClick(View view, int position, boolean actualizar, boolean showRoute);
}
