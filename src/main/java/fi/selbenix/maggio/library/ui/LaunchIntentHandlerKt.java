/*
 * Builds the intent that opens LibraryActivity from whatever started the launch screen.
 * Notification extras are copied across first, then a data URI is run through the universal link
 * parser script from the app config, whose result can add or replace those extras. KEY_SOURCE
 * keeps the last source written, so a handled universal link wins over notification extras.
 */
package fi.selbenix.maggio.library.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;

import fi.selbenix.common.Log;
import fi.selbenix.common.utils.RichieErrorReporting;
import fi.selbenix.maggio.library.io.model.AppConfig;
import fi.selbenix.maggio.library.news.NewsConfig;
import fi.selbenix.maggio.library.standalone.R;
import fi.selbenix.maggio.library.util.UniversalLinkParser;
import fi.selbenix.maggio.library.util.UniversalLinkParserResult;

import kotlin.jvm.internal.Intrinsics;
import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;

public final class LaunchIntentHandlerKt {
    /**
     * Extra keys this builder writes for the intent's origin, a target tab and parcelable section
     * URL data.
     */
    public static final String KEY_SOURCE = "intent-source";
    public static final String KEY_TAB_ID = "tab-id";
    public static final String SECTION_URL_DATA = "section-url-data";

    public static final Intent intentWithExtras(Context context, Intent intent, AppConfig appConfig, boolean fromExternalLogin) {
        Intent libraryIntent = new Intent(context, LibraryActivity.class);
        // A null intent, or one with none of the handled extras or data, yields a bare
        // LibraryActivity intent.
        if (intent != null) {
            String publisherItemId = intent.getStringExtra("publisher_item_id");
            // Each of the four notification extras is copied only when present, and each marks the
            // source as NOTIFICATION.
            if (publisherItemId != null) {
                libraryIntent.putExtra("publisher_item_id", publisherItemId);
                libraryIntent.putExtra(KEY_SOURCE, IntentSource.NOTIFICATION);
            }
            String externalBrowserUrl = intent.getStringExtra("external_browser_url");
            if (externalBrowserUrl != null) {
                libraryIntent.putExtra("external_browser_url", externalBrowserUrl);
                libraryIntent.putExtra(KEY_SOURCE, IntentSource.NOTIFICATION);
            }
            String issueGuid = intent.getStringExtra("issue-guid");
            if (issueGuid != null) {
                libraryIntent.putExtra("issue-guid", issueGuid);
                libraryIntent.putExtra(KEY_SOURCE, IntentSource.NOTIFICATION);
            }
            String issuePage = intent.getStringExtra("issue-page");
            if (issuePage != null) {
                libraryIntent.putExtra("issue-page", issuePage);
                libraryIntent.putExtra(KEY_SOURCE, IntentSource.NOTIFICATION);
            }
            final Uri data = intent.getData();
            if (data != null) {
                Log.debug("found universal link " + data);
                boolean linkHandled = false;
                // Without app config, a news config or its parser script, the link is left
                // unhandled.
                if (appConfig != null) {
                    NewsConfig newsConfig = appConfig.newsConfig;
                    String universalLinkParserJs = newsConfig == null ? null : newsConfig.getUniversalLinkParserJs();
                    if (universalLinkParserJs != null) {
                        // A new parser is built from the script on each call and invalidated after
                        // its single parse.
                        UniversalLinkParser universalLinkParser = new UniversalLinkParser(universalLinkParserJs);
                        String uri = data.toString();
                        UniversalLinkParserResult parse = universalLinkParser.parse(uri);
                        if (parse instanceof UniversalLinkParserResult.Article) {
                            UniversalLinkParserResult.Article article = (UniversalLinkParserResult.Article) parse;
                            Log.debug("Article ID found: " + article.getId());
                            // An article id overwrites any publisher_item_id copied from a
                            // notification extra above.
                            libraryIntent.putExtra("publisher_item_id", article.getId());
                            libraryIntent.putExtra(KEY_SOURCE, IntentSource.UNIVERSAL_LINK);
                            linkHandled = true;
                        } else if (parse instanceof UniversalLinkParserResult.SectionFront) {
                            libraryIntent.putExtra(KEY_TAB_ID, ((UniversalLinkParserResult.SectionFront) parse).getTabId());
                            libraryIntent.putExtra(KEY_SOURCE, IntentSource.UNIVERSAL_LINK);
                            linkHandled = true;
                        } else if (parse instanceof UniversalLinkParserResult.SectionFrontUrl) {
                            // The whole SectionFrontUrl result travels as a Parcelable extra.
                            libraryIntent.putExtra(SECTION_URL_DATA, (Parcelable) parse);
                            libraryIntent.putExtra(KEY_SOURCE, IntentSource.UNIVERSAL_LINK);
                            linkHandled = true;
                        } else if (!(parse instanceof UniversalLinkParserResult.Edition)) {
                            // A None result leaves the link unhandled
                        } else {
                            UniversalLinkParserResult.Edition edition = (UniversalLinkParserResult.Edition) parse;
                            libraryIntent.putExtra("issue-guid", edition.getId());
                            // The page goes in as text, like the notification extra; for example
                            // an edition with page 3 becomes issue-page "3".
                            libraryIntent.putExtra("issue-page", String.valueOf(edition.getPage()));
                            libraryIntent.putExtra(KEY_SOURCE, IntentSource.UNIVERSAL_LINK);
                            linkHandled = true;
                        }
                        universalLinkParser.invalidate();
                    }
                }
                // Any intent carrying data starts the library in a fresh task, handled or not.
                libraryIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                // Only unhandled links whose host equals the configured universal links host are
                // logged and reported; links to other hosts pass silently.
                if (!linkHandled && Intrinsics.areEqual(data.getHost(), context.getString(R.string.m_universal_links_host))) {
                    Log.warn(new Function0<String>() {
                        @Override // kotlin.jvm.functions.Function0
                        public final String invoke() {
                            return "Could not handle universal link URL: " + data;
                        }
                    });
                    // The report carries the full URL under the key URL.
                    RichieErrorReporting.INSTANCE.sendErrorReport("Could not handle universal link URL", "Context", MapsKt.mapOf(new Pair("URL", data.toString())));
                }
            }
        }
        // An external login also replaces the task, so the launch screen and any earlier screens
        // in it are cleared.
        if (fromExternalLogin) {
            libraryIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        return libraryIntent;
    }
}
