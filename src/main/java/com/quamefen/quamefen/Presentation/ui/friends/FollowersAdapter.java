/*
 * Binds a list of NewUser into follower_view_group rows, each with a name, an avatar, a status
 * line and an action label. Two flags set at construction pick the mode: followersList shows
 * follow or following labels; otherwise showRequests shows pending-request status; otherwise the
 * action label offers removing or unfollowing. Taps on the action label and on the row both go to
 * one FollowerItemClickListener, with the position and a boolean that tells them apart. The
 * adapter reads the caller's list directly, so the caller must notify it or replace it after
 * changes.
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
import com.quamefen.quamefen.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class FollowersAdapter extends RecyclerView.Adapter<FollowersAdapter.ViewHolder> {

    private ArrayList<NewUser> mDataset;

    private Context mContext;

    /**
     * When followersList is true it takes precedence, and showRequests is not consulted.
     */
    private boolean showRequests = false;
    private boolean followersList = false;
    /**
     * Receives the row position plus true for an action-label tap, or false for a tap on the row
     * itself.
     */
    private FollowerItemClickListener listener;

    public FollowersAdapter(Context mContext, ArrayList<NewUser> mDataset, boolean showRequests, boolean followersList, FollowerItemClickListener listener) {
        this.mDataset = mDataset;
        this.mContext = mContext;
        this.showRequests = showRequests;
        this.followersList = followersList;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent,
                                         int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.follower_view_group, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        NewUser follower = mDataset.get(position);
        holder.title_tv.setText(follower.getNombre() + " " + follower.getApellidos());

        // Cancels any pending load for this recycled ImageView, so an earlier row's avatar cannot
        // land on this one.
        Glide.with(mContext).clear(holder.av_iv);
        // A non-empty image URL is loaded with Glide; a null or empty one shows the bundled
        // logo_menu drawable through Picasso, fitted inside the view.
        if (follower.getImagen() != null) {
            if (!follower.getImagen().equals("")) {
                Glide.with(mContext).load(follower.getImagen()).into(holder.av_iv);
            } else {
                Picasso.with(mContext).load(R.drawable.logo_menu).centerInside().fit().into(holder.av_iv);
            }
        } else {
            Picasso.with(mContext).load(R.drawable.logo_menu).centerInside().fit().into(holder.av_iv);
        }

        if (followersList) {
            holder.tv_date.setVisibility(View.GONE);
            if (follower.getIsFollowed()) {
                holder.delete_tv.setText(R.string.siguiendo);
                // The listener is removed because a recycled holder may still carry one from a
                // "seguir" row.
                holder.delete_tv.setOnClickListener(null);
            } else {
                holder.delete_tv.setText(R.string.seguir);
                holder.delete_tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        listener.onItemClick(view, position, true);
                    }
                });
            }
        } else if (showRequests) {
            // Request mode shows only status text: if the request's sender id equals this row's
            // user id, the request was received from them; otherwise it was sent to them.
            holder.delete_tv.setVisibility(View.GONE);
            holder.tv_date.setVisibility(View.VISIBLE);
            if (follower.getSolicitud() != null) {
                if (follower.getSolicitud().getIdusuarioemisor().equals(follower.getId())) {
                    holder.tv_date.setText(mContext.getResources().getText(R.string.solicitud_pendiente_recibida));
                } else {
                    holder.tv_date.setText(mContext.getResources().getText(R.string.solicitud_pendiente_enviada));
                }
            }
        } else {
            holder.tv_date.setVisibility(View.GONE);
            holder.delete_tv.setVisibility(View.VISIBLE);
            // The action label reads "eliminar" when this row's user sent the request and
            // "dejarDeSeguir" otherwise; either tap reports true.
            if (follower.getSolicitud() != null) {
                if (follower.getSolicitud().getIdusuarioemisor().equals(follower.getId())) {
                    holder.delete_tv.setText(mContext.getResources().getText(R.string.eliminar));
                } else {
                    holder.delete_tv.setText(mContext.getResources().getText(R.string.dejarDeSeguir));
                }
            }
            holder.delete_tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onItemClick(view, position, true);
                }
            });
        }

        // A tap anywhere else on the row reports false, which FollowersListActivity uses to open
        // the user's detail screen.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onItemClick(view, position, false);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView title_tv;
        ImageView av_iv;
        TextView tv_date;
        TextView delete_tv;

        ViewHolder(View v) {
            super(v);
            tv_date = v.findViewById(R.id.tv_date);
            tv_date = v.findViewById(R.id.tv_date);
            delete_tv = v.findViewById(R.id.delete_tv);
            title_tv = v.findViewById(R.id.tv_name);
            av_iv = v.findViewById(R.id.av_iv);
        }
    }

}
