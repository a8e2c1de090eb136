/*
 * Allows entitlement network updates except when background refresh is disabled and the app is
 * backgrounded.
 */
package fi.selbenix.maggio.library

import fi.selbenix.maggio.library.io.model.AppConfig

internal class DistFreeAllowNetworkUpdate(val appConfig: AppConfig, val app: MaggioStandaloneApp) : () -> Boolean {
    override fun invoke(): Boolean = (!appConfig.disableEntitlementsRefreshInBackground || !app.applicationLifecycle.appInBackground)
}
