/*
 * Marks the remote data update as finished, then notifies that news feeds were updated.
 */
package fi.selbenix.maggio.library

internal class RemoteDataUpdatesCompletion(private val app: MaggioStandaloneApp) : Function0<Unit> {
    override fun invoke() {
        app.remoteDataUpdateCoordinator.onFinishedUpdatingData()
        app.updateNewsFeedsNotifier.feedsUpdated()
    }
}
