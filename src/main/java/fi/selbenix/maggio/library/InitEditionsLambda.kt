/*
 * Builds an EditionsStandalone from the application's package name, the token provider, the
 * application and the ad manager, then runs its suspending initialization. The emitter receives
 * the instance wrapped in Optional when initialize returns true, and an error otherwise.
 */
package fi.selbenix.maggio.library

import fi.selbenix.ads.AdManager
import fi.selbenix.common.Optional
import fi.selbenix.maggio.library.editions.EditionsStandalone
import fi.selbenix.maggio.library.editions.EditionsTokenProvider
import fi.selbenix.rxjava.SingleEmitter

internal class InitEditionsLambda(
    private val app: MaggioStandaloneApp,
    private val editionsTokenProvider: EditionsTokenProvider,
    private val adManager: AdManager,
    private val single: SingleEmitter<Optional<EditionsStandalone>>
) {
    suspend operator fun invoke() {
        val editionsStandalone = EditionsStandalone(
            app.application.packageName,
            editionsTokenProvider,
            app.application,
            adManager
        )
        if (editionsStandalone.initialize()) {
            single.onSuccess(Optional(editionsStandalone))
        } else {
            single.onError(Exception("Unable to initialize editions"))
        }
    }
}
