/*
 * Turns ViewPager page-change callbacks into section-front analytics and screen-change
 * notifications. onPageScrollStateChanged records the non-idle scroll states, and onPageScrolled
 * infers the swipe direction from how the page offset moves. onPageSelected then reads both,
 * together with the tab configuration at the selected position, to classify the navigation as a
 * direct open, a tap or a swipe. The recorded states are shared between calls and are reset only
 * after a selection has been reported, so the classification depends on the pager delivering its
 * scroll callbacks before onPageSelected.
 */
package fi.selbenix.maggio.library.ui;

import androidx.viewpager.widget.ViewPager;

import fi.selbenix.maggio.library.analytics.PreviousScreenAnalyticsDataTracker;
import fi.selbenix.maggio.library.analytics.PreviousScreenAnalyticsDataTrackerHolder;
import fi.selbenix.maggio.library.event.Gesture;
import fi.selbenix.maggio.library.event.UIEventHelperKt;
import fi.selbenix.maggio.library.model.TabConfiguration;
import fi.selbenix.maggio.library.model.TabConfigurationProvider;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class LibraryViewPagerEventWriter implements ViewPager.OnPageChangeListener {
    /**
     * Non-idle scroll states seen since the last reported selection, in arrival order;
     * onPageSelected matches the exact size and contents of this list against known patterns.
     */
    private final List<Integer> stateChangeList = new ArrayList<>();
    /**
     * Last direction inferred by onPageScrolled; it is used only when a drag followed by settling
     * is detected, and it keeps its old value between gestures.
     */
    private Gesture swipeType = Gesture.NONE;
    /**
     * Offset from the previous onPageScrolled call, compared with the next one to tell the
     * direction.
     */
    private float previousOffset;
    private final ScreenTracker screenTracker;
    private final PreviousScreenAnalyticsDataTracker previousAnalyticsDataTracker;
    private final TabConfigurationProvider tabConfigurationProvider;

    public LibraryViewPagerEventWriter(TabConfigurationProvider tabConfigurationProvider) {
        Intrinsics.checkNotNullParameter(tabConfigurationProvider, "tabConfigurationProvider");
        this.tabConfigurationProvider = tabConfigurationProvider;
        // Both trackers come from process-wide holders at construction, so the writer reports to
        // whichever instances are registered at that moment; the analytics tracker may be null and
        // is checked before each use.
        this.screenTracker = ScreenTrackerHolder.INSTANCE.getScreenTracker();
        this.previousAnalyticsDataTracker = PreviousScreenAnalyticsDataTrackerHolder.INSTANCE.getTracker();
    }

    public void onPageScrollStateChanged(int state) {
        // Idle states are not recorded, only dragging and settling
        if (state != ViewPager.SCROLL_STATE_IDLE) {
            this.stateChangeList.add(Integer.valueOf(state));
        }
    }

    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // An offset of 0 means the pager rests exactly on a page and says nothing about direction,
        // so the previous swipe type is kept.
        if (positionOffset > 0.0f) {
            float previous = this.previousOffset;
            // A rising offset, such as 0.2 then 0.5, sets LEFT_SWIPE; an equal or falling one,
            // such as 0.5 then 0.3, sets RIGHT_SWIPE.
            if (previous < positionOffset) {
                this.swipeType = Gesture.LEFT_SWIPE;
            } else if (previous >= positionOffset) {
                this.swipeType = Gesture.RIGHT_SWIPE;
            }
        }
        // Stored even when it is 0, so the next movement is compared against the resting position.
        this.previousOffset = positionOffset;
    }

    public void onPageSelected(int position) {
        TabConfiguration[] currentTabConfigurations = this.tabConfigurationProvider.getCurrentTabConfigurations();
        if (currentTabConfigurations != null) {
            // A position past the end of the array, or a missing configuration array, is ignored
            // without reporting anything.
            if (position < currentTabConfigurations.length) {
                TabConfiguration tabConfiguration = currentTabConfigurations[position];
                String identifier = tabConfiguration.getIdentifier();
                Intrinsics.checkNotNullExpressionValue(identifier, "tabConfig.identifier");
                String name = tabConfiguration.name;
                // Tabs without a name are skipped entirely; in that case the recorded states are
                // not cleared and carry over into the next selection.
                if (name != null) {
                    String analyticsData = tabConfiguration.analyticsData;
                    // Screen listeners are notified before analytics, with a reason such as
                    // FrontSectionPageSelected@news@2 for identifier news at position 2.
                    this.screenTracker.currentScreenChanged("FrontSectionPageSelected@" + identifier + "@" + position);
                    PreviousScreenAnalyticsDataTracker previousScreenAnalyticsDataTracker = this.previousAnalyticsDataTracker;
                    if (previousScreenAnalyticsDataTracker != null) {
                        previousScreenAnalyticsDataTracker.userDidNavigateToScreenWithAnalyticsData(analyticsData);
                    }
                    PreviousScreenAnalyticsDataTracker previousScreenAnalyticsDataTracker2 = this.previousAnalyticsDataTracker;
                    if (previousScreenAnalyticsDataTracker2 != null) {
                        previousScreenAnalyticsDataTracker2.setCurrentSectionFrontAnalyticsData(analyticsData);
                    }
                    // No state changes: opened directly; settling only: tab tap; dragging then settling: swipe
                    if (this.stateChangeList.isEmpty()) {
                        UIEventHelperKt.onSectionFrontOpen(Gesture.NONE, identifier, name, analyticsData);
                    } else if (this.stateChangeList.size() == 1) {
                        if (this.stateChangeList.get(0).intValue() == ViewPager.SCROLL_STATE_SETTLING) {
                            UIEventHelperKt.onSectionFrontOpen(Gesture.TAP, identifier, name, analyticsData);
                        }
                    } else if (this.stateChangeList.size() == 2 && this.stateChangeList.get(0).intValue() == ViewPager.SCROLL_STATE_DRAGGING
                            && this.stateChangeList.get(1).intValue() == ViewPager.SCROLL_STATE_SETTLING) {
                        // Any other sequence, for example three states from an interrupted drag,
                        // also writes no open event.
                        UIEventHelperKt.onSectionFrontOpen(this.swipeType, identifier, name, analyticsData);
                    }
                    // Sent for every named, in-range tab regardless of how the gesture was
                    // classified; the state list is cleared afterwards so the next selection
                    // starts empty.
                    UIEventHelperKt.onDidNavigateToAppTab(identifier);
                    this.stateChangeList.clear();
                }
            }
        }
    }

}
