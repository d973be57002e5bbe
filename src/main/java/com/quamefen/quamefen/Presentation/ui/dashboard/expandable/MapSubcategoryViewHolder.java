/*
 * Holds one subcategory row of the map menu, showing an Opcion's name and exposing the row view so
 * the adapter can attach a click handler.
 */
package com.quamefen.quamefen.Presentation.ui.dashboard.expandable;

import android.view.View;
import android.widget.TextView;

import com.bignerdranch.expandablerecyclerview.ChildViewHolder;
import com.quamefen.quamefen.Domain.Opcion;
import com.quamefen.quamefen.R;

public class MapSubcategoryViewHolder extends ChildViewHolder {

    private TextView mIngredientTextView;

    public MapSubcategoryViewHolder(View itemView) {
        super(itemView);
        mIngredientTextView = (TextView) itemView.findViewById(R.id.tv_title);
    }

    public void bind(Opcion opcion) {
        mIngredientTextView.setText(opcion.getName());
    }

    /**
     * Returns the whole row, so a tap anywhere on it counts as a click.
     */
    public View getView(){
        return itemView;
    }
}
