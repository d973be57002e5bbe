/*
 * Subclass of RouteMapFragment that fills its inherited white and grey_semi_translucent colour
 * fields before the superclass's onCreate, keeps the root view for internalFindViewById, and fires
 * its own OnViewChangedNotifier once the views are created. The notifier is made current only
 * while init_ and super.onCreate run, so listeners registered in that window attach to this
 * fragment. builder() creates instances carrying the collected arguments.
 */
package com.quamefen.quamefen.Presentation.ui.route;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.quamefen.quamefen.R;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class RouteMapFragment_
    extends RouteMapFragment
    implements BeanHolder, HasViews
{

    /**
     * Target for listeners registered during onCreate; notified from onViewCreated.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private final Map<Class<?> , Object> beans_ = (new HashMap<Class<?> , Object>());
    /**
     * Non-null only between onCreateView and onDestroyView.
     */
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The displaced notifier is restored at the end of onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Colours are resolved first so super.onCreate can already use them.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T internalFindViewById(int id) {
        // With no view yet, or one already destroyed, lookups return null.
        if (contentView_ == null) {
            return null;
        }
        return ((T) contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // route_map_fragment is inflated only if the superclass supplies no view.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.route_map_fragment, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared so internalFindViewById stops reaching the old hierarchy.
        contentView_ = null;
    }

    private void init_(Bundle savedInstanceState) {
        white = ContextCompat.getColor(getActivity(), R.color.white);
        grey_semi_translucent = ContextCompat.getColor(getActivity(), R.color.grey_semi_translucent);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static RouteMapFragment_.FragmentBuilder_ builder() {
        return new RouteMapFragment_.FragmentBuilder_();
    }

    public <T> T getBean(Class<T> beanClass) {
        // Unchecked cast; null when nothing was stored for the class.
        return ((T) beans_.get(beanClass));
    }

    public <T> void putBean(Class<T> beanClass, T bean) {
        beans_.put(beanClass, bean);
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<RouteMapFragment_.FragmentBuilder_, RouteMapFragment>
    {


        public RouteMapFragment build() {
            RouteMapFragment_ fragment_ = new RouteMapFragment_();
            // args comes from the inherited FragmentBuilder methods.
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
