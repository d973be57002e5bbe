/*
 * Binds rating comments to rows of item_comment. Each bind writes the comment's title and text,
 * then turns its score string into a line of MAX_SCORE stars, filled up to the score and hollow
 * after it. A tap passes the row's position to the caller's listener.
 */
package com.quamefen.quamefen.Presentation.ui.poi;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quamefen.quamefen.Domain.NewComment;
import com.quamefen.quamefen.Presentation.ui.dashboard.ItemClickListener;
import com.quamefen.quamefen.R;

import java.util.ArrayList;

/**
 * Rating comments of a point: title, score out of six as stars, and text. Keeps the caller's
 * list.
 */
public class CommentAdapter extends RecyclerView.Adapter<CommentAdapter.ViewHolder> {

    /**
     * Both the cap on a score and the number of stars drawn.
     */
    private static final int MAX_SCORE = 6;

    private Context mContext;
    private ArrayList<NewComment> mDataset;
    private ItemClickListener listener;

    public CommentAdapter(Context context, ArrayList<NewComment> comments, ItemClickListener listener) {
        this.mContext = context;
        this.mDataset = comments;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_comment, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        NewComment comment = mDataset.get(position);

        holder.tv_title.setText(comment.getTitulo());
        holder.tv_comment.setText(comment.getComentario());

        // Only a string made wholly of digits counts. "4" gives 4, shown as four filled stars and
        // two hollow ones, and "9" is capped to 6. An empty string, "4.5" or "-1" stays 0, so all
        // six stars are hollow.
        int score = 0;
        String valoracion = comment.getValoracion();
        if (!TextUtils.isEmpty(valoracion) && TextUtils.isDigitsOnly(valoracion)) {
            score = Math.min(Integer.parseInt(valoracion), MAX_SCORE);
        }
        StringBuilder stars = new StringBuilder();
        // Always draws exactly MAX_SCORE stars, so every row has the same width.
        for (int i = 0; i < MAX_SCORE; i++) {
            stars.append(i < score ? '\u2605' : '\u2606');
        }
        holder.tv_score.setText(stars);

        // The listener gets the position bound here, which indexes mDataset.
        holder.itemView.setOnClickListener(v -> listener.onItemClick(v, position));
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tv_title;
        TextView tv_score;
        TextView tv_comment;

        ViewHolder(View v) {
            super(v);
            tv_title = v.findViewById(R.id.tv_title);
            tv_score = v.findViewById(R.id.tv_score);
            tv_comment = v.findViewById(R.id.tv_comment);
        }
    }
}
