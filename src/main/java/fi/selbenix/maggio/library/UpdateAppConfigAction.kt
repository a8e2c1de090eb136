/*
 * Asks the updater for an app config update, forwarding its Boolean result to the stored callback.
 */
package fi.selbenix.maggio.library

import fi.selbenix.maggio.library.service.AppConfigUpdater

internal class UpdateAppConfigAction(private val callback: Function1<Boolean, Unit>) : Function1<AppConfigUpdater, Unit> {
    override fun invoke(it: AppConfigUpdater) {
        it.updateAppconfig(AppConfigUpdateCallback(callback))
    }
}
