package fi.selbenix.maggio.library.news

/** Writes an article's date line. */
interface NewsArticleDateFormatting {
    /**
     * May give null, so callers must allow an article with no date line.
     */
    fun formatDate(article: NewsArticle): String?
}
