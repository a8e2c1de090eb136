package fi.selbenix.maggio.library.ui;

import fi.selbenix.editions.internal.catalog.CatalogEntry;

/**
 * Implemented by the activity that shows the sign-in views, for an issue or on its own.
 */
public interface SignInCallbacks {
    /**
     * Sign-in for a given issue; showLogin opens the sign-in views without one.
     */
    void onSignIn(CatalogEntry issue);

    void showLogin();
}
