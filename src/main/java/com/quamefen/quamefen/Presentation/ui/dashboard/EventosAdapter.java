package com.quamefen.quamefen.Presentation.ui.dashboard;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.quamefen.quamefen.Domain.Evento;
import com.quamefen.quamefen.R;

import java.util.ArrayList;

/**
 * Events as menu tiles: first photo and title. Keeps the caller's list.
 */
public class EventosAdapter extends RecyclerView.Adapter<EventosAdapter.ViewHolder> {

    private Context mContext;
    private ArrayList<Evento> mDataset;
    private ItemClickListener listener;

    public EventosAdapter(Context context, ArrayList<Evento> options, ItemClickListener listener) {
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
        Evento evento = mDataset.get(position);

        holder.tv_name.setText(evento.getTitle());
        holder.tv_name.setVisibility(View.VISIBLE);

        if (evento.getUrlsFotos() == null || evento.getUrlsFotos().isEmpty()) {
            holder.iv_image.setImageResource(R.drawable.empty_img);
        } else {
            Glide.with(mContext).load(evento.getUrlsFotos().get(0)).into(holder.iv_image);
        }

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
