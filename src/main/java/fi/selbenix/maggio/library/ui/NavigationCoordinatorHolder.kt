package fi.selbenix.maggio.library.ui

/**
 * The library activity's current navigation coordinator, for fragments that present or close views.
 */
internal object NavigationCoordinatorHolder {
    /**
     * null until the library activity sets it, so fragments must check before use.
     */
    var navigationCoordinator: NavigationCoordinator? = null
}
