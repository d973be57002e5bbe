/*
 * Lists recorded activities as cards showing the name, a start time, a summary and two actions.
 * onBindViewHolder reformats the start time and converts distance, elevation, moving time and
 * speed into summary lines, leaving out any value that is zero. The import and show actions both
 * call StravaActsClickListener with the row position and two flags, exactly one of them true,
 * saying which action was tapped.
 */
package com.quamefen.quamefen.Presentation.ui.dashboard;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quamefen.quamefen.Domain.StravaActivity;
import com.quamefen.quamefen.R;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class StravaActsAdapter extends RecyclerView.Adapter<StravaActsAdapter.ViewHolder> {

    private Context mContext;
    private ArrayList<StravaActivity> mDataset;
    StravaActsClickListener listener;

    public StravaActsAdapter(Context mContext, ArrayList<StravaActivity> mDataset, StravaActsClickListener listener) {
        this.mDataset = mDataset;
        this.mContext = mContext;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.strava_act_view_group, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {

        StravaActivity item = mDataset.get(position);

        holder.title_tv.setText(item.getName());
        // The raw text is set first, so it stays in place if parsing below fails.
        holder.date_tv.setText(item.getStart_date_local());
        // The 'Z' is a literal, so the time is read in the device's default time zone. The output
        // shows weekday, day, month, year and hours:minutes.
        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        try {
            Date date = inputFormat.parse(item.getStart_date_local());
            SimpleDateFormat outputFormat = new SimpleDateFormat("EEE, d MMM yyyy HH:mm");
            String goalTime = outputFormat.format(date);
            holder.date_tv.setText(goalTime);
        } catch (ParseException e) {
            // keep the raw date text
        }

        Resources resources = mContext.getResources();
        String summary = "";
        DecimalFormat f = new DecimalFormat("0.00");

        // Metres to kilometres with two decimals: 12345.6 m becomes 12.3456, formatted "12.35 km".
        if (item.getDistance() != 0.){ //m to km
            String dist = f.format(item.getDistance()/1000);
            summary = summary + resources.getString(R.string.distance) + " " + dist  + " km \n";
        }
        if (item.getTotal_elevation_gain() != 0.){
            // Elevation is printed as the raw double, for example "250.0 m", with no rounding.
            summary = summary + resources.getString(R.string.slope) + " " + item.getTotal_elevation_gain()  + " m \n";
        }
        if (item.getMoving_time() != 0){
            // Fractional seconds are dropped. For 3725 s: hours = 3725/3600 = 1, minutes = 125/60
            // = 2, seconds = 3725 % 60 = 5, giving "01:02:05".
            int total_seconds = (int) (double) item.getMoving_time();
            int hours = total_seconds / 3600;
            int minutes = (total_seconds % 3600) / 60;
            int seconds = total_seconds % 60;
            String time = String.format("%02d:%02d:%02d", hours, minutes, seconds);
            summary = summary + resources.getString(R.string.time) + " " + time + " \n";
        }
        if (item.getAverage_speed() != 0.){ //m/s to km/h
            // Metres per second to km/h: 5 m/s × 3.6 = 18, formatted "18.00 km/h".
            String aver = f.format(item.getAverage_speed()* 3.6);
            summary = summary + resources.getString(R.string.speed_average) + " " + aver  + " km/h\n";
        }

        // Each line ends with a newline. When every value is zero, the summary is empty.
        holder.summary_tv.setText(summary);

        holder.import_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flags are (true, false) for import and (false, true) for show, so the
                // listener can tell the two buttons apart.
                listener.onItemClick(view, position, true, false);
            }
        });

        holder.show_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onItemClick(view, position, false, true);
            }
        });

    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        private TextView title_tv, date_tv, summary_tv, import_tv, show_tv;

        ViewHolder(View v) {

            super(v);
            title_tv =  v.findViewById(R.id.title_tv);
            date_tv =  v.findViewById(R.id.date_tv);
            summary_tv = v.findViewById(R.id.summary_tv);
            import_tv = v.findViewById(R.id.import_tv);
            show_tv = v.findViewById(R.id.show_tv);
        }
    }
}
