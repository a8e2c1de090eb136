package fi.selbenix.maggio.library.paywall

/**
 * Access outcome for opening an article.
 */
sealed class V1ArticleOpenAccess {
    /** Free article. */
    object FreeArticle : V1ArticleOpenAccess()

    /** Article is available with full access. */
    object FullAccess : V1ArticleOpenAccess()

    /** Article is not available. */
    object NoAccess : V1ArticleOpenAccess()
}
