package fi.selbenix.maggio.library.news.styles

/**
 * The list cell style an article asks for (its list_layout_style, uppercased): NONE when it asks
 * for none, which keeps it out of the list, and UNRECOGNIZED for a style with no constant here.
 */
enum class NewsListCellLayoutStyle {
    /**
     * Names must match the uppercased style; renaming one sends those articles to UNRECOGNIZED.
     */
    NONE,
    UNRECOGNIZED,
    FEATURED,
    CAROUSEL_CARD,
    SMALL_GROUP_ITEM,
}
