package fi.selbenix.maggio.library.news.analytics

/** The reader's access to news, as reported in analytics events. */
enum class NewsEventAccessLevel(val analyticsValue: String) {
    /**
     * The analyticsValue strings are reported as they stand; a constant rename leaves them
     * unchanged.
     */
    ALL_ACCESS_ENTITLEMENT("all_access_entitlement"),
    METERED_ACCESS("metered_access"),
    NO_ACCESS("no_access"),
}
