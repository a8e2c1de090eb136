/*
 * Wraps a Context so that strings and resources resolve in a chosen locale. The constructor builds
 * a derived context from a Configuration that carries only that locale, and getString and
 * getResources read through it. With a null locale the given context is kept unchanged and
 * getLocale reports Locale.ROOT, even though lookups then follow that context's own locale.
 */
package fi.selbenix.editions.internal.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import fi.selbenix.common.Log;

import java.util.Arrays;
import java.util.Locale;

import kotlin.jvm.internal.Intrinsics;

@SuppressLint("AppBundleLocaleChanges")
public final class LocaleContext {
    private final Context context;
    private final Locale locale;

    public LocaleContext(Context context, Locale locale) {
        Intrinsics.checkNotNullParameter(context, "context");
        if (locale != null) {
            Configuration configuration = new Configuration();
            configuration.setLocale(locale);
            // createConfigurationContext returns a new Context and leaves the passed one
            // unmodified, so other users of it keep their locale.
            Context createConfigurationContext = context.createConfigurationContext(configuration);
            Intrinsics.checkNotNullExpressionValue(createConfigurationContext,
                    "context.createConfigurationContext(configuration)");
            this.context = createConfigurationContext;
            this.locale = locale;
            return;
        }
        Log.debug("Operating system too old or no locale given, using Context that was used for configuration.");
        this.context = context;
        // ROOT serves as the placeholder locale, so getLocale never returns null.
        Locale rootLocale = Locale.ROOT;
        Intrinsics.checkNotNullExpressionValue(rootLocale, "ROOT");
        this.locale = rootLocale;
    }

    public final String getString(int resourceId) {
        String string = this.context.getString(resourceId);
        Intrinsics.checkNotNullExpressionValue(string, "this.context.getString(resourceId)");
        return string;
    }

    public final String getString(int resourceId, Object... formatArgs) {
        Intrinsics.checkNotNullParameter(formatArgs, "formatArgs");
        // The varargs array is copied and spread into Context.getString, which formats the
        // resource with these arguments under the wrapped context's locale.
        String string = this.context.getString(resourceId, Arrays.copyOf(formatArgs, formatArgs.length));
        Intrinsics.checkNotNullExpressionValue(string, "this.context.getString(resourceId, *formatArgs)");
        return string;
    }

    public final Locale getLocale() {
        return this.locale;
    }

    public final Resources getResources() {
        Resources resources = this.context.getResources();
        Intrinsics.checkNotNullExpressionValue(resources, "this.context.resources");
        return resources;
    }
}
