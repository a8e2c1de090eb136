package fi.selbenix.maggio.library.news

/**
 * The fetch that scripts run by the JavaScript runtime are given: it loads the URL and answers a
 * JSON string, {"response":{"status":...,"body":...}} or {"errorDescription":...}.
 */
interface CustomFetchInterface {
    /**
     * Failures come back as an errorDescription inside the returned string.
     */
    fun customFetch(urlString: String): String
}
