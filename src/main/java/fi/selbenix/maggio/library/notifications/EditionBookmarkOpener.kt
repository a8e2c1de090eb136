/*
 * Opens an edition on the main coroutine scope after parsing its id as a UUID.
 */
package fi.selbenix.maggio.library.notifications

import fi.selbenix.common.Scopes
import fi.selbenix.maggio.library.editions.EditionsInteractiveOpener
import kotlinx.coroutines.launch
import java.util.UUID

/**
 * IIssueBookmarkOpener that opens an edition by its id
 */
class EditionBookmarkOpener : IIssueBookmarkOpener {

    private val editionsInteractiveOpener: EditionsInteractiveOpener = EditionsInteractiveOpener()

    override fun openIssue(guid: String, page: Int) {
        // Parsing runs before the launch, so a malformed guid throws IllegalArgumentException to
        // the caller rather than inside the coroutine.
        val uuid = UUID.fromString(guid)
        Scopes.main.launch {
            editionsInteractiveOpener.openEditionById(uuid, page)
        }
    }
}
