/*
 * Turns UI actions into analytics events and passes them to LibraryAnalytics. Each public method
 * builds an Event with a fixed name and its attributes. Article-related methods run the event
 * through NewsAnalyticsHelperKt to add article parameters and write the resulting Single instead
 * of the plain event. withAttribute's return value is what gets written or reassigned, so a chain
 * must keep the result.
 */
package fi.selbenix.maggio.library.event;

import android.content.SharedPreferences;

import com.fasterxml.jackson.databind.ObjectMapper;

import fi.selbenix.common.analytics.Event;
import fi.selbenix.maggio.library.news.NewsArticleFeedArticle;
import fi.selbenix.maggio.library.news.analytics.NewsAnalyticsHelperKt;
import fi.selbenix.rxjava.Single;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kotlin.jvm.internal.Intrinsics;

public final class UIEventHelperKt {
    /**
     * Event names and attribute keys; some names ("Section front: open", "URL", "First launch")
     * are written inline in the methods below instead.
     */
    private static final String ARTICLE_EXTERNAL_LINK_OPENED = "Article: external link opened";
    private static final String ATTRIBUTE_GESTURE = "Gesture";
    private static final String ATTRIBUTE_SECTION = "Section";
    private static final String ATTRIBUTE_SHARING_SERVICE = "SharingService";
    private static final String ATTRIBUTE_TAB_IDENTIFIER = "TabIdentifier";
    private static final String DID_NAVIGATE_TO_APP_TAB = "Did navigate to app tab";
    private static final String SECTION_MENU_OPEN = "Section menu: open";
    private static final String SETTINGS_EXTERNAL_LINK_TAPPED_EVENT = "Settings: external link tapped";
    private static final String SHARE_SHEET_OPEN_EVENT = "Share sheet: open";
    private static final String SHARE_SHEET_SHARE_ARTICLE_EVENT = "Share sheet: share article";

    /**
     * A null article writes the plain event at once; otherwise article parameters are added and
     * the Single is written.
     */
    public static final void onArticleShared(String sharingService, NewsArticleFeedArticle article) {
        Intrinsics.checkNotNullParameter(sharingService, "sharingService");
        Event withAttribute = Event.Companion.create(SHARE_SHEET_SHARE_ARTICLE_EVENT).withAttribute("SharingService", sharingService);
        if (article != null) {
            Single<Event> single = NewsAnalyticsHelperKt.libraryEventWithArticleParameters(withAttribute, article);
            LibraryAnalytics.INSTANCE.write(single);
        } else {
            LibraryAnalytics.INSTANCE.write(withAttribute);
        }
    }

    public static final void onDidNavigateToAppTab(String tabIdentifier) {
        Intrinsics.checkNotNullParameter(tabIdentifier, "tabIdentifier");
        LibraryAnalytics.INSTANCE.write(Event.Companion.create(DID_NAVIGATE_TO_APP_TAB).withAttribute(ATTRIBUTE_TAB_IDENTIFIER, tabIdentifier));
    }

    public static final void onLinkClickedFromArticle(String url, String publisherId, String articleSection) {
        Intrinsics.checkNotNullParameter(url, "url");
        Intrinsics.checkNotNullParameter(publisherId, "publisherId");
        // The publisher id and section, not an article object, supply the article parameters here;
        // articleSection may be null.
        Single<Event> libraryEventWithArticleParameters = NewsAnalyticsHelperKt.libraryEventWithArticleParameters(Event.Companion.create(ARTICLE_EXTERNAL_LINK_OPENED).withAttribute("URL", url), publisherId, articleSection);
        LibraryAnalytics.INSTANCE.write(libraryEventWithArticleParameters);
    }

    /**
     * Gesture, tab and section are added first, then any entries from openAnalyticsData.
     */
    public static final void onSectionFrontOpen(Gesture gesture, String tabIdentifier, String sectionName, String openAnalyticsData) {
        Map map;
        Intrinsics.checkNotNullParameter(gesture, "gesture");
        Intrinsics.checkNotNullParameter(tabIdentifier, "tabIdentifier");
        Intrinsics.checkNotNullParameter(sectionName, "sectionName");
        Event withAttribute = Event.Companion.create("Section front: open").withAttribute(ATTRIBUTE_GESTURE, gesture.getValue()).withAttribute(ATTRIBUTE_TAB_IDENTIFIER, tabIdentifier).withAttribute(ATTRIBUTE_SECTION, sectionName);
        // Copy every string-keyed entry of the section's analytics JSON into the event
        if (!(openAnalyticsData == null || (map = readMap(openAnalyticsData)) == null)) {
            for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
                Object key = entry.getKey();
                Object value = entry.getValue();
                if (key instanceof String) {
                    // For example, {"id":"x","rank":2} adds section.analytics_data.id = "x" and
                    // section.analytics_data.rank = 2; nested objects are added as their parsed
                    // values.
                    withAttribute = withAttribute.withAttribute("section.analytics_data." + ((String) key), value);
                }
            }
        }
        LibraryAnalytics.INSTANCE.write(withAttribute);
    }

    /**
     * Parses a JSON object into a HashMap with a new ObjectMapper each call. Malformed JSON is
     * rethrown as IllegalArgumentException, which onSectionFrontOpen does not catch, so no event
     * is written in that case.
     */
    private static Map readMap(String json) {
        try {
            return new ObjectMapper().readValue(json, HashMap.class);
        } catch (com.fasterxml.jackson.core.JsonProcessingException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static final void onSectionMenuOpen() {
        LibraryAnalytics.INSTANCE.write(Event.Companion.create(SECTION_MENU_OPEN));
    }

    public static final void onSettingsExternalLinkTapped(String url) {
        Intrinsics.checkNotNullParameter(url, "url");
        LibraryAnalytics.INSTANCE.write(Event.Companion.create(SETTINGS_EXTERNAL_LINK_TAPPED_EVENT).withAttribute("URL", url));
    }

    /**
     * Unlike onArticleShared, the article must be non-null here.
     */
    public static final void onShareSheetOpen(NewsArticleFeedArticle article) {
        Intrinsics.checkNotNullParameter(article, "article");
        Single<Event> libraryEventWithArticleParameters = NewsAnalyticsHelperKt.libraryEventWithArticleParameters(Event.Companion.create(SHARE_SHEET_OPEN_EVENT), article);
        LibraryAnalytics.INSTANCE.write(libraryEventWithArticleParameters);
    }

    /**
     * The presence of the "First launch" key, not its value, marks the launch as recorded. As long
     * as the key stays in this preferences file, the event is written only once. The event is
     * written before the flag is saved, and apply stores the flag asynchronously.
     */
    public static final void registerFirstLaunchIfNeeded(SharedPreferences sharedPreferences) {
        Intrinsics.checkNotNullParameter(sharedPreferences, "sharedPreferences");
        if (!sharedPreferences.contains("First launch")) {
            LibraryAnalytics.INSTANCE.write(Event.Companion.create("First launch"));
            SharedPreferences.Editor edit = sharedPreferences.edit();
            edit.putBoolean("First launch", true);
            edit.apply();
        }
    }
}
