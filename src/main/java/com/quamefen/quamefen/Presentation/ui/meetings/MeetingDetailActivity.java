/*
 * Shows a read-only view of a meeting passed in the "meeting" intent extra and lets the current
 * user join or leave it. onCreate fills the fields and derives the registered flag by searching
 * the meeting's user list for the stored user's id. That flag decides which controls are visible.
 * The join and leave controls call addToMeeting and cancelMeeting, which post the same parameters
 * to inscription or deleteInscription and then set the same three views from the updated flag. The
 * registered flag is the only state the network callbacks change.
 */
package com.quamefen.quamefen.Presentation.ui.meetings;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.google.android.material.textfield.TextInputEditText;
import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.quamefen.quamefen.Data.RestClient;
import com.quamefen.quamefen.Data.UserService;
import com.quamefen.quamefen.Domain.Meeting;
import com.quamefen.quamefen.Domain.NewUser;
import com.quamefen.quamefen.Domain.User;
import com.quamefen.quamefen.Presentation.ui.utilities.BaseActivity;
import com.quamefen.quamefen.R;

import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MeetingDetailActivity extends BaseActivity {

	private Toolbar toolbar;
	private Meeting meeting;
	private NewUser user;
	/**
	 * True when the current user appears among the meeting's users; decides whether the leave
	 * controls or the join button are shown.
	 */
	private boolean registered = false;

	private TextInputEditText input_name;
	private TextInputEditText input_description;
	private TextInputEditText input_date;
	private TextInputEditText input_start_hour;
	private TextInputEditText input_end_hour;
	private TextInputEditText input_sport;
	private TextInputEditText input_participants;

	private ImageView route_iv;
	private TextView distance_tv;
	private TextView difficulty_tv;
	private TextView route_tv;
	private FrameLayout showTrack_fl;

	private LinearLayout route_ll;
	private LinearLayout check_view_ll;
	private FrameLayout add_fl;
	private RelativeLayout delete_rl;
	private ImageView delete_iv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_meeting_detail);


		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		// Uses the custom toolbar layout; the two filter icons and the SOS icon it contains are
		// hidden on this screen.
		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		getSupportActionBar().setCustomView(R.layout.custom_toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		toolbar.findViewById(R.id.location_filter_iv).setVisibility(View.GONE);
		toolbar.findViewById(R.id.sos_iv).setVisibility(View.GONE);
		toolbar.findViewById(R.id.friends_filter_iv).setVisibility(View.GONE);

		// Read before the meeting is handled so the registration check below can compare ids.
		this.user = UserService.getNewUser(this);

		route_ll = (LinearLayout) findViewById(R.id.route_ll);
		// Hidden until a route is found on the meeting.
		route_ll.setVisibility(View.GONE);
		check_view_ll = (LinearLayout) findViewById(R.id.check_view_ll);
		add_fl = (FrameLayout) findViewById(R.id.add_fl);
		delete_rl = (RelativeLayout) findViewById(R.id.delete_rl);

		input_name = (TextInputEditText) findViewById(R.id.input_name);
		input_description = (TextInputEditText) findViewById(R.id.input_description);
		input_date = (TextInputEditText) findViewById(R.id.input_date);
		input_start_hour = (TextInputEditText) findViewById(R.id.input_start_hour);
		input_end_hour = (TextInputEditText) findViewById(R.id.input_end_hour);
		input_sport = (TextInputEditText) findViewById(R.id.input_sport);
		input_participants = (TextInputEditText) findViewById(R.id.input_participants);

		route_iv = (ImageView) findViewById(R.id.route_iv);
		distance_tv = (TextView) findViewById(R.id.distance_tv);
		difficulty_tv = (TextView) findViewById(R.id.difficulty_tv);
		route_tv = (TextView) findViewById(R.id.route_tv);
		showTrack_fl = (FrameLayout) findViewById(R.id.showTrack_fl);

		this.meeting = (Meeting) getIntent().getSerializableExtra("meeting");
		if (this.meeting != null) {
			input_name.setText(meeting.getTitulo());
			input_description.setText(meeting.getDescripcion());
			input_date.setText(meeting.getFechaquedada());
			input_end_hour.setText(meeting.getHorafinprevista());
			input_start_hour.setText(meeting.getHorainicio());

			// Sport ids "1", "2" and "3" map to the ciclismo, senderismo and running strings; any
			// other id leaves the field empty.
			if (meeting.getIddeporte() != null) {
				if (meeting.getIddeporte().equals("1")) {
					input_sport.setText(R.string.ciclismo);
				} else if (meeting.getIddeporte().equals("2")) {
					input_sport.setText(R.string.senderismo);
				} else if (meeting.getIddeporte().equals("3")) {
					input_sport.setText(R.string.running);
				}
			}
			// Shows 0 when the meeting carries no user list.
			input_participants.setText("0");

			if (meeting.getUsuarios() != null) {
				String value = meeting.getUsuarios().size() + "";
				input_participants.setText(value);
			}

			// Checks every user: with user ids [x, y] and the current user y, registered becomes
			// true.
			if (meeting.getUsuarios() != null) {
				for (User tmp: meeting.getUsuarios()) {
					if (tmp.getId().equals(this.user.getId())) {
						registered = true;
					}
				}
			}

			if (meeting.getRuta() != null) {
				route_ll.setVisibility(View.VISIBLE);
				route_tv.setText(meeting.getRuta().getTitle());
				distance_tv.setText(meeting.getRuta().getDistancia());
				difficulty_tv.setText(meeting.getRuta().getDificultad());

				// Only the first route photo is shown, and only when the photo list is non-empty.
				if (meeting.getRuta().getFotos() != null && meeting.getRuta().getFotos().size() > 0) {
					Glide.with(this).load(meeting.getRuta().getFotos().get(0)).into(route_iv);
				}
			}

			// The track button stays hidden unless the track URL is non-empty; a tap then opens
			// that URL with an ACTION_VIEW intent.
			showTrack_fl.setVisibility(View.GONE);
			if (meeting.getTrack_url() != null) {
				if (!meeting.getTrack_url().equals("")) {
					showTrack_fl.setVisibility(View.VISIBLE);
					showTrack_fl.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(meeting.getTrack_url()));
							startActivity(browserIntent);
						}
					});
				}
			}

		}

		// Registered users see the check view and the leave control, others see only the join
		// button; with no meeting extra, registered stays false and the join button shows.
		if (registered) {
			check_view_ll.setVisibility(View.VISIBLE);
			delete_rl.setVisibility(View.VISIBLE);
			add_fl.setVisibility(View.GONE);
		} else {
			check_view_ll.setVisibility(View.GONE);
			delete_rl.setVisibility(View.GONE);
			add_fl.setVisibility(View.VISIBLE);
		}

		delete_rl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				cancelMeeting();
			}
		});

		add_fl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				addToMeeting();
			}
		});
	}

	/**
	 * Sends idUser, idquedada, the language code and "clon" 19. A successful HTTP response marks
	 * the user as registered without reading the body. An error status or a network failure
	 * leaves the current state unchanged.
	 */
	public void addToMeeting() {
		String lang = Locale.getDefault().getLanguage();
		JsonObject params = new JsonObject();
		try {
			params.addProperty("idUser", user.getId());
			params.addProperty("idquedada", meeting.getId());
			params.addProperty("lang", lang);
			params.addProperty("clon", Integer.valueOf(19));
		} catch (JsonIOException e) {
			e.printStackTrace();
		}

		this.showProgress();
		RestClient repo = new RestClient();
		repo.getApiService().inscription(params).enqueue(new Callback<JsonObject>() {
			@Override
			public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
				MeetingDetailActivity.this.dismissProgress();
				if (response.isSuccessful()) registered = true;
				// The three views are set from the flag in both branches, so after any reply they
				// match it.
				if (registered) {
					MeetingDetailActivity.this.delete_rl.setVisibility(View.VISIBLE);
					MeetingDetailActivity.this.check_view_ll.setVisibility(View.VISIBLE);
					MeetingDetailActivity.this.add_fl.setVisibility(View.GONE);
				} else {
					MeetingDetailActivity.this.delete_rl.setVisibility(View.GONE);
					MeetingDetailActivity.this.check_view_ll.setVisibility(View.GONE);
					MeetingDetailActivity.this.add_fl.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onFailure(Call<JsonObject> call, Throwable t) {
				MeetingDetailActivity.this.dismissProgress();
				// Failures are only logged; the flag and the views stay as they were.
				Log.e("onFailure", t.toString());
			}
		});
	}

	/**
	 * Mirrors addToMeeting against deleteInscription. A successful HTTP response marks the user
	 * as no longer registered.
	 */
	public void cancelMeeting() {
		String lang = Locale.getDefault().getLanguage();
		JsonObject params = new JsonObject();
		try {
			params.addProperty("idUser", user.getId());
			params.addProperty("idquedada", meeting.getId());
			params.addProperty("lang", lang);
			params.addProperty("clon", Integer.valueOf(19));
		} catch (JsonIOException e) {
			e.printStackTrace();
		}

		this.showProgress();
		RestClient repo = new RestClient();
		repo.getApiService().deleteInscription(params).enqueue(new Callback<JsonObject>() {
			@Override
			public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
				MeetingDetailActivity.this.dismissProgress();
				// Only a successful status clears the flag; otherwise the views are redrawn for
				// the unchanged state.
				if (response.isSuccessful()) registered = false;
				if (registered) {
					MeetingDetailActivity.this.delete_rl.setVisibility(View.VISIBLE);
					MeetingDetailActivity.this.check_view_ll.setVisibility(View.VISIBLE);
					MeetingDetailActivity.this.add_fl.setVisibility(View.GONE);
				} else {
					MeetingDetailActivity.this.delete_rl.setVisibility(View.GONE);
					MeetingDetailActivity.this.check_view_ll.setVisibility(View.GONE);
					MeetingDetailActivity.this.add_fl.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onFailure(Call<JsonObject> call, Throwable t) {
				MeetingDetailActivity.this.dismissProgress();
				Log.e("onFailure", t.toString());
			}
		});
	}

	@Override
	public boolean onSupportNavigateUp(){
		// Up navigation finishes the activity and returns true to mark the event handled.
		finish();
		return true;
	}
}
