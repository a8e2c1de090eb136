/*
 * Runs update on the saved articles service when the Optional holds one; an empty Optional does
 * nothing.
 */
package fi.selbenix.maggio.library

import fi.selbenix.common.Optional
import fi.selbenix.maggio.library.news.savedarticles.SavedArticlesService

internal object UpdateSavedArticlesAction : Function1<Optional<SavedArticlesService>, Unit> {
    override fun invoke(it: Optional<SavedArticlesService>) {
        it.value?.update()
    }
}
