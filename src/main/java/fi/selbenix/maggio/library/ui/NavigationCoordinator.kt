/*
 * Routes the library's navigation requests to optional presenters and to a required
 * FragmentPresenter. Welcome, privacy-policy consent, sign-in, registration, paywall and
 * in-app-purchase presenters are all nullable, and each request silently does nothing when its
 * presenter was not supplied. Catalog entries, editions or plain parameter maps are wrapped in the
 * matching PurchaseFlowViewPresenter injection context before presenting. Fragment closing and the
 * push-notification settings screen go through the FragmentPresenter, which is the only
 * collaborator that must be present.
 */
package fi.selbenix.maggio.library.ui

import androidx.fragment.app.Fragment

import fi.selbenix.common.privacypolicy.PrivacyPolicyPresenterInterface
import fi.selbenix.editions.Edition
import fi.selbenix.editions.internal.catalog.CatalogEntry
import fi.selbenix.maggio.library.editions.RequestCompletable
import fi.selbenix.maggio.library.notifications.settingsui.PushNotificationSettingsFragment
import fi.selbenix.maggio.library.paywall.PaywallViewPresenter
import fi.selbenix.maggio.library.paywall.PurchaseFlowViewPresenter
import fi.selbenix.maggio.library.paywall.PurchaseFlowViewPresenterFactory
import fi.selbenix.maggio.library.paywall.WelcomeViewPresenter

internal class NavigationCoordinator(
    private val privacyPolicyPresenter: PrivacyPolicyPresenterInterface?,
    private val welcomeViewPresenter: WelcomeViewPresenter?,
    private val signInViewPresenter: PurchaseFlowViewPresenter?,
    private val registerUserPresenter: PurchaseFlowViewPresenter?,
    private val paywallViewPresenter: PurchaseFlowViewPresenter?,
    private val iapPaywallViewPresenter: PurchaseFlowViewPresenter?,
    private val presenterFactory: PurchaseFlowViewPresenterFactory?,
    private val fragmentPresenter: FragmentPresenter
) : PaywallViewPresenter {
    /**
     * The callback is run directly when no welcome presenter was supplied, so the caller does not
     * wait on a missing presenter.
     */
    public fun showModalWelcomeViewIfNeeded(callback: () -> Unit) {
        welcomeViewPresenter?.opportuneTimeToDisplayWelcomeView(callback) ?: callback()
    }

    /**
     * As with the welcome view, a missing privacy-policy presenter makes the callback run at once.
     */
    public fun showModalPrivacyPolicyFragmentIfNeeded(callback: () -> Unit) {
        privacyPolicyPresenter?.opportuneTimeToDisplayConsentDialog(callback) ?: callback()
    }

    override fun showPaywallViewIfNeeded(entry: CatalogEntry?, params: Map<String, String>) {
        paywallViewPresenter?.presentView(
            injectionContext = PurchaseFlowViewPresenter.InjectionContextCatalogEntry(entry, params)
        )
    }

    override fun showPaywallViewIfNeeded(edition: Edition?, params: Map<String, String>, requestCompletable: RequestCompletable) {
        signInViewPresenter?.requestCompletable = requestCompletable
        paywallViewPresenter?.presentView(
            injectionContext = PurchaseFlowViewPresenter.InjectionContextEdition(edition, params)
        )
    }

    public fun showModalSignInView(entry: CatalogEntry?, params: Map<String, String>) {
        signInViewPresenter?.presentView(
            injectionContext = PurchaseFlowViewPresenter.InjectionContextCatalogEntry(entry, params)
        )
    }

    /**
     * The request completable is set before presenting, so the presenter already holds it when the
     * view is shown.
     */
    public fun showModalSignInView(edition: Edition?, params: Map<String, String>, requestCompletable: RequestCompletable) {
        signInViewPresenter?.requestCompletable = requestCompletable
        signInViewPresenter?.presentView(
            injectionContext = PurchaseFlowViewPresenter.InjectionContextEdition(edition, params)
        )
    }

    public fun showModalSignInView(params: Map<String, String>) {
        signInViewPresenter?.presentView(
            injectionContext = PurchaseFlowViewPresenter.InjectionContextDefault(params)
        )
    }

    public fun showModalRegisterUserView(entry: CatalogEntry?, params: Map<String, String>) {
        registerUserPresenter?.presentView(
            injectionContext = PurchaseFlowViewPresenter.InjectionContextCatalogEntry(entry, params)
        )
    }

    /**
     * The first argument is passed as null and only the parameter map is given, wrapped in the
     * default injection context.
     */
    public fun showIapPaywallView(params: Map<String, String>) {
        iapPaywallViewPresenter?.presentView(
            null,
            PurchaseFlowViewPresenter.InjectionContextDefault(params)
        )
    }

    public fun showPrivacyPolicyFragment() {
        privacyPolicyPresenter?.showPrivacyPolicy()
    }

    public fun closeFragment(fragment: Fragment) {
        fragmentPresenter.closeFragment(fragment)
    }

    /**
     * Nothing is shown if there is no factory or if the factory returns no presenter for the asset
     * name.
     */
    public fun showViewFromAsset(assetName: String) {
        presenterFactory?.presenterFromAsset(assetName)?.presentView()
    }

    /**
     * The fragment is pushed under a fixed tag.
     */
    public fun showPushNotificationSettingsUI() {
        val fragment = PushNotificationSettingsFragment.newInstance()
        fragmentPresenter.pushFragment(fragment, "push notification settings")
    }

    /**
     * Pops whatever fragment is on top, so it closes the settings UI only while that screen is
     * still topmost.
     */
    public fun closePushNotificationSettingsUI() {
        fragmentPresenter.popFragment()
    }
}
