/*
 * Pulls a parcelled section-front link out of notification intent extras and hands it to the
 * injected callback. The check only tests that the "section-url-data" key exists. It can therefore
 * report true for a value of another type, and opening then does nothing.
 */
package fi.selbenix.maggio.library.notifications;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;

import fi.selbenix.maggio.library.util.UniversalLinkParserResult;

import kotlin.jvm.internal.Intrinsics;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Utility class for checking and opening the sections from given section urls from the notifications.
 */
public final class IntentSectionUrlOpener {

    private final Function1<UniversalLinkParserResult.SectionFrontUrl, Unit> callback;

    public IntentSectionUrlOpener(final Function1<UniversalLinkParserResult.SectionFrontUrl, Unit> callback) {
        Intrinsics.checkNotNullParameter(callback, "callback");
        this.callback = callback;
    }

    public final boolean checkSectionUrlFromIntent(final Intent intent) {
        Intrinsics.checkNotNullParameter(intent, "intent");
        Bundle extras = intent.getExtras();

        return (extras != null && extras.containsKey("section-url-data") ? true : false);
    }


    public final void openSectionUrlFromIntent(final Intent intent) {
        Intrinsics.checkNotNullParameter(intent, "intent");
        Bundle extras = intent.getExtras();
        if (extras == null) {
            return;
        }

        UniversalLinkParserResult.SectionFrontUrl sectionFrontUrl;
        // in api levels 33+ getParcelable was deprecated
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The typed overload returns null when no value of the requested class is stored,
            // which matches the instanceof test used on older levels.
            sectionFrontUrl = extras.getParcelable(
                    "section-url-data", UniversalLinkParserResult.SectionFrontUrl.class);
        } else {
            Parcelable parcelable = extras.getParcelable("section-url-data");
            sectionFrontUrl = parcelable instanceof UniversalLinkParserResult.SectionFrontUrl
                    ? (UniversalLinkParserResult.SectionFrontUrl) parcelable : null;
        }

        // A missing key and a value of the wrong type both end here, without calling the callback.
        if (sectionFrontUrl == null) {
            return;
        }

        callback.invoke(sectionFrontUrl);
    }
}
