/*
 * Binds the library swiper layout, whose root is a CoordinatorLayout holding an AppBarLayout, an
 * ImageView, a SlidingTabLayout and a CustomViewPager. inflate builds the view tree and passes its
 * root to bind. bind resolves the four children in that order and stops at the first missing one
 * with a NullPointerException naming its id. Otherwise it calls the private constructor, so every
 * instance has all references set.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;

import fi.selbenix.maggio.library.standalone.R;
import fi.selbenix.maggio.library.ui.CustomViewPager;
import fi.selbenix.maggio.library.ui.tabs.SlidingTabLayout;

import androidx.viewbinding.ViewBindings;

public final class MLibrarySwiperBinding {
    public final AppBarLayout appbar;
    public final ImageView mAppLogo;
    public final SlidingTabLayout mSlidingTabs;
    public final CustomViewPager mViewpager;
    /**
     * Typed as CoordinatorLayout; bind's final cast requires the layout's root to be of that type.
     */
    private final CoordinatorLayout rootView;

    private MLibrarySwiperBinding(CoordinatorLayout coordinatorLayout, AppBarLayout appBarLayout, ImageView imageView, SlidingTabLayout slidingTabLayout, CustomViewPager customViewPager) {
        this.rootView = coordinatorLayout;
        this.appbar = appBarLayout;
        this.mAppLogo = imageView;
        this.mSlidingTabs = slidingTabLayout;
        this.mViewpager = customViewPager;
    }

    public CoordinatorLayout getRoot() {
        return this.rootView;
    }

    public static MLibrarySwiperBinding inflate(LayoutInflater layoutInflater) {
        return inflate(layoutInflater, null, false);
    }

    public static MLibrarySwiperBinding inflate(LayoutInflater layoutInflater, ViewGroup viewGroup, boolean z) {
        // Inflated without attaching so that the method returns the layout root. The optional
        // parent contributes layout params and receives the view only when z is true, in which
        // case it must not be null.
        View inflate = layoutInflater.inflate(R.layout.m_library_swiper, viewGroup, false);
        if (z) {
            viewGroup.addView(inflate);
        }
        return bind(inflate);
    }

    public static MLibrarySwiperBinding bind(View view) {
        // holds the id of the view currently being looked up, for the error message
        int id = R.id.appbar;
        // The four children are looked up in nested order, and a later one is searched only after
        // every earlier one is found.
        AppBarLayout appBarLayout = (AppBarLayout) ViewBindings.findChildViewById(view, id);
        if (appBarLayout != null) {
            id = R.id.m_app_logo;
            ImageView imageView = (ImageView) ViewBindings.findChildViewById(view, id);
            if (imageView != null) {
                id = R.id.m_sliding_tabs;
                SlidingTabLayout slidingTabLayout = (SlidingTabLayout) ViewBindings.findChildViewById(view, id);
                if (slidingTabLayout != null) {
                    id = R.id.m_viewpager;
                    CustomViewPager customViewPager = (CustomViewPager) ViewBindings.findChildViewById(view, id);
                    if (customViewPager != null) {
                        return new MLibrarySwiperBinding((CoordinatorLayout) view, appBarLayout, imageView, slidingTabLayout, customViewPager);
                    }
                }
            }
        }
        // For example, when m_sliding_tabs is missing, the app bar and logo were found, id holds
        // m_sliding_tabs, and getResourceName renders it for the message.
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));
    }
}
