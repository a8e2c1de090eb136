package fi.selbenix.maggio.library.news

import fi.iki.elonen.NanoHTTPD

/** Answers the requests the local article HTTP server receives. */
interface HttpServerResponseProvider {
    /**
     * Must answer every request; the return type allows no null.
     */
    fun handleRequest(session: NanoHTTPD.IHTTPSession): NanoHTTPD.Response
}
