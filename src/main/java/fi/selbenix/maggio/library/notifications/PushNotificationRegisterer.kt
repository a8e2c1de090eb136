/*
 * Keeps the server-side push registration for this device's token in step with the user's enabled
 * topics, external user id, OS version and app version. At construction it subscribes to
 * UserProfile.externalUserIdObservable, and each emission runs updateRegistrationIfNeeded. That
 * method reads the token, and any pending old token written to shared preferences by
 * RichiePushFirebaseMessagingService, builds JSON bodies and hands them to
 * NotificationRequestHandler. The last reported token and topics are kept in memory, while the OS
 * version, app version and sender id of the last registration go to preferences. A change in any
 * of these triggers a new registration.
 */
package fi.selbenix.maggio.library.notifications

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.os.Build

import androidx.core.app.NotificationManagerCompat

import fi.selbenix.common.Log
import fi.selbenix.common.UserAgent
import fi.selbenix.common.analytics.AppInstallIdentifier
import fi.selbenix.common.notifications.PushNotificationsConfiguration
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.utils.areNotificationsEnabled
import fi.selbenix.common.utils.legacyPreferences
import fi.selbenix.common.utils.packageInfo
import fi.selbenix.maggio.library.Librarian
import fi.selbenix.maggio.library.PushNotificationConfigProviderHolder
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.analytics.sendNotificationsSubscriptionStatus
import fi.selbenix.maggio.library.notifications.settingsui.PushNotificationSettings
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.rxjava.disposables.CompositeDisposable

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Listens to external user id changes in UserProfile and updates push token registrations based on those changes.
 */
internal class PushNotificationRegisterer(
    private val context: Context,
    private val application: Application,
    private val userProfile: UserProfile,
) {
    private val pushNotificationConfigProvider: IPushNotificationConfigProvider = PushNotificationConfigProviderHolder.pushNotificationConfigProvider
    private val disposeBag = CompositeDisposable()
    private val notificationManager = NotificationManagerCompat.from(context)
    private val preferences = context.legacyPreferences()
    /**
     * Starts from the stored token, so a token already present at construction doesn't count as
     * changed on the first update.
     */
    private var currentToken: String? = preferences.getString("push_instance_token", null)
    /**
     * Seeded in init when a config exists. updateRegistrationIfNeeded compares freshly computed
     * topics against it to detect changes.
     */
    private var currentActiveTopics: List<String> = listOf()
    /**
     * Starts null, so the first update counts as an external user id change only when the profile
     * already has a non-null id.
     */
    private var currentExternalUserId: String? = null
    /**
     * Makes sendInitialStatusIfNotSent report at most once per instance.
     */
    private var initialStatusSentToAnalytics: Boolean = false

    init {
        pushNotificationConfigProvider.pushNotificationConfig?.let { currentActiveTopics = currentActiveTopicsFromConfig(it) }

        UserProfile.externalUserIdObservable.subscribeBy { updateRegistrationIfNeeded() }.disposeIn(disposeBag)
    }

    private fun currentActiveTopicsFromConfig(notificationConfig: PushNotificationsConfiguration): List<String> {
        if (userProfile == null) {
            return listOf()
        }

        // Example: an enabled topic with a name is dropped while user visible notifications are
        // off, but an enabled topic without a name is kept.
        val userPushNotificationSettings = PushNotificationSettings(userProfile, notificationConfig)
        val userVisiblePushNotificationsEnabled = userPushNotificationSettings.areUserVisiblePushNotificationsEnabled
        // Each topic is checked against its own setting and, if it has a name, against the
        // user visible notifications setting
        return notificationConfig.topics.mapNotNull { topic ->
            val id: String? = topic.id
            if (id == null) {
                Log.warn("null topic or null id found")
                null
            } else {
                val isTopicEnabled = userPushNotificationSettings.isTopicEnabled(id)
                // Topics without a name don't depend on the user visible notifications setting
                val isValidTopic = topic.name == null || userVisiblePushNotificationsEnabled
                if (isTopicEnabled && isValidTopic) {
                    id
                } else {
                    null
                }
            }
        }
    }

    /**
     * The body matches the registration body but has an empty topics array and no sender id. On a
     * JSONException the error is logged and nothing is sent.
     */
    private fun deregisterToken(token: String, appId: String, userAgent: String?, version: String, requestHandler: NotificationRequestHandler, externalUserId: String?, notificationsEnabled: Boolean) {
        val json = try {
            JSONObject().apply {
                put("app_id", appId)
                AppInstallIdentifier.provider?.id?.let { put("app_install_id", it) }
                put("firebase_registration_id", token)
                userAgent?.let { put("user_agent", it) }
                put("topics", JSONArray())
                put("version", version)
                if (externalUserId != null) {
                    put("external_user_id", externalUserId)
                }
                put("notifications_enabled", notificationsEnabled)
            }
        } catch (exception: JSONException) {
            Log.error(exception)
            return
        }

        Log.info("Deregistering push notification topics for token '$token'")
        requestHandler.deregisterToken(json)
    }

    /**
     * app_install_id and user_agent are left out when null, and external_user_id is added only
     * when set. On a JSONException the error is logged and nothing is queued.
     */
    private fun registerToken(token: String, senderId: String, appId: String, userAgent: String?, topics: List<String>, version: String, requestHandler: NotificationRequestHandler, externalUserId: String?, notificationsEnabled: Boolean) {
        val json = try {
            JSONObject().apply {
                put("app_id", appId)
                AppInstallIdentifier.provider?.id?.let { put("app_install_id", it) }
                put("firebase_registration_id", token)
                put("firebase_sender_id", senderId)
                userAgent?.let { put("user_agent", it) }
                put("topics", JSONArray(topics))
                put("version", version)
                if (externalUserId != null) {
                    put("external_user_id", externalUserId)
                }
                put("notifications_enabled", notificationsEnabled)
            }
        } catch (exception: JSONException) {
            Log.error(exception)
            return
        }

        Log.info("Registering push notification topics '$topics' for token '$token'")
        requestHandler.registerToken(json)
    }

    private fun sendInitialStatusIfNotSent() {
        if (!initialStatusSentToAnalytics) {
            // With no token known yet nothing is reported, but the flag is still set. Later status
            // reports then come only from the change branch in updateRegistrationIfNeeded.
            currentToken?.let {
                try {
                    sendNotificationsSubscriptionStatus(it, currentActiveTopics.toTypedArray())
                } catch (e: Exception) {
                    Log.error("Error sending notification subscription status: ${e.message}")
                }
            }
            initialStatusSentToAnalytics = true
        }
    }

    /**
     * Checks if subscribed push notification topics have changed, and stores the current state to
     * [SharedPreferences]. If needed, queues push registration notifications to the server.
     */
    fun updateRegistrationIfNeeded() {
        sendInitialStatusIfNotSent()

        // These keys are the TOKEN_KEY and PENDING_FOR_DEREGISTER_TOKEN_KEY values written by
        // RichiePushFirebaseMessagingService.onNewToken.
        val token = preferences.getString("push_instance_token", null)
        val previousToken = preferences.getString("pending_token", null)
        // Without a config the method stops here: nothing is registered or deregistered, and the
        // pending token stays stored for a later call.
        val notificationConfig = pushNotificationConfigProvider.pushNotificationConfig ?: return
        val appId = notificationConfig.appId
        val userAgent = UserAgent.getUserAgent(application)
        val appVersion = Librarian.getBuildVersion(context)
        val requestHandler = NotificationRequestHandler
        val senderId = context.getString(R.string.gcm_defaultSenderId)

        val currentActiveTopics = currentActiveTopicsFromConfig(notificationConfig)
        // Example: a remembered token "a" against a stored token "b" counts as changed even when
        // the topics are equal.
        val topicsChanged = currentToken != token || currentActiveTopics != this.currentActiveTopics
        if (token != null && topicsChanged) {
            // Report the subscription status only when a token is stored and either the token
            // or the active topics have changed
            sendNotificationsSubscriptionStatus(token, currentActiveTopics.toTypedArray())
            currentToken = token
            this.currentActiveTopics = currentActiveTopics
        }

        // The default 0 never equals a real SDK level, so the first run always counts as an OS
        // version change.
        val storedOsVersion = preferences.getInt("os_version", 0)
        val storedVersion = preferences.getString("app_version", null)
        val storedSenderId = preferences.getString("firebase_sender_id", null)
        val packageInfo = context.packageInfo()
        val currentOsVersion = Build.VERSION.SDK_INT
        val currentVersion = packageInfo.versionName

        val osVersionChanged = currentOsVersion != storedOsVersion
        val versionChanged = currentVersion != storedVersion
        // This is true only when no sender id was ever stored. A different stored value does not
        // count as a change.
        val senderIdChanged = storedSenderId == null
        val externalUserIdChanged = currentExternalUserId != userProfile.externalUserId

        // Every trigger requires a stored token. Without one, nothing is registered and the stored
        // versions stay as they were, so the same changes are seen again on the next call.
        val registrationNeeded = token != null && (topicsChanged || osVersionChanged || versionChanged || senderIdChanged || externalUserIdChanged)
        // This is recorded even when no registration happens. An id change seen while there is no
        // token is therefore not counted again later.
        currentExternalUserId = userProfile.externalUserId

        // Update registration if needed
        if (registrationNeeded) {
            // registrationNeeded implies token != null, so this non-null assertion holds.
            @Suppress("NAME_SHADOWING")
            val token = token!!
            registerToken(
                token = token,
                senderId = senderId,
                appId = appId,
                userAgent = userAgent,
                topics = currentActiveTopics,
                version = appVersion,
                requestHandler = requestHandler,
                externalUserId = userProfile.externalUserId,
                notificationsEnabled = context.areNotificationsEnabled()
            )

            // The values are stored once the request is queued, not once the server confirms it. A
            // failed registration is sent again only when something else changes.
            val edit = preferences.edit()
            edit.putInt("os_version", currentOsVersion)
            edit.putString("app_version", currentVersion)
            edit.putString("firebase_sender_id", senderId)
            edit.apply()
        }

        // Deregister the previous token, if one is pending
        previousToken?.let { oldToken ->
            deregisterToken(oldToken, appId, userAgent, appVersion, requestHandler, userProfile.externalUserId, context.areNotificationsEnabled())
            // The pending token is removed once its deregistration is queued, whatever the
            // request's outcome. The step runs whether or not a registration was needed.
            preferences.edit().remove("pending_token").apply()
        }
    }
}
