package fi.selbenix.common.extensions

/**
 * Wrapper object for query parameter key-value pairs. See [queryParams].
 */
internal data class QueryKeyValuePair(val key: String, val value: String?)
