/*
 * Binds a bike's component list to rows of the shared bike_view_group layout. Each row shows only
 * the name, brand and model, with the warning icon always hidden. A row tap passes the bound
 * position to the listener, and BikeFragment uses it to index its own component list. A null list
 * is treated as empty.
 */
package com.quamefen.quamefen.Presentation.ui.maintenance;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quamefen.quamefen.Domain.Bike;
import com.quamefen.quamefen.Presentation.ui.dashboard.ItemClickListener;
import com.quamefen.quamefen.R;

import java.util.ArrayList;

public class ComponentsAdapter extends RecyclerView.Adapter<ComponentsAdapter.ViewHolder> {

    private Context mContext;
    private ArrayList<Bike.Component> mDataset;
    private ItemClickListener listener;

    public ComponentsAdapter(Context context, ArrayList<Bike.Component> data, ItemClickListener listener) {
        this.mDataset = data;
        mContext = context;
        this.listener = listener;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ComponentsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.bike_view_group, parent, false);

        ComponentsAdapter.ViewHolder vh = new ComponentsAdapter.ViewHolder(v);
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ComponentsAdapter.ViewHolder holder, final int position) {

        Bike.Component component = mDataset.get(position);


        // Name, brand and model are joined with single spaces. A null part prints as "null".
        holder.title_tv.setText(component.getNombre() + " " + component.getMarca() + " " + component.getModelo());


        // The warning icon is always hidden for components.
        holder.warning_iv.setVisibility(View.GONE);


        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is fixed when the row is bound. A tap after the list changes
                // without a rebind reports the old index.
                listener.onItemClick(v, position);
            }
        });
    }

    @Override
    public int getItemCount() {
        // A bike without "piezas" has no list: no rows.
        return mDataset == null ? 0 : mDataset.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView title_tv;
        ImageView warning_iv;

        ViewHolder(View v) {
            super(v);
            title_tv = (TextView) v.findViewById(R.id.title_tv);
            warning_iv = (ImageView) v.findViewById(R.id.warning_iv);
        }
    }
}
