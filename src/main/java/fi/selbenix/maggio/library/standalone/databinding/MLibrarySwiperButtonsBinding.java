/*
 * Binds a library swiper layout with a CoordinatorLayout root that holds an app bar, a
 * SlidingTabLayout, an m_tabbar_content subtree and a CustomViewPager. bind looks up these
 * children in that order. The subtree is found as a plain View and wrapped in its own
 * MButtonsTabbarContentBinding, which is stored as a field in place of a single view. Any missing
 * child ends binding with a NullPointerException naming the first absent id.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;

import fi.selbenix.maggio.library.standalone.R;
import fi.selbenix.maggio.library.ui.CustomViewPager;
import fi.selbenix.maggio.library.ui.tabs.SlidingTabLayout;

import androidx.viewbinding.ViewBindings;

public final class MLibrarySwiperButtonsBinding {
    public final AppBarLayout appbar;
    public final SlidingTabLayout mSlidingTabs;
    /**
     * Nested binding for the m_tabbar_content subtree; the views inside it are reached through
     * this object's fields.
     */
    public final MButtonsTabbarContentBinding mTabbarContent;
    public final CustomViewPager mViewpager;
    private final CoordinatorLayout rootView;

    private MLibrarySwiperButtonsBinding(CoordinatorLayout coordinatorLayout, AppBarLayout appBarLayout, SlidingTabLayout slidingTabLayout, MButtonsTabbarContentBinding mButtonsTabbarContentBinding, CustomViewPager customViewPager) {
        this.rootView = coordinatorLayout;
        this.appbar = appBarLayout;
        this.mSlidingTabs = slidingTabLayout;
        this.mTabbarContent = mButtonsTabbarContentBinding;
        this.mViewpager = customViewPager;
    }

    public CoordinatorLayout getRoot() {
        return this.rootView;
    }

    public static MLibrarySwiperButtonsBinding inflate(LayoutInflater layoutInflater) {
        return inflate(layoutInflater, null, false);
    }

    public static MLibrarySwiperButtonsBinding inflate(LayoutInflater layoutInflater, ViewGroup viewGroup, boolean z) {
        // Inflated unattached so the return value is the layout root. The parent is used only for
        // layout params and, when z is true, receives the view, so it must then be non-null.
        View inflate = layoutInflater.inflate(R.layout.m_library_swiper_buttons, viewGroup, false);
        if (z) {
            viewGroup.addView(inflate);
        }
        return bind(inflate);
    }

    public static MLibrarySwiperButtonsBinding bind(View view) {
        // holds the id of the view currently being looked up, for the error message
        int id = R.id.appbar;
        AppBarLayout appBarLayout = (AppBarLayout) ViewBindings.findChildViewById(view, id);
        if (appBarLayout != null) {
            id = R.id.m_sliding_tabs;
            SlidingTabLayout slidingTabLayout = (SlidingTabLayout) ViewBindings.findChildViewById(view, id);
            if (slidingTabLayout != null) {
                id = R.id.m_tabbar_content;
                // Fetched as an untyped View because it is only handed to the nested binding's
                // bind below.
                View findChildViewById = ViewBindings.findChildViewById(view, id);
                if (findChildViewById != null) {
                    // The nested bind runs before the viewpager lookup, so any failure it raises
                    // surfaces ahead of the m_viewpager check, and it does not update id.
                    MButtonsTabbarContentBinding bind = MButtonsTabbarContentBinding.bind(findChildViewById);
                    id = R.id.m_viewpager;
                    CustomViewPager customViewPager = (CustomViewPager) ViewBindings.findChildViewById(view, id);
                    if (customViewPager != null) {
                        return new MLibrarySwiperButtonsBinding((CoordinatorLayout) view, appBarLayout, slidingTabLayout, bind, customViewPager);
                    }
                }
            }
        }
        // For example, a missing m_tabbar_content leaves id at that value, and the nested bind is
        // never called.
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));
    }
}
