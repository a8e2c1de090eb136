package fi.selbenix.maggio.library

// Runs one of the app's deferred tasks, selected by classId.
class MaggioStandaloneAppRunLambda constructor(val app: MaggioStandaloneApp, val classId: Int) : Runnable {
    override fun run() {
        when (classId) {
            0 -> app.run0()
            else -> appContinueLaunchRunnable(app)
        }
    }
}
