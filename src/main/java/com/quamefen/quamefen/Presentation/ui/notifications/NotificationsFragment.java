/*
 * Shows the user's notifications in a one-column list that loads more results as the user scrolls,
 * and lets the user delete a row with a left swipe. getNotifications fetches the page after a
 * given id, using "0" for the first page. The first response builds the layout manager and the
 * scroll listener, and through refreshDataNews the adapter and the swipe handler. Later responses
 * append to the same list the adapter shares. The scroll listener reads isLoading and isLastPage
 * to decide whether to ask for more. A confirmed delete calls the server, then clears the list and
 * reloads from the first page.
 */
package com.quamefen.quamefen.Presentation.ui.notifications;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.quamefen.quamefen.Data.RestClient;
import com.quamefen.quamefen.Data.UserService;
import com.quamefen.quamefen.Domain.ClonNotification;
import com.quamefen.quamefen.Domain.ClonNotificationsResponse;
import com.quamefen.quamefen.Domain.NewUser;
import com.quamefen.quamefen.Presentation.ui.dashboard.ItemClickListener;
import com.quamefen.quamefen.Presentation.ui.home.NewsPaginationListener;
import com.quamefen.quamefen.Presentation.ui.utilities.BaseFragment;
import com.quamefen.quamefen.R;

import java.lang.reflect.Type;
import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class NotificationsFragment extends BaseFragment {

    private NotificationsViewModel notificationsViewModel;
    private TextView empty_tv;
    private RecyclerView rv_values;
    private NotificationsAdapter mAdapter;
    /**
     * Read from stored user data in onCreateView; its id goes into every fetch and delete request.
     */
    private NewUser user;

    /**
     * The scroll listener copies this value when it is built, after the first response's results
     * value is stored.
     */
    private int PAGE_RESULTS = 50;
    private int currentPage = 1;
    /**
     * Recomputed from each response's size; while it is true the scroll listener asks for no more
     * pages.
     */
    private boolean isLastPage = false;
    /**
     * Set before a follow-up page request and cleared on every response or failure, so a failed
     * request still lets a later scroll retry.
     */
    private boolean isLoading = false;
    private GridLayoutManager mLayoutManager;
    private ArrayList<ClonNotification> mNotifications;
    
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        notificationsViewModel =
                ViewModelProviders.of(this).get(NotificationsViewModel.class);
        View root = inflater.inflate(R.layout.fragment_notifications, container, false);

        rv_values = root.findViewById(R.id.rv_values);
        empty_tv = root.findViewById(R.id.empty_tv);
        
        user = UserService.getNewUser(getActivity());
        
        // Reset so that the first response takes the first-page branch and builds a new layout
        // manager, scroll listener and adapter for this view.
        mNotifications = null;
        mAdapter = null;
        // The id "0" requests the first page.
        getNotifications("0");

        return root;
    }

    public void getNotifications(String initialId) {
        showProgress();
        RestClient client = new RestClient();
        // The constant 19 is sent with the list, delete and send requests in this package.
        client.getApiService().getNotifications(user.getId(), 19, initialId).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                dismissProgress();
                isLoading = false;
                // An empty body leaves the current list as it is.
                if (response.body() == null) {
                    return;
                }
                String json = response.body().toString();
                Type type = new TypeToken<ClonNotificationsResponse>() {}.getType();
                ClonNotificationsResponse responseObject = new Gson().fromJson(json, type);
                if (responseObject != null) {
                    if (responseObject.getResults() != null) {
                        // The server's page size replaces the default of 50 before the last-page
                        // check uses it. With 20 results, a page of 13 items sets isLastPage,
                        // while a page of 20 leaves more to load.
                        PAGE_RESULTS = responseObject.getResults();
                    }
                    if (responseObject.getNotifications() != null) {
                        // A page shorter than the server's page size is the last one.
                        isLastPage = responseObject.getNotifications().size() < PAGE_RESULTS;
                        // The empty message is only hidden here, so a later empty page does not
                        // show it again.
                        if (responseObject.getNotifications().size() > 0) {
                            empty_tv.setVisibility(View.GONE);
                        }
                        // The list is null only before the first page. In that case the
                        // response list becomes the backing list.
                        if (mNotifications == null) {
                            mNotifications = responseObject.getNotifications();
                            // Created only on the first page, so only one scroll listener is added
                            // for each view.
                            mLayoutManager = new GridLayoutManager(getActivity(), 1);
                            rv_values.setLayoutManager(mLayoutManager);
                            setupPaginationNews(mLayoutManager);
                            refreshDataNews();
                        } else {
                            // The adapter already holds this same list, so appending and notifying
                            // is enough to show the new rows.
                            mNotifications.addAll(responseObject.getNotifications());
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                dismissProgress();
                // Clearing the flag lets the next scroll send a new request.
                isLoading = false;
            }
        });
    }

    public void setupPaginationNews(RecyclerView.LayoutManager lm) {

        // The cast requires the caller to pass a GridLayoutManager.
        GridLayoutManager manager = (GridLayoutManager) lm;
        NewsPaginationListener listener = new NewsPaginationListener(manager, PAGE_RESULTS) {

            @Override
            protected void loadMoreItems() {
                // The next page starts after the id of the last loaded item; if the list is empty
                // or its last item is null, nothing is requested.
                if (mNotifications.size() > 0 && mNotifications.get(mNotifications.size() - 1) != null) {
                    String initialId = mNotifications.get(mNotifications.size() - 1).getId();
                    // Set before the call so the listener does not send a second request while
                    // this one is pending.
                    isLoading = true;
                    getNotifications(initialId);
                    currentPage++;
                }
            }

            @Override
            public boolean isLastPage() {
                return isLastPage;
            }

            @Override
            public boolean isLoading() {
                return isLoading;
            }

        };
        rv_values.addOnScrollListener(listener);
    }

    public void refreshDataNews() {
        if (rv_values == null) return;
        // The adapter and the swipe helper are built once per view; later calls only refresh the
        // rows.
        if (mAdapter == null) {
            mAdapter = new NotificationsAdapter(getActivity(), mNotifications, new ItemClickListener() {

                @Override
                public void onItemClick(View view, int position) {

                }
            });
            // Only left swipes are handled, and onMove returns false so rows cannot be dragged to
            // a new position.
            ItemTouchHelper.SimpleCallback simpleItemTouchCallback = new ItemTouchHelper.SimpleCallback(0,ItemTouchHelper.LEFT) {
                @Override
                public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                    return false;
                }

                @Override
                public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                    // Read once when the swipe completes, and used again by every dialog outcome.
                    final int position = viewHolder.getAdapterPosition();
                    final ClonNotification notification = mNotifications.get(position);

                    String message = getResources().getString(R.string.eliminar);
                    new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom)
                            .setTitle(getResources().getString(R.string.app_name))
                            .setMessage(message)
                            .setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Rebinding the row at this position brings the swiped-away
                                    // view back into place.
                                    mAdapter.notifyItemChanged(position);
                                }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                public void onCancel(DialogInterface dialog) {
                                    mAdapter.notifyItemChanged(position);
                                }
                            })
                            .setPositiveButton(getResources().getString(R.string.si), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Deletes by the notification's server id; the local list
                                    // changes only after the server answers.
                                    deleteNotification(notification.getId());
                                }
                            }).show();
                }

                // The empty body skips the default drawing that moves the row with the finger, so
                // the row is not shown sliding while it is swiped.
                @Override
                public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                }

            };
            ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleItemTouchCallback);
            itemTouchHelper.attachToRecyclerView(rv_values);

            rv_values.setHasFixedSize(true);
            rv_values.setAdapter(mAdapter);

        } else {
            mAdapter.notifyDataSetChanged();
        }
    }
    
    /**
     * On a non-null response the list is emptied and the first page is fetched again. Because
     * mNotifications is no longer null, the reloaded page takes the append branch, and the adapter
     * is notified there. A failure leaves the list unchanged.
     */
    private void deleteNotification(String serverId) {
        RestClient client = new RestClient();
        client.getApiService().deleteNotifications(user.getId(), 19, serverId).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.body() == null) {
                    return;
                }
                mNotifications.clear();
                getNotifications("0");
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {

            }
        });

    }

}
