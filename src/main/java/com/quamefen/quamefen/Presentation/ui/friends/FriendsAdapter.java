/*
 * Shows the caller's users as follower_view_group rows with full name and avatar, and reports a
 * tap on a row by its position to the caller's listener. Every bind first hides the delete and
 * date labels. The date label is shown again only when showRequests is set and the user carries a
 * solicitud, and its text then depends on who sent that request. GroupDetailActivity uses this
 * adapter with showRequests false for both its member list and its join-request list.
 */
package com.quamefen.quamefen.Presentation.ui.friends;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
 * Rows of users with name and avatar. With showRequests set, each row also shows whether its
 * pending request was received from or sent to that user.
 */
public class FriendsAdapter extends RecyclerView.Adapter<FriendsAdapter.ViewHolder> {

    private ArrayList<NewUser> mDataset;
    private Context mContext;
    /**
     * Fixed at construction. It only decides whether the request label can appear at all.
     */
    private boolean showRequests = false;
    private ItemClickListener listener;

    public FriendsAdapter(Context mContext, ArrayList<NewUser> mDataset, boolean showRequests, ItemClickListener listener) {
        this.mContext = mContext;
        this.mDataset = mDataset;
        this.showRequests = showRequests;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.follower_view_group, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        NewUser user = mDataset.get(position);
        holder.title_tv.setText(user.getNombre() + " " + user.getApellidos());

        // A null or empty image URL falls back to the bundled logo. The Glide clear comes first so
        // that a load still pending for a recycled row cannot overwrite it.
        if (user.getImagen() != null && !user.getImagen().equals("")) {
            Glide.with(mContext).load(user.getImagen()).into(holder.av_iv);
        } else {
            Glide.with(mContext).clear(holder.av_iv);
            Picasso.with(mContext).load(R.drawable.logo_menu).centerInside().fit().into(holder.av_iv);
        }

        // Both labels are reset to GONE on every bind, so a recycled row that showed a request
        // does not keep it when the new user has none.
        holder.delete_tv.setVisibility(View.GONE);
        holder.tv_date.setVisibility(View.GONE);
        if (showRequests && user.getSolicitud() != null) {
            holder.tv_date.setVisibility(View.VISIBLE);
            // A request whose sender is the row's user was received from them.
            if (user.getSolicitud().getIdusuarioemisor().equals(user.getId())) {
                // Example: a solicitud whose sender id is 5, bound on user 5, shows the received
                // text. A sender id of 3 on the same user shows the sent text.
                holder.tv_date.setText(mContext.getResources().getText(R.string.solicitud_pendiente_recibida));
            } else {
                holder.tv_date.setText(mContext.getResources().getText(R.string.solicitud_pendiente_enviada));
            }
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Gives back the position captured at bind time. The listener looks the user up in
                // its own list.
                listener.onItemClick(view, position);
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null dataset shows an empty list instead of failing.
        if (mDataset == null) {
            return 0;
        }
        return mDataset.size();
    }

    /**
     * Holds the four child views found once per inflated row.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView title_tv;
        ImageView av_iv;
        TextView tv_date;
        TextView delete_tv;

        ViewHolder(View v) {
            super(v);
            title_tv = v.findViewById(R.id.tv_name);
            av_iv = v.findViewById(R.id.av_iv);
            tv_date = v.findViewById(R.id.tv_date);
            delete_tv = v.findViewById(R.id.delete_tv);
        }
    }
}
