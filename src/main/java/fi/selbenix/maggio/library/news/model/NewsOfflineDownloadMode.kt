package fi.selbenix.maggio.library.news.model

/** When articles are downloaded for offline reading. */
enum class NewsOfflineDownloadMode {
    /**
     * Three modes only: never, on Wi-Fi only, or on any connection.
     */
    NEVER,
    WIFI,
    ALWAYS,
}
