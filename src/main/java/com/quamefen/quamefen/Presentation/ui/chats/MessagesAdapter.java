/*
 * RecyclerView adapter over the caller's list: the constructor reads the stored user's id once,
 * and each bind compares it with the message's userId to choose alignment, bubble background, text
 * colour and author visibility. The list is kept by reference, so the caller changes it and then
 * notifies the adapter.
 */
package com.quamefen.quamefen.Presentation.ui.chats;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quamefen.quamefen.Data.UserService;
import com.quamefen.quamefen.Domain.Chat;
import com.quamefen.quamefen.Domain.NewUser;
import com.quamefen.quamefen.R;

import java.util.List;

/**
 * Chat messages, newest first. The user's own messages sit on the right without an author line;
 * the others' sit on the left under their author's name.
 */
public class MessagesAdapter extends RecyclerView.Adapter<MessagesAdapter.ViewHolder> {

    private List<Chat.Message> mDataset;
    private Context mContext;
    private String userId;

    public MessagesAdapter(Context mContext, List<Chat.Message> mDataset) {
        this.mContext = mContext;
        this.mDataset = mDataset;
        NewUser user = UserService.getNewUser(mContext);
        // With no stored user, userId stays null and every message is drawn as another user's.
        if (user != null) {
            userId = user.getId();
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_message, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Chat.Message message = mDataset.get(position);
        // userId is checked first, so a null userId on either side just means the message is not
        // own.
        boolean own = userId != null && userId.equals(message.getUserId());

        // Each property is set on both branches because views are recycled; setting it on one
        // branch only would leave a reused row looking like its previous message.
        holder.ll_message.setGravity(own ? Gravity.END : Gravity.START);
        holder.ll_bubble.setBackgroundResource(own ? R.drawable.bg_button_selected : R.drawable.bg_button);
        // One colour serves the author, text and date, matching the bubble chosen above.
        int textColor = mContext.getResources().getColor(own ? R.color.color_button_selected_title : R.color.color_button_title);
        holder.tv_author.setTextColor(textColor);
        holder.tv_text.setTextColor(textColor);
        holder.tv_date.setTextColor(textColor);
        holder.tv_author.setVisibility(own ? View.GONE : View.VISIBLE);
        holder.tv_author.setText(message.getUserName());
        holder.tv_text.setText(message.getText());
        holder.tv_date.setText(message.getDate());
    }

    @Override
    public int getItemCount() {
        // A null list shows as empty instead of throwing.
        if (mDataset == null) {
            return 0;
        }
        return mDataset.size();
    }

    /**
     * Looks the views up once per inflated row, so binds do no findViewById.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        LinearLayout ll_message;
        LinearLayout ll_bubble;
        TextView tv_author;
        TextView tv_text;
        TextView tv_date;

        ViewHolder(View v) {
            super(v);
            ll_message = v.findViewById(R.id.ll_message);
            ll_bubble = v.findViewById(R.id.ll_bubble);
            tv_author = v.findViewById(R.id.tv_author);
            tv_text = v.findViewById(R.id.tv_text);
            tv_date = v.findViewById(R.id.tv_date);
        }
    }
}
