package fi.selbenix.common.urldownload

/**
 * Settings shared by all download queues. The app sets them through reflection
 * (UrlDownloadQueueSettingsPrivateApi), which expects this enum singleton.
 */
enum class UrlDownloadQueueSettings {
    /**
     * Renaming this constant or the enum breaks the reflective lookup that sets these values.
     */
    INSTANCE;

    /**
     * Read when a queue builds its Cronet engine, so it applies to queues made afterwards.
     */
    var isCertificatePinningDisabled: Boolean = false

    /**
     * Stops the reports of HTTP error statuses.
     */
    var isErrorReportingDisabled: Boolean = false
}
