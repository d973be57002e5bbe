/*
 * Holds the title row of one expandable map menu category and fills it with an Opcion's name.
 */
package com.quamefen.quamefen.Presentation.ui.dashboard.expandable;

import android.view.View;
import android.widget.TextView;

import com.bignerdranch.expandablerecyclerview.ParentViewHolder;
import com.quamefen.quamefen.Domain.Opcion;
import com.quamefen.quamefen.R;

public class MapCategoryViewHolder extends ParentViewHolder {

    private TextView mRecipeTextView;

    public MapCategoryViewHolder(View itemView) {
        super(itemView);
        mRecipeTextView = (TextView) itemView.findViewById(R.id.tv_title);
    }

    /**
     * Called on each bind, so a recycled row shows the name of the category now bound to it.
     */
    public void bind(Opcion opcion) {
        mRecipeTextView.setText(opcion.getName());
    }
}
