/*
 * Callback for taps on a feed row, carrying its position, any reaction change, and flags naming
 * the tapped target.
 */
package com.quamefen.quamefen.Presentation.ui.home;

import android.view.View;

import com.quamefen.quamefen.Domain.New;

public interface NewItemClickListener {
    void onItemClick(View v, int position, New.Interaccion interaccion, boolean shares, boolean user, boolean followers, boolean comments, boolean video, boolean stats);
}
