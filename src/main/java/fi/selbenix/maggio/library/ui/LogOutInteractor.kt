/*
 * Signs the user out in a fixed order: it stops library sync and config updates, removes
 * downloaded issues, marks analytics and debug info as signed out, clears authorization and
 * notifies both entitlements providers. After that it deletes the user's issues cache directory in
 * the background. completion is handed to that background delete, or runs at once when there is no
 * user profile.
 */
package fi.selbenix.maggio.library.ui

import android.content.Context
import fi.selbenix.common.IOUtils
import fi.selbenix.editions.internal.entitlements.DistEntitlementsProvider
import fi.selbenix.editions.internal.entitlements.DistEntitlementsProviderHolder
import fi.selbenix.editions.internal.service.IssueDownloader
import fi.selbenix.editions.internal.service.LibrarySync
import fi.selbenix.editions.internal.service.LibrarySyncHolder
import fi.selbenix.editions.internal.util.DataStorage
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.entitlements.EntitlementsProvider
import fi.selbenix.maggio.library.event.LibraryAnalytics
import fi.selbenix.maggio.library.model.AppDebugInfoProviderHolder

/**
 * Interactor for the log out process.
 * Calls relevant services and providers required in order to sign out the user.
 */
internal class LogOutInteractor(private val context: Context) {

    private val librarySync: LibrarySync? = LibrarySyncHolder.librarySync()
    private val userProfile: UserProfile? = UserProfile.newInstance(context)
    private val issueDownloader: IssueDownloader = IssueDownloader.INSTANCE

    /**
     * Read from Provider on every access, unlike distEntitlementsProvider, which is captured when
     * the interactor is built.
     */
    private val entitlementsProvider: EntitlementsProvider? get() = Provider.entitlementsProvider.get()
    private val distEntitlementsProvider: DistEntitlementsProvider? =
        DistEntitlementsProviderHolder.distEntitlementsProvider

    /**
     * deleteAll only reaches issueDownloader; when the standalone Editions instance exists, its
     * cleanupOnLogout is used instead and the flag is not passed.
     */
    fun logOut(deleteAll: Boolean = false, completion: () -> Unit) {
        librarySync?.cancelUpdates()
        Provider.appConfigUpdater.get()?.cancelUpdates()

        // Without the standalone Editions instance the downloaded issues are removed directly
        Provider.editionsStandalone.get()?.let { standalone ->
            standalone.cleanupOnLogout()
        } ?: issueDownloader.deleteAllIssues(deleteAll)

        LibraryAnalytics.setSignedIn(false)
        AppDebugInfoProviderHolder.appDebugInfoProvider?.signedIn = false

        userProfile?.clearAuthorization()

        entitlementsProvider?.userSignOut()
        distEntitlementsProvider?.onSignOut()

        // The cache path comes from the profile's storage location, which is still read after
        // clearAuthorization.
        userProfile?.let {
            IOUtils.deleteDirQuietlyInBackground(
                DataStorage.issuesCacheDir(context, it.storageLocation()),
                completion
            )
        } ?: completion()
    }
}
