package com.quamefen.quamefen.Presentation.ui.utilities.recyclerview_adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Base adapter whose rows are views of type V, each showing one item of type T.
 */
public abstract class RecyclerViewAdapter<T, V extends View> extends RecyclerView.Adapter<RecyclerViewAdapter.ViewWrapper<V>> {

    protected List<T> items = new ArrayList<>();

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public final ViewWrapper<V> onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewWrapper<>(onCreateItemView(parent, viewType));
    }

    protected abstract V onCreateItemView(ViewGroup parent, int viewType);

    public static class ViewWrapper<V extends View> extends RecyclerView.ViewHolder {

        private final V view;

        public ViewWrapper(V itemView) {
            super(itemView);
            view = itemView;
        }

        public V getView() {
            return view;
        }
    }
}
