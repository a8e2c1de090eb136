package fi.selbenix.common.appconfig

/**
 * Which service answers download info requests: the distribution service (DIST) or an editions
 * endpoint given in the configuration (EDITIONS).
 */
enum class EditionsDownloadInfoUrlType {
    DIST,
    EDITIONS,
}
