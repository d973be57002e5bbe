/*
 * Binds one row of item_user_stadistics per entry in mDataset. Each row gets a sport name worked
 * out from its position, the distance, the time and an image. A clickable adapter passes the
 * tapped position to the listener. The row order of the data decides which sport name each row
 * shows, so callers must supply the statistics in sport-id order.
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
 * One row per sport with its image and totals. Rows come in sport order (position + 1 is the
 * sport id: cycling, hiking, running), which is also how callers open a sport's detail.
 */
public class UserStadisticsAdapter extends RecyclerView.Adapter<UserStadisticsAdapter.ViewHolder> {

    private ArrayList<UserStadistics> mDataset;
    private Context mContext;
    /**
     * When false no click listener is set, so the rows only display totals.
     */
    private boolean clickable;
    private ItemClickListener listener;

    public UserStadisticsAdapter(Context mContext, ArrayList<UserStadistics> mDataset, boolean clickable, ItemClickListener listener) {
        this.mContext = mContext;
        this.mDataset = mDataset;
        this.clickable = clickable;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_user_stadistics, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        UserStadistics stadistics = mDataset.get(position);

        // The name comes from the row's place, not from the data. Row 0 gives sport 1, cycling,
        // and row 2 gives running. A fourth row would get sport 4 and an empty name.
        holder.tv_name.setText(getSportName(position + 1));
        // A missing distance or time writes empty text, so a recycled row does not keep an earlier
        // sport's values. A present distance is followed by " km".
        holder.tv_distance.setText(stadistics.getDistancia() != null ? stadistics.getDistancia() + " km" : "");
        holder.tv_time.setText(stadistics.getTiempo() != null ? stadistics.getTiempo() : "");

        // Glide is asked to load only when the address is neither null nor empty.
        if (stadistics.getImage() != null && !stadistics.getImage().equals("")) {
            Glide.with(mContext).load(stadistics.getImage()).into(holder.iv_image);
        }

        if (clickable) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onItemClick(view, position);
                }
            });
        }
    }

    /**
     * Maps sport ids 1 to 3 to their localized names. Any other id gives an empty string.
     */
    private String getSportName(int sport) {
        if (sport == 1) {
            return mContext.getResources().getString(R.string.ciclismo);
        } else if (sport == 2) {
            return mContext.getResources().getString(R.string.senderismo);
        } else if (sport == 3) {
            return mContext.getResources().getString(R.string.running);
        }
        return "";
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
        TextView tv_name;
        TextView tv_distance;
        TextView tv_time;

        ViewHolder(View v) {
            super(v);
            iv_image = v.findViewById(R.id.iv_image);
            tv_name = v.findViewById(R.id.tv_name);
            tv_distance = v.findViewById(R.id.tv_distance);
            tv_time = v.findViewById(R.id.tv_time);
        }
    }
}
