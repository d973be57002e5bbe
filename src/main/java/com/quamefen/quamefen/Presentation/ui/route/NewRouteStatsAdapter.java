package com.quamefen.quamefen.Presentation.ui.route;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quamefen.quamefen.Domain.NewRouteStats;
import com.quamefen.quamefen.R;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The ranking of a route: one row per recorded ride, in the server's order, with its place, time
 * (seconds shown as HH:mm:ss), distance (metres shown in km) and average speed (km/h).
 */
public class NewRouteStatsAdapter extends RecyclerView.Adapter<NewRouteStatsAdapter.ViewHolder> {

    private Context mContext;
    private ArrayList<NewRouteStats> mDataset;

    public NewRouteStatsAdapter(Context context, ArrayList<NewRouteStats> routesStats) {
        this.mContext = context;
        this.mDataset = routesStats;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_route_stats, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        NewRouteStats stats = mDataset.get(position);

        holder.tv_position.setText(String.valueOf(position + 1));

        Double seconds = parse(stats.getTime());
        if (seconds != null) {
            int totalSecs = seconds.intValue();
            holder.tv_time.setText(String.format(Locale.getDefault(), "%02d:%02d:%02d",
                    totalSecs / 3600, totalSecs % 3600 / 60, totalSecs % 60));
        } else {
            holder.tv_time.setText(stats.getTime());
        }

        Double metres = parse(stats.getDistance());
        holder.tv_distance.setText(metres != null
                ? String.format(Locale.getDefault(), "%.2f km", metres / 1000) : stats.getDistance());

        Double speed = parse(stats.getSpeedAverage());
        holder.tv_speed_average.setText(speed != null ? speed.intValue() + " km/h" : stats.getSpeedAverage());
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    private static Double parse(String value) {
        if (value == null) {
            return null;
        }
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tv_position;
        TextView tv_time;
        TextView tv_distance;
        TextView tv_speed_average;

        ViewHolder(View v) {
            super(v);
            tv_position = v.findViewById(R.id.tv_position);
            tv_time = v.findViewById(R.id.tv_time);
            tv_distance = v.findViewById(R.id.tv_distance);
            tv_speed_average = v.findViewById(R.id.tv_speed_average);
        }
    }
}
