/*
 * Function value that starts an app config sync on the updater it receives.
 */
package fi.selbenix.maggio.library

import fi.selbenix.maggio.library.service.AppConfigUpdater

internal object StartAppConfigSyncAction : Function1<AppConfigUpdater, Unit> {
    override fun invoke(it: AppConfigUpdater) {
        it.syncAppConfig()
    }
}
