package com.quamefen.quamefen.Presentation.ui.dashboard;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quamefen.quamefen.Domain.Viaje;
import com.quamefen.quamefen.R;

import java.util.ArrayList;

/**
 * Travels as menu tiles showing their title. Keeps the caller's list.
 */
public class ViajesAdapter extends RecyclerView.Adapter<ViajesAdapter.ViewHolder> {

    private Context mContext;
    private ArrayList<Viaje> mDataset;
    private ItemClickListener listener;

    public ViajesAdapter(Context context, ArrayList<Viaje> options, ItemClickListener listener) {
        this.mContext = context;
        this.mDataset = options;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.menu_view_group, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        Viaje viaje = mDataset.get(position);

        holder.tv_name.setText(viaje.getTitulo());
        holder.tv_name.setVisibility(View.VISIBLE);
        // A travel has no picture of its own.
        holder.iv_image.setImageResource(R.drawable.empty_img);

        holder.itemView.setOnClickListener(v -> listener.onItemClick(v, position));
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView iv_image;
        TextView tv_name;

        ViewHolder(View v) {
            super(v);
            iv_image = v.findViewById(R.id.iv_image);
            tv_name = v.findViewById(R.id.tv_name);
        }
    }
}
