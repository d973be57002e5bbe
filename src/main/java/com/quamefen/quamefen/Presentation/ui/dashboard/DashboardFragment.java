/*
 * Drives a drill-down menu screen. getItemsMenu fetches the top-level menu and, from its response,
 * a separate map menu; setupMenu and refreshDataMenu show that menu. Each tap in
 * refreshDataOptions descends into an option's children until a leaf reaches getResultsList, which
 * loads points, routes, events or travels for it. Navigation state lives in two parallel stacks:
 * categoriesSelected holds the breadcrumb trail drawn by refreshTraces, and optionsSelected holds
 * the option list of each level; the back button and trail taps unwind both. A null mAdapter tells
 * the next refresh method to build a fresh adapter for rv_values, so callers clear it before
 * switching content, and points can also be drawn on a child PlaceMapFragment.
 */
package com.quamefen.quamefen.Presentation.ui.dashboard;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bignerdranch.expandablerecyclerview.ExpandableRecyclerAdapter;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.quamefen.quamefen.Data.RestClient;
import com.quamefen.quamefen.Data.UserService;
import com.quamefen.quamefen.Domain.Evento;
import com.quamefen.quamefen.Domain.LatLong;
import com.quamefen.quamefen.Domain.NewItemMenu;
import com.quamefen.quamefen.Domain.NewUser;
import com.quamefen.quamefen.Domain.Opcion;
import com.quamefen.quamefen.Domain.Punto;
import com.quamefen.quamefen.Domain.Ruta;
import com.quamefen.quamefen.Domain.TypePlace;
import com.quamefen.quamefen.Domain.Viaje;
import com.quamefen.quamefen.Presentation.ui.MainActivity;
import com.quamefen.quamefen.Presentation.ui.dashboard.expandable.MapMenuAdapter;
import com.quamefen.quamefen.Presentation.ui.dashboard.expandable.MapMenuItemClickListener;
import com.quamefen.quamefen.Presentation.ui.friends.FriendDetailActivity;
import com.quamefen.quamefen.Presentation.ui.home.PaginationListener;
import com.quamefen.quamefen.Presentation.ui.poi.PoiFragment;
import com.quamefen.quamefen.Presentation.ui.route.RouteFragment;
import com.quamefen.quamefen.Presentation.ui.travel.TravelActivity;
import com.quamefen.quamefen.Presentation.ui.utilities.BaseFragment;
import com.quamefen.quamefen.Presentation.ui.utilities.MyConfig;
import com.quamefen.quamefen.R;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Registered as the refresh listener of srl_values in onCreateView. onRefresh only stops the
 * spinner, so a pull-to-refresh gesture does not reload any data.
 */
public class DashboardFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {
    private DashboardViewModel dashboardViewModel;
    /**
     * reserva_tv, mapa_tv and listado_tv work as a three-tab group. Each click handler in
     * onCreateView styles its own tab as selected and resets the other two, then shows the
     * matching content: the web view, the list or the map.
     */
    protected TextView reserva_tv, mapa_tv, listado_tv, back_tv, filter_tv, create_bt;
    protected TextView name_filter_tv;
    /**
     * Container that initPlaceMapFragment fills with the PlaceMapFragment. It is shown and hidden
     * together with map_content.
     */
    protected FrameLayout map_fragment;
    private PlaceMapFragment placeMapFragment;
    protected LinearLayout options_ll;
    protected WebView webView;
    /**
     * Visible only in map mode. getPoints hides it when a page comes back with fewer than
     * PAGE_RESULTS items, or when resource type 2 is requested.
     */
    protected TextView showMore_bt;
    protected SwipeRefreshLayout srl_values;
    protected RecyclerView rv_values;
    /**
     * Adapter currently attached to rv_values. Every refresh method builds a new adapter only when
     * this is null, so code that switches content sets it to null first. The paging branches of
     * getRoutes and getPoints instead call notifyDataSetChanged on it, so they need it to be
     * non-null.
     */
    private RecyclerView.Adapter mAdapter;
    private GridLayoutManager mLayoutManager;
    /**
     * Top-level menu entries currently offered. setupMenu copies them from allItems and keeps only
     * those whose isServicesExtra flag matches extraServices. The back handler checks items.size()
     * == 1 to decide whether a single top entry was entered automatically.
     */
    private ArrayList<NewItemMenu> items;
    /**
     * Unfiltered menu list from the last successful getMenu call. getItemsMenu fetches the menu
     * again only while this is null or empty.
     */
    private ArrayList<NewItemMenu> allItems;
    /**
     * Option tree from getMapMenu, feeding the expandable map menu built by refreshMapData.
     */
    private ArrayList<Opcion> allMApItems;
    private MainActivity mActivity;
    /**
     * Id of the first option tapped below a top menu entry. It is set once per drill-down, and
     * refreshDataMenu and the back handler clear it again when returning to the root.
     */
    private String deporteSeleccionado;
    /**
     * Stack with one option list per menu level entered. The top entry is normally the list on
     * screen. setupMenu sets it to an empty list, and the back handler sets it to null when it
     * returns to the root.
     */
    private ArrayList<ArrayList<Opcion>> optionsSelected;
    /**
     * idpadre of the top menu entry that was entered. The back handler uses it to find that entry
     * again and restore its name as the title.
     */
    private String padreSeleccionado;
    /**
     * Routes of the list on screen. When non-null, a getRoutes response is treated as an extra
     * page and appended; refreshRoutes and the back handler set it to null so the next response
     * starts a new list.
     */
    private ArrayList<Ruta> mRoutes;
    /**
     * Points of the list on screen, with the same role in getPoints that mRoutes has in getRoutes.
     */
    private ArrayList<Punto> mPoints;
    /**
     * Breadcrumb stack. Index 0 holds an Opcion built from the top menu entry's name, later
     * entries hold tapped or auto-entered options, and getResultsList pushes the leaf whose
     * results are shown. refreshTraces renders a deduplicated copy of it.
     */
    private ArrayList<Opcion> categoriesSelected = new ArrayList<>();
    /**
     * Leaf category whose points or routes are listed. Pagination, refreshRoutes and the map icon
     * lookup read it, so it must be set before those run; getResultsList sets it for "punto" and
     * "ruta" only.
     */
    private Opcion lastCatSelected;
    protected TextView title_tv;
    protected FrameLayout separator_fl;
    protected LinearLayout ll_traces;
    protected RecyclerView rv_traces;
    private RecyclerView.Adapter mTracesAdapter;
    /**
     * Deduplicated trail last built by refreshTraces. The trail click handler compares positions
     * against this list, not against categoriesSelected.
     */
    private ArrayList<Opcion> traces;
    /**
     * categoryId and categoryTipo are set only by setCategory. onCreateView reads them and loads
     * points for the category when its type is "punto".
     */
    private int categoryId;
    private String categoryTipo;
    /**
     * Location taken from MainActivity once, in onCreateView. Each request reads it; if it is null
     * or its latitude is exactly 0, fixed coordinate strings are sent instead.
     */
    private LatLong userLatLon;

    /**
     * Page counter for points and routes. getResultsList and refreshRoutes reset it to 1 before
     * the request at offset 0. Each scroll-triggered load then sends offset currentPage *
     * PAGE_RESULTS: 1 * 20 = 20 for the first load, with currentPage becoming 2, then 40.
     */
    private int currentPage = 1;
    private boolean isLastPage = false;
    private int totalPage = 10;
    /**
     * Read by the PaginationListener so no new page is requested while one is in flight. It is set
     * true in loadMoreItems and cleared in the callbacks.
     */
    private boolean isLoading = false;
    /**
     * Page size used to compute offsets. getPoints compares each appended page against it to hide
     * the show-more button.
     */
    private int PAGE_RESULTS = 20;

    protected LinearLayout ll_title_view;

    /**
     * Expandable map menu list. A tap on one of its options hides it, and iv_map_options shows it
     * again.
     */
    private RecyclerView rv_map;
    private ImageView iv_map_options;
    private ExpandableRecyclerAdapter mapAdapter;

    protected FrameLayout container_fl;

    int itemCount = 0;

    /**
     * True while a result list from getResultsList is on screen rather than a menu level. The back
     * button and the trail handler take a different unwinding path while it is set.
     */
    private boolean fromList = false;
    /**
     * Zoom level applied to the map before each set of points is drawn.
     */
    private int MAP_ZOOM = 5;

    /**
     * Selects which half of the menu setupMenu keeps: when true, only entries flagged
     * isServicesExtra; when false, only entries without that flag.
     */
    private boolean extraServices = false;

    /**
     * Takes effect the next time setupMenu runs; it does not redraw the menu by itself.
     */
    public void setExtraServices(boolean extraServices) {

        this.extraServices = extraServices;
    }

    /**
     * fromCustomMenu and titleFromMenu replace the main menu with one category; setCategory sets
     * both.
     */
    private boolean fromCustomMenu = false;
    private String titleFromMenu = "";
    /**
     * Establece una categoria de menu para mostrar en vez del menu principal
     * @param categoryId - id de la categoria
     */
    public void setCategory(int categoryId, String categoryTitle, String categoryType) {
        // onStart skips getItemsMenu once this is set, and onCreateView reads all four values. A
        // call made after the view has been created only changes what the next onStart and
        // onCreateView do.
        fromCustomMenu = true;
        this.categoryId = categoryId;
        this.categoryTipo = categoryType;
        this.titleFromMenu = categoryTitle;
    }

    /**
     * Switches between the list and the map according to whether rv_values is visible. When
     * switching to the map it also rebuilds the map menu from allMApItems, so the menu shows the
     * latest server data.
     */
    public void showMapServices() {
        if (rv_values.getVisibility() == View.VISIBLE) {
            rv_values.setVisibility(View.GONE);
            map_fragment.setVisibility(View.VISIBLE);
            map_content.setVisibility(View.VISIBLE);
            rv_map.setVisibility(View.VISIBLE);
            refreshMapData();
        } else {
            rv_values.setVisibility(View.VISIBLE);
            map_fragment.setVisibility(View.GONE);
            map_content.setVisibility(View.GONE);
            rv_map.setVisibility(View.GONE);
        }
    }

    /**
     * Puts the screen back in list mode. The null check lets it be called before onCreateView has
     * bound the views, in which case it does nothing.
     */
    public void initViews() {
        if (rv_values != null) {
            rv_values.setVisibility(View.VISIBLE);
            map_fragment.setVisibility(View.GONE);
            map_content.setVisibility(View.GONE);
            rv_map.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!fromCustomMenu) {
            getItemsMenu();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        dashboardViewModel =
                ViewModelProviders.of(this).get(DashboardViewModel.class);
        View root = inflater.inflate(R.layout.fragment_dashboard, container, false);

        ll_title_view = root.findViewById(R.id.ll_title_view);
        ll_title_view.setVisibility(View.INVISIBLE);
        ll_traces = root.findViewById(R.id.ll_traces);
        rv_traces = root.findViewById(R.id.rv_traces);
        rv_map = root.findViewById(R.id.rv_map);
        iv_map_options = root.findViewById(R.id.iv_map_options);
        // Brings back the map menu list that a map menu tap hides. The adapter is refreshed only
        // when refreshMapData has already built one.
        iv_map_options.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rv_map.setVisibility(View.VISIBLE);
                if (mapAdapter != null) {
                    mapAdapter.notifyDataSetChanged();
                }
            }
        });
        separator_fl = root.findViewById(R.id.separator_fl);
        separator_fl.setVisibility(View.GONE);
        reserva_tv = root.findViewById(R.id.reserva_tv);
        listado_tv = root.findViewById(R.id.listado_tv);
        mapa_tv = root.findViewById(R.id.mapa_tv);
        rv_values = root.findViewById(R.id.rv_values);
        srl_values = root.findViewById(R.id.srl_values);
        srl_values.setOnRefreshListener(this);
        webView = root.findViewById(R.id.webView);
        map_fragment = root.findViewById(R.id.map_fragment);
        showMore_bt = root.findViewById(R.id.showMore_bt);
        back_tv = root.findViewById(R.id.back_tv);
        back_tv.setVisibility(View.GONE);
        title_tv = root.findViewById(R.id.title_tv);
        title_tv.setText(R.string.app_name);
        options_ll = root.findViewById(R.id.options_ll);
        map_content = root.findViewById(R.id.map_content);
        // Initial tab styling marks reserva as selected, while the content views keep their layout
        // defaults until a tab is tapped or getPoints sets a resource-type layout.
        reserva_tv.setBackground(getResources().getDrawable(R.drawable.bg_button_selected));
        reserva_tv.setTextColor(getResources().getColor(R.color.color_button_selected_title));
        listado_tv.setBackground(getResources().getDrawable(R.drawable.bg_button));
        listado_tv.setTextColor(getResources().getColor(R.color.color_button_title));
        mapa_tv.setBackground(getResources().getDrawable(R.drawable.bg_button));
        mapa_tv.setTextColor(getResources().getColor(R.color.color_button_title));
        // Reserva tab: selects its own style and shows only the web view, hiding the list, the map
        // and the show-more button.
        reserva_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reserva_tv.setBackground(getResources().getDrawable(R.drawable.bg_button_selected));
                reserva_tv.setTextColor(getResources().getColor(R.color.color_button_selected_title));
                listado_tv.setBackground(getResources().getDrawable(R.drawable.bg_button));
                listado_tv.setTextColor(getResources().getColor(R.color.color_button_title));
                mapa_tv.setBackground(getResources().getDrawable(R.drawable.bg_button));
                mapa_tv.setTextColor(getResources().getColor(R.color.color_button_title));
                webView.setVisibility(View.VISIBLE);

                srl_values.setVisibility(View.GONE);
                map_fragment.setVisibility(View.GONE);
                map_content.setVisibility(View.GONE);
                showMore_bt.setVisibility(View.GONE);
            }
        });
        // Listado tab: shows the list inside srl_values and hides the web view, the map and the
        // show-more button.
        listado_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listado_tv.setBackground(getResources().getDrawable(R.drawable.bg_button_selected));
                listado_tv.setTextColor(getResources().getColor(R.color.color_button_selected_title));
                reserva_tv.setBackground(getResources().getDrawable(R.drawable.bg_button));
                reserva_tv.setTextColor(getResources().getColor(R.color.color_button_title));
                mapa_tv.setBackground(getResources().getDrawable(R.drawable.bg_button));
                mapa_tv.setTextColor(getResources().getColor(R.color.color_button_title));
                srl_values.setVisibility(View.VISIBLE);
                webView.setVisibility(View.GONE);
                map_fragment.setVisibility(View.GONE);
                map_content.setVisibility(View.GONE);
                showMore_bt.setVisibility(View.GONE);
            }
        });
        // Mapa tab: shows the map container and the show-more button and hides the list and the
        // web view. The map contents come from whatever getPoints last drew.
        mapa_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mapa_tv.setBackground(getResources().getDrawable(R.drawable.bg_button_selected));
                mapa_tv.setTextColor(getResources().getColor(R.color.color_button_selected_title));
                reserva_tv.setBackground(getResources().getDrawable(R.drawable.bg_button));
                reserva_tv.setTextColor(getResources().getColor(R.color.color_button_title));
                listado_tv.setBackground(getResources().getDrawable(R.drawable.bg_button));
                listado_tv.setTextColor(getResources().getColor(R.color.color_button_title));
                map_fragment.setVisibility(View.VISIBLE);
                map_content.setVisibility(View.VISIBLE);
                showMore_bt.setVisibility(View.VISIBLE);
                srl_values.setVisibility(View.GONE);
                webView.setVisibility(View.GONE);
            }
        });
        // Back button. With a result list on screen (fromList), it returns to the menu level the
        // leaf was chosen from. Otherwise it climbs one menu level, skipping levels that hold a
        // single option because the drill-down enters those automatically. Both paths pop
        // categoriesSelected and optionsSelected so the trail and title match the level redrawn.
        back_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Result state is dropped before any menu is redrawn. With mAdapter null, the
                // later refreshDataOptions or setupMenu call builds a new menu adapter instead of
                // keeping the result adapter.
                if (fromList) {
                    mRoutes = null;
                    mPoints = null;
                    fromList = false;
                    mAdapter = null;
                    options_ll.setVisibility(View.GONE);

                    srl_values.setVisibility(View.VISIBLE);
                    webView.setVisibility(View.GONE);
                    map_fragment.setVisibility(View.GONE);
                    map_content.setVisibility(View.GONE);
                    showMore_bt.setVisibility(View.GONE);

                    // An empty level stack means the results came straight from the root, so the
                    // full menu is rebuilt.
                    if (optionsSelected.size() == 0) {
                        setupMenu();
                    } else {
                        ArrayList<Opcion> options = optionsSelected.get(optionsSelected.size() - 1);
                        // With a single level, the first option of that level is inspected. If it
                        // has more than one child, the screen re-enters it: the top entries of
                        // both stacks are replaced by that option, and its children are shown.
                        if (optionsSelected.size() == 1) {
                            Opcion opcion = optionsSelected.get(optionsSelected.size() - 1).get(0);
                            if (opcion.getOptions() != null && opcion.getOptions().size() > 1) {
                                categoriesSelected.remove(categoriesSelected.size() - 1);
                                optionsSelected.remove(optionsSelected.size() - 1);

                                title_tv.setText(opcion.getTitulo());
                                if (categoriesSelected == null) {
                                    categoriesSelected = new ArrayList<>();
                                }
                                categoriesSelected.add(opcion);

                                refreshDataOptions(opcion.getOptions());
                            } else {
                                // The single level leads back to no menu with several choices, so
                                // the stack is discarded and the root menu is shown.
                                optionsSelected = null;
                                back_tv.setVisibility(View.INVISIBLE);
                                setupMenu();
                            }
                        } else {
                            // Levels holding one option were entered automatically, so they are
                            // popped together with their breadcrumbs until a level with several
                            // options or the last level remains. For example, with levels
                            // [[A,B],[x],[y]], the loop pops [y] and stops at [[A,B],[x]], leaving
                            // [x] as the top level.
                            while (options.size() == 1 && optionsSelected.size() > 1) {
                                categoriesSelected.remove(categoriesSelected.size() - 1);
                                options = optionsSelected.get(optionsSelected.size() - 2);
                                optionsSelected.remove(optionsSelected.size() - 1);
                            }

                            // getResultsList pushed only a breadcrumb and no level, so the top
                            // level is the list the leaf was picked from. Popping one breadcrumb
                            // removes the leaf. Example: breadcrumbs [M,A,A,L] with levels
                            // [[A,B],[x,L]] become [M,A,A], the title becomes "A", and [x,L] is
                            // shown again.
                            options = optionsSelected.get(optionsSelected.size() - 1);
                            if (categoriesSelected != null) {
                                categoriesSelected.remove(categoriesSelected.size() - 1);

                                if (categoriesSelected.size() > 0) {
                                    if (categoriesSelected.get(categoriesSelected.size() - 1) != null) {
                                        title_tv.setText(categoriesSelected.get(categoriesSelected.size() - 1).getTitulo());
                                    }
                                } else {
                                    // No breadcrumb is left. When the menu has a single top entry,
                                    // that entry was auto-entered by setupMenu, so the back button
                                    // is hidden and that entry's options, or those of its only
                                    // child, are shown; the early return skips the refresh at the
                                    // end.
                                    if (items.size() == 1) {
                                        back_tv.setVisibility(View.GONE);
                                        title_tv.setText(items.get(0).getName());
                                        if (items.get(0).getOptions() != null) {
                                            if (items.get(0).getOptions().size() == 1) {
                                                options = items.get(0).getOptions().get(0).getOptions();
                                                if (options != null) {
                                                    refreshDataOptions(options);
                                                    return;
                                                }
                                            } else if (items.get(0).getOptions().size() > 1) {
                                                options = items.get(0).getOptions();
                                                if (options != null) {
                                                    refreshDataOptions(options);
                                                    return;
                                                }
                                            }
                                        }
                                    } else if (padreSeleccionado != null) {
                                        for (NewItemMenu menu :
                                                items) {
                                            if (menu.getIdpadre().equals(padreSeleccionado)) {
                                                title_tv.setText(menu.getName());
                                            }
                                        }
                                    }
                                }
                            }

                            // Redraws the level chosen above; mAdapter was nulled at the start of
                            // this branch, so a new adapter is built.
                            refreshDataOptions(options);
                        }
                    }
                } else if (optionsSelected != null) {
                    if (optionsSelected.size() > 1) {
                        // mAdapter is cleared so that refreshDataOptions or setupMenu below builds
                        // a new adapter rather than returning early.
                        mAdapter = null;
                        ArrayList<Opcion> options = optionsSelected.get(optionsSelected.size() - 2);
                        boolean changeTitle = true;
                        // The previous level has one option and at least one more level lies below
                        // it, so that auto-entered level is skipped: one breadcrumb and one level
                        // are popped and the list two levels down is shown.
                        if (options.size() == 1 && optionsSelected.size() > 2) {
                            categoriesSelected.remove(categoriesSelected.size() - 1);
                            options = optionsSelected.get(optionsSelected.size() - 3);
                            optionsSelected.remove(optionsSelected.size() - 1);
                        } else if (options.size() == 1 && optionsSelected.size() == 2) {
                            options = optionsSelected.get(0);
                            mAdapter = null;
                            optionsSelected = null;
                            if (options.size() > 1) {
                                if (options.get(0).getOptions().size() > 1) {
                                    refreshDataOptions(options);
                                }
                            }
                            if (options.size() == 1) {
                                mAdapter = null;
                                optionsSelected = null;
                                back_tv.setVisibility(View.INVISIBLE);
                                setupMenu();
                            } else if (padreSeleccionado != null) {
                                for (NewItemMenu menu :
                                        items) {
                                    if (menu.getIdpadre().equals(padreSeleccionado)) {
                                        title_tv.setText(menu.getName());
                                    }
                                }
                            }
                            changeTitle = false;
                        } else {
                            if (options.size() == 1) {
                                mAdapter = null;
                                optionsSelected = null;
                                if (options.get(0).getOptions().size() > 1) {
                                    refreshDataOptions(options);
                                } else {
                                    setupMenu();
                                    return;
                                }
                            }
                        }

                        // Pops a breadcrumb and titles the screen from the new top entry. It then
                        // redraws the previous level, and pops one more breadcrumb and the current
                        // level. Example: breadcrumbs [M,A,A] with levels [[A,B],[x,L]] first
                        // become [M,A] and [A,B] is shown, then [M] with levels [[A,B]].
                        if (changeTitle) {
                            if (categoriesSelected != null) {
                                categoriesSelected.remove(categoriesSelected.size() - 1);

                                if (categoriesSelected.size() > 0) {
                                    if (categoriesSelected.get(categoriesSelected.size() - 1) != null) {
                                        title_tv.setText(categoriesSelected.get(categoriesSelected.size() - 1).getTitulo());
                                    }
                                } else {
                                    // With no breadcrumb left and a single top menu entry, that
                                    // entry's list is shown again in the way setupMenu would show
                                    // it, and the back button is hidden.
                                    if (items.size() == 1) {
                                        back_tv.setVisibility(View.GONE);
                                        title_tv.setText(items.get(0).getName());
                                        if (items.get(0).getOptions() != null) {
                                            if (items.get(0).getOptions().size() == 1) {
                                                options = items.get(0).getOptions().get(0).getOptions();
                                                if (options != null) {
                                                    refreshDataOptions(options);
                                                    return;
                                                }
                                            } else if (items.get(0).getOptions().size() > 1) {
                                                options = items.get(0).getOptions();
                                                if (options != null) {
                                                    refreshDataOptions(options);
                                                    return;
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                            refreshDataOptions(options);

                            // The tapped option appears twice in categoriesSelected, because the
                            // handler in refreshDataOptions pushes it twice, so a second
                            // breadcrumb is removed here together with the level just left.
                            categoriesSelected.remove(categoriesSelected.size() - 1);
                            optionsSelected.remove(optionsSelected.size() - 1);

                            // When only the root level remains, or the root plus a single-option
                            // level below it, the screen is back at the first level.
                            // deporteSeleccionado is cleared so the next tap records a new first
                            // choice, and the title is either rebuilt by setupMenu or restored
                            // from the matching top entry.
                            if (optionsSelected.size() == 1 ||
                                    (optionsSelected.size() == 2 && optionsSelected.get(0).size() == 1)) {
                                deporteSeleccionado = null;
                                if (items.size() == 1) {
                                    back_tv.setVisibility(View.INVISIBLE);
                                    setupMenu();
                                } else {
                                    back_tv.setVisibility(View.VISIBLE);
                                    title_tv.setText("");
                                    if (padreSeleccionado != null) {
                                        for (NewItemMenu menu :
                                                items) {
                                            if (menu.getIdpadre().equals(padreSeleccionado)) {
                                                title_tv.setText(menu.getName());
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        mAdapter = null;
                        optionsSelected = null;
                        back_tv.setVisibility(View.INVISIBLE);
                        setupMenu();
                    }
                }
            }
        });

        // Only "punto" categories are loaded for a custom menu. The request uses offset 0 and
        // resource type 0, with no map, so a single result opens its detail directly and multiple
        // results fill the grid.
        if (fromCustomMenu) {
            title_tv.setText(titleFromMenu);
            if (categoryTipo.equals("punto")) {
                currentPage = 1;
                getPoints("" + categoryId, false, 0, 0);
            }
        }

        // The cast requires the hosting activity to be MainActivity. Many handlers call mActivity
        // without a null check, so they rely on this assignment having run.
        mActivity = (MainActivity) getActivity();
        userLatLon = mActivity.getLastLatLong();

        initPlaceMapFragment();
        return root;
    }

    @Override
    public void onRefresh() {
        srl_values.setRefreshing(false);
    }

    /**
     * Any call hides back_tv, so whenever refreshTraces shows or hides the trail, the back button
     * is hidden as well.
     */
    private void showTracesView(boolean show) {
        back_tv.setVisibility(View.GONE);
        ll_traces.setVisibility(show ? View.VISIBLE : View.GONE);

    }

    /**
     * Builds the breadcrumb trail from categoriesSelected and attaches a new TracesAdapter to
     * rv_traces. With one breadcrumb or none, the trail is hidden and nothing else changes.
     */
    private void refreshTraces() {
        int size = categoriesSelected.size();

        if (this.categoriesSelected.size() <= 1) {
            showTracesView(false);
            return;
        }

        ArrayList<Opcion> traces = new ArrayList<>();
        boolean alreadyAddOne = false;
        // Duplicates found by contains are skipped, so an option pushed twice appears once. Among
        // entries without an id, only the first is kept. Example: [M(no id), A, A, L] gives the
        // trail [M, A, L].
        for (Opcion opcion:
                this.categoriesSelected) {
            if (!traces.contains(opcion)) {
                if (opcion.getId() != null) {
                    traces.add(opcion);
                } else {
                    if (!alreadyAddOne) {
                        traces.add(opcion);
                        alreadyAddOne = true;
                    }
                }
            }
        }

        // The trail is shown only when at least two distinct entries remain; otherwise its current
        // visibility is left as it is.
        if (traces.size() > 1) {
            showTracesView(true);
        }

        this.traces = traces;

        // A new adapter and layout manager are created on each call, so the trail reflects the
        // latest stack even when the same number of entries is shown.
        mTracesAdapter = null;
        if (rv_traces == null) {
            return;
        }

        final int itemOrientation = LinearLayoutManager.HORIZONTAL;

        LinearLayoutManager mLayoutManager =
                new LinearLayoutManager(getActivity(), itemOrientation, false);
        rv_traces.setLayoutManager(mLayoutManager);

        mTracesAdapter = new TracesAdapter(getActivity(), traces, new ItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                // Tapping the first entry returns to the root: breadcrumbs are cleared, the trail
                // is redrawn empty and setupMenu rebuilds the top menu.
                if (position == 0) {
                    mAdapter = null;
                    ll_traces.setVisibility(View.GONE);
                    categoriesSelected = new ArrayList<>();
                    refreshTraces();
                    setupMenu();
                } else if (position == DashboardFragment.this.traces.size() - 1) {
                    return;
                } else {
                    // Trail positions index the deduplicated list, while trimming works on
                    // categoriesSelected. keepCount keeps the breadcrumbs up to the tapped one and
                    // adds one when the first two breadcrumbs share a title. Example: tapping
                    // position 1 in [M, A, B] keeps [M, A].
                    int keepCount = position + 1;
                    if (categoriesSelected.size() > 2 && categoriesSelected.get(0).getTitulo().equals(categoriesSelected.get(1).getTitulo())) {
                        keepCount++;
                    }
                    // With a result list on screen, the entry before the leaf is the level the
                    // leaf came from. Dropping only the leaf and showing its parent's children
                    // returns the user to the leaf's siblings.
                    if (fromList && position == DashboardFragment.this.traces.size() - 2) {
                        fromList = false;
                        clearItemsSelection();
                        categoriesSelected.remove(categoriesSelected.size() - 1);
                        refreshTraces();
                        mAdapter = null;
                        refreshDataOptions(categoriesSelected.get(categoriesSelected.size() - 1).getOptions());
                        return;
                    }
                    // Cuts the breadcrumb stack back to the tapped level. optionsSelected is not
                    // trimmed here.
                    while (categoriesSelected.size() > keepCount) {
                        categoriesSelected.remove(categoriesSelected.size() - 1);
                    }

                    // After trimming, single-child chains are walked down so the screen does not
                    // stop on a one-item menu. For example, if the kept entry A has the single
                    // child B, and B has children [c, d], then B is pushed and [c, d] is shown.
                    if (categoriesSelected.get(categoriesSelected.size() - 1).getOptions() != null) {
                        while (categoriesSelected.get(categoriesSelected.size() - 1).getOptions() != null && categoriesSelected.get(categoriesSelected.size() - 1).getOptions().size() == 1) {
                            categoriesSelected.add(categoriesSelected.get(categoriesSelected.size() - 1).getOptions().get(0));
                        }

                        clearItemsSelection();
                        refreshTraces();
                        mAdapter = null;
                        refreshDataOptions(categoriesSelected.get(categoriesSelected.size() - 1).getOptions());
                    }
                }
            }
        });
        rv_traces.setAdapter(mTracesAdapter);
    }

    public void getItemsMenu(){
        // Uses the cached menu when one was loaded before; otherwise it requests the menu with the
        // device language and the region stored in preferences. The region values stay empty when
        // the fragment is detached.
        if (allItems == null || allItems.size() == 0) {
            String lang = Locale.getDefault().getLanguage();
            String country = "";
            String province = "";
            String ccaa = "";

            if (getActivity() != null) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                country = prefs.getString("countrySelected", "");
                ccaa = prefs.getString("ccaaSelected", "");
                province = prefs.getString("provinceSelected", "");
            }

            // The trailing 19 is passed unchanged to the API, as in the other requests in this
            // class.
            final Call<JsonArray> call = new RestClient().getApiService().getMenu(lang, province, ccaa, country, 19);
            showProgress();
            call.enqueue(new Callback<JsonArray>() {
                @Override
                public void onResponse(Call<JsonArray> call, Response<JsonArray> response) {
                    dismissProgress();
                    if(srl_values!= null) {
                        if (srl_values.isRefreshing())
                            srl_values.setRefreshing(false);
                    }

                    // The map menu is requested after each main menu response, even one with no
                    // body, so the map menu follows the main one.
                    getItemsMapMenu();

                    if (response.body() == null) {
                        return;
                    }

                    String body = response.body().toString();

                    Type listType = new TypeToken<List<NewItemMenu>>() {}.getType();
                    Gson gson = new Gson();

                    ArrayList<NewItemMenu> menu = gson.fromJson(body, listType);
                    // items is set to an empty list before parsing, so a null or empty menu leaves
                    // allItems unset and the next getItemsMenu call fetches again. setupMenu runs
                    // only once the view exists.
                    items = new ArrayList<>();
                    if (menu != null) {
                        if (menu.size() > 0) {
                            allItems = menu;
                            items = menu;
                            if (srl_values != null) {
                                setupMenu();
                            }
                        }
                    }
                }

                @Override
                public void onFailure(Call<JsonArray> call, Throwable t) {
                    dismissProgress();
                    Log.e("onFailure", t.toString());
                }
            });
        } else {
            // Cached path: the menu is redrawn from allItems and, if map items were loaded before,
            // the location filter and map menu are shown again.
            setupMenu();

            if (allMApItems != null) {
                if (allMApItems.size() > 0) {
                    if (mActivity != null) {
                        mActivity.showLocationFilter(true);
                        refreshMapData();
                    }
                }
            }
        }
    }

    /**
     * Fetches the map menu and stores it in allMApItems. A non-empty result shows the location
     * filter in MainActivity and rebuilds the map menu. An empty list hides the filter, and a null
     * body or null parse leaves everything as it was.
     */
    public void getItemsMapMenu() {
        String lang = Locale.getDefault().getLanguage();
        // Unlike getItemsMenu, the region values are sent as empty strings rather than read from
        // preferences.
        String country = "";
        String province = "";
        String ccaa = "";

        final Call<JsonArray> call = new RestClient().getApiService().getMapMenu(lang, province, ccaa, country, 19);
        showProgress();
        call.enqueue(new Callback<JsonArray>() {
            @Override
            public void onResponse(Call<JsonArray> call, Response<JsonArray> response) {
                dismissProgress();
                if (response.body() == null) {
                    return;
                }

                String bodyResponse = response.body().toString();

                Type listType = new TypeToken<List<Opcion>>() {}.getType();
                Gson gson = new Gson();

                ArrayList<Opcion> menu = gson.fromJson(bodyResponse, listType);
                if (menu != null) {
                    if (menu.size() > 0) {
                        mActivity.showLocationFilter(true);

                        allMApItems = menu;
                        refreshMapData();

                    } else {
                        mActivity.showLocationFilter(false);
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonArray> call, Throwable t) {
                dismissProgress();
                Log.e("onFailure", t.toString());
            }
        });
    }

    /**
     * Returns the screen to list mode and drops the result state, but leaves both navigation
     * stacks untouched; callers adjust those themselves.
     */
    public void clearItemsSelection() {
        options_ll.setVisibility(View.GONE);
        map_fragment.setVisibility(View.GONE);
        map_content.setVisibility(View.GONE);
        showMore_bt.setVisibility(View.GONE);
        srl_values.setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);
        fromList = false;
        mRoutes = null;
        mPoints = null;
    }

    /**
     * Rebuilds the root of the menu: it resets the views and all navigation state, filters
     * allItems by extraServices, and either auto-enters a single top entry or shows the grid of
     * top entries. If the menu has never loaded (items is null), only the views are reset.
     */
    public void setupMenu() {
        dismissProgress();
        if ( options_ll != null) {
            options_ll.setVisibility(View.GONE);
            map_fragment.setVisibility(View.GONE);
            map_content.setVisibility(View.GONE);
            showMore_bt.setVisibility(View.GONE);
            srl_values.setVisibility(View.VISIBLE);
            webView.setVisibility(View.GONE);
        }

        if (items == null) {
            return;
        }

        // Filtering starts from the full list on each call, and the filtered copy is a new list,
        // so allItems keeps both kinds of entries.
        items = allItems;

        optionsSelected = null;
        padreSeleccionado = null;
        mRoutes = null;
        mPoints = null;
        fromList = false;

        mAdapter = null;
        categoriesSelected = new ArrayList<>();
        optionsSelected = new ArrayList<>();

        mActivity = (MainActivity) getActivity();
        if (mActivity != null) {
            mActivity.setExtraServicesDesign(extraServices);
            mActivity.dismissProgress();
        }

        ArrayList<NewItemMenu> finalItems =new ArrayList<>();
        for (NewItemMenu site:items) {
            if (extraServices) {
                if (!site.isServicesExtra()) {
                    continue;
                }
            } else {
                if (site.isServicesExtra()) {
                    continue;
                }
            }
            finalItems.add(site);
        }
        items = finalItems;

        // A single top entry is entered automatically: a breadcrumb built from its name and its
        // options level are pushed. If it has one option, that option is entered too. This is why
        // the back handler treats items.size() == 1 as a root with no menu of its own.
        if (items.size() == 1) {
            NewItemMenu item = items.get(0);
            mAdapter = null;
            Opcion firstCat = new Opcion(item.getName());
            categoriesSelected.add(firstCat);
            optionsSelected.add(item.getOptions());
            ArrayList<Opcion> options = item.getOptions();
            if (options.size() == 1) {
                categoriesSelected.add(options.get(0));
                optionsSelected.add(options.get(0).getOptions());
                options = options.get(0).getOptions();
                // When that single option has no children it is a leaf, so its results are loaded
                // directly. options is then null, and refreshDataOptions below only refreshes the
                // trail.
                if (options == null) {
                    Opcion lastCat = item.getOptions().get(0);
                    getResultsList(lastCat);
                }
            }
            title_tv.setText(item.getName());
            refreshDataOptions(options);
            padreSeleccionado = item.getIdpadre();
        } else {
            title_tv.setText(R.string.app_name);
            refreshDataMenu();
        }

        back_tv.setVisibility(View.GONE);

        // The map menu list is shown again whenever map items exist and the activity is attached.
        if (allMApItems != null) {
            if (allMApItems.size() > 0) {
                if (mActivity != null) {
                    mActivity.showLocationFilter(true);

                    rv_map.setVisibility(View.VISIBLE);
                    mapAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Builds the expandable map menu from allMApItems. It stops when there are no map items, no
     * view or no activity.
     */
    private void refreshMapData() {
        if (allMApItems  == null) return;
        if (rv_map == null) return;

        if (getActivity() == null) {
            return;
        }

        // An existing adapter is discarded first, so each call creates a new MapMenuAdapter bound
        // to the current allMApItems.
        if (mapAdapter != null) {
            mapAdapter = null;
        }

        if (mapAdapter == null) {
            mapAdapter = new MapMenuAdapter(getActivity(), allMApItems, new
                    MapMenuItemClickListener() {
                        @Override
                        public void onItemClick(View view, Opcion option) {
                            String id = option.getId();
                            getMapServicesPoints(id);
                            rv_map.setVisibility(View.GONE);
                        }
                    });
            mapAdapter.setExpandCollapseListener(new ExpandableRecyclerAdapter.ExpandCollapseListener() {
                @Override
                public void onParentExpanded(int position) {
                }

                @Override
                public void onParentCollapsed(int position) {
                }
            });
            LinearLayoutManager mLayoutManager =
                    new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
            rv_map.setLayoutManager(mLayoutManager);
            rv_map.setAdapter(mapAdapter);
        } else {
            mapAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Card around the map; it is toggled together with map_fragment in every view-mode switch.
     */
    private CardView map_content;

    /**
     * Shows the top menu entries in rv_values. This does nothing while mAdapter is non-null, so
     * setupMenu clears it before calling.
     */
    public void refreshDataMenu() {
        if (rv_values == null) return;

        deporteSeleccionado = null;

        // A single entry fills the width; otherwise two columns are used.
        if (mAdapter == null) {
            if (items.size() == 1) {
                mLayoutManager = new GridLayoutManager(getActivity(), 1);
            } else {
                mLayoutManager = new GridLayoutManager(getActivity(), 2);
            }
            rv_values.setHasFixedSize(true);

            rv_values.setLayoutManager(mLayoutManager);

            // Tapping a top entry pushes a breadcrumb built from its name and its options level
            // onto the stacks, records its idpadre and shows its options. An entry with one option
            // is entered one level further, matching the auto-descent in setupMenu.
            mAdapter = new NewMenuAdapter(getActivity(), items, null, new ItemClickListener() {
                @Override
                public void onItemClick(View v, int position) {
                    showProgress();
                    NewItemMenu menu = items.get(position);

                    mAdapter = null;

                    if (optionsSelected == null) {
                        optionsSelected = new ArrayList<>();
                    }

                    Opcion opcion = new Opcion(menu.getName());
                    if (categoriesSelected == null) {
                        categoriesSelected = new ArrayList<>();
                    }
                    categoriesSelected.add(opcion);

                    optionsSelected.add(menu.getOptions());
                    ArrayList<Opcion> options = menu.getOptions();

                    if (options.size() == 1) {
                        categoriesSelected.add(options.get(0));
                        optionsSelected.add(options.get(0).getOptions());
                        options = options.get(0).getOptions();
                    }

                    back_tv.setVisibility(View.VISIBLE);
                    refreshDataOptions(options);
                    title_tv.setText(menu.getName());
                    padreSeleccionado = menu.getIdpadre();
                }
            });
            rv_values.setAdapter(mAdapter);
            refreshTraces();
        }
    }

    /**
     * Shows one menu level. It refreshes the trail and closes the progress indicator first, so a
     * null options list, as happens for a leaf, still updates the trail. A new adapter is built
     * only when mAdapter is null.
     */
    public void refreshDataOptions(ArrayList<Opcion> options) {
        refreshTraces();

        dismissProgress();

        if (options == null) {
            return;
        }

        if (rv_values == null) return;
        // Each level uses a two-column grid, replacing any one-column layout left by a previous
        // result list.
        if (mAdapter == null) {
            mLayoutManager = new GridLayoutManager(getActivity(), 2);
            rv_values.setLayoutManager(mLayoutManager);

            mAdapter = new NewMenuAdapter(getActivity(), null, options, new ItemClickListener() {
                @Override
                public void onItemClick(View v, int position) {
                    back_tv.setVisibility(View.VISIBLE);
                    showProgress();
                    Opcion opcion = options.get(position);

                    lastCatSelected = null;

                    // Only the first option tapped below a top entry is recorded.
                    // MyConfig.hasAssistance runs when that top entry's idpadre and this option's
                    // id are both "1".
                    if (deporteSeleccionado == null) {
                        deporteSeleccionado = opcion.getId();
                        if (padreSeleccionado != null) {
                            if (padreSeleccionado.equals("1")) {
                                if (deporteSeleccionado.equals("1")) {
                                    MyConfig.hasAssistance();
                                }
                            }
                        }
                    }

                    // An option with children is entered and its children are shown through a
                    // recursive call with mAdapter cleared.
                    if (opcion.getOptions() != null) {
                        mAdapter = null;
                        if (optionsSelected == null) {
                            optionsSelected = new ArrayList<>();
                        }

                        // Single-child chains are walked down, pushing each option and its
                        // one-item level. Example: A has only child B, and B has children [c, d];
                        // A and [B] are pushed, and the loop stops at B because it has two
                        // children.
                        while (opcion.getOptions().size() == 1 && opcion.getOptions().get(0).getOptions() != null) {
                            categoriesSelected.add(opcion);

                            optionsSelected.add(opcion.getOptions());
                            opcion = opcion.getOptions().get(0);
                        }

                        // The chain ended at one leaf child. The most recent level is popped and
                        // that leaf goes straight to getResultsList, so no one-item menu is shown.
                        if (opcion.getOptions().size() == 1 && opcion.getOptions().get(0) .getOptions() == null) {
                            optionsSelected.remove(optionsSelected.size() - 1);
                            getResultsList(opcion.getOptions().get(0));
                            return;
                        }

                        // The option is pushed onto categoriesSelected twice. refreshTraces
                        // collapses the repeat, and the back handler pops two breadcrumbs per
                        // level.
                        categoriesSelected.add(opcion);
                        optionsSelected.add(opcion.getOptions());

                        if (categoriesSelected == null) {
                            categoriesSelected = new ArrayList<>();
                        }
                        categoriesSelected.add(opcion);

                        title_tv.setText(opcion.getTitulo());
                        refreshDataOptions(opcion.getOptions());

                        return;
                    } else {


                        // Leaf options are routed by type. An empty type with a URL opens a web
                        // view, "usuarios" treats the URL as a user id, and "noticias" opens the
                        // news screen. getType() is read without a null check, so leaves need a
                        // type.
                        if (opcion.getType().equals("") && opcion.getUrl() != null) {
                            if (!opcion.getUrl().equals("")) {
                                dismissProgress();
                                addWebviewDetailFragment(opcion.getUrl());
                                return;
                            }
                        } else if (opcion.getType().equals("usuarios") && opcion.getUrl() != null) {
                            if (!opcion.getUrl().equals("")) {
                                dismissProgress();
                                showUser(opcion.getUrl());
                                return;
                            }
                        } else if (opcion.getType().equals("noticias")) {
                            dismissProgress();
                            mActivity.goToNewsFromMenuLateral();
                            return;
                        }

                        // Resource type 6, or an option without options, opens its URL in a web
                        // view when one is present. Otherwise the option falls through to
                        // getResultsList.
                        if (opcion.getResourceType() == 6 || opcion.isHasOptions() == false) {
                            if (opcion.getUrl() != null && !opcion.getUrl().equals("")) {
                                dismissProgress();
                                addWebviewDetailFragment(opcion.getUrl());
                                return;
                            }
                        }

                    }

                    // Remaining leaves load a result list chosen by their type.
                    getResultsList(opcion);

                }
            });
            rv_values.setAdapter(mAdapter);
            // The map menu is rebuilt alongside each new option list.
            refreshMapData();
        }
    }

    /**
     * Loads a user by id and opens FriendDetailActivity with the parsed NewUser as the "user"
     * extra. A null body or a null parse shows nothing.
     */
    private void showUser(String userId) {
        final Call<JsonObject> call = new RestClient().getApiService().getUser(
                userId
        );
        showProgress();
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                dismissProgress();
                if (response.body() == null) {
                    return;
                }

                String body = response.body().toString();

                Type listType = new TypeToken<NewUser>() {}.getType();
                NewUser mUser = new Gson().fromJson(body, listType);

                if (mUser != null) {
                    Intent intent = new Intent(getActivity(), FriendDetailActivity.class);
                    intent.putExtra("user", mUser);
                    startActivity(intent);
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                dismissProgress();
                Log.e("onFailure", t.toString());
            }
        });

    }

    /**
     * Attaches a PlaceMapFragment to the map_fragment container, tagged with its class name. The
     * child back stack is emptied first, so the replace starts from a clean child fragment stack.
     */
    private void initPlaceMapFragment() {
        placeMapFragment = PlaceMapFragment.getInstance();
        placeMapFragment.setupViews(R.color.color_bg);

        FragmentManager fragmentManager = getChildFragmentManager();
        fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.map_fragment, placeMapFragment, placeMapFragment.getClass().getSimpleName())
                .commit();
    }

    /**
     * Entry point for a leaf. It pushes the leaf as the last breadcrumb, marks a result list as
     * shown and dispatches on the leaf's type. A type other than the four handled pushes the
     * breadcrumb and loads nothing.
     */
    public void getResultsList(Opcion lastCatSelected) {
        if (categoriesSelected == null) {
            categoriesSelected = new ArrayList<>();
        }
        categoriesSelected.add(lastCatSelected);
        dismissProgress();
        fromList = true;
        refreshTraces();
        // Points and routes record the leaf and reset currentPage, because pagination reads both.
        // The points request passes isHasOptions as the showMap flag and starts at offset 0.
        if (lastCatSelected.getType().equals("punto")) {
            this.lastCatSelected = lastCatSelected;
            currentPage = 1;
            title_tv.setText(lastCatSelected.getTitulo());
            getPoints(lastCatSelected.getId(), lastCatSelected.isHasOptions(), lastCatSelected.getResourceType(),0);
        } else if (lastCatSelected.getType().equals("ruta")) {
            this.lastCatSelected = lastCatSelected;
            currentPage = 1;
            title_tv.setText(lastCatSelected.getTitulo());
            getRoutes(lastCatSelected.getId(), 19, 0);
        } else if (lastCatSelected.getType().equals("evento")) {
            title_tv.setText(lastCatSelected.getTitulo());

            getEvents(lastCatSelected.getId());
        } else if (lastCatSelected.getType().equals("viaje")) {
            title_tv.setText(lastCatSelected.getTitulo());
            getTravels(lastCatSelected.getId());
        }
    }


    /**
     * Requests one page of routes for a category. The request carries the region from preferences,
     * a flag telling whether any region is set, the location or default coordinates, the language
     * and the user id. The first page builds a new grid, attaches the pager and shows the list;
     * later pages are appended.
     */
    public void getRoutes(String routeId, int clon, int offset) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        NewUser mUser = UserService.getNewUser(getActivity());

        String country = prefs.getString("countrySelected", "");
        String ccaa = prefs.getString("ccaaSelected", "");
        String area = prefs.getString("provinceSelected", "");
        // hasSelectedArea is "0" only when country, region and province are all empty; for
        // example, a stored country alone gives "1".
        String hasSelectedArea = "1";
        if (country.equals("") && ccaa.equals("") && area.equals("")) {
            hasSelectedArea = "0";
        }

        String currentLatitude = "39.62261494";
        String currentLongitude = "2.98965454";
        if (userLatLon != null) {
            if (userLatLon.getLatitude() != 0) {
                currentLatitude = userLatLon.getLatitude() + "";
                currentLongitude = userLatLon.getLongitude() + "";
            }
        }

        String lang = Locale.getDefault().getLanguage();

        // Without a stored user, an alert is shown and no request is made, before any progress
        // indicator appears.
        if (mUser == null) {
            showAlert("Error con el login. Haga logout en el perfil y vuelva a acceder. Gracias.");
            return;
        }

        showProgress();
        final Call<JsonArray> call = new RestClient().getApiService().getRoutes(lang, offset,
                routeId, mUser.getId(), area, ccaa, country, hasSelectedArea,
                currentLatitude, currentLongitude, clon);

        call.enqueue(new Callback<JsonArray>() {
            @Override
            public void onResponse(Call<JsonArray> call, Response<JsonArray> response) {
                isLoading = false;
                dismissProgress();
                if (response.body() == null) {
                    return;
                }
                String body = response.body().toString();

                Type listType = new TypeToken<List<Ruta>>() {}.getType();
                Gson gson = new Gson();

                ArrayList<Ruta> rutas = gson.fromJson(body, listType);
                if (rutas != null) {
                    if (rutas.size() > 0) {
                        // An existing list means this is a page requested by the pager. The routes
                        // are added to mRoutes, the list RutasAdapter was built from in
                        // refreshDataRoutes, and the adapter is notified.
                        if (mRoutes != null) {
                            mRoutes.addAll(rutas);
                            mAdapter.notifyDataSetChanged();

                            ArrayList<String> terrenos = new ArrayList<>();
                            for (Ruta ruta : mRoutes) {
                                if (!terrenos.contains(ruta.getTerreno())) {
                                    terrenos.add(ruta.getTerreno());
                                    if (ruta.getIdusuario() != null) {
                                        ruta.getIdusuario().equals("");
                                    }
                                }
                            }

                            int total = terrenos.size();

                            return;
                        }
                        // First page: the list is kept, a new two-column layout and a routes pager
                        // are installed, and a new adapter is built. An empty page changes
                        // nothing.
                        mRoutes = rutas;

                        ArrayList<String> terrenos = new ArrayList<>();
                        for (Ruta ruta : mRoutes) {
                            if (!terrenos.contains(ruta.getTerreno())) {
                                terrenos.add(ruta.getTerreno());
                                if (ruta.getIdusuario() != null) {
                                    ruta.getIdusuario().equals("");
                                }
                            }
                        }

                        int total = terrenos.size();

                        // The adapter is cleared so refreshDataRoutes builds one for the new list.
                        mAdapter = null;
                        mLayoutManager = new GridLayoutManager(getActivity(), 2);
                        rv_values.setLayoutManager(mLayoutManager);
                        setupPagination(mLayoutManager, false);
                        refreshDataRoutes(mRoutes);
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonArray> call, Throwable t) {
                isLoading = false;
                dismissProgress();

                Log.e("onFailure", t.toString());
            }
        });
    }

    /**
     * Shows only the routes whose terrain equals terrainId, in a new adapter over a filtered copy,
     * so mRoutes keeps every route. Routes with a null terrain never match. mRoutes must be
     * non-null.
     */
    public void applyTerrainFilter(String terrainId) {
        ArrayList<Ruta> filterList = new ArrayList<>();
        for (Ruta ruta: mRoutes) {
            if (terrainId.equals(ruta.getTerreno())) {
                filterList.add(ruta);
            }
        }
        mAdapter = null;
        refreshDataRoutes(filterList);
    }

    /**
     * Binds a RutasAdapter to the layout manager the caller installed. It does nothing while
     * mAdapter is non-null.
     */
    public void refreshDataRoutes(ArrayList<Ruta> options) {
        refreshTraces();
        if (rv_values == null) return;

        if (mAdapter == null) {
            mAdapter = new RutasAdapter(getActivity(), options, new ItemClickListener() {
                @Override
                public void onItemClick(View v, int position) {
                    Ruta ruta = options.get(position);

                    // A route without a clon value uses 19. A non-numeric value makes parseInt
                    // throw NumberFormatException.
                    int clon = 19;
                    if (ruta.getClon() != null) {
                        clon = Integer.parseInt(ruta.getClon());
                    }

                    getRoute(ruta.getId(), clon);
                }
            });
            rv_values.setAdapter(mAdapter);
        }
    }

    /**
     * Opens RouteFragment through MainActivity. The bundle carries the TypePlace ordinal under key
     * "1", and the route id and clon as strings.
     */
    public void getRoute(String routeId, int clon) {
        Bundle bundle = new Bundle();
        bundle.putInt("1", TypePlace.route.ordinal());
        bundle.putSerializable("routeId", routeId);
        bundle.putSerializable("idclon", clon + "");

        RouteFragment fragment = new RouteFragment();
        fragment.setArguments(bundle);
        mActivity.addFragment(fragment);
    }

    /**
     * Loads travels for a category at offset 0, with the same region, location and user parameters
     * as getRoutes. A non-empty result replaces the list with a ViajesAdapter; no further pages
     * are requested.
     */
    public void getTravels(String travelId) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        Gson gson = new Gson();

        NewUser mUser = UserService.getNewUser(getActivity());

        String country = prefs.getString("countrySelected", "");
        String ccaa = prefs.getString("ccaaSelected", "");
        String area = prefs.getString("provinceSelected", "");
        String hasSelectedArea = "1";

        if (country.equals("") && ccaa.equals("") && area.equals("")) {
            hasSelectedArea = "0";
        }

        if (mUser == null) {
            showAlert("Error con el login. Haga logout en el perfil y vuelva a acceder. Gracias.");
            return;
        }

        showProgress();

        String currentLatitude = "39.62261494";
        String currentLongitude = "2.98965454";

        if (userLatLon != null) {
            if (userLatLon.getLatitude() != 0) {
                currentLatitude = userLatLon.getLatitude() + "";
                currentLongitude = userLatLon.getLongitude() + "";
            }
        }

        String lang = Locale.getDefault().getLanguage();
        final Call<JsonArray> call = new RestClient().getApiService().getTravels(lang, 0,
                travelId, mUser.getId(), area, ccaa, country, hasSelectedArea,
                currentLatitude, currentLongitude, 19);

        call.enqueue(new Callback<JsonArray>() {
            @Override
            public void onResponse(Call<JsonArray> call, Response<JsonArray> response) {
                dismissProgress();
                if (response.body() == null) {
                    return;
                }
                String body = response.body().toString();

                Type listType = new TypeToken<List<Viaje>>() {}.getType();

                ArrayList<Viaje> viajes = gson.fromJson(body, listType);
                if (viajes != null) {
                    if (viajes.size() > 0) {
                        // The adapter is cleared so refreshDataTravels builds a travels adapter.
                        mAdapter = null;
                        refreshDataTravels(viajes);
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonArray> call, Throwable t) {
                dismissProgress();

                Log.e("onFailure", t.toString());
            }
        });
    }

    /**
     * Installs the pager for points or routes on rv_values. The layout manager passed in must be a
     * GridLayoutManager, because the listener is built with a cast to that type.
     */
    public void setupPagination(RecyclerView.LayoutManager manager, boolean isPoi) {
        // Clears earlier scroll listeners so only one pager, of the current kind, requests pages.
        rv_values.clearOnScrollListeners();
        rv_values.addOnScrollListener(new PaginationListener((GridLayoutManager) manager) {

            @Override
            protected void loadMoreItems() {
                // isLoading stays true until a response or a failure arrives; getPoints and
                // getRoutes clear it in both callbacks.
                DashboardFragment.this.isLoading = true;
                boolean isFilterVisible = false;
                if (options_ll.getVisibility() == View.VISIBLE) {
                    isFilterVisible = true;
                }
                // Each page reuses lastCatSelected's id and resource type. For points, the map
                // flag follows whether the options bar is visible at the time of the scroll.
                if (isPoi) {
                    getPoints(lastCatSelected.getId(), isFilterVisible, lastCatSelected.getResourceType(), currentPage * PAGE_RESULTS);
                } else {
                    getRoutes(lastCatSelected.getId(), 19, currentPage * PAGE_RESULTS);
                }
                // currentPage advances right after the request is made, so the next load uses the
                // following offset even before this page arrives.
                currentPage++;
            }

            @Override
            public boolean isLastPage() {
                return DashboardFragment.this.isLastPage;
            }

            @Override
            public boolean isLoading() {
                return DashboardFragment.this.isLoading;
            }
        });
    }

    /**
     * Reloads routes from the first page, only when a route list is on screen. Clearing mRoutes
     * makes the response take the first-page path and rebuild the adapter and pager.
     */
    public void refreshRoutes() {
        if (mRoutes != null) {
            currentPage = 1;
            mRoutes = null;
            getRoutes(lastCatSelected.getId(), 19,0);
        }
    }

    /**
     * Loads points for a map menu option and draws them on the map without touching the list.
     * Tapping a drawn point opens its detail in PoiFragment. A missing user id shows an alert and
     * sends nothing.
     */
    public void getMapServicesPoints(String optionId) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        Gson gson = new Gson();
        NewUser mUser = UserService.getNewUser(getActivity());

        String userId = null;
        if (mUser != null) {
            if (mUser.getId() != null) {
                userId = mUser.getId();
            }
        }

        if (userId == null) {
            NewUser mUser2 = UserService.getNewUser(getActivity());
            if (mUser2 != null) {
                userId = mUser2.getId();
            }
        }

        if (userId == null) {
            showAlert("Error con el login. Haga logout en el perfil y vuelva a acceder. Gracias.");
            return;
        }

        String country = prefs.getString("countrySelected", "");
        String ccaa = prefs.getString("ccaaSelected", "");
        String area = prefs.getString("provinceSelected", "");
        String hasSelectedArea = "1";

        if (country.equals("") && ccaa.equals("") && area.equals("")) {
            hasSelectedArea = "0";
        }

        showProgress();

        String currentLatitude = "39.62261494";
        String currentLongitude = "2.98965454";

        if (userLatLon != null) {
            if (userLatLon.getLatitude() != 0) {
                currentLatitude = userLatLon.getLatitude() + "";
                currentLongitude = userLatLon.getLongitude() + "";
            }
        }

        String lang = Locale.getDefault().getLanguage();
        final Call<JsonArray> call = new RestClient().getApiService().getMapPoints(lang, 0,
                optionId, userId, area, ccaa, country, hasSelectedArea,
                currentLatitude, currentLongitude, 19);


        call.enqueue(new Callback<JsonArray>() {
            @Override
            public void onResponse(Call<JsonArray> call, Response<JsonArray> response) {
                dismissProgress();
                isLoading = false;
                if (response.body() == null) {
                    return;
                }
                String body = response.body().toString();

                Type listType = new TypeToken<List<Punto>>() {}.getType();

                ArrayList<Punto> points = gson.fromJson(body, listType);
                // The map is prepared before drawing: zoom applied, icon reset, then set to
                // lastCatSelected's menu image when one is available. An empty list still reaches
                // showNewPlaces.
                if (points != null) {
                    if (placeMapFragment == null) {
                        placeMapFragment = PlaceMapFragment.getInstance();
                    }

                    placeMapFragment.applyZoom(MAP_ZOOM);
                    placeMapFragment.resetIcon();
                    if (lastCatSelected != null) {
                        if (lastCatSelected.getImagen_menu() != null &&
                                !lastCatSelected.getImagen_menu().equals("")) {
                            String rutaIcono = lastCatSelected.getImagen_menu();
                            placeMapFragment.setRutaIcono(rutaIcono);
                        }
                    }
                    placeMapFragment.showNewPlaces(points, true, 0, place -> {
                        if (place instanceof Punto) {
                            Punto poi = (Punto) place;
                            Bundle bundle = new Bundle();
                            bundle.putInt("1", TypePlace.poi.ordinal());
                            bundle.putSerializable("poi", poi);

                            PoiFragment fragment = new PoiFragment();
                            fragment.setArguments(bundle);
                            mActivity.addFragment(fragment);
                        }
                    });
                }
            }

            @Override
            public void onFailure(Call<JsonArray> call, Throwable t) {
                dismissProgress();
            }
        });
    }

    /**
     * Loads points for a category. The first page picks the screen layout from resourceType and
     * installs the pager, while later pages are appended to mPoints. With showMap set, the page's
     * points are also drawn on the map. The call is skipped when the fragment is detached or no
     * user id is found.
     */
    public void getPoints(String pointId, boolean showMap, int resourceType, int offset) {
        if (getActivity() == null) {
            return;
        }

        NewUser mUser = UserService.getNewUser(getActivity());
        String userId = null;
        if (mUser != null) {
            if (mUser.getId() != null) {
                userId = mUser.getId();
            }
        }

        if (userId == null) {
            NewUser mUser2 = UserService.getNewUser(getActivity());
            if (mUser2 != null) {
                userId = mUser2.getId();
            }
        }

        if (userId == null) {
            showAlert("Error con el login. Haga logout en el perfil y vuelva a acceder. Gracias.");
            return;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String country = prefs.getString("countrySelected", "");
        String ccaa = prefs.getString("ccaaSelected", "");
        String area = prefs.getString("provinceSelected", "");
        String hasSelectedArea = "1";

        if (country.equals("") && ccaa.equals("") && area.equals("")) {
            hasSelectedArea = "0";
        }

        showProgress();

        String currentLatitude = "39.62261494";
        String currentLongitude = "2.98965454";

        if (userLatLon != null) {
            if (userLatLon.getLatitude() != 0) {
                currentLatitude = userLatLon.getLatitude() + "";
                currentLongitude = userLatLon.getLongitude() + "";
            }
        }

        // -1 is accepted as an offset and treated as the first page.
        if (offset == -1) {
            offset = 0;
        }
        String lang = Locale.getDefault().getLanguage();

        Call<JsonArray> call;
        // Resource type 2 uses the map points endpoint and hides the show-more button; all other
        // types use the regular points endpoint.
        if (resourceType == 2) {
            showMore_bt.setVisibility(View.GONE);
            call = new RestClient().getApiService().getMapPoints(lang, offset,
                    pointId, userId, area, ccaa, country, hasSelectedArea,
                    currentLatitude, currentLongitude, 19);


        } else {
            call = new RestClient().getApiService().getPoints(lang, offset,
                    pointId, userId, area, ccaa, country, hasSelectedArea,
                    currentLatitude, currentLongitude, 19);
        }

        call.enqueue(new Callback<JsonArray>() {
            @Override
            public void onResponse(Call<JsonArray> call, Response<JsonArray> response) {
                dismissProgress();
                isLoading = false;
                if (response.body() == null) {
                    return;
                }
                String body = response.body().toString();

                Type listType = new TypeToken<List<Punto>>() {}.getType();

                ArrayList<Punto> points = new Gson().fromJson(body, listType);
                if (points != null) {
                    // Paging path: points not already in mPoints, checked with contains, are
                    // appended and the adapter is notified. An empty page skips this path and,
                    // with mPoints already set, only hides the show-more button.
                    if (mPoints != null && points.size() > 0) {
                        for (Punto p: points) {
                            if (!mPoints.contains(p)) {
                                mPoints.add(p);
                            }
                        }

                        // A page shorter or longer than PAGE_RESULTS hides the show-more button.
                        // For example, 7 points instead of 20 mean no further page.
                        if (points.size() != PAGE_RESULTS) {
                            showMore_bt.setVisibility(View.GONE);
                        }
                        mAdapter.notifyDataSetChanged();

                        // Only the newly received page is passed to the map; a point with a
                        // non-empty btn1url opens that URL instead of the detail screen.
                        if (showMap) {
                            if (placeMapFragment == null) {
                                placeMapFragment = PlaceMapFragment.getInstance();
                            }
                            placeMapFragment.applyZoom(MAP_ZOOM);
                            placeMapFragment.resetIcon();
                            if (lastCatSelected != null) {
                                if (lastCatSelected.getImagen_menu() != null &&
                                        !lastCatSelected.getImagen_menu().equals("")) {
                                    String rutaIcono = lastCatSelected.getImagen_menu();
                                    placeMapFragment.setRutaIcono(rutaIcono);
                                }
                            }
                            placeMapFragment.showNewPlaces(points, true, 0, place -> {
                                if (place instanceof Punto) {
                                    Punto poi = (Punto) place;
                                    if (!poi.getBtn1url().isEmpty()) {
                                        addWebviewDetailFragment(poi.getBtn1url());
                                        return;
                                    }
                                    Bundle bundle = new Bundle();
                                    bundle.putInt("1", TypePlace.poi.ordinal());
                                    bundle.putSerializable("poi", poi);
                                    PoiFragment fragment = new PoiFragment();
                                    fragment.setArguments(bundle);
                                    mActivity.addFragment(fragment);
                                }
                            });
                        }

                        return;
                    }

                    int total = points.size();
                    if (points.size() > 0) {
                        boolean showPlacesOnMap = showMap;
                        // A single result in resource type 0 opens its detail directly instead of
                        // a one-item list. The category pushed by getResultsList is popped so the
                        // trail and title stay at the parent level; a category set through
                        // setCategory pushed none.
                        if (total == 1 && resourceType == 0) {
                            Bundle bundle = new Bundle();
                            bundle.putInt("1", TypePlace.poi.ordinal());
                            Punto poi = points.get(0);
                            bundle.putSerializable("poi", poi);
                            bundle.putBoolean("showLocation", lastCatSelected != null ? lastCatSelected.isShowLocation() : true);
                            PoiFragment fragment = new PoiFragment();
                            fragment.setArguments(bundle);
                            mActivity.addFragment(fragment);
                            if (fromCustomMenu) return;

                            categoriesSelected.remove(categoriesSelected.size() - 1);
                            refreshTraces();

                            if (categoriesSelected.size() > 0) {
                                if (categoriesSelected.get(categoriesSelected.size() - 1) != null) {
                                    title_tv.setText(categoriesSelected.get(categoriesSelected.size() - 1).getTitulo());
                                }
                            } else if (items.size() == 1) {
                                back_tv.setVisibility(View.GONE);
                                title_tv.setText(items.get(0).getName());
                            }

                            return;
                        }

                        // First page with several points: the adapter is cleared so
                        // refreshDataPoints builds a new one. The options bar follows the leaf's
                        // isHasOptions flag unless the resource type below sets it.
                        mAdapter = null;
                        if (lastCatSelected != null) {
                            options_ll.setVisibility(lastCatSelected.isHasOptions() ? View.VISIBLE : View.GONE);
                        }

                        // Each resource type sets the column count, the tabs and the visible
                        // content. A type outside 0 to 5 keeps the previous layout manager and the
                        // caller's showMap flag.
                        switch (resourceType) {
                            // Type 0: plain two-column list with no tabs and no map.
                            case 0:
                                mLayoutManager = new GridLayoutManager(getActivity(), 2);
                                options_ll.setVisibility(View.GONE);
                                map_fragment.setVisibility(View.GONE);
                                map_content.setVisibility(View.GONE);
                                showMore_bt.setVisibility(View.GONE);
                                srl_values.setVisibility(View.VISIBLE);
                                webView.setVisibility(View.GONE);
                                showPlacesOnMap = false;
                                break;
                            // Type 1: list with all three tabs, listado selected, and points also
                            // drawn on the map.
                            case 1:
                                mLayoutManager = new GridLayoutManager(getActivity(), 2);
                                options_ll.setVisibility(View.VISIBLE);
                                listado_tv.setBackground(getResources().getDrawable(R.drawable.bg_button_selected));
                                listado_tv.setTextColor(getResources().getColor(R.color.color_button_selected_title));
                                mapa_tv.setBackground(getResources().getDrawable(R.drawable.bg_button));
                                mapa_tv.setTextColor(getResources().getColor(R.color.color_button_title));
                                reserva_tv.setBackground(getResources().getDrawable(R.drawable.bg_button));
                                reserva_tv.setTextColor(getResources().getColor(R.color.color_button_title));
                                listado_tv.setVisibility(View.VISIBLE);
                                mapa_tv.setVisibility(View.VISIBLE);
                                reserva_tv.setVisibility(View.VISIBLE);
                                map_fragment.setVisibility(View.GONE);
                                map_content.setVisibility(View.GONE);
                                showMore_bt.setVisibility(View.GONE);
                                srl_values.setVisibility(View.VISIBLE);
                                webView.setVisibility(View.GONE);
                                showPlacesOnMap = true;
                                break;
                            // Type 2: map only, with the show-more button and no list.
                            case 2:
                                mLayoutManager = new GridLayoutManager(getActivity(), 2);

                                options_ll.setVisibility(View.GONE);
                                map_fragment.setVisibility(View.VISIBLE);
                                map_content.setVisibility(View.VISIBLE);
                                showMore_bt.setVisibility(View.VISIBLE);
                                srl_values.setVisibility(View.GONE);
                                webView.setVisibility(View.GONE);
                                showPlacesOnMap = true;
                                break;
                            // Type 3: list with the listado and mapa tabs, listado selected and
                            // reserva hidden.
                            case 3:
                                mLayoutManager = new GridLayoutManager(getActivity(), 2);
                                options_ll.setVisibility(View.VISIBLE);
                                listado_tv.setBackground(getResources().getDrawable(R.drawable.bg_button_selected));
                                listado_tv.setTextColor(getResources().getColor(R.color.color_button_selected_title));
                                mapa_tv.setBackground(getResources().getDrawable(R.drawable.bg_button));
                                mapa_tv.setTextColor(getResources().getColor(R.color.color_button_title));
                                reserva_tv.setBackground(getResources().getDrawable(R.drawable.bg_button));
                                reserva_tv.setTextColor(getResources().getColor(R.color.color_button_title));
                                listado_tv.setVisibility(View.VISIBLE);
                                mapa_tv.setVisibility(View.VISIBLE);
                                reserva_tv.setVisibility(View.GONE);
                                map_fragment.setVisibility(View.GONE);
                                map_content.setVisibility(View.GONE);
                                showMore_bt.setVisibility(View.GONE);
                                srl_values.setVisibility(View.VISIBLE);
                                webView.setVisibility(View.GONE);
                                showPlacesOnMap = true;
                                break;
                            // Type 4: one-column list with listado and mapa tabs; reserva is
                            // hidden.
                            case 4:
                                mLayoutManager = new GridLayoutManager(getActivity(), 1);
                                options_ll.setVisibility(View.VISIBLE);
                                listado_tv.setBackground(getResources().getDrawable(R.drawable.bg_button_selected));
                                listado_tv.setTextColor(getResources().getColor(R.color.color_button_selected_title));
                                mapa_tv.setBackground(getResources().getDrawable(R.drawable.bg_button));
                                mapa_tv.setTextColor(getResources().getColor(R.color.color_button_title));
                                reserva_tv.setBackground(getResources().getDrawable(R.drawable.bg_button));
                                reserva_tv.setTextColor(getResources().getColor(R.color.color_button_title));
                                listado_tv.setVisibility(View.VISIBLE);
                                mapa_tv.setVisibility(View.VISIBLE);
                                reserva_tv.setVisibility(View.GONE);
                                map_fragment.setVisibility(View.GONE);
                                map_content.setVisibility(View.GONE);
                                showMore_bt.setVisibility(View.GONE);
                                srl_values.setVisibility(View.VISIBLE);
                                webView.setVisibility(View.GONE);
                                showPlacesOnMap = true;
                                break;
                            // Type 5: one column with the web view shown instead of the list,
                            // reserva selected and listado hidden.
                            case 5:
                                mLayoutManager = new GridLayoutManager(getActivity(), 1);
                                options_ll.setVisibility(View.VISIBLE);
                                reserva_tv.setBackground(getResources().getDrawable(R.drawable.bg_button_selected));
                                reserva_tv.setTextColor(getResources().getColor(R.color.color_button_selected_title));
                                mapa_tv.setBackground(getResources().getDrawable(R.drawable.bg_button));
                                mapa_tv.setTextColor(getResources().getColor(R.color.color_button_title));
                                listado_tv.setBackground(getResources().getDrawable(R.drawable.bg_button));
                                listado_tv.setTextColor(getResources().getColor(R.color.color_button_title));
                                listado_tv.setVisibility(View.GONE);
                                mapa_tv.setVisibility(View.VISIBLE);
                                reserva_tv.setVisibility(View.VISIBLE);
                                map_fragment.setVisibility(View.GONE);
                                map_content.setVisibility(View.GONE);
                                showMore_bt.setVisibility(View.GONE);
                                srl_values.setVisibility(View.GONE);
                                webView.setVisibility(View.VISIBLE);
                                showPlacesOnMap = true;
                                break;
                        }

                        // The layout manager is installed before the pager, which is built from
                        // it.
                        rv_values.setLayoutManager(mLayoutManager);

                        // Keeping this list makes later pages take the paging path above.
                        mPoints = points;
                        setupPagination(mLayoutManager, true);

                        boolean showLocation = true;
                        if (lastCatSelected != null) {
                            showLocation = lastCatSelected.isShowLocation();
                        }
                        refreshDataPoints(points, resourceType, showLocation);

                        // For types 1 to 5 the points are drawn with the category's menu icon.
                        // Type 0 does not draw points, whatever showMap says.
                        if (showPlacesOnMap) {
                            if (placeMapFragment == null) {
                                placeMapFragment = PlaceMapFragment.getInstance();
                            }
                            placeMapFragment.applyZoom(MAP_ZOOM);
                            placeMapFragment.resetIcon();
                            if (lastCatSelected != null) {
                                if (lastCatSelected.getImagen_menu() != null &&
                                        !lastCatSelected.getImagen_menu().equals("")) {
                                    String rutaIcono = lastCatSelected.getImagen_menu();
                                    placeMapFragment.setRutaIcono(rutaIcono);
                                }
                            }
                            placeMapFragment.showNewPlaces(points, true, 0, place -> {
                                if (place instanceof Punto) {
                                    Punto poi = (Punto) place;
                                    // On a type 2 map, a point with a btn1url opens that URL;
                                    // points without one, and points on other types' maps, open
                                    // their detail screen.
                                    if (resourceType == 2) {
                                        if (!poi.getBtn1url().isEmpty()) {
                                            addWebviewDetailFragment(poi.getBtn1url());
                                        } else {
                                            Bundle bundle = new Bundle();
                                            bundle.putInt("1", TypePlace.poi.ordinal());
                                            bundle.putSerializable("poi", poi);
                                            PoiFragment fragment = new PoiFragment();
                                            fragment.setArguments(bundle);
                                            mActivity.addFragment(fragment);

                                        }
                                    } else {
                                        Bundle bundle = new Bundle();
                                        bundle.putInt("1", TypePlace.poi.ordinal());
                                        bundle.putSerializable("poi", poi);

                                        PoiFragment fragment = new PoiFragment();
                                        fragment.setArguments(bundle);
                                        mActivity.addFragment(fragment);
                                    }
                                }
                            });
                        }
                    } else {
                        showMore_bt.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonArray> call, Throwable t) {
                isLoading = false;
                dismissProgress();

                Log.e("onFailure", t.toString());
            }
        });
    }

    /**
     * Binds a PuntosAdapter with the given resource type and showLocation flag. It does nothing
     * while mAdapter is non-null.
     */
    public void refreshDataPoints(ArrayList<Punto> options, int resourceType, boolean showLocation) {
        refreshTraces();
        if (rv_values == null) return;

        if (mAdapter == null) {
            mAdapter = new PuntosAdapter(getActivity(), options, resourceType, showLocation, new PuntoItemClickListener() {
                @Override
                public void onItemClick(View v, int position, boolean isButton) {
                    Punto poi = options.get(position);

                    // A button tap opens btn1url when it is non-empty and does nothing otherwise.
                    // A tap elsewhere on the item opens PoiFragment, which receives the
                    // showLocation flag.
                    if (isButton) {
                        String url = poi.getBtn1url();
                        if (url != null) {
                            if (!url.equals("")) {
                                addWebviewDetailFragment(url);
                                return;
                            }
                        }
                    } else {
                        Bundle bundle = new Bundle();
                        bundle.putInt("1", TypePlace.poi.ordinal());
                        bundle.putSerializable("poi", poi);
                        bundle.putBoolean("showLocation", showLocation);
                        PoiFragment fragment = new PoiFragment();
                        fragment.setArguments(bundle);
                        mActivity.addFragment(fragment);
                    }
                }
            });
            rv_values.setAdapter(mAdapter);
        }
    }

    /**
     * Loads events for a category with language, region and user id, without location or offset. A
     * non-empty result replaces the list with an EventosAdapter.
     */
    public void getEvents(String routeId) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        Gson gson = new Gson();

        NewUser mUser = UserService.getNewUser(getActivity());

        String country = prefs.getString("countrySelected", "");
        String ccaa = prefs.getString("ccaaSelected", "");
        String area = prefs.getString("provinceSelected", "");
        String hasSelectedArea = "1";

        if (country.equals("") && ccaa.equals("") && area.equals("")) {
            hasSelectedArea = "0";
        }

        String lang = Locale.getDefault().getLanguage();
        if (mUser == null) {
            showAlert("Error con el login. Haga logout en el perfil y vuelva a acceder. Gracias.");
            return;
        }

        showProgress();
        final Call<JsonArray> call = new RestClient().getApiService().getEvents(lang,
                routeId, mUser.getId(), area, ccaa, country, hasSelectedArea, 19);

        call.enqueue(new Callback<JsonArray>() {
            @Override
            public void onResponse(Call<JsonArray> call, Response<JsonArray> response) {
                dismissProgress();
                if (response.body() == null) {
                    return;
                }
                String body = response.body().toString();

                Type listType = new TypeToken<List<Evento>>() {}.getType();

                ArrayList<Evento> eventos = gson.fromJson(body, listType);
                if (eventos != null) {
                    if (eventos.size() > 0) {
                        mAdapter = null;
                        refreshDataEvents(eventos);
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonArray> call, Throwable t) {
                dismissProgress();

                Log.e("onFailure", t.toString());
            }
        });
    }


    /**
     * Shows events in a two-column grid. It does nothing while mAdapter is non-null.
     */
    public void refreshDataEvents(ArrayList<Evento> options) {
        refreshTraces();
        if (rv_values == null) return;

        if (mAdapter == null) {
            mLayoutManager = new GridLayoutManager(getActivity(), 2);
            rv_values.setLayoutManager(mLayoutManager);

            mAdapter = new EventosAdapter(getActivity(), options, new ItemClickListener() {
                @Override
                public void onItemClick(View v, int position) {
                    Bundle bundle = new Bundle();
                    // Events open in PoiFragment with the route ordinal under key "1" and the
                    // event under "evento".
                    bundle.putInt("1", TypePlace.route.ordinal());
                    bundle.putSerializable("evento", options.get(position));

                    PoiFragment fragment = new PoiFragment();
                    fragment.setArguments(bundle);
                    mActivity.addFragment(fragment);
                }
            });
            rv_values.setAdapter(mAdapter);
        }
    }


    /**
     * Shows travels in a two-column grid. Tapping one starts TravelActivity with the Viaje as the
     * "viaje" extra.
     */
    public void refreshDataTravels(ArrayList<Viaje> options) {
        refreshTraces();
        if (rv_values == null) return;

        if (mAdapter == null) {
            mLayoutManager = new GridLayoutManager(getActivity(), 2);
            rv_values.setLayoutManager(mLayoutManager);

            mAdapter = new ViajesAdapter(getActivity(), options, new ItemClickListener() {
                @Override
                public void onItemClick(View v, int position) {
                    Viaje viaje = options.get(position);
                    Intent mIntent = new Intent(getActivity(), TravelActivity.class);
                    mIntent.putExtra("viaje", viaje);
                    startActivity(mIntent);
                }
            });
            rv_values.setAdapter(mAdapter);

        }
    }

}
