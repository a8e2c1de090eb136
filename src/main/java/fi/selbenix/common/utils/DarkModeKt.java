/*
 * Reports whether the context's current configuration has night UI mode set, treating missing
 * resources or configuration as not dark.
 */
package fi.selbenix.common.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import kotlin.jvm.internal.Intrinsics;

public final class DarkModeKt {
public static final boolean isDarkModeEnabled(Context context) {
    Intrinsics.checkNotNullParameter(context, "context");

    Resources resources = context.getResources();
    Integer nightMode = null;
    Configuration configuration = resources != null ? resources.getConfiguration() : null;
    if (configuration != null) {
        // Masking keeps only the night bits of uiMode so other mode flags do not affect the
        // comparison.
        nightMode = configuration.uiMode & Configuration.UI_MODE_NIGHT_MASK;
    }

    return nightMode != null && nightMode == Configuration.UI_MODE_NIGHT_YES;
}
}
