package fi.selbenix.maggio.library

import fi.selbenix.appnexus.AppnexusAdViewProvider
import fi.selbenix.booklibraryui.BookLibraryController
import fi.selbenix.chartbeat.ChartbeatEventLogger
import fi.selbenix.firebaseanalytics.FirebaseAnalyticsEventLogger
import fi.selbenix.googleads.GoogleAdViewProvider
import fi.selbenix.parsely.ParselyEventLogger
import fi.selbenix.smartads.SmartadsAdViewProvider
import fi.selbenix.sourcepoint.SourcepointCmp

/**
 * Utility to check whether optional dependencies are present in the app.
 * Each check is evaluated lazily, once.
 */
object Dependencies {

    /**
     * Only NoClassDefFoundError is caught; any other error from loading the class propagates to
     * the caller.
     */
    private fun classExists(function: () -> Class<*>): Boolean {
        return try {
            // Touching the class throws NoClassDefFoundError when the dependency is missing.
            function().classes
            true
        } catch (noClassDefFound: NoClassDefFoundError) {
            // The app hasn't been built with the dependency.
            false
        }
    }

    /**
     * Each flag is computed at most once per process, on first access, and cached thereafter.
     */
    val hasGoogleAds: Boolean by lazy { classExists { GoogleAdViewProvider::class.java } }

    val hasBooks: Boolean by lazy { classExists { BookLibraryController::class.java } }

    val hasAppnexus: Boolean by lazy { classExists { AppnexusAdViewProvider::class.java } }

    val hasSmartAds: Boolean by lazy { classExists { SmartadsAdViewProvider::class.java } }

    val hasSourcepoint: Boolean by lazy { classExists { SourcepointCmp::class.java } }

    val hasChartbeat: Boolean by lazy { classExists { ChartbeatEventLogger::class.java } }

    val hasParsely: Boolean by lazy { classExists { ParselyEventLogger::class.java } }

    val hasFirebaseAnalytics: Boolean by lazy { classExists { FirebaseAnalyticsEventLogger::class.java } }

}
