/*
 * Signs a user in from a VIEW intent whose link carries either a token (with an optional display
 * name) or a username and password. It first logs out, then, inside the logout block, stores the
 * new credentials and asks an entitlements provider to refresh. The handler registers itself as
 * that provider's listener for the single answer, removes itself when it arrives, and reports
 * success or failure through the constructor callback. The return value of checkLoginIntent only
 * says the link was accepted, so the real outcome arrives later through the callback.
 */
package fi.selbenix.maggio.library.login.authentication

import android.content.Context
import android.content.Intent
import fi.selbenix.common.networking.NetworkUtils
import fi.selbenix.editions.internal.entitlements.DistEntitlementsProvider
import fi.selbenix.editions.internal.entitlements.DistEntitlementsProviderHolder
import fi.selbenix.editions.internal.entitlements.IssueAccessInformationProvider
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.ui.LogOutInteractor

class ExternalUrlLoginHandler(
    context: Context,
    val userProfile: UserProfile,
    private val onEntitlementsProcessedCallback: (Boolean) -> Unit,
) : IssueAccessInformationProvider.Listener {

    private val logOutInteractor = LogOutInteractor(context)

    /**
     * Returns true when the link holds usable credentials and false for any other intent, a
     * missing URI or incomplete parameters.
     */
    fun checkLoginIntent(intent: Intent): Boolean {
        if (Intent.ACTION_VIEW == intent.action) {
            val uri = intent.data
            // Require some kind of entitlements provider, otherwise this handler is useless.
            if (getDistEntitlementsProvider() == null && getEntitlementsProvider() == null) {
                return false
            }
            if (uri != null) {
                val authenticationToken = uri.getQueryParameter("token")
                // The token wins. A link carrying both a token and a username/password pair is
                // treated as a token login only.
                if (authenticationToken != null) {
                    // The new credentials are set inside the logout block, so the previous user's
                    // state is cleared before they are written.
                    logOutInteractor.logOut {
                        val username = uri.getQueryParameter("displayname")
                        username?.let {
                            userProfile.setUserName(it)
                        }

                        // The profile keeps the token when the gateway call yields null, as it
                        // does when there is no gateway.
                        getTokenGateway()?.setToken(authenticationToken)
                            ?: userProfile.setTokenAuthorization(authenticationToken)
                        refreshEntitlements()
                    }
                    // Returned once logout has been started, not after sign-in has finished.
                    return true
                }
                val username = uri.getQueryParameter("username")
                val password = uri.getQueryParameter("password")
                if (username != null && password != null) {
                    logOutInteractor.logOut {
                        // The pair is turned into a basic authorization value, and the username
                        // also becomes the stored user name.
                        userProfile.setBasicAuthorization(NetworkUtils.encodeBasicAuthorization(username, password))
                        userProfile.setUserName(username)
                        refreshEntitlements()
                    }
                    return true
                }
            }
        }
        return false
    }

    /**
     * Uses the main entitlements provider when there is one and falls back to the dist provider
     * only when there is none. The listener is added before the refresh so that a quick answer is
     * not missed.
     */
    internal fun refreshEntitlements() {
        // Either provider's answer to the refresh is the sign-in's result (the listener below).
        getEntitlementsProvider()?.let {
            it.addAccessInformationUpdatesListener(this)
            it.refreshEntitlementsIgnoringExpiry()
        } ?: run {
            getDistEntitlementsProvider()?.addAccessInformationUpdatesListener(this)
            getDistEntitlementsProvider()?.refreshEntitlementsIgnoringExpiry()
        }
    }

    override fun issueAccessInformationProviderDidUpdateAccessInformation(issueAccessInformationProvider: IssueAccessInformationProvider) {
        // Only the answer to this sign-in counts; later updates are none of the link's business.
        issueAccessInformationProvider.removeAccessInformationUpdatesListener(this)
        onEntitlementsProcessedCallback(true)
    }

    override fun issueAccessInformationUpdateDidFailWithError(
        issueAccessInformationProvider: IssueAccessInformationProvider,
        e: Throwable
    ) {
        issueAccessInformationProvider.removeAccessInformationUpdatesListener(this)
        // The error itself is not passed on; callers only learn that the sign-in failed.
        onEntitlementsProcessedCallback(false)
    }

    private fun getDistEntitlementsProvider(): DistEntitlementsProvider? =
        DistEntitlementsProviderHolder.distEntitlementsProvider

    private fun getEntitlementsProvider() =
        Provider.entitlementsProvider.get()

    internal fun getTokenGateway() =
        Provider.tokenGateway.get()
}
