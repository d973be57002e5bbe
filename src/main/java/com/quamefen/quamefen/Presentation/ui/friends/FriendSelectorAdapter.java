/*
 * Shows the caller's friends as rows inflated from item_friend_selector, each with full name,
 * avatar and a check box. The check state is not stored in the row: every bind works it out again
 * by looking for the friend's id in the separate selected list. A tap first hands the position to
 * the caller's listener and then rebinds that row, so the box shows whatever the listener did to
 * the selected list. Both lists are kept by reference, so later changes the caller makes to them
 * show up on the next bind.
 */
package com.quamefen.quamefen.Presentation.ui.friends;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.quamefen.quamefen.Domain.NewUser;
import com.quamefen.quamefen.Presentation.ui.dashboard.ItemClickListener;
import com.quamefen.quamefen.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Friends with a check box each. A row is checked when a user with its id is in the selected
 * list; the caller's listener edits that list on tap and the row is then redrawn.
 */
public class FriendSelectorAdapter extends RecyclerView.Adapter<FriendSelectorAdapter.ViewHolder> {

    /**
     * Rows in display order. A null list gives zero rows through getItemCount.
     */
    private ArrayList<NewUser> mDataset;
    /**
     * Users currently chosen, matched to rows only by id, so a different NewUser object with the
     * same id still counts as selected. Null means nothing is selected.
     */
    private ArrayList<NewUser> mSelected;
    private Context mContext;
    private ItemClickListener listener;

    public FriendSelectorAdapter(Context mContext, ArrayList<NewUser> mDataset, ArrayList<NewUser> mSelected, ItemClickListener listener) {
        this.mContext = mContext;
        this.mDataset = mDataset;
        this.mSelected = mSelected;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_friend_selector, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        NewUser friend = mDataset.get(position);
        holder.title_tv.setText(friend.getNombre() + " " + friend.getApellidos());

        // With no image URL, any pending Glide load on the recycled view is cleared before Picasso
        // sets the logo, so an earlier friend's avatar cannot land on this row afterwards.
        if (friend.getImagen() != null && !friend.getImagen().equals("")) {
            Glide.with(mContext).load(friend.getImagen()).into(holder.av_iv);
        } else {
            Glide.with(mContext).clear(holder.av_iv);
            Picasso.with(mContext).load(R.drawable.logo_menu).centerInside().fit().into(holder.av_iv);
        }

        // Set on every bind because a recycled holder keeps the check state of the row it showed
        // before.
        holder.selected_cb.setChecked(isSelected(friend));

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener runs before notifyItemChanged so that the rebind's isSelected sees
                // the list as the listener left it. The position is the one captured at bind time.
                listener.onItemClick(view, position);
                notifyItemChanged(position);
            }
        });
    }

    /**
     * Returns true at the first selected entry whose non-null id equals the friend's id; entries
     * with a null id never match. Example: selected ids [7, null] and friend id 7 gives true;
     * friend id 8 gives false.
     */
    private boolean isSelected(NewUser friend) {
        if (mSelected == null) {
            return false;
        }
        for (NewUser s : mSelected) {
            if (s.getId() != null && s.getId().equals(friend.getId())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int getItemCount() {
        if (mDataset == null) {
            return 0;
        }
        return mDataset.size();
    }

    /**
     * Looks up the three child views once per inflated row, and binds reuse them.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView title_tv;
        ImageView av_iv;
        CheckBox selected_cb;

        ViewHolder(View v) {
            super(v);
            title_tv = v.findViewById(R.id.tv_name);
            av_iv = v.findViewById(R.id.av_iv);
            selected_cb = v.findViewById(R.id.selected_cb);
        }
    }
}
