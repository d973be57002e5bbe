/*
 * Shows the caller's groups as item_group rows and reports a tap on a row by its position to the
 * caller's listener. Each bind sets the title, the description, the lock icon and the image, so a
 * recycled row keeps nothing from the group it showed before. A group with no image URL has any
 * pending Glide load cleared and gets the bundled empty image through Picasso.
 */
package com.quamefen.quamefen.Presentation.ui.groups;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.quamefen.quamefen.Domain.Group;
import com.quamefen.quamefen.Presentation.ui.dashboard.ItemClickListener;
import com.quamefen.quamefen.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Rows of groups with image, title, description and a lock on private groups ("privado" "1").
 */
public class GroupsAdapter extends RecyclerView.Adapter<GroupsAdapter.ViewHolder> {

    /**
     * Kept by reference, so changes the caller makes show after it notifies this adapter.
     */
    private ArrayList<Group> mDataset;
    private Context mContext;
    private ItemClickListener listener;

    public GroupsAdapter(Context mContext, ArrayList<Group> mDataset, ItemClickListener listener) {
        this.mContext = mContext;
        this.mDataset = mDataset;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_group, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        Group group = mDataset.get(position);
        holder.tv_title.setText(group.getTitulo());
        holder.tv_description.setText(group.getDescripcion());
        // Only the exact string "1" shows the lock. Null or any other value hides it.
        holder.iv_private.setVisibility("1".equals(group.getPrivado()) ? View.VISIBLE : View.GONE);

        // The clear before the Picasso call stops a Glide load still pending for a recycled row
        // from replacing the placeholder.
        if (group.getImagen() != null && !group.getImagen().equals("")) {
            Glide.with(mContext).load(group.getImagen()).into(holder.iv_group);
        } else {
            Glide.with(mContext).clear(holder.iv_group);
            Picasso.with(mContext).load(R.drawable.empty_img).centerInside().fit().into(holder.iv_group);
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Gives back the position captured at bind time. The caller looks the group up in
                // its own list.
                listener.onItemClick(view, position);
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null dataset shows an empty list.
        if (mDataset == null) {
            return 0;
        }
        return mDataset.size();
    }

    /**
     * Holds the four child views found once per inflated row.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView iv_group;
        ImageView iv_private;
        TextView tv_title;
        TextView tv_description;

        ViewHolder(View v) {
            super(v);
            iv_group = v.findViewById(R.id.iv_group);
            iv_private = v.findViewById(R.id.iv_private);
            tv_title = v.findViewById(R.id.tv_title);
            tv_description = v.findViewById(R.id.tv_description);
        }
    }
}
