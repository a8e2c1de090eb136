/*
 * An embedded NanoHTTPD server on the given port that passes each request to the response
 * provider; a null session gets an empty text/html INTERNAL_ERROR response instead.
 */
package fi.selbenix.maggio.library.news;

import fi.iki.elonen.NanoHTTPD;

public final class NewsArticleHttpServerImplementation extends NanoHTTPD {
    private final HttpServerResponseProvider responseProvider;

    public NewsArticleHttpServerImplementation(HttpServerResponseProvider responseProvider, int defaultPort) {
        // The port is only stored by NanoHTTPD here; the server begins listening only when it is
        // started separately.
        super(defaultPort);
        this.responseProvider = responseProvider;
    }

    @Override
    public NanoHTTPD.Response serve(NanoHTTPD.IHTTPSession session) {
        NanoHTTPD.Response result;
        if (session == null) {
            NanoHTTPD.Response response = NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.INTERNAL_ERROR, "text/html", "");
            result = response;
        } else {
            result = this.responseProvider.handleRequest(session);
        }

        return result;
    }
}
