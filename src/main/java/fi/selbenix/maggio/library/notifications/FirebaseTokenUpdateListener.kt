/*
 * Makes sure a push token is stored in shared preferences under "push_instance_token" before a
 * launch step goes on. ensureFirebaseId makes a new SingleSubject and registers this object as a
 * preference listener. If the key already exists, it succeeds at once. Otherwise it asks
 * FirebaseTokenUpdater for a token and arms a 15-second timeout. Whichever comes first completes
 * the subject: the token callback, a preference change or the timeout. Later arrivals are ignored
 * through isCompleted checks.
 */
package fi.selbenix.maggio.library.notifications

import android.content.SharedPreferences
import fi.selbenix.common.Log
import fi.selbenix.common.rx.isCompleted
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.maggio.library.LaunchCompletedSteps
import fi.selbenix.maggio.library.LaunchError
import fi.selbenix.maggio.library.MaggioLaunchLogListenerHolder
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.subjects.SingleSubject

class FirebaseTokenUpdateListener(private val sharedPreferences: SharedPreferences) : SharedPreferences.OnSharedPreferenceChangeListener {

    private val tokenUpdater = FirebaseTokenUpdater()
    private val launchLogListener = MaggioLaunchLogListenerHolder.INSTANCE
    /**
     * Replaced on each ensureFirebaseId call, so onSharedPreferenceChanged can only complete the
     * most recent subject. The callbacks and the timeout capture their own subject instead.
     */
    private var firebaseIdSubject: SingleSubject<Unit>? = null

    fun ensureFirebaseId(): Single<Unit> {
        launchLogListener.onLogChanged("Ensuring firebase ID")
        val subject = SingleSubject.create<Unit>()
        firebaseIdSubject = subject

        // Registered before the check so that a token written by other code while the fetch is
        // pending also completes the subject. It is unregistered only on the success paths.
        sharedPreferences.registerOnSharedPreferenceChangeListener(this)
        // Only the key's presence is checked, so a stored empty string still counts as found.
        if (hasToken()) {
            launchLogListener.onLogChanged("Found firebase ID!")
            launchLogListener.onStepCompleted(LaunchCompletedSteps.ENSURE_FIREBASE_ID.value)
            subject.onSuccess(Unit)
            sharedPreferences.unregisterOnSharedPreferenceChangeListener(this)
        } else {
            tokenUpdater.updateToken(
                    { token ->
                        if (token == null) {
                            launchLogListener.onLogChanged("Updating firebase ID, null ID")
                            if (!subject.isCompleted()) {
                                subject.onError(Exception(LaunchError.FIREBASE_ID_NULL.code))
                            }
                        } else if (!hasToken()) {
                            if (!subject.isCompleted()) {
                                // Unregistering before the write keeps apply from re-entering
                                // onSharedPreferenceChanged. Success is emitted directly below
                                // instead.
                                sharedPreferences.unregisterOnSharedPreferenceChangeListener(this)
                                sharedPreferences.edit().putString("push_instance_token", token).apply()
                                launchLogListener.onStepCompleted(LaunchCompletedSteps.ENSURE_FIREBASE_ID.value)
                                launchLogListener.onLogChanged("Updating firebase ID, done!")
                                if (!subject.isCompleted()) {
                                    subject.onSuccess(Unit)
                                }
                            }
                        }
                    },
                    {
                        launchLogListener.onLogChanged("Exception getting firebase ID " + it.message)
                        if (!subject.isCompleted()) {
                            subject.onError(Exception("${LaunchError.FIREBASE_ID_RETRIEVING.code} ${it.message}"))
                        }
                    })
            // The timeout is armed only on the fetch path, not when a token already exists.
            timeoutFetchAfterTimeout(subject)
        }

        // A null token, a fetch failure or a timeout becomes a Unit success here, so callers never
        // see an error. Failures show only in the launch log.
        return subject.onErrorReturn {}
    }

    /**
     * Reacts only to a non-empty value under the token key. Other keys, a removed token (null
     * value) or a null key are ignored.
     */
    override fun onSharedPreferenceChanged(sharedPrefs: SharedPreferences, key: String?) {
        if (key == "push_instance_token") {
            val firebaseId = sharedPrefs.getString("push_instance_token", null)
            if (!firebaseId.isNullOrEmpty()) {
                firebaseIdSubject?.takeIf { !it.isCompleted() }?.onSuccess(Unit)
                sharedPreferences.unregisterOnSharedPreferenceChangeListener(this)
            }
        }
    }

    private fun hasToken() = sharedPreferences.contains("push_instance_token")

    // Fails the pending subject if no id has arrived within the delay
    private fun timeoutFetchAfterTimeout(specificSubject: SingleSubject<Unit>) {
        val millis = 15_000L
        // The callback always runs after 15 seconds, even when the subject already completed.
        // onFetchTimeout then does nothing.
        AndroidVersionUtils.currentLooperHandler().postDelayed({ onFetchTimeout(specificSubject) }, millis)
    }

    /**
     * Fails the given subject with the timeout code only if it is still pending.
     */
    fun onFetchTimeout(specificSubject: SingleSubject<Unit>) {
            if (!specificSubject.isCompleted()) {
                Log.error("Could not get Firebase id")
                launchLogListener.onLogChanged("Timeout getting firebase ID")
                specificSubject.onError(Exception(LaunchError.FIREBASE_ID_TIMEOUT.code))
            }
    }
}
