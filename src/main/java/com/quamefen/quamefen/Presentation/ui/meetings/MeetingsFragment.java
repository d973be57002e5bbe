/*
 * Shows the signed-in user's meetings in a single-column list, split into upcoming and past by
 * each meeting's date, with two tab-like text views choosing which set is shown. onCreate resolves
 * the user and starts the first request before any view exists. getQuedadas fetches the list,
 * stores it in mOriginalQuedadas, clears mAdapter and calls refreshData, which filters by showNext
 * and builds a new adapter. Setting mAdapter to null is what forces the filter to run again,
 * because a non-null adapter only gets notifyDataSetChanged. Row taps open an edit activity, a
 * route fragment or a detail activity, and pull-to-refresh repeats the request.
 */
package com.quamefen.quamefen.Presentation.ui.meetings;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.reflect.TypeToken;
import com.quamefen.quamefen.Data.RestClient;
import com.quamefen.quamefen.Data.UserService;
import com.quamefen.quamefen.Domain.Meeting;
import com.quamefen.quamefen.Domain.NewUser;
import com.quamefen.quamefen.Presentation.ui.route.StartRouteFragment;
import com.quamefen.quamefen.Presentation.ui.utilities.BaseFragment;
import com.quamefen.quamefen.R;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Use the {@link MeetingsFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class MeetingsFragment extends BaseFragment {

    private OnFragmentInteractionListener mListener;
    private RecyclerView.Adapter mAdapter;
    private GridLayoutManager mLayoutManager;

    private SwipeRefreshLayout srl_values;
    private RecyclerView rv_values;
    private NewUser u;
    /**
     * True selects upcoming meetings and false selects past ones. The two tab listeners flip it,
     * and the filter in refreshData reads it.
     */
    private boolean showNext = true;

    private TextView pendientes_tv;
    private TextView pasadas_tv;

    /**
     * mOriginalQuedadas holds the full server list. mQuedadas holds the filtered subset that the
     * adapter shows and that row clicks index into.
     */
    private ArrayList<Meeting> mOriginalQuedadas;
    private ArrayList<Meeting> mQuedadas;

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    public MeetingsFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment MeetingsFragment.
     */
    public static MeetingsFragment newInstance(String param1, String param2) {
        MeetingsFragment fragment = new MeetingsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }

        // Read once here. refreshData later passes u.getId() to the adapter.
        u = UserService.getNewUser(getActivity());

        getQuedadas();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View vista = inflater.inflate(R.layout.fragment_meetings, container, false);

        pendientes_tv = vista.findViewById(R.id.pendientes_tv);
        pasadas_tv = vista.findViewById(R.id.pasadas_tv);
        rv_values = vista.findViewById(R.id.rv_values);

        // The starting style marks the pending tab as selected, which matches the initial showNext
        // of true.
        pendientes_tv.setBackground(getResources().getDrawable(R.drawable.bg_button_selected));
        pendientes_tv.setTextColor(getResources().getColor(R.color.color_button_selected_title));

        pasadas_tv.setBackground(getResources().getDrawable(R.drawable.bg_button));
        pasadas_tv.setTextColor(getResources().getColor(R.color.color_button_title));

        pendientes_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showNext = true;

                pendientes_tv.setBackground(getResources().getDrawable(R.drawable.bg_button_selected));
                pendientes_tv.setTextColor(getResources().getColor(R.color.color_button_selected_title));

                pasadas_tv.setBackground(getResources().getDrawable(R.drawable.bg_button));
                pasadas_tv.setTextColor(getResources().getColor(R.color.color_button_title));

                // Clearing the adapter makes refreshData filter the list again and build a fresh
                // adapter. Only notifying the old adapter would keep the previous filter's rows.
                mAdapter = null;
                refreshData();
            }
        });

        pasadas_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showNext = false;

                pasadas_tv.setBackground(getResources().getDrawable(R.drawable.bg_button_selected));
                pasadas_tv.setTextColor(getResources().getColor(R.color.color_button_selected_title));

                pendientes_tv.setBackground(getResources().getDrawable(R.drawable.bg_button));
                pendientes_tv.setTextColor(getResources().getColor(R.color.color_button_title));

                mAdapter = null;
                refreshData();
            }
        });

        srl_values = (SwipeRefreshLayout) vista.findViewById(R.id.srl_values);
        srl_values.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getQuedadas();
            }
        });

        return vista;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();

    }

    public void getQuedadas(){
        String userId = null;
        if (u != null && u.getId() != null){
            userId = u.getId();
        }
        // If the cached user has no id, the user is read again from UserService.
        if (userId == null) {
            userId = UserService.getNewUser(getActivity()).getId();
        }
        String lang = Locale.getDefault().getLanguage();

        // The request sends the user id, the device language code and the constant 19 as given.
        Call<JsonArray> call = new RestClient().getApiService().getQuedadas(userId, lang, 19);
        call.enqueue(new Callback<JsonArray>() {
            @Override
            public void onResponse(Call<JsonArray> call, Response<JsonArray> response) {
                // The spinner is stopped in both callbacks so a pull-to-refresh does not spin
                // forever. The null check covers a response that arrives before onCreateView has
                // run.
                if (srl_values != null && srl_values.isRefreshing()) srl_values.setRefreshing(false);

                // Retrofit gives a null body for unsuccessful responses, so the list already shown
                // is kept.
                if (response.body() == null) return;

                String json_results = response.body().toString();
                Type collection = new TypeToken<List<Meeting>>(){}.getType();
                ArrayList<Meeting> results = new Gson().fromJson(json_results, collection);
                if (results != null) {
                    mQuedadas = results;
                    // For a moment both fields point at the same list. refreshData then sets
                    // mQuedadas to a new filtered list and leaves the server list untouched.
                    mOriginalQuedadas = mQuedadas;
                    mAdapter = null;
                    refreshData();
                }
            }

            @Override
            public void onFailure(Call<JsonArray> call, Throwable t) {
                if (srl_values != null && srl_values.isRefreshing()) srl_values.setRefreshing(false);
                Log.e("onFailure", t.toString());
            }
        });
    }


    public void refreshData() {
        // Before onCreateView there is no RecyclerView to fill. The data waits in
        // mOriginalQuedadas for a later refreshData call.
        if (rv_values == null){
            return;
        }
        if (mAdapter == null) {
            mQuedadas = new ArrayList<>();
            if (mOriginalQuedadas == null) {
                mOriginalQuedadas = new ArrayList<>();
            }
            // A date parsed with "dd/MM/yyyy" is midnight of that day, while today is the current
            // time. So a meeting dated today is before now and counts as past, and one dated
            // tomorrow counts as upcoming. Meetings with a null or unparseable date appear in
            // neither list.
            for (Meeting meeting : mOriginalQuedadas) {
                if (meeting.getFechaquedada() != null) {
                    SimpleDateFormat dt = new SimpleDateFormat("dd/MM/yyyy");
                    try {
                        Date quedadaDate = dt.parse(meeting.getFechaquedada());
                        Date today = Calendar.getInstance().getTime();
                        if (quedadaDate.after(today) && showNext) {
                            mQuedadas.add(meeting);
                        } else if (quedadaDate.before(today) && !showNext) {
                            mQuedadas.add(meeting);
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            }

            // A grid with one column gives a plain vertical list.
            mLayoutManager = new GridLayoutManager(getActivity(), 1);
            rv_values.setLayoutManager(mLayoutManager);

            // The adapter gets mQuedadas and the user id. Click positions index into mQuedadas, so
            // that list must not be replaced without building a new adapter.
            mAdapter = new MeetingsAdapter(getActivity(), mQuedadas, u.getId(), new MeetingItemClickListener() {
                @Override
                public void onItemClick(View view, int position, boolean actualziar, boolean showRoute) {
                    Meeting meeting = mQuedadas.get(position);

                    // The adapter's flags pick the action. actualziar opens AddMeetingActivity
                    // with the meeting. showRoute passes it to a StartRouteFragment through
                    // addDetailFragment. Any other tap opens MeetingDetailActivity.
                    if (actualziar) {
                        Intent intent =  new Intent(getActivity(), AddMeetingActivity.class);
                        intent.putExtra("meeting", meeting);
                        startActivity(intent);
                    } else if (showRoute) {
                        Bundle args = new Bundle();
                        args.putSerializable("meeting", meeting);

                        StartRouteFragment startRouteFragment = new StartRouteFragment();
                        startRouteFragment.setArguments(args);
                        addDetailFragment(startRouteFragment);
                    } else {

                        Intent intent =  new Intent(getActivity(), MeetingDetailActivity.class);
                        intent.putExtra("meeting", meeting);
                        startActivity(intent);
                    }
                }
            });
            rv_values.setHasFixedSize(true);
            rv_values.setAdapter(mAdapter);

        } else {
            // This is reached only while an adapter exists. It redraws the current mQuedadas
            // without filtering again.
            mAdapter.notifyDataSetChanged();
        }
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

}
