package fi.selbenix.maggio.library.ui

/**
 * The one coordinator that shows entitlement alerts in the library activity.
 */
internal object EntitlementsAlertsCoordinatorHolder {
    /**
     * Created on first access of the holder and shared for the life of the process.
     */
    val entitlementsAlertsCoordinator: EntitlementsAlertsCoordinator = EntitlementsAlertsCoordinator()
}
