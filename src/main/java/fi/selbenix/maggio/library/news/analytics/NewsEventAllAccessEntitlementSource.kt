package fi.selbenix.maggio.library.news.analytics

/** Where an all-access entitlement comes from, as reported in analytics events. */
enum class NewsEventAllAccessEntitlementSource(val analyticsValue: String) {
    /**
     * The analyticsValue strings are reported as they stand, whatever the constant is called.
     */
    IAP("iap"),
    LOGIN("login"),
    NONE("none"),
}
