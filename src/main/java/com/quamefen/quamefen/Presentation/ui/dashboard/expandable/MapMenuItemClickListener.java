/*
 * Callback for a tapped subcategory row, given the row view and its Opcion.
 */
package com.quamefen.quamefen.Presentation.ui.dashboard.expandable;

import android.view.View;

import com.quamefen.quamefen.Domain.Opcion;

public interface MapMenuItemClickListener {
    void onItemClick(View v, Opcion record);
}
