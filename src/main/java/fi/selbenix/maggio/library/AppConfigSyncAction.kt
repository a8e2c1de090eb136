/*
 * Wraps a call to syncAppConfig on whatever AppConfigUpdater it receives as a function value.
 */
package fi.selbenix.maggio.library

import fi.selbenix.maggio.library.service.AppConfigUpdater

internal object AppConfigSyncAction : Function1<AppConfigUpdater, Unit> {
    override fun invoke(it: AppConfigUpdater) {
        it.syncAppConfig()
    }
}
