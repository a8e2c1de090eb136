/*
 * Passes the networking instance it receives on to the app's bookmark setup, continuing the launch
 * sequence.
 */
package fi.selbenix.maggio.library

import fi.selbenix.ads.interfaces.IAppdataNetworking

internal class ContinueLaunchBookmarksSetup(private val app: MaggioStandaloneApp) : Function1<IAppdataNetworking, Unit> {
    override fun invoke(it: IAppdataNetworking) {
        app.setupBookmarks(it)
    }
}
