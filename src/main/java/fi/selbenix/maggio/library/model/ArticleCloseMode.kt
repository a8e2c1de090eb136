package fi.selbenix.maggio.library.model

/**
 * How an article view is closed: with a close button, or by the section name at the top. The
 * value is the config's "article_close_mode" text.
 */
enum class ArticleCloseMode(val value: String) {
    /**
     * Each value is the config text for its mode; keep them as they are.
     */
    CLOSE_BUTTON("close_button"),
    SECTION_NAME("section_name"),
}
