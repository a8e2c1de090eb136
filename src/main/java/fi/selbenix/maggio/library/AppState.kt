package fi.selbenix.maggio.library

/**
 * Launch state of the app core, kept by [MaggioStandalone]: UNINITIALIZED until it is created,
 * WAITING while launching, OK when the library can open, RECOVERABLE_ERROR after a failed launch
 * (a retry follows) and SD_CARD_MISSING when the chosen storage is gone.
 */
enum class AppState {
    UNINITIALIZED,
    WAITING,
    OK,
    RECOVERABLE_ERROR,
    SD_CARD_MISSING,
}
