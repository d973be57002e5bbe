/*
 * Binds post comments to rows of item_new_comment. Each bind takes the comment at that position
 * and writes its author's full name, its date and its text. It then loads the author's picture, or
 * the app logo when there is none, and a tap passes the row's position to the caller's listener.
 */
package com.quamefen.quamefen.Presentation.ui.news;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.quamefen.quamefen.Domain.New;
import com.quamefen.quamefen.Domain.NewUser;
import com.quamefen.quamefen.Presentation.ui.dashboard.ItemClickListener;
import com.quamefen.quamefen.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Comments of a post: the author's picture and name, the date and the text. Keeps the caller's
 * list.
 */
public class NewCommentsAdapter extends RecyclerView.Adapter<NewCommentsAdapter.ViewHolder> {

    private Context mContext;
    private ArrayList<New.Comment> mDataset;
    private ItemClickListener listener;

    public NewCommentsAdapter(Context context, ArrayList<New.Comment> comments, ItemClickListener listener) {
        this.mContext = context;
        this.mDataset = comments;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_new_comment, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        New.Comment comment = mDataset.get(position);
        NewUser user = comment.getUsuario();

        // The name is first name and surnames joined by a space. A comment with no user gets an
        // empty name, so a recycled row never keeps the previous author.
        holder.tv_user.setText(user != null ? user.getNombre() + " " + user.getApellidos() : "");
        holder.tv_date.setText(comment.getFecha());
        holder.tv_comment.setText(comment.getComentario());

        // No picture falls back to the app logo, as in the followers list.
        if (user != null && !TextUtils.isEmpty(user.getImagen())) {
            Glide.with(mContext).load(user.getImagen()).into(holder.av_iv);
        } else {
            // Clearing first cancels any Glide load still running for this recycled view.
            // Otherwise an earlier author's picture could arrive on top of the logo.
            Glide.with(mContext).clear(holder.av_iv);
            Picasso.with(mContext).load(R.drawable.logo_menu).centerInside().fit().into(holder.av_iv);
        }

        // The listener gets the position bound here, which indexes mDataset.
        holder.itemView.setOnClickListener(v -> listener.onItemClick(v, position));
    }

    @Override
    public int getItemCount() {
        // The row count follows the caller's list, so that list must not be null.
        return mDataset.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView av_iv;
        TextView tv_user;
        TextView tv_date;
        TextView tv_comment;

        ViewHolder(View v) {
            super(v);
            av_iv = v.findViewById(R.id.av_iv);
            tv_user = v.findViewById(R.id.tv_user);
            tv_date = v.findViewById(R.id.tv_date);
            tv_comment = v.findViewById(R.id.tv_comment);
        }
    }
}
