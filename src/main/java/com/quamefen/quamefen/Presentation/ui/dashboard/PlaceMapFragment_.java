/*
 * Extends PlaceMapFragment with AndroidAnnotations wiring. onCreate loads dimensions, a colour and
 * a BitmapHelper into inherited fields and registers for view notification. onViewCreated then
 * fires that notification, which runs initViews once the view exists. Each map display method
 * reposts its superclass call to the main thread with a 500 ms delay, so the caller returns before
 * the map changes. builder() creates instances of this subclass with an arguments bundle.
 */
package com.quamefen.quamefen.Presentation.ui.dashboard;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.quamefen.quamefen.Domain.Place;
import com.quamefen.quamefen.Domain.Punto;
import com.quamefen.quamefen.Domain.Ruta;
import com.quamefen.quamefen.Domain.UserLoc;
import com.quamefen.quamefen.Presentation.ui.utilities.helpers.BitmapHelper_;
import com.quamefen.quamefen.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class PlaceMapFragment_
    extends PlaceMapFragment
    implements BeanHolder, HasViews, OnViewChangedListener
{

    /**
     * Private to this fragment. init_ registers with whichever notifier is current, so onCreate
     * installs this one around init_.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Set between onCreateView and onDestroyView. Outside that window, internalFindViewById
     * returns null.
     */
    private View contentView_;
    /**
     * Beans stored per class. getBean returns null for a class never put, and putBean replaces any
     * earlier entry.
     */
    private final Map<Class<?>, Object> beans_ = new HashMap<Class<?> , Object>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Installs this notifier so the registration in init_ attaches to it. Afterwards the
        // previous one is restored, leaving the shared current notifier as it was found.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before super.onCreate, so the fields are already set when the superclass onCreate
        // runs.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        if (contentView_ == null) {
            return null;
        }
        // Unchecked cast. Asking for the wrong view type fails with ClassCastException at the
        // caller.
        return ((T) contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared so lookups after the view is gone return null instead of views from a stale
        // hierarchy.
        contentView_ = null;
    }

    private void init_(Bundle savedInstanceState) {
        // Needs the fragment to be attached. getDimension returns pixels already scaled for the
        // screen density.
        Resources resources_ = getActivity().getResources();
        maxSize = resources_.getDimension(R.dimen._30dp);
        pathWidth = resources_.getDimension(R.dimen._2dp);
        blue = ContextCompat.getColor(getActivity(), R.color.blue);
        bitmapHelper = BitmapHelper_.getInstance_(getActivity(), this);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after super.onViewCreated. The notification reaches onViewChanged and so initViews,
        // which can then find views through contentView_.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static PlaceMapFragment_ .FragmentBuilder_ builder() {
        return new PlaceMapFragment_ .FragmentBuilder_();
    }

    @Override
    public <T> T getBean(Class<T> beanClass) {
        return ((T) beans_.get(beanClass));
    }

    @Override
    public <T> void putBean(Class<T> beanClass, T bean) {
        beans_ .put(beanClass, bean);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        initViews();
    }

    @Override
    public void showPlace(final Place place, final boolean setDefaultZoomLevel, final int automatic_, final PlaceMapFragment.Listener listener) {
        // The empty id and 500 ms delay apply to every display method below. Arguments are final
        // so the delayed task uses the values from the call.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                PlaceMapFragment_ .super.showPlace(place, setDefaultZoomLevel, automatic_, listener);
            }
        }, 500L);
    }

    @Override
    public void showNewPlace(final Ruta ruta, final Punto place, final boolean setDefaultZoomLevel, final String automatic_, final Listener2 listener2) {
        // Same delayed main-thread hand-off, for a route point.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                PlaceMapFragment_ .super.showNewPlace(ruta, place, setDefaultZoomLevel, automatic_, listener2);
            }
        }, 500L);
    }

    @Override
    public void showPlaces(final List<? extends Place> places, final boolean b, final int i, final PlaceMapFragment.Listener listener) {
        // Same delay for a list of places.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                PlaceMapFragment_ .super.showPlaces(places, b, i, listener);
            }
        }, 500L);
    }

    @Override
    public void showNewPlaces(final List<? extends Punto> places, final boolean b, final int i, final Listener2 listener2) {
        // Same delay for a list of points.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                PlaceMapFragment_.super.showNewPlaces(places, b, i, listener2);
            }
        }, 500L);
    }

    @Override
    public void showUsersPoints(final List<? extends UserLoc> user, final boolean b, final int i, final Listener2 listener2) {
        // Same delay for a list of user locations.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                PlaceMapFragment_.super.showUsersPoints(user, b, i, listener2);
            }
        }, 500L);
    }

    @Override
    public void showUserPoint(final UserLoc user, final boolean b, final String s, final Listener2 listener2) {
        // Same delay for a single user location.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                PlaceMapFragment_.super.showUserPoint(user, b, s, listener2);
            }
        }, 500L);
    }

    @Override
    public void disableNavigationControls() {
        // Even disabling the controls is delayed by 500 ms, so it lands after any display call
        // posted just before it.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                PlaceMapFragment_ .super.disableNavigationControls();
            }
        }, 500L);
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<PlaceMapFragment_ .FragmentBuilder_, PlaceMapFragment>
    {


        @Override
        public PlaceMapFragment build() {
            // Builds this subclass, not the plain PlaceMapFragment, so the wiring above applies,
            // and attaches the arguments collected by the builder.
            PlaceMapFragment_ fragment_ = new PlaceMapFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }
    }

}
