package fi.selbenix.maggio.library

/**
 * Why a launch failed; the code is shown on the launch screen and travels as the message of the
 * exception that fails the launch.
 */
enum class LaunchError(val code: String) {
    /**
     * Only the code is shown on screen, so each code must stay unique.
     */
    UNKNOWN("L00"),
    APP_CONFIG("L01"),
    APP_CONFIG_404("L02"),
    ASSET_PACK("L03"),
    USER_TOKEN("L04"),
    AUTH("L05"),
    FIREBASE_ID_NULL("L06"),
    FIREBASE_ID_RETRIEVING("L07"),
    FIREBASE_ID_TIMEOUT("L08"),
}
