/*
 * Subclass of RouteFragment that supplies its resources and view plumbing. Before the superclass's
 * onCreate runs, init_ fills the inherited string and colour fields from resources, while this
 * fragment's OnViewChangedNotifier is the current one. onCreateView keeps the root view so
 * internalFindViewById can search it, and onViewCreated then tells registered listeners that the
 * views exist. Instances come from builder(), which passes on the collected arguments.
 */
package com.quamefen.quamefen.Presentation.ui.route;

import android.content.res.Resources;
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

public final class RouteFragment_
    extends RouteFragment
    implements BeanHolder, HasViews
{

    /**
     * Installed as the current notifier only during onCreate, so listeners registered then attach
     * here; onViewCreated later fires them with this fragment as the HasViews source.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private final Map<Class<?> , Object> beans_ = (new HashMap<Class<?> , Object>());
    /**
     * Root view; null before onCreateView and again after onDestroyView.
     */
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // replaceNotifier returns the notifier it displaced; that one is put back at the end, so
        // this notifier is current only while init_ and super.onCreate run.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before super.onCreate so the superclass already sees the resource fields filled.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T internalFindViewById(int id) {
        // A lookup before the view exists or after it is destroyed yields null rather than
        // throwing.
        if (contentView_ == null) {
            return null;
        }
        return ((T) contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view from the superclass wins; fragment_route is inflated only when it returns null,
        // and is not attached because the fragment manager adds it to container.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_route, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropped so the destroyed hierarchy is not kept and later lookups return null.
        contentView_ = null;
    }

    private void init_(Bundle savedInstanceState) {
        // getActivity() must be non-null here, which holds in onCreate after the fragment is
        // attached.
        Resources resources_ = this.getActivity().getResources();
        share_message = resources_.getString(R.string.share_message);
        share_poi_message = resources_.getString(R.string.share_poi_message);
        white = ContextCompat.getColor(getActivity(), R.color.white);
        white = ContextCompat.getColor(getActivity(), R.color.white);
        grey_semi_translucent = ContextCompat.getColor(getActivity(), R.color.grey_semi_translucent);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static RouteFragment_.FragmentBuilder_ builder() {
        return new RouteFragment_.FragmentBuilder_();
    }

    public <T> T getBean(Class<T> beanClass) {
        // Unchecked cast; returns null for a class that was never put.
        return ((T) beans_.get(beanClass));
    }

    public <T> void putBean(Class<T> beanClass, T bean) {
        beans_.put(beanClass, bean);
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<RouteFragment_.FragmentBuilder_, RouteFragment>
    {


        /**
         * args is the Bundle collected by the inherited builder methods; the result is typed as
         * RouteFragment but is always this subclass.
         */
        public RouteFragment build() {
            RouteFragment_ fragment_ = new RouteFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
