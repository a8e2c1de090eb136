package fi.selbenix.maggio.library

/**
 * Launch steps with the launch progress (of 100) reached when each completes; the steps after
 * INIT_APP run side by side, and the progress bar only moves forward.
 */
enum class LaunchCompletedSteps(val value: Int) {
    /**
     * Progress rises by 15 per step, and the last step adds 10 to reach 100.
     */
    SYNC_APP_CONFIG(15),
    REFRESH_ENTITLEMENTS(30),
    INIT_APP(45),
    ENSURE_FIREBASE_ID(60),
    DOWNLOAD_ASSET_PACK(75),
    GET_USER_TOKEN(90),
    APP_READY_TO_LAUNCH(100),
}
