package fi.selbenix.common.appconfig

/**
 * @property[service] short identifier string for the reported service.
 * @property[message] the reported message.
 * @property[context] can be any type depending on the reporting service. Only Map<*, *>
 * matching is supported in remote reporting.
 */
data class RemoteReportingEvent(
    val service: String,
    val message: String,
    val context: Any?
)
