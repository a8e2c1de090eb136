/*
 * Stands in for org.chromium.net.impl.JavaCronetProvider from org.chromium.net:cronet-fallback,
 * which Maven Central does not serve (fi.selbenix.common.urldownload.CronetFactory uses it when
 * Google Play Services has no Cronet). Like Cronet's own Java fallback it runs the requests over
 * java.net.HttpURLConnection: the HTTP/2, Brotli, QUIC, disk cache and public key pin settings are
 * taken by the builder and not applied. Only what the app reaches is here: the engine builder,
 * newUrlRequestBuilder with the UrlRequest.Callback flow (redirect, response started, read,
 * succeeded, failed, canceled), upload data, openConnection and shutdown.
 */
package org.chromium.net.impl;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandlerFactory;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.chromium.net.BidirectionalStream;
import org.chromium.net.CallbackException;
import org.chromium.net.CronetEngine;
import org.chromium.net.CronetException;
import org.chromium.net.CronetProvider;
import org.chromium.net.ExperimentalBidirectionalStream;
import org.chromium.net.ExperimentalCronetEngine;
import org.chromium.net.ExperimentalUrlRequest;
import org.chromium.net.ICronetEngineBuilder;
import org.chromium.net.NetworkException;
import org.chromium.net.UploadDataProvider;
import org.chromium.net.UploadDataSink;
import org.chromium.net.UrlRequest;
import org.chromium.net.UrlResponseInfo;

/**
 * Requests run over HttpURLConnection. The engine builder keeps only the user agent. Each request
 * runs connect() on the engine's pool of daemon threads and posts every callback to the caller's
 * executor. Each response gets a ResponseInfo holding its status and headers. The caller must call
 * start() once, then followRedirect() after onRedirectReceived, and read() after onResponseStarted
 * or onReadCompleted. I/O errors reach onFailed as NetworkExceptionImpl, with an error code picked
 * by the exception type, and exceptions thrown by callbacks arrive as CallbackExceptionImpl.
 */
public class JavaCronetProvider extends CronetProvider {
    private static final String VERSION = "113.5672.61";

    public JavaCronetProvider(Context context) {
        super(context);
    }

    @Override
    public CronetEngine.Builder createBuilder() {
        return new CronetEngine.Builder(new EngineBuilder());
    }

    @Override
    public String getName() {
        return PROVIDER_NAME_FALLBACK;
    }

    @Override
    public String getVersion() {
        return VERSION;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    private static final class EngineBuilder extends ICronetEngineBuilder {
        private String userAgent = "Cronet/" + VERSION;

        @Override public ICronetEngineBuilder addPublicKeyPins(String host, Set<byte[]> pins, boolean subdomains, Date expiry) { return this; }
        @Override public ICronetEngineBuilder addQuicHint(String host, int port, int alternatePort) { return this; }
        @Override public ICronetEngineBuilder enableHttp2(boolean value) { return this; }
        @Override public ICronetEngineBuilder enableHttpCache(int cacheMode, long maxSize) { return this; }
        @Override public ICronetEngineBuilder enablePublicKeyPinningBypassForLocalTrustAnchors(boolean value) { return this; }
        @Override public ICronetEngineBuilder enableQuic(boolean value) { return this; }
        @Override public ICronetEngineBuilder enableSdch(boolean value) { return this; }
        @Override public ICronetEngineBuilder setExperimentalOptions(String options) { return this; }
        @Override public ICronetEngineBuilder setLibraryLoader(CronetEngine.Builder.LibraryLoader loader) { return this; }
        @Override public ICronetEngineBuilder setStoragePath(String value) { return this; }

        @Override
        public ICronetEngineBuilder setUserAgent(String value) {
            userAgent = value;
            return this;
        }

        @Override
        public String getDefaultUserAgent() {
            return "Cronet/" + VERSION;
        }

        @Override
        public ExperimentalCronetEngine build() {
            return new Engine(userAgent);
        }
    }

    private static final class Engine extends ExperimentalCronetEngine {
        private final String userAgent;
        private final ExecutorService ioExecutor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "JavaCronetEngine");
            thread.setDaemon(true);
            return thread;
        });

        Engine(String userAgent) {
            this.userAgent = userAgent;
        }

        @Override
        public ExperimentalUrlRequest.Builder newUrlRequestBuilder(String url, UrlRequest.Callback callback, Executor executor) {
            return new RequestBuilder(this, url, callback, executor);
        }

        @Override
        public URLConnection openConnection(URL url) throws IOException {
            return url.openConnection();
        }

        @Override
        public void shutdown() {
            ioExecutor.shutdown();
        }

        @Override public String getVersionString() { return "Cronet/" + VERSION + " (HttpURLConnection)"; }
        @Override public void startNetLogToFile(String fileName, boolean logAll) { }
        @Override public void stopNetLog() { }
        @Override public byte[] getGlobalMetricsDeltas() { return new byte[0]; }

        @Override
        public URLStreamHandlerFactory createURLStreamHandlerFactory() {
            throw new UnsupportedOperationException("Not available over HttpURLConnection");
        }

        @Override
        public ExperimentalBidirectionalStream.Builder newBidirectionalStreamBuilder(String url, BidirectionalStream.Callback callback, Executor executor) {
            throw new UnsupportedOperationException("Not available over HttpURLConnection");
        }
    }

    private static final class RequestBuilder extends ExperimentalUrlRequest.Builder {
        private final Engine engine;
        private final String url;
        private final UrlRequest.Callback callback;
        private final Executor executor;
        private final List<Map.Entry<String, String>> headers = new ArrayList<>();
        private String method;
        private UploadDataProvider uploadDataProvider;
        private Executor uploadExecutor;

        RequestBuilder(Engine engine, String url, UrlRequest.Callback callback, Executor executor) {
            this.engine = engine;
            this.url = url;
            this.callback = callback;
            this.executor = executor;
        }

        @Override
        public ExperimentalUrlRequest.Builder setHttpMethod(String method) {
            this.method = method;
            return this;
        }

        @Override
        public ExperimentalUrlRequest.Builder addHeader(String header, String value) {
            headers.add(new AbstractMap.SimpleImmutableEntry<>(header, value));
            return this;
        }

        @Override
        public ExperimentalUrlRequest.Builder setUploadDataProvider(UploadDataProvider provider, Executor executor) {
            uploadDataProvider = provider;
            uploadExecutor = executor;
            return this;
        }

        @Override public ExperimentalUrlRequest.Builder disableCache() { return this; }
        @Override public ExperimentalUrlRequest.Builder setPriority(int priority) { return this; }
        /**
         * Cronet throws InlineExecutionProhibitedException when a callback executor runs tasks
         * inline and this method was not called. This stub ignores the call and posts callbacks to
         * whatever executor it was given.
         */
        @Override public ExperimentalUrlRequest.Builder allowDirectExecutor() { return this; }

        @Override
        public ExperimentalUrlRequest build() {
            return new Request(this);
        }
    }

    /**
     * Network work runs on the engine's threads, every callback on the request's executor.
     * After cancel, failure or success no further callback is made.
     */
    private static final class Request extends ExperimentalUrlRequest {
        private final Engine engine;
        private final UrlRequest.Callback callback;
        private final Executor executor;
        private final List<Map.Entry<String, String>> headers;
        private final List<String> urlChain = new ArrayList<>();
        private final UploadDataProvider uploadDataProvider;
        private final Executor uploadExecutor;
        private String method;
        private boolean sendBody;
        private String pendingRedirectUrl;
        private HttpURLConnection connection;
        private InputStream body;
        private ResponseInfo info;
        private long receivedBytes;
        private boolean started;
        private boolean awaitingRead;
        private boolean done;

        Request(RequestBuilder builder) {
            engine = builder.engine;
            callback = builder.callback;
            executor = builder.executor;
            headers = new ArrayList<>(builder.headers);
            uploadDataProvider = builder.uploadDataProvider;
            uploadExecutor = builder.uploadExecutor;
            sendBody = uploadDataProvider != null;
            method = builder.method != null ? builder.method : (sendBody ? "POST" : "GET");
            urlChain.add(builder.url);
        }

        @Override
        public synchronized void start() {
            if (started) {
                throw new IllegalStateException("Request is already started.");
            }
            started = true;
            engine.ioExecutor.execute(this::connect);
        }

        private void connect() {
            try {
                String url = urlChain.get(urlChain.size() - 1);
                HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                synchronized (this) {
                    if (done) {
                        return;
                    }
                    connection = c;
                }
                c.setInstanceFollowRedirects(false);
                c.setRequestMethod(method);
                c.setRequestProperty("User-Agent", engine.userAgent);
                for (Map.Entry<String, String> header : headers) {
                    if (header.getKey().equalsIgnoreCase("User-Agent")) {
                        c.setRequestProperty(header.getKey(), header.getValue());
                    } else {
                        c.addRequestProperty(header.getKey(), header.getValue());
                    }
                }
                if (sendBody) {
                    // This stub reads the whole upload into memory and sends it with a fixed
                    // length. Cronet's Java fallback streams the body instead, and switches to
                    // chunked transfer when getLength() is negative.
                    byte[] upload = readUploadData();
                    c.setDoOutput(true);
                    c.setFixedLengthStreamingMode(upload.length);
                    try (OutputStream out = c.getOutputStream()) {
                        out.write(upload);
                    }
                }
                int status = c.getResponseCode();
                ResponseInfo responseInfo = new ResponseInfo(urlChain, status, c);
                String location = c.getHeaderField("Location");
                if (status >= 300 && status < 400 && status != 304 && location != null) {
                    String newUrl = new URL(new URL(url), location).toString();
                    c.disconnect();
                    synchronized (this) {
                        info = responseInfo;
                        pendingRedirectUrl = newUrl;
                    }
                    post(() -> callback.onRedirectReceived(this, responseInfo, newUrl));
                    return;
                }
                InputStream stream = status >= 400 ? c.getErrorStream() : c.getInputStream();
                synchronized (this) {
                    info = responseInfo;
                    body = stream;
                    awaitingRead = true;
                }
                post(() -> callback.onResponseStarted(this, responseInfo));
            } catch (IOException e) {
                fail(new NetworkExceptionImpl(e));
            }
        }

        private byte[] readUploadData() throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                long length = uploadDataProvider.getLength();
                ByteBuffer buffer = ByteBuffer.allocate(8192);
                boolean finalChunk = false;
                while (!finalChunk && (length < 0 || out.size() < length)) {
                    CompletableFuture<Boolean> chunk = new CompletableFuture<>();
                    UploadDataSink sink = new UploadDataSink() {
                        @Override public void onReadSucceeded(boolean isFinalChunk) { chunk.complete(isFinalChunk); }
                        @Override public void onReadError(Exception e) { chunk.completeExceptionally(e); }
                        @Override public void onRewindSucceeded() { }
                        @Override public void onRewindError(Exception e) { }
                    };
                    buffer.clear();
                    uploadExecutor.execute(() -> {
                        try {
                            uploadDataProvider.read(sink, buffer);
                        } catch (Exception e) {
                            sink.onReadError(e);
                        }
                    });
                    finalChunk = chunk.get();
                    buffer.flip();
                    out.write(buffer.array(), buffer.arrayOffset(), buffer.limit());
                }
                uploadDataProvider.close();
            } catch (InterruptedException | ExecutionException e) {
                throw new IOException("Reading the upload data failed", e.getCause() != null ? e.getCause() : e);
            }
            return out.toByteArray();
        }

        @Override
        public void followRedirect() {
            synchronized (this) {
                if (pendingRedirectUrl == null) {
                    throw new IllegalStateException("No redirect to follow.");
                }
                int status = info.getHttpStatusCode();
                // Like browsers, 303 and a POST answered with 301 or 302 continue as a GET.
                if (status == 303 || ((status == 301 || status == 302) && method.equals("POST"))) {
                    method = "GET";
                    sendBody = false;
                }
                urlChain.add(pendingRedirectUrl);
                pendingRedirectUrl = null;
            }
            engine.ioExecutor.execute(this::connect);
        }

        @Override
        public void read(ByteBuffer buffer) {
            synchronized (this) {
                if (!awaitingRead) {
                    throw new IllegalStateException("Unexpected read attempt.");
                }
                if (!buffer.hasRemaining()) {
                    throw new IllegalArgumentException("ByteBuffer is already full.");
                }
                awaitingRead = false;
            }
            engine.ioExecutor.execute(() -> {
                try {
                    int count = readInto(buffer);
                    synchronized (this) {
                        if (count < 0) {
                            info.receivedByteCount = receivedBytes;
                            finish(() -> callback.onSucceeded(this, info));
                            return;
                        }
                        receivedBytes += count;
                        info.receivedByteCount = receivedBytes;
                        awaitingRead = true;
                    }
                    post(() -> callback.onReadCompleted(this, info, buffer));
                } catch (IOException e) {
                    fail(new NetworkExceptionImpl(e));
                }
            });
        }

        private int readInto(ByteBuffer buffer) throws IOException {
            if (body == null) {
                return -1;
            }
            byte[] bytes = new byte[Math.min(buffer.remaining(), 16384)];
            int count = body.read(bytes);
            if (count > 0) {
                buffer.put(bytes, 0, count);
            }
            return count;
        }

        @Override
        public void cancel() {
            synchronized (this) {
                if (done || !started) {
                    return;
                }
                ResponseInfo responseInfo = info;
                finish(() -> callback.onCanceled(this, responseInfo));
            }
        }

        @Override
        public synchronized boolean isDone() {
            return done;
        }

        @Override
        public void getStatus(UrlRequest.StatusListener listener) {
            listener.onStatus(isDone() ? UrlRequest.Status.INVALID : UrlRequest.Status.IDLE);
        }

        private synchronized void fail(CronetException error) {
            if (done) {
                return;
            }
            ResponseInfo responseInfo = info;
            finish(() -> callback.onFailed(this, responseInfo, error));
        }

        /**
         * Marks the request done, closes the connection and posts the one last callback.
         */
        private synchronized void finish(Runnable lastCallback) {
            done = true;
            if (connection != null) {
                connection.disconnect();
            }
            executor.execute(lastCallback);
        }

        /**
         * A callback is dropped when the request is done by the time it runs; an exception it
         * throws fails the request.
         */
        private void post(CallbackRunnable runnable) {
            executor.execute(() -> {
                if (isDone()) {
                    return;
                }
                try {
                    runnable.run();
                } catch (Exception e) {
                    fail(new CallbackExceptionImpl(e));
                }
            });
        }
    }

    private interface CallbackRunnable {
        void run() throws Exception;
    }

    private static final class ResponseInfo extends UrlResponseInfo {
        private final List<String> urlChain;
        private final int status;
        private final String statusText;
        private final List<Map.Entry<String, String>> headers = new ArrayList<>();
        private final Map<String, List<String>> headerMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        long receivedByteCount;

        ResponseInfo(List<String> urlChain, int status, HttpURLConnection connection) throws IOException {
            this.urlChain = Collections.unmodifiableList(new ArrayList<>(urlChain));
            this.status = status;
            this.statusText = connection.getResponseMessage() != null ? connection.getResponseMessage() : "";
            // Index 0 is the status line; the fields follow in the order the server sent them.
            for (int i = 1; connection.getHeaderField(i) != null; i++) {
                String key = connection.getHeaderFieldKey(i);
                String value = connection.getHeaderField(i);
                headers.add(new AbstractMap.SimpleImmutableEntry<>(key, value));
                headerMap.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
            }
        }

        @Override public String getUrl() { return urlChain.get(urlChain.size() - 1); }
        @Override public List<String> getUrlChain() { return urlChain; }
        @Override public int getHttpStatusCode() { return status; }
        @Override public String getHttpStatusText() { return statusText; }
        @Override public List<Map.Entry<String, String>> getAllHeadersAsList() { return Collections.unmodifiableList(headers); }
        @Override public Map<String, List<String>> getAllHeaders() { return Collections.unmodifiableMap(headerMap); }
        @Override public boolean wasCached() { return false; }
        @Override public String getNegotiatedProtocol() { return ""; }
        @Override public String getProxyServer() { return ":0"; }
        @Override public long getReceivedByteCount() { return receivedByteCount; }

        @Override
        public String toString() {
            return "UrlResponseInfo{url=" + getUrl() + ", httpStatus=" + status + " " + statusText + "}";
        }
    }

    private static final class NetworkExceptionImpl extends NetworkException {
        private final int errorCode;

        NetworkExceptionImpl(IOException cause) {
            super("Exception in request: " + cause, cause);
            if (cause instanceof UnknownHostException) {
                errorCode = ERROR_HOSTNAME_NOT_RESOLVED;
            } else if (cause instanceof ConnectException) {
                errorCode = ERROR_CONNECTION_REFUSED;
            } else if (cause instanceof SocketTimeoutException) {
                errorCode = ERROR_TIMED_OUT;
            } else {
                errorCode = ERROR_OTHER;
            }
        }

        @Override public int getErrorCode() { return errorCode; }
        @Override public int getCronetInternalErrorCode() { return 0; }

        @Override
        public boolean immediatelyRetryable() {
            return errorCode == ERROR_TIMED_OUT;
        }
    }

    private static final class CallbackExceptionImpl extends CallbackException {
        CallbackExceptionImpl(Exception cause) {
            super("Exception received from UrlRequest.Callback", cause);
        }
    }
}
