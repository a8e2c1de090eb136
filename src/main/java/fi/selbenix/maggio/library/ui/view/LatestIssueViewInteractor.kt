package fi.selbenix.maggio.library.ui.view

import android.content.Context

import fi.selbenix.editions.internal.catalog.CatalogEntry
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.util.ProgressChangeHandler

import java.util.UUID

/**
 * Turns taps on a LatestIssueView into listener calls for the issue it shows, decides which of its
 * buttons apply, and refreshes the view as that issue's download starts and ends.
 */
class LatestIssueViewInteractor(context: Context) : ProgressChangeHandler.SimpleListener {
    interface LatestIssueViewInteractionListener {
        fun onCoverClick(entry: CatalogEntry?)

        fun onOpenUrl(url: String)

        fun onShowDetail(entry: CatalogEntry?)

        fun onReadOrDownloadIssue(entry: CatalogEntry?)

        fun onSignIn(entry: CatalogEntry?)
    }

    /**
     * With no profile, sign-in is never offered.
     */
    private val userProfile: UserProfile? = UserProfile.newInstance(context)
    private var interactionListener: LatestIssueViewInteractionListener? = null
    /**
     * Set by LatestIssueView when it is built.
     */
    internal var view: LatestIssueView? = null
    internal var entry: CatalogEntry? = null
    internal var isDownloading: Boolean = false
        private set

    fun setInteractionListener(listener: LatestIssueViewInteractionListener?) {
        interactionListener = listener
    }

    /**
     * Sign-in is offered for an issue that is not free while login is on and nobody is signed in.
     */
    internal fun showsSignIn(): Boolean {
        val profile = userProfile ?: return false
        val entry = entry ?: return false
        return !entry.isAvailableFree && profile.isUserLoginEnabled && profile.hasLoginViewConfiguration() &&
            !profile.isAuthenticated
    }

    /**
     * Listener calls pass the entry even while it is still null.
     */
    internal fun coverClicked() = interactionListener?.onCoverClick(entry)

    internal fun titleClicked() = interactionListener?.onShowDetail(entry)

    internal fun readOrDownloadClicked() = interactionListener?.onReadOrDownloadIssue(entry)

    internal fun signInClicked() = interactionListener?.onSignIn(entry)

    internal fun linkClicked(url: String) = interactionListener?.onOpenUrl(url)

    override fun onDownloadStart(id: UUID) = downloadStateChanged(id, true)

    /**
     * Progress also counts as downloading, so the button is disabled even if the start event was
     * missed.
     */
    override fun onDownloadProgress(id: UUID) = downloadStateChanged(id, true)

    override fun onDownloadDone(id: UUID) = downloadStateChanged(id, false)

    private fun downloadStateChanged(id: UUID, downloading: Boolean) {
        // Events for other issues and repeats of the current state are ignored, so buttons refresh
        // only on a real change.
        if (entry?.uuid != id || isDownloading == downloading) {
            return
        }
        isDownloading = downloading
        view?.updateButtons()
    }
}
