package fi.selbenix.editions.internal.util;

import android.content.Context;

import java.util.Locale;

/**
 * Holds the process-wide LocaleContext that resolves the app's strings in its preferred locale.
 * configure must run (at app setup) before getLocaleContext is read.
 */
public final class LocaleContextHolder {

    public static final LocaleContextHolder INSTANCE = new LocaleContextHolder();

    /**
     * Static, so configure replaces the context for every caller; the last call wins.
     */
    public static LocaleContext localeContext;

    private LocaleContextHolder() {
    }

    /**
     * A null locale keeps the context's own configuration.
     */
    public static void configure(Context context, Locale locale) {
        localeContext = new LocaleContext(context, locale);
    }

    public LocaleContext getLocaleContext() {
        // Read once into a local so the null check and the return see the same value.
        LocaleContext localeContext = LocaleContextHolder.localeContext;
        if (localeContext == null) {
            throw new IllegalStateException("LocaleContextHolder has not been configured");
        }
        return localeContext;
    }
}
