package fi.selbenix.maggio.library.ui

import android.content.Context
import fi.selbenix.common.appconfig.AlertDescription
import fi.selbenix.common.ui.AlertPresenter
import fi.selbenix.maggio.library.entitlements.EntitlementsWorkerEntitlementsProvider
import kotlin.properties.Delegates

internal class EntitlementsAlertsCoordinator : EntitlementsWorkerEntitlementsProvider.EntitlementsAlertsListener {
    var pendingAlerts: List<AlertDescription>? = null
    /**
     * Setting a non-null context replays the last alerts that arrived while no context was set;
     * pendingAlerts is then cleared, so they are shown only once.
     */
    var context: Context? by Delegates.observable(null) { _, _, newContext ->
        if (newContext != null) {
            pendingAlerts?.let {
                pendingAlerts = null
                AlertPresenter.presentAlerts(newContext, it)
            }
        }
    }

    override fun alertsUpdated(alerts: List<AlertDescription>) {
        val context = context
        if (context != null) {
            AlertPresenter.presentAlerts(context, alerts)
        } else {
            // Only the most recent batch is kept; an earlier undelivered batch is overwritten.
            pendingAlerts = alerts
        }
    }
}
