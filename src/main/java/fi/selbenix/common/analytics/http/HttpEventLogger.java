/*
 * Turns analytics events into HTTP requests described by an HttpAnalyticsConfiguration and queues
 * them on a URL download queue. onEvent first enriches the event with app, device, time, sign-in,
 * consent, global and external attributes. Then, for each request template configured under the
 * event's name, it checks the template's required consent key and builds a Mustache context from
 * the attributes, minus those lacking consent, plus bound parameters. It renders body, headers and
 * URL from that context and queues the request. onCreate must run first for app and display
 * details; until then they stay "unknown" or are skipped.
 */
package fi.selbenix.common.analytics.http;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.view.Display;

import androidx.core.os.ConfigurationCompat;

import fi.selbenix.common.Log;
import fi.selbenix.common.R;
import fi.selbenix.common.analytics.AnalyticsUtils;
import fi.selbenix.common.analytics.AppInstallIdentifier;
import fi.selbenix.common.analytics.Event;
import fi.selbenix.common.analytics.LibraryEventLogger;
import fi.selbenix.common.extensions.StringKt;
import fi.selbenix.common.interfaces.AnalyticsContextProvider;
import fi.selbenix.common.interfaces.IUrlDownloadQueue;
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface;
import fi.selbenix.common.urldownload.ContentType;
import fi.selbenix.common.urldownload.URLDownload;
import fi.selbenix.common.urldownload.URLDownloadExtensionsKt;
import fi.selbenix.common.utils.AndroidVersionUtils;
import fi.selbenix.common.utils.MapExtensionsKt;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Analytics logging class that sends the events to HTTP endpoint
 */
public class HttpEventLogger implements LibraryEventLogger, AnalyticsContextProvider {
    private static final String ANALYTICS_APP_NAME_KEY = "AppName";
    private static final String ANALYTICS_APP_INSTALL_ID_KEY = "AppInstallIdentifier";
    private static final String ANALYTICS_VERSION_KEY = "Version";
    private static final String ANALYTICS_BUNDLE_ID_KEY = "BundleID";
    private static final String ANALYTICS_LOCALE_KEY = "Locale";
    private static final String ANALYTICS_PLATFORM_KEY = "Platform";
    private static final String ANALYTICS_DEVICE_KEY = "Device";
    private static final String ANALYTICS_DEVICE_MODEL_KEY = "DeviceModel";

    private static final String ANALYTICS_ORIENTATION_KEY = "Orientation";
    private static final String ANALYTICS_OS_VERSION_KEY = "OSVersion";
    private static final String ANALYTICS_SDK_VERSION_KEY = "SDKVersion";
    private static final String ANALYTICS_IS_ANDROID_KEY = "IsAndroid";

    private static final String ANALYTICS_TIMESTAMP_KEY = "Timestamp";
    private static final String ANALYTICS_TIMESTAMP_UTC_KEY = "TimestampUTC";
    private static final String ANALYTICS_TIMESTAMP_LOCALTZ_KEY = "TimestampLocalTZ";
    private static final String ANALYTICS_FIREBASE_INSTANCE_ID_KEY = "FirebaseInstanceId";
    private static final String ANALYTICS_USER_TYPE = "UserIsSignedIn";
    private static final String ANALYTICS_APP_SET_ID_KEY = "AppSetIdentifier";
    private static final String ANALYTICS_PRIVACY_POLICY_CONSENT_STRING_KEY = "PrivacyPolicyConsentString";
    private static final String ANALYTICS_IAB_TCSTRING_KEY = "IABTCString";
    private static final String ANALYTICS_US_TCSTRING_KEY = "USTCString";

    /**
     * All three formats render the same instant. The first two are pinned to UTC in the
     * constructor; the third keeps the device's default time zone, so TimestampLocalTZ carries the
     * local offset.
     */
    private final SimpleDateFormat mTimestampFormatDefault = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSS", Locale.US);
    private final SimpleDateFormat mTimestampFormatRFC3339UTC = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
    private final SimpleDateFormat mTimestampFormatRFC3339 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ", Locale.US);
    /**
     * Set wholesale by setGlobalAttributes and copied into every event; null means none are added.
     */
    private JSONObject mGlobalAttributes;
    /**
     * Created by the first addExternalAttributes call as a copy of the given map and merged into
     * afterwards, so a repeated key takes the newer value.
     */
    private Map<String, Object> mExternalAttributes;
    /**
     * These three stay "unknown" until onCreate reads the package information, and keep that value
     * if the lookup fails before reaching them.
     */
    private String mVersionNumber = "unknown";
    private String mAppName = "unknown";
    private String mApplicationId = "unknown";
    /**
     * Replaced in onCreate by a string resource.
     */
    private String mDeviceType = "Android";
    /**
     * Null until onCreate; while null, injectOrientation adds no Orientation attribute.
     */
    private Display mDisplay;
    private String mFirebaseInstanceId;
    private boolean mIsSignedIn;
    private final HttpAnalyticsConfiguration mAnalyticsConfiguration;
    private final IUrlDownloadQueue mDownloadQueue;
    /**
     * Queried anew at every use, so a consent change takes effect on the next event without
     * rebuilding the logger.
     */
    private final PrivacyPolicyConsentProvider mPrivacyPolicyConsentProvider;
    private final String mUserAgent;
    private final String mAppSetIdentifier;


    /**
     * Supplies the current privacy policy consent, or null when none is available
     */
    public interface PrivacyPolicyConsentProvider {
        PrivacyPolicyConsentInterface privacyPolicyConsent();
    }

    public HttpEventLogger(HttpAnalyticsConfiguration analyticsConfiguration, String appSetIdentifier, IUrlDownloadQueue urlDownloadQueue, String userAgent,
                           PrivacyPolicyConsentProvider privacyPolicyConsentProvider, String firebaseInstalledId) {
        mAnalyticsConfiguration = analyticsConfiguration;
        mAppSetIdentifier = appSetIdentifier;
        mDownloadQueue = urlDownloadQueue;
        mUserAgent = userAgent;
        mPrivacyPolicyConsentProvider = privacyPolicyConsentProvider;
        mFirebaseInstanceId = firebaseInstalledId;
        mTimestampFormatDefault.setTimeZone(TimeZone.getTimeZone("UTC"));
        mTimestampFormatRFC3339UTC.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Returns null when the event has no attribute map. Otherwise it copies the attributes, drops
     * those whose consent key lacks consent, and then adds bound parameters. Because of that
     * order, values written by bound parameters are never removed by the consent filter.
     */
    private HashMap<String, Object> createEventContext(Event event) {
        /* Setup for template rendering. Analytics configuration uses mustache templates to fill data into the
        ** configured request templates. */
        HashMap<String, Object> eventContext = event.getAttributes() != null ? new HashMap<>() : null;
        if (eventContext == null) return null;

        setEventContextFromAttributes(event, eventContext);
	    injectBoundParameters(eventContext);

        return eventContext;
    }

    /**
     * Returns null, so the request is dropped, when the URL string is null or cannot be parsed, or
     * when the method is missing or is neither GET nor POST. The headers map must be non-null;
     * every rendered header is copied onto the request.
     */
    private URLDownload createUrlDownload(HttpAnalyticsEvent analyticsEvent, String urlString, byte[] body, Map<String, String> headers) {
        if (urlString == null) return null;

        URL url = URLDownload.getUrlFromString(urlString);
        if (url == null) return null;

        URLDownload urlDownload = mDownloadQueue.getUrlDownloadFactory().downloadToMemory(url);

        urlDownload.setListener(new URLDownload.Listener() {});

        for (Object key1 : headers.keySet()) {
            String key = (String)key1;
            urlDownload.setRequestHeader(key, headers.get(key));
        }

        // An explicit Content-Type header in any letter case wins. Otherwise JSON and FORM modes
        // set their content type, and TEXT mode sets none.
        String contentType = MapExtensionsKt.getCaseInsensitive(headers, "content-type");
        if (contentType == null) {
            if (analyticsEvent.getOutputMode() == HttpAnalyticsEvent.OutputMode.JSON) {
                URLDownloadExtensionsKt.setContentType(urlDownload, ContentType.JSON);
            } else if (analyticsEvent.getOutputMode() == HttpAnalyticsEvent.OutputMode.FORM) {
                URLDownloadExtensionsKt.setContentType(urlDownload, ContentType.FORM);
            }
        }

        urlDownload.setBytesToUpload(body);
        // Analytics requests are not retried
        urlDownload.setMaxRetryCount(0);

        String method = analyticsEvent.getMethod();
        if (method == null) return null;

        URLDownload.RequestMethod requestMethod = getRequestMethod(method);
        if (requestMethod == null) return null;

        urlDownload.setRequestMethod(requestMethod);
        urlDownload.setRequestHeader("User-Agent", mUserAgent);
        return urlDownload;
    }

    /**
     * Matching is exact and case-sensitive: "post" or "PUT" is logged as an error and yields null,
     * which makes createUrlDownload drop the request.
     */
    private static URLDownload.RequestMethod getRequestMethod(String method) {
        URLDownload.RequestMethod retValue;
        switch (method) {
            case "GET": retValue = URLDownload.RequestMethod.GET; break;
            case "POST": retValue = URLDownload.RequestMethod.POST; break;
            default:
                Log.error("Unexpected method: " + method);
                retValue = null;
                break;
        }

        return retValue;
    }

    /**
     * The install identifier is added only when a provider is registered. The locale comes from
     * the system-wide configuration rather than the app's resources.
     */
    private void injectAppInfo(Event event) {
        event.setAttribute(ANALYTICS_APP_NAME_KEY, mAppName);
        AppInstallIdentifier provider = AppInstallIdentifier.Companion.getProvider();
        if (provider != null) {
            event.setAttribute(ANALYTICS_APP_INSTALL_ID_KEY, provider.getId());
        }
        event.setAttribute(ANALYTICS_VERSION_KEY, mVersionNumber);
        event.setAttribute(ANALYTICS_BUNDLE_ID_KEY, mApplicationId);
        Configuration config = Resources.getSystem().getConfiguration();
        event.setAttribute(ANALYTICS_LOCALE_KEY, ConfigurationCompat.getLocales(config).toString());
        event.setAttribute(ANALYTICS_PLATFORM_KEY, "Android");
    }

    private void injectAppSetInfo(Event event) {
        if (mAppSetIdentifier != null) {
            event.setAttribute(ANALYTICS_APP_SET_ID_KEY, mAppSetIdentifier);
        }
    }

    /**
     * Does nothing without a configuration, a consent object or configured bound parameters.
     * Otherwise each bound parameter writes into the context using the current consent.
     */
    private void injectBoundParameters(HashMap<String, Object> eventContext) {
        if (mAnalyticsConfiguration == null) return;

        
        PrivacyPolicyConsentInterface privacyPolicyConsent = mPrivacyPolicyConsentProvider.privacyPolicyConsent();
        if (privacyPolicyConsent == null) return;

        BoundParameter[] boundParameters = mAnalyticsConfiguration.getBoundParameters();
        if (boundParameters == null) return;

        for (BoundParameter boundParameter : boundParameters) {
            boundParameter.injectIntoContext(eventContext, privacyPolicyConsent);
        }
    }

    /**
     * With no consent object, none of the three consent strings is added.
     */
    private void injectConsent(Event event) {
        PrivacyPolicyConsentInterface consent = mPrivacyPolicyConsentProvider.privacyPolicyConsent();
        if (consent == null) return;
        event.setAttribute(ANALYTICS_PRIVACY_POLICY_CONSENT_STRING_KEY, consent.getAnalyticsPrivacyPolicyConsentString());
        event.setAttribute(ANALYTICS_IAB_TCSTRING_KEY, consent.getIabString());
        event.setAttribute(ANALYTICS_US_TCSTRING_KEY, consent.getUsString());
    }

    private void injectDeviceInfo(Event event) {
        event.setAttribute(ANALYTICS_DEVICE_KEY, mDeviceType);
        event.setAttribute(ANALYTICS_DEVICE_MODEL_KEY, Build.MANUFACTURER + " " + Build.MODEL);
    }

    private void injectExternalAttributes(Event event) {
        if (mExternalAttributes != null) {
            for (Map.Entry<String, Object> entry: mExternalAttributes.entrySet()) {
                event.setAttribute(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Order matters. Global attributes are added before orientation, so an Orientation already
     * supplied by the caller or by the global attributes is kept. App, device and consent values
     * come after the global and external ones, so on a shared key they are written last.
     */
    private void injectExtraAttributes(Event event) {
        injectAppSetInfo(event);
        injectGlobalAttributes(event);
        injectOrientation(event);
        injectTimestamp(event);
        injectSystemInfo(event);
        injectSignedInStatus(event);
        injectExternalAttributes(event);
        injectAppInfo(event);
        injectDeviceInfo(event);
        injectConsent(event);
    }

    private void injectGlobalAttributes(Event event) {
        if (mGlobalAttributes == null) {
            return;
        }
        // A JSONException stops the loop: keys copied so far remain on the event and the rest are
        // skipped.
        for (Iterator<String> it = mGlobalAttributes.keys(); it.hasNext(); ) {
            String key = it.next();
            Object value;
            try {
                value = mGlobalAttributes.get(key);
            } catch (JSONException e) {
                Log.error(e);
                return;
            }
            event.setAttribute(key, value);
        }
    }

    private void injectOrientation(Event event) {
        if (mDisplay == null) return;

        Map<String, Object> attributes = event.getAttributes();
        // An Orientation already present is kept rather than recomputed from the display.
        if (attributes != null && attributes.containsKey(ANALYTICS_ORIENTATION_KEY))
            return;

        String orientation = AnalyticsUtils.getAnalyticsOrientation(AnalyticsUtils.getOrientationFromResolution(mDisplay));
        event.setAttribute(ANALYTICS_ORIENTATION_KEY, orientation);
    }

    private void injectSystemInfo(Event event) {
        event.setAttribute(ANALYTICS_OS_VERSION_KEY, Build.VERSION.RELEASE);
        event.setAttribute(ANALYTICS_IS_ANDROID_KEY, true);
        event.setAttribute(ANALYTICS_SDK_VERSION_KEY, 202305055);

        if (mFirebaseInstanceId != null) {
            event.setAttribute(ANALYTICS_FIREBASE_INSTANCE_ID_KEY, mFirebaseInstanceId);
        }
    }

    /**
     * One Date feeds all three formats, so the three values describe the same instant.
     */
    private void injectTimestamp(Event event) {
        Date timestampDate = new Date();
        event.setAttribute(ANALYTICS_TIMESTAMP_KEY, mTimestampFormatDefault.format(timestampDate));
        event.setAttribute(ANALYTICS_TIMESTAMP_UTC_KEY, mTimestampFormatRFC3339UTC.format(timestampDate));
        event.setAttribute(ANALYTICS_TIMESTAMP_LOCALTZ_KEY, mTimestampFormatRFC3339.format(timestampDate));
    }

    /**
     * Drops the request when the template names a consent key and there is either no consent
     * object or no consent for that key. The null test comes first, so hasPrivacyConsentForKey
     * runs only on a non-null consent. Templates without a key are sent regardless of consent.
     */
    private void processAndSendHttpEvent(HttpAnalyticsEvent httpAnalyticsEvent, Event event) {
        if (mAnalyticsConfiguration == null) return;

        PrivacyPolicyConsentInterface privacyPolicyConsent = mPrivacyPolicyConsentProvider.privacyPolicyConsent();

        String requiredPrivacyPolicyConsentKey = httpAnalyticsEvent.getRequiredPrivacyPolicyConsentKey();
        if (requiredPrivacyPolicyConsentKey != null && privacyPolicyConsent == null || requiredPrivacyPolicyConsentKey != null && !privacyPolicyConsent.hasPrivacyConsentForKey(requiredPrivacyPolicyConsentKey))
            return;

        /* Setup for template rendering. Analytics configuration uses mustache templates to fill data into the
        ** configured request templates. */
        HashMap<String, Object> eventContext = createEventContext(event);
	    byte[] body = HttpEventBodyRenderer.renderEventBody(httpAnalyticsEvent, eventContext);


        Map<String, String> headers = new HashMap<String, String>();
        // Each header value is itself a template rendered against the same context. A header whose
        // rendering yields null is left out instead of being sent empty.
        if (httpAnalyticsEvent.getHeaders() != null && httpAnalyticsEvent.getHeaders().size() > 0) {
            for (String key : httpAnalyticsEvent.getHeaders().keySet()) {
                String header = httpAnalyticsEvent.getHeaders().get(key);
                String renderedString = HttpEventMustacheBodyRenderer.INSTANCE.renderTemplate(header, eventContext, false);
                if (renderedString == null) continue;

                headers.put(key, renderedString);
            }
        }

        // The URL is rendered from the same context and passed through encodeUrlQueryAllowed
        // before parsing. If parsing fails, createUrlDownload returns null and nothing is queued.
        String url = HttpEventMustacheBodyRenderer.INSTANCE.renderTemplate(httpAnalyticsEvent.getUrl(), eventContext, false);
        URLDownload urlDownload = createUrlDownload(httpAnalyticsEvent, StringKt.encodeUrlQueryAllowed(url), body, headers);
        if (urlDownload == null) return;
        mDownloadQueue.queueDownload(urlDownload);
    }

    /** remove any attributes without consent */
    private void removeAttributesWithoutConsent(HashMap<String, Object> eventContext) {
        // With no configuration or no consent object, nothing is removed. Otherwise, suppose key
        // "ads" maps to ["AppSetIdentifier", "Device"] and consent for "ads" is absent: both
        // attributes vanish from this context, while the event itself keeps them.
        if (mAnalyticsConfiguration == null) return;

        PrivacyPolicyConsentInterface privacyPolicyConsent = mPrivacyPolicyConsentProvider.privacyPolicyConsent();
        if (privacyPolicyConsent == null) return;

        List<String> consentKeys = mAnalyticsConfiguration.getConsentKeys();
        for (String key : consentKeys) {
            if (!privacyPolicyConsent.hasPrivacyConsentForKey(key)) {
                List<String> attributes = mAnalyticsConfiguration.attributesForConsentKey(key);

                for (String attribute : attributes) {
                    eventContext.remove(attribute);
                }
            }
        }
    }

    /**
     * Filters the copy, not the event, so each template's context is filtered afresh from the same
     * enriched event.
     */
    private void setEventContextFromAttributes(Event event, HashMap<String, Object> eventContext) {
        Map<String, Object> attributes = event.getAttributes();
        if (attributes == null) return;

        eventContext.putAll(attributes);
        removeAttributesWithoutConsent(eventContext);
    }

    /**
     * The session callbacks send fixed event names through onEvent, so a session request goes out
     * only if the configuration has templates under that name.
     */
    @Override public void startSession() {
        onEvent(Event.create("Did start session"));
    }

    @Override public void endSession() {
        onEvent(Event.create("Did end session"));
    }

    @Override public void resumeSession() {
        onEvent(Event.create("Did resume session"));
    }

    @SuppressLint("HardwareIds")
    @Override public void onCreate(Context context) {
        mDisplay = AndroidVersionUtils.display(context);
        try {
            PackageManager packageManager = context.getPackageManager();
            if (packageManager != null) {
                PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
                this.mVersionNumber = packageInfo.versionName;
                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getApplicationInfo().packageName, 0);
                if (applicationInfo != null) {
                    this.mAppName = packageManager.getApplicationLabel(applicationInfo).toString();
                }
            }
            this.mApplicationId = context.getPackageName();
        }
        catch (PackageManager.NameNotFoundException e) {
            Log.error("unable to get app info for analytics");
        }
        this.mDeviceType = context.getString(R.string.richie_http_event_device_type);
    }

    /**
     * Returns early without a configuration or event table. Attributes are injected into the
     * caller's event before the name lookup, so even an event with no templates ends up carrying
     * them. Every template under the name is processed independently with the same enriched event.
     */
    @Override public void onEvent(Event event) {
        if (mAnalyticsConfiguration == null || mAnalyticsConfiguration.getEvents() == null) return;
        Log.verbose("Logging event: " + event.getName());

        injectExtraAttributes(event);

        String eventName = event.getName();
        if (!mAnalyticsConfiguration.getEvents().containsKey(eventName))
            return;

        HttpAnalyticsEvent[] httpAnalyticsEvents = mAnalyticsConfiguration.getEvents().get(eventName);
        if (httpAnalyticsEvents != null) {
            for (HttpAnalyticsEvent httpAnalyticsEvent : httpAnalyticsEvents) {
                processAndSendHttpEvent(httpAnalyticsEvent, event);
            }
        }
    }

    @Override
    public void addExternalAttributes(Map<String, Object> externalAttributes) {
        if (mExternalAttributes != null) {
            mExternalAttributes.putAll(externalAttributes);
        }
        else {
            mExternalAttributes = new HashMap<>(externalAttributes);
        }
    }

    @Override
    public void removeExternalAttribute(String attribute) {
        // Does nothing until external attributes have been added.
        if (mExternalAttributes != null) {
            mExternalAttributes.remove(attribute);
        }
    }

    /**
     * Always written, so false is sent until setSignedIn(true) is called.
     */
    private void injectSignedInStatus(final Event event) {
        event.setAttribute(ANALYTICS_USER_TYPE, mIsSignedIn);
    }


    /**
     * Replaces the whole set; passing null stops global attributes from being added.
     */
    @Override
    public void setGlobalAttributes(JSONObject attributes) {
        mGlobalAttributes = attributes;
    }

    @Override
    public void setSignedIn(boolean signedIn) {
        mIsSignedIn = signedIn;
    }

    public JSONObject getGlobalAttributes() {
        return mGlobalAttributes;
    }

    /**
     * Return an unordered snapshot of the current state that was/will be/would be used to generate event attributes
     */
    @Override public Map<String, Object> analyticsContext() {
        // make a full event simulation to get all global attributes
        Event simulation = Event.create("");
        // Applies the same enrichment, consent filtering and bound parameters as a real event. It
        // checks no template's required consent key and sends nothing, and its timestamps reflect
        // the time of this call.
        injectExtraAttributes(simulation);
        HashMap<String, Object> eventContext = new HashMap<>();
        Map<String, Object> attributes = simulation.getAttributes();
        if(attributes == null) {
            return eventContext;
        }

        eventContext.putAll(attributes);
        removeAttributesWithoutConsent(eventContext);
        injectBoundParameters(eventContext);

        return eventContext;
    }

}
