/*
 * Shows one level of location names as rows of item_location. Of the four lists given, the first
 * one that is not null wins, checked in this order: municipalities, provinces, regions, then
 * countries. onBindViewHolder and getItemCount must use that same order, because a row's position
 * indexes the list that wins. When built as clickable, a tap passes the position to the listener,
 * and the caller uses it to choose the next level.
 */
package com.quamefen.quamefen.Presentation.ui.profile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quamefen.quamefen.Domain.ItemLocation;
import com.quamefen.quamefen.Presentation.ui.dashboard.ItemClickListener;
import com.quamefen.quamefen.R;

import java.util.ArrayList;

/**
 * One level of the location picker: the names of the deepest list given, municipalities, then
 * provinces, then regions, else countries. Positions index that list.
 */
public class ItemLocationsAdapter extends RecyclerView.Adapter<ItemLocationsAdapter.ViewHolder> {

    private Context mContext;
    /**
     * When false no click listener is set, so the rows only display names.
     */
    private boolean clickable;
    private ArrayList<ItemLocation> locations;
    /**
     * A null list means that level is not in use. Only the deepest non-null list is shown.
     */
    private ArrayList<ItemLocation.Ccaa> ccaas;
    private ArrayList<ItemLocation.Ccaa.Provincia> provincias;
    private ArrayList<ItemLocation.Ccaa.Provincia.Municipio> municipios;
    private ItemClickListener listener;

    public ItemLocationsAdapter(Context mContext, boolean clickable, ArrayList<ItemLocation> locations,
                                ArrayList<ItemLocation.Ccaa> ccaas,
                                ArrayList<ItemLocation.Ccaa.Provincia> provincias,
                                ArrayList<ItemLocation.Ccaa.Provincia.Municipio> municipios,
                                ItemClickListener listener) {
        this.mContext = mContext;
        this.clickable = clickable;
        this.locations = locations;
        this.ccaas = ccaas;
        this.provincias = provincias;
        this.municipios = municipios;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_location, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        String name;
        // Same order as in getItemCount, so the position always falls within the list being
        // counted.
        if (municipios != null) {
            name = municipios.get(position).getNombre();
        } else if (provincias != null) {
            name = provincias.get(position).getNombre();
        } else if (ccaas != null) {
            name = ccaas.get(position).getNombre();
        } else {
            // Here locations may be null only when getItemCount returned 0, and then no row is
            // ever bound.
            name = locations.get(position).getNombre();
        }
        holder.tv_name.setText(name);

        // Fixed for the adapter's lifetime, so every row gets the same treatment.
        if (clickable) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onItemClick(view, position);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // For example, with no municipalities and five provinces given, the list shows five rows
        // whatever the regions and countries hold.
        if (municipios != null) {
            return municipios.size();
        } else if (provincias != null) {
            return provincias.size();
        } else if (ccaas != null) {
            return ccaas.size();
        } else if (locations != null) {
            return locations.size();
        }
        // With all four lists null the picker shows no rows.
        return 0;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tv_name;

        ViewHolder(View v) {
            super(v);
            tv_name = v.findViewById(R.id.tv_name);
        }
    }
}
