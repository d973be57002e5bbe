/*
 * Dialog click listener that, on any button press, builds a view intent for a fixed store address
 * and starts it through the PoiFragment given at construction, so the system picks the app that
 * handles it.
 */
package com.quamefen.quamefen.Presentation.ui.poi;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

// Opens the online store in the browser.
class OpenStoreListener implements DialogInterface.OnClickListener {
    final PoiFragment fragment;

    OpenStoreListener(PoiFragment o) {
        fragment=o;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://www.summittickets.example/store"));
        // The fragment starts the activity, so it must still be attached to its activity when the
        // button is pressed.
        fragment.startActivity(intent);
    }
}
