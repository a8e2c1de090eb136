/*
 * Wraps one preferences file with typed getters and setters, and most string setters go through
 * putOrRemove, so passing null deletes the key and the matching getter falls back to its default.
 * Every config read starts at getAppConfig, which parses the stored JSON with a shared Gson and
 * then AppConfigParser. The result is cached in static fields keyed by the exact JSON string, so
 * repeated reads cost only a string compare. Each instance registers with AppConfigUpdate when it
 * is built and passes that update on to the listeners added to that instance. Authorization lives
 * under one key, either as given or with a token prefix that getMaggioToken strips again.
 */
package fi.selbenix.maggio.library;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import fi.selbenix.common.Log;
import fi.selbenix.common.Optional;
import fi.selbenix.common.StorageOption;
import fi.selbenix.common.analytics.http.HttpAnalyticsConfiguration;
import fi.selbenix.common.appconfig.GsonProvider;
import fi.selbenix.common.appconfig.n3k.GsonSetupKt;
import fi.selbenix.common.notifications.PushNotificationsConfiguration;
import fi.selbenix.common.utils.AndroidVersionUtils;
import fi.selbenix.editions.internal.model.IssuesEtagStore;
import fi.selbenix.editions.internal.model.IssuesHashStore;
import fi.selbenix.editions.internal.model.IssuesJsonAlertConfigurationStore;
import fi.selbenix.editions.internal.model.PublisherDataStore;
import fi.selbenix.editions.internal.util.LocaleContext;
import fi.selbenix.maggio.library.entitlements.InAppPurchaseDescriptions;
import fi.selbenix.maggio.library.io.AppConfigParser;
import fi.selbenix.maggio.library.io.AppConfigUpdate;
import fi.selbenix.maggio.library.io.model.AppConfig;
import fi.selbenix.maggio.library.io.model.SettingsViewConfiguration;
import fi.selbenix.maggio.library.login.model.LoginViewConfiguration;
import fi.selbenix.maggio.library.model.TabConfiguration;
import fi.selbenix.maggio.library.model.TabGroupConfig;
import fi.selbenix.maggio.library.news.model.NewsOfflineDownloadMode;
import fi.selbenix.maggio.library.ui.config.UiConfiguration;
import fi.selbenix.rxjava.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The signed-in user and the app's stored state: app config (kept as raw JSON by AppConfigUpdate),
 * authorization, username, storage option and the other settings, all in the legacy shared
 * preferences under the "fi.selbenix.maggio.library.UserProfile." keys. Every instance reads the
 * same preferences, so instances made in different places agree.
 */
public final class UserProfile {
    /**
     * Every key starts with this prefix, so changing it would leave values already written under
     * the old keys unread.
     */
    private static final String PREFIX = "fi.selbenix.maggio.library.UserProfile.";
    /**
     * Key of the raw app config JSON that getAppConfig parses; WHO_AM_I_ETAG holds the ETag
     * returned by getAppConfigETag.
     */
    public static final String WHO_AM_I = PREFIX + "WHO_AM_I";
    public static final String WHO_AM_I_ETAG = PREFIX + "WHO_AM_I_ETAG";
    /**
     * Holds the Authorization value; clearAuthorization removes it in one edit together with
     * USERNAME and PUBLISHER_DATA.
     */
    public static final String AUTH = PREFIX + "AUTH";
    public static final String USERNAME = PREFIX + "USERNAME";
    /**
     * Changes made through setExternalUserId are announced on externalUserIdObservable; writes
     * under this key made elsewhere are not.
     */
    public static final String EXTERNAL_USER_ID = PREFIX + "externalUserId";
    /**
     * Stored as a StorageOption enum name; a name that no longer matches falls back to INTERNAL.
     */
    private static final String STORAGE_LOCATION = PREFIX + "STORAGE_LOCATION";
    private static final String ZOOM_FACTOR = PREFIX + "ZOOM_FACTOR";
    private static final String DISTFREE_TOKEN = PREFIX + "DISTFREE_TOKEN";
    /**
     * Holds the JSON form produced by InAppPurchaseDescriptions.jsonRepresentation.
     */
    private static final String IAP_PURCHASES = PREFIX + "IAP_PURCHASES";
    /**
     * The two last-alert identifiers use separate keys, so the app config alert and the issues
     * JSON alert never overwrite each other.
     */
    private static final String LAST_ALERT = PREFIX + "LAST_ALERT_IDENTIFIER";
    private static final String LAST_ISSUES_JSON_ALERT = PREFIX + "LAST_ISSUES_JSON_ALERT_IDENTIFIER";
    /**
     * A JSON object mapping topic keys to Booleans, written and read with a plain Gson.
     */
    private static final String PUSH_TOPIC_OVERRIDES = PREFIX + "PUSH_TOPIC_ENABLE_OVERRIDES";
    /**
     * Read with a default of true, so notifications count as enabled until the user turns them
     * off.
     */
    private static final String USER_VISIBLE_PUSH_ENABLED = PREFIX + "USER_VISIBLE_PUSH_ENABLED";
    /**
     * Stored as a NewsOfflineDownloadMode enum name.
     */
    private static final String NEWS_OFFLINE_DOWNLOAD_MODE = PREFIX + "NEWS_OFFLINE_DOWNLOAD_MODE";
    /** Where publisherDataStore keeps the signed-in user's display name. */
    private static final String PUBLISHER_DATA = PREFIX + "publisherData";
    /** Stored authorization of a token sign-in; basic authorization is stored as given. */
    private static final String TOKEN_PREFIX = "MaggioBearer ";

    /** Emits the new external user id (empty when cleared) each time it changes. */
    public static final PublishSubject<Optional<String>> externalUserIdObservable = PublishSubject.create();

    /** Parsed config shared by all instances, reparsed only when the stored JSON changes. */
    private static String parsedConfigJson;
    /**
     * Can be null while parsedConfigJson is set: JSON that failed to parse is cached as null, so
     * it is not parsed again until the stored JSON changes.
     */
    private static AppConfig parsedConfig;
    /**
     * Built on the first parse with the app config type adapters and reused afterwards; read and
     * written only under the UserProfile.class lock.
     */
    private static Gson appConfigGson;

    /**
     * Called from notifyAppConfigListeners, on whichever thread AppConfigUpdate notifies.
     */
    public interface AppConfigListener {
        void onAppConfigUpdated();
    }

    /**
     * The application context where one exists, so the profile does not keep an activity alive.
     */
    private final Context context;
    private final SharedPreferences preferences;
    public final IssuesEtagStore issuesEtagStore;
    public final IssuesHashStore issuesHashStore;
    public final PublisherDataStore publisherDataStore;
    public final IssuesJsonAlertConfigurationStore issuesJsonAlertConfigurationStore;
    /**
     * Guarded by its own monitor. Listeners belong to one instance, so a listener only hears
     * updates while the instance it was added to is still alive.
     */
    private final List<AppConfigListener> appConfigListeners = new ArrayList<>();
    /** AppConfigUpdate holds its listeners weakly: this field keeps ours alive with the profile. */
    private final AppConfigUpdate.Listener appConfigUpdateListener = this::notifyAppConfigListeners;

    private UserProfile(Context context) {
        this.context = context;
        // All four stores below share this preferences object, so they read and write the same
        // file as the profile's own keys.
        this.preferences = AndroidVersionUtils.legacyPreferences(context);
        this.issuesEtagStore = new IssuesEtagStore(preferences);
        this.issuesHashStore = new IssuesHashStore(preferences);
        this.publisherDataStore = new PublisherDataStore(preferences);
        this.issuesJsonAlertConfigurationStore = new IssuesJsonAlertConfigurationStore(preferences);
        // Each new instance adds one more listener here, and each instance notifies only its own
        // listeners.
        AppConfigUpdate.INSTANCE.addUpdateListener(appConfigUpdateListener);
    }

    /** Returns null only without a context. */
    public static UserProfile newInstance(Context context) {
        // The only way newInstance returns null.
        if (context == null) {
            return null;
        }
        // Falls back to the given context when it has no application context.
        Context applicationContext = context.getApplicationContext();
        return new UserProfile(applicationContext != null ? applicationContext : context);
    }

    /**
     * For callers that cannot go on without a profile: the null case of newInstance becomes an
     * IllegalStateException.
     */
    public static UserProfile nonNullInstance(Context context) {
        UserProfile userProfile = newInstance(context);
        if (userProfile == null) {
            throw new IllegalStateException("could not create user profile");
        }
        return userProfile;
    }

    // region App config

    public void addAppConfigListener(AppConfigListener listener) {
        synchronized (appConfigListeners) {
            // Duplicates are judged by equals, so adding the same listener twice still notifies it
            // once.
            if (!appConfigListeners.contains(listener)) {
                appConfigListeners.add(listener);
            }
        }
    }

    private void notifyAppConfigListeners() {
        List<AppConfigListener> listeners;
        synchronized (appConfigListeners) {
            // Copies under the lock and calls the listeners outside it, so a callback that adds a
            // listener neither deadlocks nor changes the list being iterated.
            listeners = new ArrayList<>(appConfigListeners);
        }
        for (AppConfigListener listener : listeners) {
            listener.onAppConfigUpdated();
        }
    }

    /** The stored config, or null when none is stored or it cannot be parsed. */
    public AppConfig getAppConfig() {
        // Read before taking the lock; the cache check below compares this exact string.
        String json = preferences.getString(WHO_AM_I, null);
        // An empty string counts as no config, the same as a missing key.
        if (json == null || json.isEmpty()) {
            return null;
        }
        // The lock is class-wide because the cache fields are static and shared by every instance.
        synchronized (UserProfile.class) {
            // Example: two calls with unchanged stored JSON parse it once; after new JSON is
            // stored, the next call parses again.
            if (json.equals(parsedConfigJson)) {
                return parsedConfig;
            }
            AppConfig appConfig = null;
            try {
                if (appConfigGson == null) {
                    // Starts from the default Gson's settings and adds the app config type
                    // adapters on top.
                    GsonBuilder builder = GsonProvider.INSTANCE.getDefaultGson().newBuilder();
                    GsonSetupKt.registerTypeAdapters(builder);
                    appConfigGson = builder.create();
                }
                appConfig = appConfigGson.fromJson(json, AppConfig.class);
                if (appConfig != null) {
                    // A second pass over the same JSON, run only when Gson produced an object.
                    new AppConfigParser(context).parse(json, appConfig);
                }
            } catch (Exception e) {
                // A failure in either pass gives null, and that null is cached for this JSON
                // below.
                Log.error("could not parse app config", e);
                appConfig = null;
            }
            // The cache is updated even when parsing failed, so a broken config is not reparsed on
            // every read.
            parsedConfigJson = json;
            parsedConfig = appConfig;
            return appConfig;
        }
    }

    /**
     * True only when the stored JSON parses, not merely when some JSON is stored.
     */
    public boolean hasAppConfig() {
        return getAppConfig() != null;
    }

    public String getAppConfigETag() {
        return preferences.getString(WHO_AM_I_ETAG, null);
    }

    public UiConfiguration getUIConfiguration() {
        // getAppConfig may return null here; UiConfiguration is given that null as it is.
        return new UiConfiguration(context, getAppConfig());
    }

    public TabConfiguration[] getTabConfigurations() {
        AppConfig appConfig = getAppConfig();
        return appConfig != null ? appConfig.tabConfigurations : null;
    }

    /**
     * With tab groups configured, only the tabs some group lists; without groups, all tabs.
     */
    public TabConfiguration[] getTabConfigurationsFilteredWithTabGroups() {
        AppConfig appConfig = getAppConfig();
        if (appConfig == null || appConfig.tabConfigurations == null) {
            return null;
        }
        // A null tabGroups means no filtering, but an empty tabGroups array filters out every tab.
        if (appConfig.tabGroups == null) {
            return appConfig.tabConfigurations;
        }
        List<TabConfiguration> filtered = new ArrayList<>();
        // Example: tabs A, B and C with groups listing A and C give [A, C] in tab order; the break
        // adds a tab listed by two groups only once.
        for (TabConfiguration tab : appConfig.tabConfigurations) {
            for (TabGroupConfig group : appConfig.tabGroups) {
                if (group.hasTabId(tab.getIdentifier())) {
                    filtered.add(tab);
                    break;
                }
            }
        }
        return filtered.toArray(new TabConfiguration[0]);
    }

    /**
     * This getter and the ones after it return null, false or 0 when no config parses.
     */
    public SettingsViewConfiguration getSettingsViewConfiguration() {
        AppConfig appConfig = getAppConfig();
        return appConfig != null ? appConfig.settingsViewConfiguration : null;
    }

    public HttpAnalyticsConfiguration getHttpAnalyticsConfiguration() {
        AppConfig appConfig = getAppConfig();
        return appConfig != null ? appConfig.httpAnalyticsConfiguration : null;
    }

    public boolean getPageViewIncludesDuration() {
        AppConfig appConfig = getAppConfig();
        return appConfig != null && appConfig.analyticsPageViewIncludesDuration;
    }

    public PushNotificationsConfiguration getPushNotificationsConfiguration() {
        AppConfig appConfig = getAppConfig();
        return appConfig != null ? appConfig.pushNotificationsConfiguration : null;
    }

    public boolean isUserLoginEnabled() {
        AppConfig appConfig = getAppConfig();
        return appConfig != null && appConfig.isUserLoginEnabled;
    }

    public boolean isIapEnabled() {
        AppConfig appConfig = getAppConfig();
        return appConfig != null && appConfig.isIapEnabled;
    }

    public int getProductsType() {
        AppConfig appConfig = getAppConfig();
        return appConfig != null ? appConfig.productsType : 0;
    }

    /**
     * The configured sign-in view, or the basic username and password form when login is enabled
     * without one.
     */
    public LoginViewConfiguration getLoginViewConfiguration(LocaleContext localeContext) {
        AppConfig appConfig = getAppConfig();
        if (appConfig == null) {
            return null;
        }
        if (appConfig.loginViewConfiguration != null) {
            return appConfig.loginViewConfiguration;
        }
        return appConfig.isUserLoginEnabled ? LoginViewConfiguration.createBasicLoginConfiguration(localeContext) : null;
    }

    public boolean hasLoginViewConfiguration() {
        AppConfig appConfig = getAppConfig();
        // True exactly when getLoginViewConfiguration would return non-null, without building the
        // basic form.
        return appConfig != null && (appConfig.loginViewConfiguration != null || appConfig.isUserLoginEnabled);
    }

    // endregion

    // region Authorization

    /** The Authorization header value of the signed-in user, or null when signed out. */
    public String getAuthorization() {
        return preferences.getString(AUTH, null);
    }

    public boolean isAuthenticated() {
        // Any stored value counts as signed in, whether it is basic or token authorization.
        return getAuthorization() != null;
    }

    /** Stores an Authorization value as given ("Basic ..."); null signs out. */
    public void setBasicAuthorization(String authorization) {
        putOrRemove(AUTH, authorization);
    }

    /** Stores a sign-in token; null signs out. */
    public void setTokenAuthorization(String token) {
        // Example: token abc is stored as "MaggioBearer abc".
        putOrRemove(AUTH, token != null ? TOKEN_PREFIX + token : null);
    }

    /** The token of a token sign-in, or null with basic authorization or when signed out. */
    public String getMaggioToken() {
        String authorization = getAuthorization();
        // Example: "MaggioBearer abc" gives abc, while a value without the prefix gives null.
        return authorization != null && authorization.startsWith(TOKEN_PREFIX)
                ? authorization.substring(TOKEN_PREFIX.length()) : null;
    }

    public void clearAuthorization() {
        // Zoom, storage and the other settings are kept; the external user id is cleared through
        // its setter so observers hear of the change.
        preferences.edit().remove(AUTH).remove(USERNAME).remove(PUBLISHER_DATA).apply();
        setExternalUserId(null);
    }

    public String getUserName() {
        return preferences.getString(USERNAME, null);
    }

    public void setUserName(String userName) {
        putOrRemove(USERNAME, userName);
    }

    public String getExternalUserId() {
        return preferences.getString(EXTERNAL_USER_ID, null);
    }

    public void setExternalUserId(String externalUserId) {
        // Read before the write, to tell whether the value changed.
        String old = getExternalUserId();
        putOrRemove(EXTERNAL_USER_ID, externalUserId);
        // Null-safe inequality: null to null or equal strings emit nothing, and clearing a set id
        // emits an Optional holding null.
        if (old == null ? externalUserId != null : !old.equals(externalUserId)) {
            externalUserIdObservable.onNext(new Optional<>(externalUserId));
        }
    }

    public String getDistfreeToken() {
        return preferences.getString(DISTFREE_TOKEN, null);
    }

    public void setDistfreeToken(String token) {
        putOrRemove(DISTFREE_TOKEN, token);
    }

    public InAppPurchaseDescriptions getInAppPurchaseDescriptions() {
        String json = preferences.getString(IAP_PURCHASES, null);
        if (json == null) {
            return null;
        }
        try {
            // Unparsable JSON is logged and read as null, but the stored value is left in place.
            return InAppPurchaseDescriptions.Companion.fromJson(json);
        } catch (Exception e) {
            Log.warn(e);
            return null;
        }
    }

    public void setInAppPurchaseDescriptions(InAppPurchaseDescriptions descriptions) {
        // Null removes the key, so the getter returns null again.
        putOrRemove(IAP_PURCHASES, descriptions != null ? descriptions.jsonRepresentation() : null);
    }

    // endregion

    // region Settings

    /** The storage chosen by the user; internal storage until one is chosen. */
    public StorageOption storageLocation() {
        String name = preferences.getString(STORAGE_LOCATION, null);
        if (name != null) {
            try {
                // valueOf is case-sensitive and throws on an unknown name; that case is logged and
                // falls through to INTERNAL.
                return StorageOption.valueOf(name);
            } catch (IllegalArgumentException e) {
                Log.warn("unknown storage location " + name);
            }
        }
        return StorageOption.INTERNAL;
    }

    public void setStorageLocation(StorageOption storageOption) {
        // storageOption must not be null, since name() is called on it.
        preferences.edit().putString(STORAGE_LOCATION, storageOption.name()).apply();
    }

    /** Issue lists are stored in the chosen storage, so their ETags go with a storage change. */
    public void clearETags() {
        // Clears both the ETag store and the hash store, so the next issue sync cannot reuse state
        // from the old storage.
        issuesEtagStore.clear();
        issuesHashStore.clear();
    }

    public float getZoomFactor() {
        // Defaults to 1.0 until a zoom factor is stored.
        return preferences.getFloat(ZOOM_FACTOR, 1.0f);
    }

    public void setZoomFactor(float zoomFactor) {
        preferences.edit().putFloat(ZOOM_FACTOR, zoomFactor).apply();
    }

    /** The user's choice, else the config's default, else Wi-Fi only. */
    public NewsOfflineDownloadMode newsOfflineDownloadMode() {
        String name = preferences.getString(NEWS_OFFLINE_DOWNLOAD_MODE, null);
        if (name != null) {
            try {
                return NewsOfflineDownloadMode.valueOf(name);
            } catch (IllegalArgumentException e) {
                Log.warn("unknown offline download mode " + name);
            }
        }
        // Reached when nothing valid is stored, so a stored choice always wins over the config
        // default.
        AppConfig appConfig = getAppConfig();
        if (appConfig != null && appConfig.newsConfig != null) {
            return appConfig.newsConfig.getDefaultOfflineDownloadMode();
        }
        return NewsOfflineDownloadMode.WIFI;
    }

    public void setNewsOfflineDownloadMode(NewsOfflineDownloadMode mode) {
        // mode must not be null, since name() is called on it.
        preferences.edit().putString(NEWS_OFFLINE_DOWNLOAD_MODE, mode.name()).apply();
    }

    public String getLastAlertIdentifier() {
        return preferences.getString(LAST_ALERT, null);
    }

    public void setLastAlertIdentifier(String identifier) {
        putOrRemove(LAST_ALERT, identifier);
    }

    public void removeLastAlertIdentifier() {
        // Same as setLastAlertIdentifier(null).
        putOrRemove(LAST_ALERT, null);
    }

    public String getLastIssuesJsonAlertIdentifier() {
        return preferences.getString(LAST_ISSUES_JSON_ALERT, null);
    }

    public void setLastIssuesJsonAlertIdentifier(String identifier) {
        putOrRemove(LAST_ISSUES_JSON_ALERT, identifier);
    }

    public void removeLastIssuesJsonAlertIdentifier() {
        putOrRemove(LAST_ISSUES_JSON_ALERT, null);
    }

    /** The user's per-topic choices, or null when none is stored. */
    public Map<String, Boolean> pushTopicEnableOverrides() {
        String json = preferences.getString(PUSH_TOPIC_OVERRIDES, null);
        if (json == null) {
            return null;
        }
        try {
            // The anonymous TypeToken keeps the Map<String, Boolean> type, so the values come back
            // as Boolean.
            return new Gson().fromJson(json, new TypeToken<Map<String, Boolean>>() { }.getType());
        } catch (Exception e) {
            Log.warn(e);
            return null;
        }
    }

    public void setPushTopicEnableOverrides(Map<String, Boolean> overrides) {
        // Null removes the key, so the getter returns null again; an empty map is stored as {} and
        // reads back as an empty map.
        putOrRemove(PUSH_TOPIC_OVERRIDES, overrides != null ? new Gson().toJson(overrides) : null);
    }

    public boolean areUserVisiblePushNotificationsEnabled() {
        return preferences.getBoolean(USER_VISIBLE_PUSH_ENABLED, true);
    }

    public void setAreUserVisiblePushNotificationsEnabled(boolean enabled) {
        preferences.edit().putBoolean(USER_VISIBLE_PUSH_ENABLED, enabled).apply();
    }

    // endregion

    private void putOrRemove(String key, String value) {
        // Each call applies its own edit; apply updates the in-memory values at once, so a getter
        // called right after sees the change.
        if (value == null) {
            preferences.edit().remove(key).apply();
        } else {
            preferences.edit().putString(key, value).apply();
        }
    }
}
