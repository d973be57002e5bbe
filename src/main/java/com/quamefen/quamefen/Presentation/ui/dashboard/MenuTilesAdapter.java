/*
 * Subclasses supply each item's title and picture URL, while RecyclerView drives the rest.
 * onCreateViewHolder inflates a tile and caches its two views in ViewHolder, and onBindViewHolder
 * fills that tile from mDataset at the given position. Both getItemCount and each bind read the
 * caller's list, so changes to that list appear once the adapter is notified.
 */
package com.quamefen.quamefen.Presentation.ui.dashboard;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.quamefen.quamefen.R;

import java.util.ArrayList;

/**
 * Items as menu tiles (menu_view_group): a title and a picture, or the empty picture when the item
 * has none. Keeps the caller's list; a tap reports the position.
 */
public abstract class MenuTilesAdapter<T> extends RecyclerView.Adapter<MenuTilesAdapter.ViewHolder> {

    protected Context mContext;
    private ArrayList<T> mDataset;
    private ItemClickListener listener;

    protected MenuTilesAdapter(Context context, ArrayList<T> options, ItemClickListener listener) {
        this.mContext = context;
        // The caller's list itself is stored, not a copy, so whoever owns it decides what the
        // tiles show.
        this.mDataset = options;
        this.listener = listener;
    }

    protected abstract String title(T item);

    /** The picture's URL, or null for none. */
    protected abstract String image(T item);

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.menu_view_group, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        T item = mDataset.get(position);

        holder.tv_name.setText(title(item));
        holder.tv_name.setVisibility(View.VISIBLE);

        String image = image(item);
        // A recycled tile may still have a Glide load running for its previous item. Clearing it
        // first stops that load from later replacing the empty picture.
        if (image == null) {
            Glide.with(mContext).clear(holder.iv_image);
            holder.iv_image.setImageResource(R.drawable.empty_img);
        } else {
            Glide.with(mContext).load(image).into(holder.iv_image);
        }

        // The listener receives the tapped tile's view and the position this tile was bound with.
        holder.itemView.setOnClickListener(v -> listener.onItemClick(v, position));
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView iv_image;
        TextView tv_name;

        ViewHolder(View v) {
            super(v);
            iv_image = v.findViewById(R.id.iv_image);
            tv_name = v.findViewById(R.id.tv_name);
        }
    }
}
