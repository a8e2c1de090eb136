package fi.selbenix.maggio.library

import fi.selbenix.maggio.library.event.UIEventHelperKt.registerFirstLaunchIfNeeded

// Runs one of the app's deferred tasks, selected by classId.
internal class MaggioStandaloneAppRunLambda constructor(val app: MaggioStandaloneApp, val classId: Int) : Runnable {
    override fun run() {
        when (classId) {
            0 -> registerFirstLaunchIfNeeded(app.sharedPreferences)
            else -> app.continueLaunch()
        }
    }
}
