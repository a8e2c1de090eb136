/*
 * Toggles an article's saved state through SavedArticlesService, passing the article id straight
 * through.
 */
package fi.selbenix.maggio.library

import fi.selbenix.maggio.library.news.savedarticles.SavedArticlesService

internal class NewsFeedSavedArticlesToggle(private val savedArticlesService: SavedArticlesService) : (String) -> Unit {
    override fun invoke(articleId: String) {
        savedArticlesService.toggleArticle(articleId)
    }
}
