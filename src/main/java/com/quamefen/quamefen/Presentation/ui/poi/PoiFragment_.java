/*
 * Subclass of PoiFragment that fills its string, color and view fields through the
 * AndroidAnnotations notifier API. onCreate briefly installs this instance's own
 * OnViewChangedNotifier, so that init_, which loads resources and registers this fragment as a
 * listener, registers it on that notifier; the previous notifier is then restored. onCreateView
 * keeps the created root in contentView_, and onViewCreated makes the notifier call onViewChanged,
 * which looks up each view through internalFindViewById. onDestroyView clears the root and every
 * bound view, and FragmentBuilder_ creates instances that carry a given argument bundle.
 */
package com.quamefen.quamefen.Presentation.ui.poi;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.quamefen.quamefen.R;

import java.util.HashMap;
import java.util.Map;

import me.gujun.android.taggroup.TagGroup;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class PoiFragment_
    extends PoiFragment
    implements BeanHolder, HasViews, OnViewChangedListener
{

    /**
     * Notifier for this instance only; just the listeners registered while it is installed in
     * onCreate receive this fragment's view notifications.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;
    /**
     * Class-to-object store behind BeanHolder, with one entry per class.
     */
    private final Map<Class<?> , Object> beans_ = new HashMap<Class<?> , Object> ();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters here: the swap must happen before init_ registers the listener, and it is
        // undone after super.onCreate, so later registrations go to whatever notifier was active
        // before.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null before onCreateView and after onDestroyView, so lookups made at those times
        // leave the fields null.
        if (contentView_ == null) {
            return null;
        }
        return ((T) contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        {
            // A view returned by PoiFragment takes priority; fragment_poi is inflated only when
            // that call returns null.
            contentView_ = super.onCreateView(inflater, container, savedInstanceState);
            if (contentView_ == null) {
                contentView_ = inflater.inflate(R.layout.fragment_poi, container, false);
            }
            return contentView_;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared so the destroyed view tree is not kept alive; the fields are filled again on the
        // next onViewCreated.
        contentView_ = null;
        iv_score_0 = null;
        iv_score_1 = null;
        iv_score_2 = null;
        iv_score_3 = null;
        iv_score_4 = null;
        iv_score_5 = null;
        vp_photos = null;
        tv_name = null;
        tv_description = null;
        tv_distance = null;
        tv_address = null;
        tv_comments_count = null;
        tv_services = null;
        bt_map = null;
        bt_routes = null;
        tag_group = null;
        bt_comments = null;
        vg_detail = null;
        iv_opened_closed = null;
        fav_iv = null;
        share_iv = null;
        tv_twitter = null;
        tv_instagram = null;
        tv_facebook = null;
        tv_email = null;
        tv_web = null;
        tv_phone = null;
        bt_rent = null;
        bt_1 = null;
        bt_2 = null;
        bt_3 = null;
    }

    private void init_(Bundle savedInstanceState) {
        // Uses getActivity(), so the fragment must be attached, which is the case during onCreate.
        Resources resources_ = getActivity().getResources();
        // Registers on the notifier installed in onCreate, so this fragment is told when its views
        // are ready.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        send_email = resources_.getString(R.string.send_email);
        share_message = resources_.getString(R.string.share_message);
        share_poi_message = resources_.getString(R.string.share_poi_message);
        white = ContextCompat.getColor(getActivity(), R.color.white);
        white = ContextCompat.getColor(getActivity(), R.color.white);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Triggers onViewChanged with this fragment as the source of views; it must come after
        // onCreateView has set contentView_.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static PoiFragment_.FragmentBuilder_ builder() {
        return new PoiFragment_.FragmentBuilder_();
    }

    @Override
    public<T extends Object >T getBean(Class<T> clazz) {
        // Returns null for any class that was never stored.
        return ((T) beans_.get(clazz));
    }

    @Override
    public<T extends Object >void putBean(Class<T> clazz, T bean) {
        // Storing a second bean for the same class replaces the first one.
        beans_.put(clazz, bean);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        iv_score_0 = ((ImageView) hasViews.internalFindViewById(R.id.iv_score_0));
        iv_score_1 = ((ImageView) hasViews.internalFindViewById(R.id.iv_score_1));
        iv_score_2 = ((ImageView) hasViews.internalFindViewById(R.id.iv_score_2));
        iv_score_3 = ((ImageView) hasViews.internalFindViewById(R.id.iv_score_3));
        iv_score_4 = ((ImageView) hasViews.internalFindViewById(R.id.iv_score_4));
        iv_score_5 = ((ImageView) hasViews.internalFindViewById(R.id.iv_score_5));
        vp_photos = ((ViewPager) hasViews.internalFindViewById(R.id.vp_photos));
        tv_name = ((TextView) hasViews.internalFindViewById(R.id.tv_name));
        tv_description = ((TextView) hasViews.internalFindViewById(R.id.tv_description));
        tv_distance = ((TextView) hasViews.internalFindViewById(R.id.tv_distance));
        tv_address = ((TextView) hasViews.internalFindViewById(R.id.tv_address));
        tv_comments_count = ((TextView) hasViews.internalFindViewById(R.id.tv_comments_count));
        tv_services = ((TextView) hasViews.internalFindViewById(R.id.tv_services));
        bt_map = ((TextView) hasViews.internalFindViewById(R.id.bt_map));
        bt_routes = ((TextView) hasViews.internalFindViewById(R.id.bt_routes));
        tag_group = ((TagGroup) hasViews.internalFindViewById(R.id.tag_group));
        // No cast is needed here, because the generic method infers the target type from the
        // field.
        bt_comments = hasViews.internalFindViewById(R.id.bt_comments);
        vg_detail = hasViews.internalFindViewById(R.id.vg_detail);
        iv_opened_closed = ((ImageView) hasViews.internalFindViewById(R.id.iv_opened_closed));
        fav_iv = ((ImageView) hasViews.internalFindViewById(R.id.fav_iv));
        share_iv = ((ImageView) hasViews.internalFindViewById(R.id.share_iv));
        tv_twitter = ((ImageView) hasViews.internalFindViewById(R.id.tv_twitter));
        tv_instagram = ((ImageView) hasViews.internalFindViewById(R.id.tv_instagram));
        tv_facebook = ((ImageView) hasViews.internalFindViewById(R.id.tv_facebook));
        tv_email = ((ImageView) hasViews.internalFindViewById(R.id.tv_email));
        tv_web = ((ImageView) hasViews.internalFindViewById(R.id.tv_web));
        tv_phone = ((ImageView) hasViews.internalFindViewById(R.id.tv_phone));
        bt_rent = ((Button) hasViews.internalFindViewById(R.id.bt_rent));
        bt_1 = ((Button) hasViews.internalFindViewById(R.id.bt_1));
        bt_2 = ((Button) hasViews.internalFindViewById(R.id.bt_2));
        bt_3 = ((Button) hasViews.internalFindViewById(R.id.bt_3));
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<PoiFragment_.FragmentBuilder_, PoiFragment>
    {


        @Override
        public PoiFragment build() {
            // Always builds the subclass, so the view binding above takes effect, while the
            // declared return type stays PoiFragment.
            PoiFragment_ fragment_ = new PoiFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
