package fi.selbenix.common.urldownload

import org.chromium.net.CronetException

/**
 * The server answered 416: the requested range starts past the end of the resource.
 */
class UnsatisfiableRangeException : CronetException("Requested range not satisfiable", null)

/**
 * No progress within the download's connect, read or call timeout.
 */
class TimeoutException : CronetException("Request timed out", null)
