package fi.selbenix.maggio.library.model;

import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.news.NewsFeed;
import fi.selbenix.maggio.library.news.NewsFeedProvider;
import fi.selbenix.maggio.library.news.NewsFeedProviderFactory;
import fi.selbenix.maggio.library.news.NewsFeedProviderFactoryHolder;

import org.jetbrains.annotations.Nullable;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Builds the visible tab list from the user profile and hides news tabs whose feeds have no
 * content, rebuilding whenever the app config or a watched feed's content status changes.
 */
public final class TabConfigurationProvider implements UserProfile.AppConfigListener, NewsFeedProvider.NewsFeedUpdateListener {
    public interface UpdateListener {
        void onTabConfigurationUpdated(TabConfiguration[] tabConfigurations);
    }

    private TabConfiguration[] currentTabConfigurations;

    // Map of string URLs and boolean values. True if news feed at that URL contains at least one
    // article and false if feed is created but contains none.
    // Tab configurations are rebuilt only when this status changes for a feed.
    private final HashMap<String, Boolean> currentNewsContentStatus;

    private final UserProfile userProfile;
    private final WeakReference<UpdateListener> updateListener;
    private final List<String> tabs;

    /**
     * Registers itself with the profile and builds the first tab list right away, so the listener
     * may be called before this constructor returns.
     */
    public TabConfigurationProvider(UserProfile userProfile, WeakReference<UpdateListener> updateListener, List<String> tabs) {
        this.userProfile = userProfile;
        this.updateListener = updateListener;
        this.tabs = tabs;
        this.currentNewsContentStatus = new HashMap<>();
        userProfile.addAppConfigListener(this);
        updateFromUserProfile();
    }

    public @Nullable TabConfiguration[] getCurrentTabConfigurations() {
        return currentTabConfigurations;
    }

    public void setCurrentTabConfigurations(@Nullable TabConfiguration[] currentTabConfigurations) {
        this.currentTabConfigurations = currentTabConfigurations;
    }

    /**
     * For all tab configurations of type news, add a listener to its news feed so we can remove it
     * if it has no content.
     * @param tabConfigurations Configurations of all tabs.
     */
    private void listenToChangesInNewsContent(@Nullable TabConfiguration[] tabConfigurations) {
        if (tabConfigurations != null) {
            for (TabConfiguration tabConfiguration : tabConfigurations) {
                // Each feed URL is registered only once and stays in the map, so later rebuilds
                // never add a second listener to the same provider.
                if (tabConfiguration.isNewsTab() && !currentNewsContentStatus.containsKey(tabConfiguration.newsFeedConfig.getUrl())) {
                    // Seeded as true so the first update reporting an empty feed counts as a
                    // change and triggers a rebuild.
                    currentNewsContentStatus.put(tabConfiguration.newsFeedConfig.getUrl(), true);
                    NewsFeedProviderFactory newsFeedProviderFactory = NewsFeedProviderFactoryHolder.INSTANCE.getFactory();

                    if (newsFeedProviderFactory != null) {
                        NewsFeedProvider newsFeedProvider = newsFeedProviderFactory.getNewsFeedProvider(tabConfiguration.newsFeedConfig);
                        if (newsFeedProvider != null) {
                            newsFeedProvider.addListener(this);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns tabs in the order of the tabs list, not the profile order; unknown identifiers with
     * no profile tab are dropped, and a null tabs list keeps the profile tabs as they are.
     */
    private @Nullable TabConfiguration[] addSpecialTabs(@Nullable TabConfiguration[] tabConfigurations) {
        if (tabConfigurations == null) {
            return null;
        }

        // In order to add special tabs at correct position, we need to have easier access to all already added tabs.
        Map<String, TabConfiguration> mapped = new LinkedHashMap<>();
        for (TabConfiguration configuration : tabConfigurations) {
            mapped.put(configuration.getIdentifier(), configuration);
        }

        return tabs != null
                ? tabs.stream()
                        .map(identifier -> {
                            TabConfiguration result = mapped.get(identifier);
                            if (result == null) {
                                result = new TabConfiguration();
                                // Only these three identifiers get a synthesized entry when the
                                // profile has none; the title is left null.
                                switch (identifier) {
                                    case "_downloads_":
                                        result.setIdentifier("_downloads_");
                                        result.title = null;
                                        break;
                                    case "_bookmarks_":
                                        result.setIdentifier("_bookmarks_");
                                        result.title = null;
                                        break;
                                    case "_settings_":
                                        result.setIdentifier("_settings_");
                                        result.title = null;
                                        break;
                                    default:
                                        result = null;
                                }
                            }
                            return result;
                        })
                        .filter(it -> it != null)
                        .toArray(TabConfiguration[]::new)
                : tabConfigurations;
    }

    @Override
    public void onAppConfigUpdated() {
        updateFromUserProfile();
    }

    /**
     * Order matters: filter by tabs, then add special tabs, then register feed listeners, then
     * drop empty news tabs, so listeners cover every news tab that could appear.
     */
    private void updateFromUserProfile() {
        // Get user profile tabs, filtered with tab groups.
        TabConfiguration[] configuredTabs = userProfile.getTabConfigurationsFilteredWithTabGroups();

        // Remove tabs which are not listed in tabs.
        if (tabs != null) {
            // The profile is queried a second time here and the earlier result is discarded, so a
            // null profile result stays null.
            TabConfiguration[] userProfileTabConfiguration = userProfile.getTabConfigurationsFilteredWithTabGroups();
            configuredTabs = userProfileTabConfiguration != null
                    ? Arrays.stream(userProfileTabConfiguration)
                            .filter(it -> tabs.contains(it.getIdentifier()))
                            .toArray(TabConfiguration[]::new)
                    : null;
        }


        configuredTabs = addSpecialTabs(configuredTabs);

        listenToChangesInNewsContent(configuredTabs);

        ArrayList<TabConfiguration> currentTabConfigurationsList = new ArrayList<>();
        if (configuredTabs != null) {
            for (TabConfiguration tabConfiguration : configuredTabs) {
                // A news tab is dropped if no factory or provider exists for its feed.
                if (tabConfiguration.isNewsTab()) {
                    // Check is the news tab currently contains any news.
                    NewsFeedProviderFactory newsFeedProviderFactory = NewsFeedProviderFactoryHolder.INSTANCE.getFactory();
                    if (newsFeedProviderFactory != null) {
                        NewsFeedProvider newsFeedProvider = newsFeedProviderFactory.getNewsFeedProvider(tabConfiguration.newsFeedConfig);
                        if (newsFeedProvider != null) {
                            NewsFeed feed = newsFeedProvider.getLastSuccessfulUpdate();
                            // A feed never fetched yet counts as showing the tab, so tabs do not
                            // vanish before their first load.
                            boolean containsNoNews = feed == null;
                            boolean containsVisibleNews = feed != null && feed.getVisibleItems() != null && feed.getVisibleItems().length > 0;
                            boolean containsInlineNews = feed != null && feed.getAsset() != null;

                            if (containsNoNews || containsVisibleNews || containsInlineNews) {
                                currentTabConfigurationsList.add(tabConfiguration);
                            }
                        }
                    }
                } else {
                    currentTabConfigurationsList.add(tabConfiguration);
                }
            }
        }
        // Always an empty array rather than null when nothing is configured, unlike the
        // intermediate results.
        TabConfiguration[] currentTabConfigurations = currentTabConfigurationsList.toArray(new TabConfiguration[] {});
        setCurrentTabConfigurations(currentTabConfigurations);

        // The listener is held weakly; if it has been collected the update is silently skipped.
        UpdateListener updateListener = this.updateListener.get();
        if (updateListener != null) {
            updateListener.onTabConfigurationUpdated(currentTabConfigurations);
        }
    }

    // Whenever current tab list contains news tabs, those tab's news items are checked whenever they update.
    // If none of them contain any news items, it's entry in currentTabConfigurations list is removed.

    @Override
    public void onNewsFeedUpdated(String newsFeedUrl, @Nullable NewsFeed newsFeed) {
        Boolean containsNewsInMap = currentNewsContentStatus.get(newsFeedUrl);
        // A null feed or null article array counts as having no news.
        boolean containsNewsNow = newsFeed != null && newsFeed.getArticles() != null ? newsFeed.getArticles().length != 0 : false;

        // Rebuilds only on a change of status, so repeated updates with the same emptiness cost
        // nothing.
        if (!Objects.equals(containsNewsInMap, containsNewsNow)) {
            currentNewsContentStatus.put(newsFeedUrl, containsNewsNow);
            updateFromUserProfile();
        }
    }
}
