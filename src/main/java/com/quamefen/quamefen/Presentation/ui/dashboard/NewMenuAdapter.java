/*
 * Shows a grid of menu tiles, each with a title and an image. The tiles come from one of two
 * lists. While the NewItemMenu list is non-null it supplies every tile, and the Opcion list is
 * ignored. When it is null, the Opcion list is used instead. getItemCount and onBindViewHolder
 * make this choice with the same null check, so the count and the bound items always come from the
 * same list. A tap on a tile passes the view and its position to the ItemClickListener given to
 * the constructor.
 */
package com.quamefen.quamefen.Presentation.ui.dashboard;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.quamefen.quamefen.Domain.NewItemMenu;
import com.quamefen.quamefen.Domain.Opcion;
import com.quamefen.quamefen.R;

import java.util.ArrayList;

public class NewMenuAdapter extends RecyclerView.Adapter<NewMenuAdapter.ViewHolder> {

    private Context mContext;
    /**
     * Source of tiles while non-null. Passing null switches both counting and binding over to
     * options.
     */
    private ArrayList<NewItemMenu> mDataset;
    ItemClickListener listener;
    /**
     * Read only when mDataset is null, and then it must be non-null, or getItemCount throws.
     */
    private ArrayList<Opcion> options;

    public NewMenuAdapter(Context contextApp, ArrayList<NewItemMenu> items, ArrayList<Opcion> options_, ItemClickListener listener) {
        mDataset = items;
        mContext = contextApp;
        options = options_;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // attachToRoot is false because the RecyclerView attaches the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.menu_view_group, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
                    if (mDataset != null){
                NewItemMenu item = mDataset.get(position);
        // A name with a space gets two lines so a two-word name can wrap: "Red Trail" gets 2,
        // "Trails" gets 1. Both branches set the limit because recycled holders keep the previous
        // row's value.
        if (item.getName().contains(" ")) {
            holder.title_tv.setMaxLines(2);
        }else {
            holder.title_tv.setMaxLines(1);
        }
                holder.title_tv.setText(item.getName());
                // Visibility is set on every bind for the same recycling reason. A hidden title
                // would otherwise carry over to another row.
                holder.title_tv.setVisibility(item.showTitle() ? View.VISIBLE : View.GONE);
                int value = getItemCount()%3;
                switch (value){
                    case 1:

                        break;
                    case 2:

                        break;
                    case 0:

                        break;
                }

                // getImage must not be null. For an empty image, clearing Glide first cancels any
                // load still pending for this recycled view, so an earlier row's picture can't
                // arrive late. Resource 0 then removes the drawable.
                if (item.getImage().isEmpty()){
                    Glide.with(mContext).clear(holder.iv_image);
                    holder.iv_image.setImageResource(0);
                }else {
                    Glide.with(mContext)
                            .load(item.getImage())
                            .into(holder.iv_image);
                }
            }else {
                        // Fallback path, bound the same way as above but from the Opcion at this
                        // position.
                        Opcion opcion = options.get(position);

                if (opcion.getName().contains(" ")) {
                    holder.title_tv.setMaxLines(2);
                }else {
                    holder.title_tv.setMaxLines(1);
                }
                        holder.title_tv.setText(opcion.getName());
                holder.title_tv.setVisibility(opcion.showTitle() ? View.VISIBLE : View.GONE);
                if (opcion.getImage().isEmpty()){
                    Glide.with(mContext).clear(holder.iv_image);
                    holder.iv_image.setImageResource(0);
                }else {
                    Glide.with(mContext)
                            .load(opcion.getImage())
                            .into(holder.iv_image);
                }
            }

        // The position is captured at bind time, and listener must be non-null when the tile is
        // tapped.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("testing","share button pressed");
                listener.onItemClick(view, position);
            }
        });
    }

    @Override
    public int getItemCount()  {

        if (mDataset != null){
            return mDataset.size();
        }else {
            return options.size();
        }
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView iv_image;
        TextView title_tv;

        ViewHolder(View v) {
            super(v);
            title_tv =  v.findViewById(R.id.tv_name);
            iv_image = v.findViewById(R.id.iv_image);
        }
    }
}
