/*
 * Lists Opcion titles as outlined cards. Each card's text and border use the primary colour over a
 * transparent fill, and a tap reports the view and its position to ItemClickListener.
 */
package com.quamefen.quamefen.Presentation.ui.dashboard;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.quamefen.quamefen.Domain.Opcion;
import com.quamefen.quamefen.R;

import java.util.ArrayList;

public class TracesAdapter extends RecyclerView.Adapter<TracesAdapter.ViewHolder> {

    private Context mContext;
    private ArrayList<Opcion> mDataset;
    private ItemClickListener listener;


    public TracesAdapter(Context mContext, ArrayList<Opcion> options, ItemClickListener listener) {
        mDataset = options;
        this.mContext = mContext;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.trace_item_view, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {

        Opcion opcion = mDataset.get(position);
        Resources resources = mContext.getResources();
        // This one colour is used for both the title text and the border stroke.
        int color = resources.getColor(R.color.color_primary);
        holder.tv_title.setText(opcion.getTitulo());
        holder.tv_title.setTextColor(color);

        // A new drawable is made per bind, so holders never share a mutable background. The corner
        // radius (8) and stroke width (2) are in pixels, not dp.
        GradientDrawable shape =  new GradientDrawable();
        shape.setColor(Color.TRANSPARENT);
        shape.setCornerRadius(8f);
        shape.setStroke(2, color);
        holder.cv_container.setBackground(shape);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is fixed at bind time, and listener must be non-null.
                listener.onItemClick(view, position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tv_title;
        CardView cv_container;

        ViewHolder(View v) {
            super(v);
            cv_container = v.findViewById(R.id.cv_container);
            tv_title = v.findViewById(R.id.tv_title);

        }
    }
}
