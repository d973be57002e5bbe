/*
 * A tile is inflated once from item_punto, and ViewHolder caches its four views. Each bind then
 * sets every view from the Punto at that position, so a recycled tile keeps nothing from its
 * previous point. Taps on the row and on its button both reach the same PuntoItemClickListener,
 * and the flag tells them apart.
 */
package com.quamefen.quamefen.Presentation.ui.dashboard;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.quamefen.quamefen.Domain.Punto;
import com.quamefen.quamefen.R;

import java.util.ArrayList;

/**
 * Points as tiles: first photo, name, distance (only when showLocation) and the point's first
 * button when it has a title. Keeps the caller's list, so appending to it and notifying shows the
 * new points.
 */
public class PuntosAdapter extends RecyclerView.Adapter<PuntosAdapter.ViewHolder> {

    private Context mContext;
    private ArrayList<Punto> mDataset;
    private int resourceType;
    private boolean showLocation;
    private PuntoItemClickListener listener;

    public PuntosAdapter(Context context, ArrayList<Punto> options, int resourceType, boolean showLocation, PuntoItemClickListener listener) {
        this.mContext = context;
        this.mDataset = options;
        this.resourceType = resourceType;
        this.showLocation = showLocation;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_punto, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        Punto punto = mDataset.get(position);

        holder.tv_name.setText(punto.getTitle());

        // The distance is shown only when both conditions hold. With showLocation false, or when
        // getDistancia gives null, the view is GONE and takes no space in the tile.
        boolean hasDistance = showLocation && !TextUtils.isEmpty(punto.getDistancia());
        holder.tv_distance.setVisibility(hasDistance ? View.VISIBLE : View.GONE);
        // The text is also reset while hidden, so a recycled tile never carries the previous
        // point's distance.
        holder.tv_distance.setText(hasDistance ? punto.getDistancia() : "");

        ArrayList<String> fotos = punto.getFotos();
        if (fotos.isEmpty()) {
            // Cancels any Glide load still pending on this recycled view, so it cannot overwrite
            // the empty picture set next.
            Glide.with(mContext).clear(holder.iv_image);
            holder.iv_image.setImageResource(R.drawable.empty_img);
        } else {
            Glide.with(mContext).load(fotos.get(0)).into(holder.iv_image);
        }

        // The button shows only when the point has a first-button title. Its label is cleared
        // otherwise, for the same recycling reason as the distance.
        boolean hasButton = !TextUtils.isEmpty(punto.getBtn1titulo_es());
        holder.bt_1.setVisibility(hasButton ? View.VISIBLE : View.GONE);
        holder.bt_1.setText(hasButton ? punto.getBtn1titulo_es() : "");
        // Both click listeners are set on every bind, even when the button is hidden. The true
        // flag marks the button and the false flag marks the row.
        holder.bt_1.setOnClickListener(v -> listener.onItemClick(v, position, true));

        holder.itemView.setOnClickListener(v -> listener.onItemClick(v, position, false));
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView iv_image;
        TextView tv_name;
        TextView tv_distance;
        Button bt_1;

        ViewHolder(View v) {
            super(v);
            iv_image = v.findViewById(R.id.iv_image);
            tv_name = v.findViewById(R.id.tv_name);
            tv_distance = v.findViewById(R.id.tv_distance);
            bt_1 = v.findViewById(R.id.bt_1);
        }
    }
}
