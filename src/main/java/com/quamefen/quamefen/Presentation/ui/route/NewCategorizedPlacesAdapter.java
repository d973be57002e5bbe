/*
 * Binds each category of places to a row of item_categorized_places, showing its icon and how many
 * places it holds. A category without an image address gets a stock place icon. A tap passes the
 * row's position and false to a ChatItemClickListener.
 */
package com.quamefen.quamefen.Presentation.ui.route;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.quamefen.quamefen.Domain.NewCategorizedPlacesRoute;
import com.quamefen.quamefen.Presentation.ui.chats.ChatItemClickListener;
import com.quamefen.quamefen.R;

import java.util.ArrayList;

/**
 * The categories of places along a route, each shown by its icon and how many places it has.
 * Tapping one reports its position with the flag false.
 */
public class NewCategorizedPlacesAdapter extends RecyclerView.Adapter<NewCategorizedPlacesAdapter.ViewHolder> {

    private Context mContext;
    private ArrayList<NewCategorizedPlacesRoute> mDataset;
    /**
     * Its callback takes a position and a flag, and this adapter always passes false as the flag.
     */
    private ChatItemClickListener listener;

    public NewCategorizedPlacesAdapter(Context context, ArrayList<NewCategorizedPlacesRoute> categorizedPlacesRoutes, ChatItemClickListener listener) {
        this.mContext = context;
        this.mDataset = categorizedPlacesRoutes;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_categorized_places, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        NewCategorizedPlacesRoute category = mDataset.get(position);

        if (category.getUrlImage() == null || category.getUrlImage().isEmpty()) {
            // Clearing first cancels any Glide load still running for this recycled view, so an
            // earlier category's icon cannot replace the stock one.
            Glide.with(mContext).clear(holder.iv_image);
            holder.iv_image.setImageResource(R.drawable.ic_place_50dp);
        } else {
            Glide.with(mContext).load(category.getUrlImage()).into(holder.iv_image);
        }
        // The count is the size of the associated places list. Three places show "3", and a null
        // list shows "0".
        int count = category.getAssociatedPlaces() != null ? category.getAssociatedPlaces().size() : 0;
        holder.tv_count.setText(String.valueOf(count));

        holder.itemView.setOnClickListener(v -> listener.onItemClick(v, position, false));
    }

    @Override
    public int getItemCount() {
        // The row count follows the caller's list, so that list must not be null.
        return mDataset.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView iv_image;
        TextView tv_count;

        ViewHolder(View v) {
            super(v);
            iv_image = v.findViewById(R.id.iv_image);
            tv_count = v.findViewById(R.id.tv_count);
        }
    }
}
