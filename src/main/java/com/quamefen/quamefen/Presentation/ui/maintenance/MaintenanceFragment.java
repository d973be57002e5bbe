/*
 * Shows the user's maintenance entries, parsed as Bike objects, in a single-column list and lets
 * the user open, add or swipe-delete them. onCreateView sends the getMaintenance request, and its
 * reply replaces mBikes before refreshData builds the adapter. Each data change here follows one
 * pattern: build a new list, assign it to mBikes, set mAdapter to null and call refreshData, which
 * rebuilds the layout manager, adapter and swipe handler. Deletion asks for confirmation, drops
 * the entry locally and then sends deleteBike.
 */
package com.quamefen.quamefen.Presentation.ui.maintenance;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.quamefen.quamefen.Data.RestClient;
import com.quamefen.quamefen.Data.UserService;
import com.quamefen.quamefen.Domain.Bike;
import com.quamefen.quamefen.Domain.NewUser;
import com.quamefen.quamefen.Presentation.ui.dashboard.ItemClickListener;
import com.quamefen.quamefen.Presentation.ui.utilities.BaseFragment;
import com.quamefen.quamefen.R;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MaintenanceFragment extends BaseFragment {

	private ImageView create_iv;
	private RecyclerView values_rv;
	/**
	 * Backing list read by the adapter and both click paths; it is replaced rather than mutated,
	 * and the adapter keeps the list it was built with, so each replacement needs a rebuild before
	 * the view shows it.
	 */
	private ArrayList<Bike> mBikes;
	/**
	 * Null means refreshData must build a fresh adapter on its next call.
	 */
	private BikesAdapter mAdapter;

	public MaintenanceFragment() {}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getArguments();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_maintenance, container, false);
		// Starts empty each time the view is created; the fetched entries arrive later through
		// getBikes.
		mBikes = new ArrayList<>();
		values_rv = (RecyclerView) view.findViewById(R.id.values_rv);

		create_iv = (ImageView) view.findViewById(R.id.create_iv);
		create_iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AddBikeFragment fragment = new AddBikeFragment();
				MaintenanceFragment.this.addDetailFragment(fragment);
			}
		});

		// The request is asynchronous, so the view is returned before any data arrives.
		getBikes();

		return view;
	}

	/**
	 * Posts idusuario, lang (the device language code) and clon 19 to getMaintenance, with the
	 * progress indicator shown until either callback runs.
	 */
	public void getBikes() {
		NewUser user = UserService.getNewUser(getActivity());
		JsonObject params = new JsonObject();
		String lang = Locale.getDefault().getLanguage();

		try {
			params.addProperty("idusuario", user.getId());
			params.addProperty("lang", lang);
			params.addProperty("clon", Integer.valueOf(19));
		} catch (JsonIOException e) {
			e.printStackTrace();
		}

		this.showProgress();
		RestClient repo = new RestClient();
		repo.getApiService().getMaintenance(params).enqueue(new Callback<JsonArray>() {
			@Override
			public void onResponse(Call<JsonArray> call, Response<JsonArray> response) {
				MaintenanceFragment.this.dismissProgress();
				if (response.body() != null) {
					String bodyString = response.body().toString();
					// The array is turned back into text and parsed with a TypeToken because the
					// element type of ArrayList<Bike> is erased at runtime and Gson needs it to
					// build Bike objects.
					Type listType = new TypeToken<ArrayList<Bike>>() {
					}.getType();
					ArrayList<Bike> list = new Gson().fromJson(bodyString, listType);

					// A null parse result leaves the current list and adapter untouched.
					if (list != null) {
						mBikes = list;
						mAdapter = null;
						MaintenanceFragment.this.refreshData();
					}
				}
			}

			@Override
			public void onFailure(Call<JsonArray> call, Throwable t) {
				// A network failure only hides the progress; the list keeps its current entries.
				MaintenanceFragment.this.dismissProgress();
			}
		});
	}

	private void refreshData() {
		// Returns without building anything when the view is not inflated yet, for example if
		// updateBikes runs before onCreateView.
		if (values_rv == null) {
			return;
		}

		// An existing adapter is left in place, so callers force a rebuild by setting mAdapter to
		// null first.
		if (mAdapter == null) {

			GridLayoutManager mLayoutManager = new GridLayoutManager(getActivity(), 1); // 1 = number of columns
			values_rv.setLayoutManager(mLayoutManager);


			// A tap opens BikeFragment with the tapped entry passed as the serializable "bike"
			// argument.
			mAdapter = new BikesAdapter(this.getActivity(), mBikes, new ItemClickListener() {
				@Override
				public void onItemClick(View view, int pos) {
					Bike bike = mBikes.get(pos);
					Bundle params = new Bundle();
					params.putSerializable("bike", bike);

					BikeFragment fragment = new BikeFragment();
					fragment.setArguments(params);
					MaintenanceFragment.this.addDetailFragment(fragment);
				}

			});

			// No drag directions and only left swipes; a swipe starts the delete confirmation
			// instead of removing the row directly.
			ItemTouchHelper.SimpleCallback simpleItemTouchCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
				@Override
				public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
					//do nothing, we only care about swiping
					return false;
				}

				@Override
				public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
					int position = viewHolder.getAdapterPosition();
					Bike tmpBike = mBikes.get(position);
					MaintenanceFragment.this.deleteBike(tmpBike);
				}

				// An empty body replaces the default drawing, so the row is not drawn sliding
				// while it is swiped.
				@Override
				public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
				}
			};
			ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleItemTouchCallback);
			itemTouchHelper.attachToRecyclerView(values_rv);


			values_rv.setAdapter(mAdapter);
		}
	}

	private void deleteBike(final Bike tmpBike) {
		Context context = this.getActivity();
		AlertDialog.Builder alert = new AlertDialog.Builder(context, R.style.AlertDialogCustom);
		alert.setTitle(getResources().getString(R.string.app_name));
		alert.setMessage(R.string.eliminar).setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				// Declining rebinds every row, which draws the swiped row back in place.
				mAdapter.notifyDataSetChanged();
			}
		}).setPositiveButton(getResources().getString(R.string.si), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				// Keeps every entry whose id differs from the swiped one: with ids [a, b, c] and b
				// swiped the result is [a, c], and any duplicate b goes too.
				ArrayList<Bike> list = new ArrayList<>();
				for (Bike tmp : mBikes) {
					if (!tmp.getId().equals(tmpBike.getId())) {
						list.add(tmp);
					}
				}
				mBikes = list;
				mAdapter = null;
				// The row disappears before the server is contacted, and neither removeBike
				// callback changes the list afterwards.
				refreshData();
				removeBike(tmpBike);
			}
		}).show();
	}

	/**
	 * Posts idmantenimiento (the entry id), idusuario, lang and clon 19 to deleteBike; the reply
	 * body is not used.
	 */
	private void removeBike(Bike tmpBike) {
		NewUser user = UserService.getNewUser(getActivity());
		JsonObject params = new JsonObject();
		String lang = Locale.getDefault().getLanguage();

		try {
			params.addProperty("idmantenimiento", tmpBike.getId());
			params.addProperty("idusuario", user.getId());
			params.addProperty("lang", lang);
			params.addProperty("clon", Integer.valueOf(19));

		} catch (JsonIOException e) {
			e.printStackTrace();
		}

		RestClient repo = new RestClient();
		Call<JsonObject> call = repo.getApiService().deleteBike(params);
		this.showProgress();
		call.enqueue(new Callback<JsonObject>() {
			@Override
			public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
				MaintenanceFragment.this.dismissProgress();
				if (response.body() != null) {
					response.body().toString();
				}
			}

			@Override
			public void onFailure(Call<JsonObject> call, Throwable t) {
				MaintenanceFragment.this.dismissProgress();
			}
		});
	}

	/**
	 * Replaces each entry sharing tmpBike's id, or appends tmpBike when none matches: with ids [a,
	 * b], an update for b gives [a, new b] and one for c gives [a, b, c].
	 */
	public void updateBikes(Bike tmpBike) {
		ArrayList<Bike> list = new ArrayList<>();
		Boolean needUpdate = false;
		for (Bike bike: mBikes) {
			if (bike.getId().equals(tmpBike.getId())) {
				needUpdate = true;
				list.add(tmpBike);
			} else {
				list.add(bike);
			}
		}

		if (!needUpdate) {
			list.add(tmpBike);
		}

		// Swapping in the new list and nulling the adapter makes refreshData rebuild the view
		// around it.
		mBikes = list;
		mAdapter = null;
		refreshData();
	}
}
