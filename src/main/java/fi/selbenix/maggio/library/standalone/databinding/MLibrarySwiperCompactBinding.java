/*
 * Binds the compact library swiper layout, whose root is a MenuTabNavigator. bind looks up the app
 * bar, the tab title image and text, a toolbar, the m_tabs_toc button and list, and a
 * CustomViewPager in that order. It then calls the private constructor, passing the single cast
 * root for both rootView and mTabsMenuDrawer. A missing child throws a NullPointerException naming
 * the first absent id, and both inflate overloads end in bind.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;

import fi.selbenix.maggio.library.standalone.R;
import fi.selbenix.maggio.library.ui.CustomViewPager;
import fi.selbenix.maggio.library.ui.tabs.MenuTabNavigator;

import androidx.viewbinding.ViewBindings;

public final class MLibrarySwiperCompactBinding {
    public final AppBarLayout appbar;
    public final ImageView mTabTitleImageView;
    public final TextView mTabTitleView;
    /**
     * Holds the same object as rootView, so changes made through either field act on one view.
     */
    public final MenuTabNavigator mTabsMenuDrawer;
    public final Toolbar mTabsMenuToolbar;
    public final ImageButton mTabsTocButton;
    public final RecyclerView mTabsTocListView;
    public final CustomViewPager mViewpager;
    /**
     * Root of type MenuTabNavigator; getRoot returns it, and bind requires the inflated root to be
     * of that type.
     */
    private final MenuTabNavigator rootView;

    /**
     * Takes the navigator twice, in the first and fifth positions, and bind passes the same
     * reference to both.
     */
    private MLibrarySwiperCompactBinding(MenuTabNavigator menuTabNavigator, AppBarLayout appBarLayout, ImageView imageView, TextView textView, MenuTabNavigator menuTabNavigator2, Toolbar toolbar, ImageButton imageButton, RecyclerView recyclerView, CustomViewPager customViewPager) {
        this.rootView = menuTabNavigator;
        this.appbar = appBarLayout;
        this.mTabTitleImageView = imageView;
        this.mTabTitleView = textView;
        this.mTabsMenuDrawer = menuTabNavigator2;
        this.mTabsMenuToolbar = toolbar;
        this.mTabsTocButton = imageButton;
        this.mTabsTocListView = recyclerView;
        this.mViewpager = customViewPager;
    }

    public MenuTabNavigator getRoot() {
        return this.rootView;
    }

    public static MLibrarySwiperCompactBinding inflate(LayoutInflater layoutInflater) {
        return inflate(layoutInflater, null, false);
    }

    public static MLibrarySwiperCompactBinding inflate(LayoutInflater layoutInflater, ViewGroup viewGroup, boolean z) {
        // Unattached inflation keeps the return value as the layout root. When z is true the view
        // is added to the parent, which must then be non-null.
        View inflate = layoutInflater.inflate(R.layout.m_library_swiper_compact, viewGroup, false);
        if (z) {
            viewGroup.addView(inflate);
        }
        return bind(inflate);
    }

    public static MLibrarySwiperCompactBinding bind(View view) {
        // holds the id of the view currently being looked up, for the error message
        int id = R.id.appbar;
        // Lookups are nested in the order of the constructor's parameters, so a later child is
        // searched only when all earlier ones were found.
        AppBarLayout appBarLayout = (AppBarLayout) ViewBindings.findChildViewById(view, id);
        if (appBarLayout != null) {
            id = R.id.m_tab_title_image_view;
            ImageView imageView = (ImageView) ViewBindings.findChildViewById(view, id);
            if (imageView != null) {
                id = R.id.m_tab_title_view;
                TextView textView = (TextView) ViewBindings.findChildViewById(view, id);
                if (textView != null) {
                    // the root view doubles as the menu drawer
                    MenuTabNavigator menuTabNavigator = (MenuTabNavigator) view;
                    // The root cast just above runs after the first three lookups. So a root of
                    // another type throws ClassCastException before the toolbar, button, list and
                    // pager are looked up.
                    id = R.id.m_tabs_menu_toolbar;
                    Toolbar toolbar = (Toolbar) ViewBindings.findChildViewById(view, id);
                    if (toolbar != null) {
                        id = R.id.m_tabs_toc_button;
                        ImageButton imageButton = (ImageButton) ViewBindings.findChildViewById(view, id);
                        if (imageButton != null) {
                            id = R.id.m_tabs_toc_list_view;
                            RecyclerView recyclerView = (RecyclerView) ViewBindings.findChildViewById(view, id);
                            if (recyclerView != null) {
                                id = R.id.m_viewpager;
                                CustomViewPager customViewPager = (CustomViewPager) ViewBindings.findChildViewById(view, id);
                                if (customViewPager != null) {
                                    return new MLibrarySwiperCompactBinding(menuTabNavigator, appBarLayout, imageView, textView, menuTabNavigator, toolbar, imageButton, recyclerView, customViewPager);
                                }
                            }
                        }
                    }
                }
            }
        }
        // For example, with m_tabs_toc_button absent, the first three children and the toolbar are
        // found, id holds m_tabs_toc_button, and the message shows its resource name.
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));
    }
}
