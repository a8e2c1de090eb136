/*
 * Tracks the standalone app's launch state in one process-wide object. create() builds the app
 * wrapper, registers this object as its launch listener and sets WAITING. The wrapper's callbacks
 * then set OK or RECOVERABLE_ERROR and notify registered AppStateListeners. startResettingApp
 * returns to WAITING and restarts config sync.
 */
package fi.selbenix.maggio.library

import android.app.Application

import fi.selbenix.editions.EditionsStaticProvider
import fi.selbenix.maggio.library.notifications.NotificationsManager

object MaggioStandalone : MaggioStandaloneApp.AppLaunchListener {

    private var maggioStandaloneApp: MaggioStandaloneApp? = null
    /**
     * LinkedHashSet keeps listeners in registration order and ignores a listener added twice.
     */
    private val appStateListeners: MutableSet<AppStateListener> = LinkedHashSet()
    private val initErrorsSent: MutableSet<String> = LinkedHashSet()
    /**
     * Only this object can change the state, and it never returns to UNINITIALIZED.
     */
    var state = AppState.UNINITIALIZED
        private set

    /**
     * Creates a new instance of the Maggio Standalone app.
     *
     * @param userProfile information about the logged-in user.
     * @param notificationsManager a notifications manager [NotificationsManager] (for push and local).
     */
    fun create(application: Application, userProfile: UserProfile, notificationsManager: NotificationsManager) {
        maggioStandaloneApp = MaggioStandaloneApp(application, userProfile, notificationsManager).apply {
            appLaunchListener = MaggioStandalone
        }
        state = AppState.WAITING
    }

    override fun onAppInitializationFailed(errorCode: String) {
        state = AppState.RECOVERABLE_ERROR

        if (initErrorsSent.contains(errorCode).not()) {
            Librarian.reportError("App initialization failed with code $errorCode", null)
            // Track which errors have been reported so each error code is reported only once
            initErrorsSent.add(errorCode)
        }

        notifyAppStateListeners(errorCode)
    }

    override fun onAppReadyToLaunch() {
        state = AppState.OK
        notifyAppStateListeners(null)
    }

    fun addAppStateListener(appStateListener: AppStateListener) {
        appStateListeners.add(appStateListener)
    }

    fun removeAppStateListener(appStateListener: AppStateListener) {
        appStateListeners.remove(appStateListener)
    }

    fun startResettingApp() {
        state = AppState.WAITING
        EditionsStaticProvider.appdataNetworking.get {
            // If create was never called, the safe call skips the sync and the state stays
            // WAITING.
            maggioStandaloneApp?.startAppConfigSync(it)
        }
    }

    fun setSdCardMissing() {
        // Unlike the launch callbacks, this does not notify listeners.
        state = AppState.SD_CARD_MISSING
    }

    private fun notifyAppStateListeners(errorCode: String?) {
        // Iterating a copy lets a listener add or remove listeners inside its callback without a
        // ConcurrentModificationException.
        appStateListeners.toSet().forEach { it.onAppStateChanged(state, errorCode) }
    }

    interface AppStateListener {
        fun onAppStateChanged(appState: AppState, errorCode: String?)
    }
}
