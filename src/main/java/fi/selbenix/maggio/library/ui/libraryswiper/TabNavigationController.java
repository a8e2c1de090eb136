/*
 * Wires the library's tab bar to a ViewPager through whichever navigator exists, preferring the
 * SlidingTabLayout and otherwise using the MenuTabNavigator. The constructor places the app logo
 * at once, through TopBarConfiguratorKt for the sliding bar or directly on the menu navigator.
 * setup builds a theme from UiConfiguration and hands the theme, titles, pager, page listener and
 * a tap-to-scroll-to-top callback to that navigator. setViewPager later rebinds only the pager.
 * When both navigators are null, every navigator call is skipped.
 */
package fi.selbenix.maggio.library.ui.libraryswiper;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import fi.selbenix.maggio.library.ui.TopBarConfiguratorKt;
import fi.selbenix.maggio.library.ui.config.AppLogoPosition;
import fi.selbenix.maggio.library.ui.config.ColorConfiguration;
import fi.selbenix.maggio.library.ui.config.NavigationMode;
import fi.selbenix.maggio.library.ui.config.UiConfiguration;
import fi.selbenix.maggio.library.ui.tabs.MenuTabNavigator;
import fi.selbenix.maggio.library.ui.tabs.SlidingTabLayout;
import fi.selbenix.maggio.library.ui.tabs.TabNavigator;
import fi.selbenix.maggio.library.ui.tabs.TabNavigatorTheme;
import fi.selbenix.maggio.library.ui.tabs.TabTitleProvider;
import fi.selbenix.maggio.library.ui.view.LibraryPageScroller;
import fi.selbenix.maggio.library.ui.view.TapToScrollToTopListener;

import kotlin.jvm.internal.Intrinsics;

public final class TabNavigationController {
    private final Context context;
    private final MenuTabNavigator menuTabNavigator;
    /**
     * When non-null, it takes priority over menuTabNavigator in every method here.
     */
    private final SlidingTabLayout slidingTabLayout;

    private final AppLogoPosition appLogoPosition;
    private final ImageView appLogoView;
    private final AppLogoProvider appLogoProvider;
    private final NavigationMode navigationMode;
    private final LibraryPageScroller libraryPageScroller;

    public TabNavigationController(Context context, SlidingTabLayout slidingTabLayout, MenuTabNavigator menuTabNavigator, ImageView appLogoView, LibraryPageScroller libraryPageScroller, AppLogoPosition appLogoPosition, AppLogoProvider appLogoProvider, NavigationMode navigationMode) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(appLogoPosition, "appLogoPosition");
        Intrinsics.checkNotNullParameter(appLogoProvider, "appLogoProvider");

        this.context = context;
        this.slidingTabLayout = slidingTabLayout;
        this.menuTabNavigator = menuTabNavigator;
        this.appLogoView = appLogoView;
        this.libraryPageScroller = libraryPageScroller;
        this.appLogoPosition = appLogoPosition;
        this.appLogoProvider = appLogoProvider;
        this.navigationMode = navigationMode;
        // Called from the constructor, so every field it reads must be assigned above this line.
        configureUI();
    }

    private final void configureUI() {
        if (this.slidingTabLayout != null) {
            // With a sliding bar, logo placement is delegated together with the navigation mode,
            // logo position and page scroller.
            TopBarConfiguratorKt.adjustAppLogo(this.context, this.appLogoView, this.appLogoProvider, this.navigationMode, this.appLogoPosition, this.libraryPageScroller);
        } else {
            Drawable appLogoDrawableForMenuTabNavigator = this.appLogoProvider.getAppLogoDrawableForMenuTabNavigator();
            if (appLogoDrawableForMenuTabNavigator != null && this.menuTabNavigator != null) {
                // The second argument is true when the menu logo equals the general app logo
                // according to equals().
                this.menuTabNavigator.setAppLogo(appLogoDrawableForMenuTabNavigator, Intrinsics.areEqual(appLogoDrawableForMenuTabNavigator, this.appLogoProvider.getAppLogoDrawable()));
            }
        }
    }

    /**
     * The flag only matters outside button mode, where it removes the bottom padding.
     */
    private final TabNavigatorTheme getNavigatorTheme(UiConfiguration uiConfiguration, boolean z) {
        ColorConfiguration colorsConfiguration = uiConfiguration.getColorsConfiguration();
        Intrinsics.checkNotNullExpressionValue(colorsConfiguration, "uiConfig.colorsConfiguration");
        // Button mode puts fixed 14 values in the last two (padding) arguments and ignores both
        // the configured paddings and the flag.
        if (this.navigationMode == NavigationMode.WITH_BUTTONS) {
            return new TabNavigatorTheme(colorsConfiguration.getColorTabBarBackground().colorForCurrentTheme(this.context), colorsConfiguration.getColorTabBarIndicator().colorForCurrentTheme(this.context), uiConfiguration.getTabBarSelectedIndicatorHeight(), uiConfiguration.getColorsConfiguration().getSelectionViewBackgroundColor().colorForCurrentTheme(this.context), uiConfiguration.getAppUiConfiguration().getTabBarSelectedItemTitleStyle(), uiConfiguration.getAppUiConfiguration().getTabBarUnselectedItemTitleStyle(), 14, 14);
        }
        // Top and bottom padding come from the app UI configuration, with the bottom forced to 0
        // when the flag is true.
        return new TabNavigatorTheme(colorsConfiguration.getColorTabBarBackground().colorForCurrentTheme(this.context), colorsConfiguration.getColorTabBarIndicator().colorForCurrentTheme(this.context), uiConfiguration.getTabBarSelectedIndicatorHeight(), uiConfiguration.getColorsConfiguration().getSelectionViewBackgroundColor().colorForCurrentTheme(this.context), uiConfiguration.getAppUiConfiguration().getTabBarSelectedItemTitleStyle(), uiConfiguration.getAppUiConfiguration().getTabBarUnselectedItemTitleStyle(), uiConfiguration.getAppUiConfiguration().getTabBarViewTopPaddingDP(), z ? 0 : uiConfiguration.getAppUiConfiguration().getTabBarViewBottomPaddingDP());
    }

    private final TabNavigator getNavigator() {
        TabNavigator tabNavigator = this.slidingTabLayout;
        // SlidingTabLayout acts as the TabNavigator when present; the result is null only when
        // both views are null.
        return tabNavigator == null ? this.menuTabNavigator : tabNavigator;
    }

    /**
     * Only the sliding bar is affected; with the menu navigator, this call does nothing.
     */
    public final void setTabBarVisible(boolean z) {
        View view = this.slidingTabLayout;
        if (view != null) {
            // A hidden bar takes no layout space. The menu navigator is never hidden by this call.
            view.setVisibility(z ? View.VISIBLE : View.GONE);
        }
    }

    public final void setup(TabTitleProvider tabTitleProvider, ViewPager viewPager, ViewPager.OnPageChangeListener onPageChangeListener, UiConfiguration uiConfiguration, boolean z) {
        Intrinsics.checkNotNullParameter(tabTitleProvider, "titleProvider");
        Intrinsics.checkNotNullParameter(viewPager, "viewPager");
        Intrinsics.checkNotNullParameter(onPageChangeListener, "onPageChangeListener");
        Intrinsics.checkNotNullParameter(uiConfiguration, "uiConfig");
        // The fields are final, so every getNavigator call below returns the same navigator and
        // the calls reach it in this order.
        TabNavigatorTheme navigatorTheme = getNavigatorTheme(uiConfiguration, z);
        TabNavigator navigator6 = getNavigator();
        if (navigator6 != null) {
            navigator6.setTheme(navigatorTheme);
        }
        TabNavigator navigator7 = getNavigator();
        if (navigator7 != null) {
            navigator7.setTabTitleProvider(tabTitleProvider);
        }
        TabNavigator navigator8 = getNavigator();
        if (navigator8 != null) {
            navigator8.setViewPager(viewPager);
        }
        TabNavigator navigator9 = getNavigator();
        if (navigator9 != null) {
            navigator9.setOnPageChangeListener(onPageChangeListener);
        }
        TabNavigator navigator10 = getNavigator();
        if (navigator10 != null) {
            // The callback scrolls the current page to the top through libraryPageScroller and
            // does nothing when there is no scroller.
            navigator10.setTapToScrollToTopListener(new TapToScrollToTopListener() {
                @Override
                public void onTapToScrollToTop() {
                    LibraryPageScroller libraryPageScroller = TabNavigationController.this.libraryPageScroller;
                    if (libraryPageScroller != null) {
                        libraryPageScroller.scrollCurrentPageToTop();
                    }
                }
            });
        }
    }

    /**
     * Only the pager binding changes; the theme, titles and listeners from setup stay in place.
     */
    public final void setViewPager(ViewPager viewPager) {
        Intrinsics.checkNotNullParameter(viewPager, "viewPager");
        TabNavigator navigator = getNavigator();
        if (navigator != null) {
            navigator.setViewPager(viewPager);
        }
    }
}
