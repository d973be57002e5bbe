/*
 * Binds the routes of one sport's statistics to rows of item_user_stadistics_detail. Each row
 * shows a route's title, date, distance and time, under the single sport image given to the
 * constructor. Every row is clickable, and a tap passes its position to the caller's listener.
 */
package com.quamefen.quamefen.Presentation.ui.profile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.quamefen.quamefen.Domain.UserStadistics;
import com.quamefen.quamefen.Presentation.ui.dashboard.ItemClickListener;
import com.quamefen.quamefen.R;

import java.util.ArrayList;

/**
 * The routes behind one sport's statistics, each row under that sport's image. A tap opens the
 * route through the caller's listener.
 */
public class UserStadisticsDetailAdapter extends RecyclerView.Adapter<UserStadisticsDetailAdapter.ViewHolder> {

    private ArrayList<UserStadistics.Stadistics> mDataset;
    private Context mContext;
    /**
     * A single address, shared by every row.
     */
    private String image;
    private ItemClickListener listener;

    public UserStadisticsDetailAdapter(Context mContext, ArrayList<UserStadistics.Stadistics> mDataset, String image, ItemClickListener listener) {
        this.mContext = mContext;
        this.mDataset = mDataset;
        this.image = image;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_user_stadistics_detail, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        UserStadistics.Stadistics stadistics = mDataset.get(position);
        // A null entry leaves the texts unset, but its row still gets the image and a click
        // listener.
        if (stadistics != null) {
            holder.tv_title.setText(stadistics.getTitulo());
            holder.tv_date.setText(stadistics.getFecha());
            // A present distance is followed by " km". A missing distance or time writes empty
            // text.
            holder.tv_distance.setText(stadistics.getDistancia() != null ? stadistics.getDistancia() + " km" : "");
            holder.tv_time.setText(stadistics.getTiempo() != null ? stadistics.getTiempo() : "");
        }

        // Loads only a non-empty address. The same image is requested for every row.
        if (image != null && !image.equals("")) {
            Glide.with(mContext).load(image).into(holder.iv_image);
        }

        // The listener is set without any clickable check, unlike in UserStadisticsAdapter.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onItemClick(view, position);
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list is treated as empty.
        if (mDataset == null) {
            return 0;
        }
        return mDataset.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView iv_image;
        TextView tv_title;
        TextView tv_date;
        TextView tv_distance;
        TextView tv_time;

        ViewHolder(View v) {
            super(v);
            iv_image = v.findViewById(R.id.iv_image);
            tv_title = v.findViewById(R.id.tv_title);
            tv_date = v.findViewById(R.id.tv_date);
            tv_distance = v.findViewById(R.id.tv_distance);
            tv_time = v.findViewById(R.id.tv_time);
        }
    }
}
