/*
 * Builds the list of analytics loggers the library sends events to. createLoggers first reads
 * optional global attributes JSON from the legacy preferences. It then creates the HTTP logger and
 * hands it to the caller's callback and to the shared analytics context provider. Next it appends
 * loggers whose class names are listed in two string-array resources, and finally loggers for
 * services named in the HTTP configuration's external map. The list order is HTTP, default,
 * additional, then external. A failure to build one resource or external logger is logged and that
 * logger is left out, without stopping the others.
 */
package fi.selbenix.maggio.library.event;

import android.content.Context;

import fi.selbenix.chartbeat.ChartbeatEventLogger;
import fi.selbenix.common.Log;
import fi.selbenix.common.analytics.LibraryEventLogger;
import fi.selbenix.common.analytics.http.HttpAnalyticsConfiguration;
import fi.selbenix.common.analytics.http.HttpEventLogger;
import fi.selbenix.common.interfaces.IUrlDownloadQueue;
import fi.selbenix.common.playservices.AppSetInfo;
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface;
import fi.selbenix.common.utils.AndroidVersionUtils;
import fi.selbenix.firebaseanalytics.FirebaseAnalyticsEventLogger;
import fi.selbenix.maggio.library.Dependencies;
import fi.selbenix.maggio.library.Provider;
import fi.selbenix.maggio.library.standalone.R;
import fi.selbenix.parsely.ParselyEventLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import org.json.JSONObject;

public final class LibraryEventLoggersCreator {
    /**
     * Class names come from the additional-loggers array; it is called after the defaults, so
     * these loggers follow them in the list.
     */
    private static final void addAdditionalLoggers(Context context, List<LibraryEventLogger> list, JSONObject globalAttributes) {
        addLoggers(context, list, R.array.m_config_additional_event_loggers, globalAttributes);
    }

    /**
     * Class names come from the default-loggers array; these loggers sit right after the HTTP
     * logger.
     */
    private static final void addDefaultLoggers(Context context, List<LibraryEventLogger> list, JSONObject globalAttributes) {
        addLoggers(context, list, R.array.m_config_default_event_loggers, globalAttributes);
    }

    /**
     * For each key of the external map, builds the matching logger only when Dependencies reports
     * its library present; a null configuration or null map adds nothing. Only "chartbeat",
     * "firebase" and "parsely" are handled, and any other key is ignored. The map values are not
     * read here, because each create call receives the whole configuration.
     */
    private static final void addExternalLoggers(Context context, List<LibraryEventLogger> list, JSONObject globalAttributes, HttpAnalyticsConfiguration httpAnalyticsConfiguration, Function0<? extends PrivacyPolicyConsentInterface> privacyPolicyConsentProvider) {
        Map<String, Map<String, Object>> external;
        if (httpAnalyticsConfiguration != null && (external = httpAnalyticsConfiguration.getExternal()) != null) {
            // Each key names an external analytics service; unknown services are skipped
            for (String service : external.keySet()) {
                // The hash test only narrows the key; the equals call confirms the exact name, so
                // a different string with a colliding hash is still skipped.
                int hashCode = service.hashCode();
                if (hashCode != -792967296) {
                    if (hashCode != -563351033) {
                        if (hashCode == 1581698196 && service.equals("chartbeat")) {
                            try {
                                if (Dependencies.INSTANCE.getHasChartbeat()) {
                                    // A null result is logged and not added; onCreate and the
                                    // global attributes are applied only to a real instance.
                                    ChartbeatEventLogger logger = ChartbeatEventLogger.Companion.create(context, httpAnalyticsConfiguration);
                                    if (logger != null) {
                                        logger.onCreate(context);
                                        logger.setGlobalAttributes(globalAttributes);
                                        list.add(logger);
                                    } else {
                                        Log.error("ChartbeatEventLogger.create couldn't create an instance");
                                    }
                                }
                            } catch (Exception e) {
                                Log.error("Unable to create ChartbeatEventLogger: " + e.getLocalizedMessage());
                            }
                        }
                    } else if (service.equals("firebase")) {
                        try {
                            if (Dependencies.INSTANCE.getHasFirebaseAnalytics()) {
                                // The consent provider is invoked once at creation, so this logger
                                // gets a consent object rather than the provider itself.
                                FirebaseAnalyticsEventLogger logger = FirebaseAnalyticsEventLogger.Companion.create(context, httpAnalyticsConfiguration, privacyPolicyConsentProvider.invoke());
                                logger.onCreate(context);
                                logger.setGlobalAttributes(globalAttributes);
                                list.add(logger);
                            }
                        } catch (Exception e) {
                            Log.error("Unable to create FirebaseAnalyticsEventLogger: " + e.getLocalizedMessage());
                        }
                    }
                } else if (service.equals("parsely")) {
                    try {
                        if (Dependencies.INSTANCE.getHasParsely()) {
                            ParselyEventLogger logger = ParselyEventLogger.Companion.create(context, httpAnalyticsConfiguration);
                            if (logger != null) {
                                logger.onCreate(context);
                                logger.setGlobalAttributes(globalAttributes);
                                list.add(logger);
                            } else {
                                Log.error("ParselyEventLogger.create couldn't create an instance");
                            }
                        }
                    } catch (Exception e) {
                        Log.error("Unable to create ParselyEventLogger: " + e.getLocalizedMessage());
                    }
                }
            }
        }
    }

    private static final void addLoggers(Context context, List<LibraryEventLogger> list, int resourceIdentifier, JSONObject globalAttributes) {
        // An empty array adds no loggers.
        String[] stringArray = context.getResources().getStringArray(resourceIdentifier);
        Intrinsics.checkNotNullExpressionValue(stringArray, "context.resources.getStr\u2026Array(resourceIdentifier)");
        // Each entry is the class name of a logger to instantiate reflectively
        for (String className : stringArray) {
            try {
                // An unknown class name throws ClassNotFoundException; the catch below logs it, so
                // one bad entry does not stop the entries after it.
                Class<?> cls = Class.forName(className);
                LibraryEventLogger initializeEventLogger = LibraryEventLoggerCreator.initializeEventLogger(context, cls, globalAttributes);
                // A null result from initializeEventLogger is dropped without logging.
                if (initializeEventLogger != null) {
                    list.add(initializeEventLogger);
                }
            } catch (Exception e) {
                Log.error(e);
            }
        }
    }

    private static final HttpEventLogger createHttpEventLogger(Context context, AppSetInfo appSetInfo, JSONObject globalAttributes, HttpAnalyticsConfiguration httpAnalyticsConfiguration, IUrlDownloadQueue downloadQueue, String userAgent, Function0<? extends PrivacyPolicyConsentInterface> privacyPolicyConsentProvider) {
        // The push token stored in legacy preferences, or "unknown" when none was ever saved.
        String string = AndroidVersionUtils.legacyPreferences(context).getString("push_instance_token", "unknown");
        // A null AppSetInfo gives the logger a null identifier.
        String identifier = appSetInfo != null ? appSetInfo.getIdentifier() : null;
        // Consent is passed as a lambda that calls the provider each time it runs, so the logger
        // is not tied to a consent object taken at construction.
        HttpEventLogger httpEventLogger = new HttpEventLogger(httpAnalyticsConfiguration, identifier, downloadQueue, userAgent, () -> providePrivacyPolicyConsent(privacyPolicyConsentProvider), string);
        httpEventLogger.onCreate(context);
        httpEventLogger.setGlobalAttributes(globalAttributes);
        return httpEventLogger;
    }

    /**
     * Unwraps the Kotlin Function0 for the lambda above; the not-null check throws if the provider
     * is null.
     */
    private static final PrivacyPolicyConsentInterface providePrivacyPolicyConsent(Function0 privacyPolicyConsentProvider) {
        Intrinsics.checkNotNullParameter(privacyPolicyConsentProvider, "$tmp0");
        return (PrivacyPolicyConsentInterface) privacyPolicyConsentProvider.invoke();
    }

    /**
     * The AppSetInfo, configuration and stored attributes may be null. A null configuration still
     * yields an HTTP logger built with it but adds no external loggers. The other listed
     * parameters must be non-null.
     */
    public static final List<LibraryEventLogger> createLoggers(Context context, AppSetInfo info, HttpAnalyticsConfiguration configuration, IUrlDownloadQueue downloadQueue, String userAgent, Function0<? extends PrivacyPolicyConsentInterface> privacyPolicyConsentProvider, Function1<? super HttpEventLogger, Unit> analyticsContextProviderCallback) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(downloadQueue, "downloadQueue");
        Intrinsics.checkNotNullParameter(userAgent, "userAgent");
        Intrinsics.checkNotNullParameter(privacyPolicyConsentProvider, "privacyPolicyConsentProvider");
        Intrinsics.checkNotNullParameter(analyticsContextProviderCallback, "analyticsContextProviderCallback");
        ArrayList<LibraryEventLogger> loggers = new ArrayList<>();
        // This is null when nothing is stored or the text is not valid JSON; the same object is
        // given to every logger set up here.
        JSONObject extraGlobalAttributes = getExtraGlobalAttributes(context);
        HttpEventLogger createHttpEventLogger = createHttpEventLogger(context, info, extraGlobalAttributes, configuration, downloadQueue, userAgent, privacyPolicyConsentProvider);
        if (createHttpEventLogger != null) {
            loggers.add(createHttpEventLogger);
            // The callback sees the HTTP logger before any default, additional or external logger
            // exists.
            analyticsContextProviderCallback.invoke(createHttpEventLogger);
        }
        // The HTTP logger is also published as the shared analytics context, for code that reads
        // it through Provider.
        Provider.INSTANCE.getAnalyticsContextProvider().set(createHttpEventLogger);
        addDefaultLoggers(context, loggers, extraGlobalAttributes);
        addAdditionalLoggers(context, loggers, extraGlobalAttributes);
        addExternalLoggers(context, loggers, extraGlobalAttributes, configuration, privacyPolicyConsentProvider);
        return loggers;
    }

    private static final JSONObject getExtraGlobalAttributes(Context context) {
        try {
            // For example, a stored value of {"a":1} yields a JSONObject with key a. Stored text
            // that is not JSON makes the constructor throw, and the catch then returns null.
            String string = AndroidVersionUtils.legacyPreferences(context).getString("global_attributes", null);
            if (string == null) {
                return null;
            }
            return new JSONObject(string);
        } catch (Exception unused) {
            return null;
        }
    }
}
