/*
 * Binds a list of meetings to rows showing title, description, a weekday-prefixed date, start and
 * end hours and an image, and forwards taps to a MeetingItemClickListener. The listener gets the
 * bound position plus two flags that tell which control was tapped. The detail icon, shown only
 * when the current user id equals the meeting's admin id, sends (true, false), the play icon sends
 * (false, true) and the row itself sends (false, false). Holders are recycled, so each bind sets
 * every field, using empty text or a placeholder image for missing values.
 */
package com.quamefen.quamefen.Presentation.ui.meetings;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.quamefen.quamefen.Domain.Meeting;
import com.quamefen.quamefen.R;
import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class MeetingsAdapter extends RecyclerView.Adapter<MeetingsAdapter.ViewHolder> {

	private ArrayList<Meeting> mDataset;
	private Context mContext;
	private String userId;
	private MeetingItemClickListener listener;

	/**
	 * The list is kept by reference; userId must be non-null because onBindViewHolder calls equals
	 * on it.
	 */
	public MeetingsAdapter(Context context, ArrayList<Meeting> myDataset, String userId, MeetingItemClickListener listener) {
		mDataset = myDataset;
		this.mContext = context;
		this.userId = userId;
		this.listener = listener;
	}

	// Create new views (invoked by the layout manager)
	@Override
	public MeetingsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.meeting_view_group, parent, false);
		return new ViewHolder(view);
	}

	// Replace the contents of a view (invoked by the layout manager)
	@Override
	public void onBindViewHolder(ViewHolder holder, final int position) {
		// - get element from your dataset at this position
		// - replace the contents of the view with that element
		final Meeting meeting = mDataset.get(position);

		holder.title_tv.setText(meeting.getTitulo());
		holder.tv_description.setText(meeting.getDescripcion());
		holder.tv_date.setText(meeting.getFechaquedada());

		// Parses the date as dd/MM/yyyy; on success the weekday name goes on a line above the raw
		// date, and on a parse failure the raw text set just above remains.
		if (meeting.getFechaquedada() != null) {
			try {
				SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
				Date date = formatter.parse(meeting.getFechaquedada());
				Calendar cal = Calendar.getInstance();
				cal.setTime(date);

				// Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday); a Wednesday, for
				// example, gives 4 and the miercoles string.
				String bday = this.getNameDay(cal.get(Calendar.DAY_OF_WEEK));
				holder.tv_date.setText(bday+"\n"+meeting.getFechaquedada());
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}

		if (meeting.getHorainicio() != null) {
			holder.start_hour_tv.setText(meeting.getHorainicio());
		} else {
			holder.start_hour_tv.setText("");
		}

		if (meeting.getHorafinprevista() != null) {
			holder.end_hour_tv.setText(meeting.getHorafinprevista());
		} else {
			holder.end_hour_tv.setText("");
		}

		// equals is called on userId, so a null admin id counts as not the admin.
		if (this.userId.equals(meeting.getIdadminquedada())) {
			holder.iv_detail.setVisibility(View.VISIBLE);
			holder.iv_detail.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Log.d("testing", "share button pressed");
					listener.onItemClick(view, position, true, false);
				}
			});
		} else {
			// INVISIBLE rather than GONE keeps the icon's space in the row layout.
			holder.iv_detail.setVisibility(View.INVISIBLE);
		}

		// Cancels any pending Glide load into this recycled view so an earlier row's image cannot
		// appear here.
		Glide.with(mContext).clear(holder.iv_meeting);
		if (meeting.getImagen() != null) {
			if (!meeting.getImagen().equals("")) {
				Glide.with(mContext).load(meeting.getImagen()).into(holder.iv_meeting);
			} else {
				// An empty image URL, like a null one below, falls back to the bundled empty_img
				// drawable loaded through Picasso.
				Picasso.with(mContext).load(R.drawable.empty_img).centerInside().fit().into(holder.iv_meeting);
			}
		} else {
			Picasso.with(mContext).load(R.drawable.empty_img).centerInside().fit().into(holder.iv_meeting);
		}


		// Sends (false, true); the icon itself is set GONE in the ViewHolder constructor.
		holder.iv_play.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				listener.onItemClick(view, position, false, true);
			}
		});

		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Log.d("testing", "share button pressed");
				listener.onItemClick(view, position, false, false);
			}
		});
	}

	/**
	 * Maps Calendar day numbers 2 to 7 to the Monday-to-Saturday strings; 1 and any other value
	 * fall through to the Sunday string.
	 */
	private String getNameDay(int dayOfWeek) {
		if (dayOfWeek == 2) {
			return this.mContext.getResources().getString(R.string.lunes);
		} else if (dayOfWeek == 3) {
			return this.mContext.getResources().getString(R.string.martes);
		} else if (dayOfWeek == 4) {
			return this.mContext.getResources().getString(R.string.miercoles);
		} else if (dayOfWeek == 5) {
			return this.mContext.getResources().getString(R.string.jueves);
		}  else if (dayOfWeek == 6) {
			return this.mContext.getResources().getString(R.string.viernes);
		} else if (dayOfWeek == 7) {
			return this.mContext.getResources().getString(R.string.sabado);
		} else {
			return this.mContext.getResources().getString(R.string.domingo);
		}
	}

	// Return the size of your dataset (invoked by the layout manager)
	@Override
	public int getItemCount() {
		// A null dataset counts as empty instead of throwing.
		if (mDataset == null) {
			return 0;
		}
		return mDataset.size();
	}

	// Provide a reference to the views for each data item
	static class ViewHolder extends RecyclerView.ViewHolder {
		TextView title_tv;
		TextView tv_date;
		TextView tv_admin;
		TextView tv_description;
		ImageView iv_image;
		ImageView iv_play;
		ImageView iv_detail;
		ImageView iv_meeting;
		TextView start_hour_title_tv;
		TextView start_hour_tv;
		TextView end_hour_title_tv;
		TextView end_hour_tv;

		ViewHolder(View v) {
			super(v);
			title_tv = v.findViewById(R.id.tv_title);
			tv_date = v.findViewById(R.id.tv_date);
			tv_description = v.findViewById(R.id.tv_description);
			iv_meeting = v.findViewById(R.id.iv_meeting);
			iv_detail = v.findViewById(R.id.iv_detail);
			iv_play = v.findViewById(R.id.iv_play);
			// Hidden once at creation; binding never changes this icon's visibility.
			iv_play.setVisibility(View.GONE);
			iv_image = v.findViewById(R.id.iv_image);

			start_hour_title_tv = v.findViewById(R.id.start_hour_title_tv);
			start_hour_tv = v.findViewById(R.id.start_hour_tv);
			end_hour_title_tv = v.findViewById(R.id.end_hour_title_tv);
			end_hour_tv = v.findViewById(R.id.end_hour_tv);
		}
	}
}
