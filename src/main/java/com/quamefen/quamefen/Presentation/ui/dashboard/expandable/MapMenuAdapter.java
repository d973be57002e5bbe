/*
 * The list given to the constructor goes to the library base class, which asks for row holders
 * through the two create methods and fills them through the two bind methods. Opcion serves as
 * both the category and the subcategory item type. Only child rows get a click handler, which
 * hands the tapped Opcion to the stored listener.
 */
package com.quamefen.quamefen.Presentation.ui.dashboard.expandable;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bignerdranch.expandablerecyclerview.ExpandableRecyclerAdapter;
import com.quamefen.quamefen.Domain.Opcion;
import com.quamefen.quamefen.R;

import java.util.List;

/**
 * Expandable adapter that shows map menu categories and their subcategories
 * and forwards subcategory clicks to the listener.
 */
public class MapMenuAdapter extends ExpandableRecyclerAdapter<Opcion, Opcion, MapCategoryViewHolder, MapSubcategoryViewHolder> {

    private LayoutInflater mInflater;

    /**
     * Set once in the constructor, and each child row tap is sent here, so it must be non-null
     * before any child row is tapped.
     */
    MapMenuItemClickListener listener;

    public MapMenuAdapter(Context context, List<Opcion> recipeList, MapMenuItemClickListener listener) {
        super(recipeList);
        mInflater = LayoutInflater.from(context);
        this.listener = listener;
    }

    @Override
    public MapCategoryViewHolder onCreateParentViewHolder(ViewGroup parentViewGroup, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself, while passing the
        // parent still lets the layout's params resolve.
        View recipeView = mInflater.inflate(R.layout.map_category_view_group, parentViewGroup, false);
        return new MapCategoryViewHolder(recipeView);
    }

    @Override
    public MapSubcategoryViewHolder onCreateChildViewHolder(ViewGroup childViewGroup, int viewType) {
        View ingredientView = mInflater.inflate(R.layout.map_subcategory_view_group, childViewGroup, false);
        return new MapSubcategoryViewHolder(ingredientView);
    }

    @Override
    public void onBindParentViewHolder(MapCategoryViewHolder recipeViewHolder, int position, Opcion Opcion) {
        recipeViewHolder.bind(Opcion);
    }

    @Override
    public void onBindChildViewHolder(MapSubcategoryViewHolder ingredientViewHolder, int position, int childPosition, final Opcion ingredient) {
        ingredientViewHolder.bind(ingredient);
        // The handler is replaced on every bind because holders are recycled, so the captured
        // ingredient is always the child now shown and a reused row cannot report its previous
        // item.
        ingredientViewHolder.getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(v, ingredient);
            }
        });
    }
}
