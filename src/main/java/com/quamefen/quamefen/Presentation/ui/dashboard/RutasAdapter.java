/*
 * onCreateViewHolder inflates item_ruta, and ViewHolder caches its four views. onBindViewHolder
 * then writes title, distance, climb and picture from the Ruta at that position, and it resets
 * each view so recycled tiles show nothing stale. A tap on the tile reports its position to the
 * ItemClickListener.
 */
package com.quamefen.quamefen.Presentation.ui.dashboard;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.quamefen.quamefen.Domain.Ruta;
import com.quamefen.quamefen.R;

import java.util.ArrayList;

/**
 * Routes as tiles: first photo, name, distance and climb. Keeps the caller's list.
 */
public class RutasAdapter extends RecyclerView.Adapter<RutasAdapter.ViewHolder> {

    private Context mContext;
    private ArrayList<Ruta> mDataset;
    private ItemClickListener listener;

    public RutasAdapter(Context context, ArrayList<Ruta> options, ItemClickListener listener) {
        this.mContext = context;
        this.mDataset = options;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ruta, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        Ruta ruta = mDataset.get(position);

        holder.tv_name.setText(ruta.getTitle());
        // A unit is added only when there is a value, so "12.5" becomes "12.5 Km" and "300" on the
        // next line becomes "300 m". A missing value leaves the view blank instead of a bare unit.
        holder.tv_distance.setText(TextUtils.isEmpty(ruta.getDistancia()) ? "" : ruta.getDistancia() + " Km");
        holder.tv_desnivel.setText(TextUtils.isEmpty(ruta.getDesnivel()) ? "" : ruta.getDesnivel() + " m");

        // getFotos needs the photo list, which a route without photos lacks.
        ArrayList<String> fotos = ruta.getFotosObjects() != null ? ruta.getFotos() : new ArrayList<>();
        if (fotos.isEmpty()) {
            // Stops any Glide load still pending from this view's previous route before the empty
            // picture is set.
            Glide.with(mContext).clear(holder.iv_image);
            holder.iv_image.setImageResource(R.drawable.empty_img);
        } else {
            Glide.with(mContext).load(fotos.get(0)).into(holder.iv_image);
        }

        // Reports the view and the position this tile was bound with.
        holder.itemView.setOnClickListener(v -> listener.onItemClick(v, position));
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView iv_image;
        TextView tv_name;
        TextView tv_distance;
        TextView tv_desnivel;

        ViewHolder(View v) {
            super(v);
            iv_image = v.findViewById(R.id.iv_image);
            tv_name = v.findViewById(R.id.tv_name);
            tv_distance = v.findViewById(R.id.tv_distance);
            tv_desnivel = v.findViewById(R.id.tv_desnivel);
        }
    }
}
