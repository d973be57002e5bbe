/*
 * Dialog click listener that keeps a reference to a PoiFragment but takes no action when its
 * button is pressed.
 */
package com.quamefen.quamefen.Presentation.ui.poi;

import android.content.DialogInterface;

class DismissListener implements DialogInterface.OnClickListener {
    final PoiFragment fragment;

    DismissListener(PoiFragment o) {
        fragment=o;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
    }
}
