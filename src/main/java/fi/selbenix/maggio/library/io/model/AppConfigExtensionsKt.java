/*
 * Decides the single-article reader from an AppConfig: only when a top bar config exists and the
 * news config's asjs is missing or empty, a missing newsConfig counting as missing asjs.
 */
package fi.selbenix.maggio.library.io.model;

import fi.selbenix.maggio.library.news.NewsConfig;

import kotlin.jvm.internal.Intrinsics;

public final class AppConfigExtensionsKt {
    public static final boolean getUseSingleArticleReader(AppConfig appConfig) {
        Intrinsics.checkNotNullParameter(appConfig, "<this>");
        if (appConfig.topBarConfig == null) {
            return false;
        }
        NewsConfig newsConfig = appConfig.newsConfig;
        CharSequence asjs = newsConfig != null ? newsConfig.getAsjs() : null;
        return asjs == null || asjs.length() == 0;
    }
}
