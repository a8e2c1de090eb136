/*
 * Shows a queue of launch-time HTML screens from the app configuration one at a time, each as a
 * purchase-flow view, and records in preferences which screens were closed.
 * opportuneTimeToDisplayWelcomeView drops screens already recorded, stores the caller's callback
 * and starts the chain. Each screen's interactor callback records that screen and presents the
 * next remaining one. When none remain, the callback fires once and is cleared. currentScreen is
 * the shared state: it blocks a second chain while one is showing and lets a purchase restore mark
 * the visible screen closed.
 */
package fi.selbenix.maggio.library.paywall

import android.content.Context
import android.content.SharedPreferences
import android.view.ViewGroup

import androidx.core.content.edit

import fi.selbenix.common.Log
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.billing.PurchaseManager
import fi.selbenix.maggio.library.io.model.ShowOnLaunchConfiguration
import fi.selbenix.maggio.library.news.NewsArticleHttpServer

internal class WelcomeViewPresenter(
    private val httpServer: NewsArticleHttpServer,
    private val htmlProvider: AssetPackHtmlProvider,
    private val containerView: ViewGroup,
    private val preferences: SharedPreferences,
    private val legacyPreferences: SharedPreferences,
    private val purchaseManager: PurchaseManager?,
    private val paywallIapContext: PaywallIapContext?,
    private val paywall: NewsPaywall?,
    private val userProfile: UserProfile,
) {
    /**
     * Set only when a chain starts and cleared by close, so it runs at most once per chain.
     */
    private var closeCallback: (() -> Unit)? = null
    /**
     * Non-null from the first presented screen until the queue empties; while it is set, new
     * display requests are ignored.
     */
    private var currentScreen: Screen? = null

    class Screen(
        val screen: ShowOnLaunchConfiguration,
        val presenter: PurchaseFlowViewPresenter,
    )

    /**
     * Invokes the pending close callback, if any, and clears it.
     */
    private fun close() {
        closeCallback?.invoke()
        closeCallback = null
    }

    /**
     * A screen counts as closed only by the presence of this key; the stored boolean value is
     * never read.
     */
    private fun prefsKeyForIdentifier(identifier: String): String {
        return "view_identifier_$identifier"
    }

    private fun presentNextViewIfAvailable(views: List<ShowOnLaunchConfiguration>) {
        val screen = views.firstOrNull()
        if (screen == null) {
            currentScreen = null
            close()
            return
        }

        // List minus an element removes only its first occurrence, so a duplicate entry later in
        // the list stays queued.
        val remainingViews = views - screen

        val file = AssetPackHtmlFile.File(screen.asset)
        // A screen whose asset is missing is skipped without being saved, so it is tried again on
        // a later launch.
        if (htmlProvider.file(file) == null) {
            Log.warn { "Asset not found for screen: $screen" }
            presentNextViewIfAvailable(remainingViews)
            return
        }

        val presenter = PurchaseFlowViewPresenter(
            httpServer.listeningPort,
            htmlProvider,
            file,
            containerView,
            paywall,
            paywallIapContext,
            PurchaseFlowViewPresenterKt.legacyAccessInformation(),
        )
        presenter.listener =
            PurchaseFlowInteractor(
                presenter,
                purchaseManager,
                paywallIapContext,
                {
                    // Saving before advancing means a closed screen is filtered out on future
                    // launches even if the chain is cut short.
                    saveClosedScreen(screen.identifier)
                    presentNextViewIfAvailable(remainingViews)
                },
            )
        presenter.presentView()
        currentScreen = Screen(screen, presenter)
    }

    /**
     * Marks only the visible screen as closed; it neither advances the queue nor clears
     * currentScreen.
     */
    fun notifyOnRestoredPurchases() {
        currentScreen?.let {
            it.presenter.onRestorePurchases()
            saveClosedScreen(it.screen.identifier)
        }
    }

    fun opportuneTimeToDisplayWelcomeView(callback: () -> Unit) {
        if (currentScreen != null) {
            Log.debug { "Already showing launch views." }
            return
        }

        // Without app config or launch configurations nothing is shown, and the callback is
        // neither stored nor invoked.
        val appConfig = userProfile.appConfig ?: return
        val configurations = appConfig.showOnLaunchConfigurations ?: return

        // When the older welcome view was already shown, screens that accept the legacy flag are
        // recorded as seen here, so the filter below drops them.
        val welcomeViewShownOnce = legacyPreferences.getBoolean("welcome_view_shown_once_key", false)
        for (configuration in configurations) {
            if (configuration.acceptLegacyFlag && welcomeViewShownOnce) {
                saveClosedScreen(configuration.identifier)
            }
        }

        val unseenConfigurations =
            configurations.filter { configuration ->
                !preferences.contains(prefsKeyForIdentifier(configuration.identifier))
            }
        // If every screen was seen, the callback is not invoked.
        if (unseenConfigurations.isEmpty()) {
            return
        }

        closeCallback = callback
        presentNextViewIfAvailable(unseenConfigurations)
    }

    private fun saveClosedScreen(identifier: String) {
        // commit = false writes through apply, so the in-memory value is visible to the contains
        // check at once.
        preferences.edit(commit = false) {
            putBoolean(prefsKeyForIdentifier(identifier), true)
        }
    }

    companion object {
        fun preferences(context: Context): SharedPreferences {
            return context.getSharedPreferences("welcome_view_prefs", Context.MODE_PRIVATE)
        }
    }
}
