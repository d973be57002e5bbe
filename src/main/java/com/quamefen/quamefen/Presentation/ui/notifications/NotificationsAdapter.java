/*
 * Binds a list of ClonNotification objects to rows inflated from notification_view_group, showing
 * a title, a message and a date. The date text starts as the stored fecha string and is replaced
 * by a formatted local date when the item has a non-zero timestamp, which getDateFromUTCTimestamp
 * produces. The backing list is kept as the reference the caller passed in, so the caller adds to
 * it or clears it and then calls a notify method, and getItemCount reads its size on each layout
 * pass.
 */
package com.quamefen.quamefen.Presentation.ui.notifications;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quamefen.quamefen.Domain.ClonNotification;
import com.quamefen.quamefen.Presentation.ui.dashboard.ItemClickListener;
import com.quamefen.quamefen.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class NotificationsAdapter extends RecyclerView.Adapter<NotificationsAdapter.ViewHolder> {

    /**
     * Stored as given, so changes the owning fragment makes to this list appear after it calls a
     * notify method.
     */
    private ArrayList<ClonNotification> mDataset;
    /**
     * Used only to read the string resource that replaces the placeholder in formatted dates.
     */
    private Context mContext;
    private ItemClickListener listener;

    static class ViewHolder extends RecyclerView.ViewHolder {

        TextView tv_title, tv_date, tv_body;

        ViewHolder(View holder) {
            super(holder);

            tv_title = (TextView) holder.findViewById(R.id.tv_title);
            tv_date = (TextView) holder.findViewById(R.id.tv_date);
            tv_body = (TextView) holder.findViewById(R.id.tv_body);

        }

    }

    public NotificationsAdapter(Context mContext, ArrayList<ClonNotification> mDataset, ItemClickListener listener) {
        this.mDataset = mDataset;
        this.mContext = mContext;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent,
                                               int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.notification_view_group, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {

        ClonNotification not = mDataset.get(position);

        holder.tv_title.setText(not.getTitulo());
        holder.tv_body.setText(not.getMensaje());
        holder.tv_date.setText(not.getFecha());

        // Zero means the item has no timestamp, so the fecha text set above stays.
        if (not.getTimestamp() != 0) {
            // The underscore is not a pattern letter, so DateFormat leaves it as it is and it is
            // swapped for the localized at string below.
            String timestamp = getDateFromUTCTimestamp(not.getTimestamp(), "dd/MM/yy _ hh:mm a");
            // Null only when formatting threw, and in that case the fecha text is kept.
            if (timestamp != null) {
                timestamp = timestamp.replace("_", mContext.getResources().getString(R.string.at));
                holder.tv_date.setText(timestamp);
            }
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

            }
        });

    }

    /**
     * Treats the timestamp as seconds since the epoch, so 1700 becomes 1,700,000 ms. The returned
     * text is that plain millisecond value, rendered by DateFormat in the device's default time
     * zone. Any exception is printed and the method returns null.
     */
    public String getDateFromUTCTimestamp(long timestamp, String pattern) {
        String date = null;
        try {
            // Offset-adjusted value, only returned if the final formatting fails
            int offset = TimeZone.getDefault().getRawOffset() + TimeZone.getDefault().getDSTSavings();
            long s = timestamp * 1000;
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(s - offset);
            date = DateFormat.format(pattern, cal.getTimeInMillis()).toString();

            date = DateFormat.format(pattern, new Date(s)).toString();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return date;
    }

    @Override
    public int getItemCount() {
        // Guards against a null list passed to the constructor.
        if (mDataset == null) return 0;
        return mDataset.size();
    }

}
