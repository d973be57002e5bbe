package com.quamefen.quamefen.Presentation.ui.poi;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quamefen.quamefen.Domain.Evento;
import com.quamefen.quamefen.Presentation.ui.dashboard.ItemClickListener;
import com.quamefen.quamefen.R;

import java.util.ArrayList;

/**
 * The routes of an event, point or travel as menu tiles. A linked route carries only its id, so
 * the tile reads "Ruta" and that id; tapping it loads the route.
 */
public class PointRoutesAdapter extends RecyclerView.Adapter<PointRoutesAdapter.ViewHolder> {

    private Context mContext;
    private ArrayList<Evento.RutaEvento> mDataset;
    private ItemClickListener listener;

    public PointRoutesAdapter(Context context, ArrayList<Evento.RutaEvento> options, ItemClickListener listener) {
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
        Evento.RutaEvento ruta = mDataset.get(position);

        holder.tv_name.setText(mContext.getString(R.string.ruta) + " " + ruta.getIdruta());
        holder.tv_name.setVisibility(View.VISIBLE);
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
