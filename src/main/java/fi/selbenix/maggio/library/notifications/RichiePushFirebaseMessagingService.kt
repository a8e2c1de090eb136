/*
 * Receives Firebase messages and token refreshes. Messages go to the shared NotificationsManager.
 * A new token is written to preferences, the previous one is kept as pending for deregistration,
 * and then a registration update is requested. notificationsManager is read from
 * NotificationsManagerHolder when the service is constructed, so the holder must be configured
 * before then.
 */
package fi.selbenix.maggio.library.notifications

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import fi.selbenix.common.utils.legacyPreferences

class RichiePushFirebaseMessagingService : FirebaseMessagingService() {

    companion object {
        const val TOKEN_KEY = "push_instance_token"
        const val PENDING_FOR_DEREGISTER_TOKEN_KEY = "pending_token"
    }

    private val notificationsManager = NotificationsManagerHolder.notificationsManager

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        notificationsManager.processMessage(remoteMessage)
    }

    override fun onNewToken(token: String) {
        val preferences = legacyPreferences()
        // Keep track of old instance token so that it can be deregistered next time registration is
        // updated.
        val oldToken = preferences.getString(TOKEN_KEY, null)
        preferences.edit().putString(TOKEN_KEY, token).apply()
        if (oldToken != token) {
            // For the first token oldToken is null, and putting a null string removes the pending
            // key, so nothing is later deregistered.
            preferences.edit().putString(PENDING_FOR_DEREGISTER_TOKEN_KEY, oldToken).apply()
        }

        notificationsManager.updateRegistration()
    }
}
