/*
 * Binds a list of Bike objects to rows of bike_view_group for a RecyclerView. Each row shows the
 * brand and model, the accumulated kms, and the accumulated time when it is not -1. It also shows
 * the bike image when there is one and a warning icon when needsMantenimiento is true. A row tap
 * passes its bound position to the given ItemClickListener. The list is kept by reference and must
 * not be null, since getItemCount reads its size directly.
 */
package com.quamefen.quamefen.Presentation.ui.maintenance;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.quamefen.quamefen.Domain.Bike;
import com.quamefen.quamefen.Presentation.ui.dashboard.ItemClickListener;
import com.quamefen.quamefen.R;

import java.util.ArrayList;

public class BikesAdapter extends RecyclerView.Adapter<BikesAdapter.ViewHolder> {

    private Context mContext;
    private ArrayList<Bike> mDataset;
    private ItemClickListener listener;

    public BikesAdapter(Context context, ArrayList<Bike> data, ItemClickListener listener) {
        this.mDataset = data;
        mContext = context;
        this.listener = listener;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public BikesAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.bike_view_group, parent, false);

        BikesAdapter.ViewHolder vh = new BikesAdapter.ViewHolder(v);
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(BikesAdapter.ViewHolder holder, final int position) {

        Bike bike = mDataset.get(position);

        holder.title_tv.setText(bike.getMarca() + " " + bike.getModelo());
        holder.title_tv.setText(holder.title_tv.getText() + "\n" + "Kms: " + bike.getAccumulatedKms());
        // -1 means no time, so the time line is left out.
        if(bike.getAccumulatedTime()!=-1){

            float floatTime=bike.getAccumulatedTime();
            // The cast drops the fraction. For example, 3725.6 gives 3725 s, which is 1 h, (3725 %
            // 3600) / 60 = 2 min and 3725 % 60 = 5 s, so "01:02:05". More than 99 hours prints
            // more digits.
            int totalSeconds=(int)floatTime;
            int hours = totalSeconds / 3600;
            int minutes = (totalSeconds % 3600) / 60;
            int seconds = totalSeconds % 60;

            String textTime = String.format("%02d:%02d:%02d",hours,minutes,seconds);

            holder.title_tv.setText(holder.title_tv.getText() + "\n" + mContext.getResources().getString(R.string.time) + " " + textTime);
        }

        // Rows are recycled, so the image card and the warning icon are reset on every bind.
        // INVISIBLE keeps the card's space in the row.
        holder.bike_cv.setVisibility(View.INVISIBLE);
        if (bike.getImagen()!=null && !bike.getImagen().equals("")){
            holder.bike_cv.setVisibility(View.VISIBLE);
            Glide.with(mContext).load(bike.getImagen()).into(holder.bike_iv);
        }
        holder.warning_iv.setVisibility(View.GONE);
        if (bike.needsMantenimiento()){
            holder.warning_iv.setVisibility(View.VISIBLE);
        }


        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is captured when the row is bound.
                listener.onItemClick(v, position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView title_tv;
        ImageView warning_iv, bike_iv;
        CardView bike_cv;

        ViewHolder(View v) {
            super(v);
            title_tv = (TextView) v.findViewById(R.id.title_tv);
            warning_iv = (ImageView) v.findViewById(R.id.warning_iv);
            bike_iv = (ImageView) v.findViewById(R.id.bike_iv);
            bike_cv = (CardView) v.findViewById(R.id.bike_cv);
        }
    }
}
