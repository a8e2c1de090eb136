package fi.selbenix.common

/**
 * Completion that receives a string result, or null when there is none.
 */
typealias StringResultBlock = (String?) -> Unit
