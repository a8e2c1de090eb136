package fi.selbenix.common.urldownload;

import android.util.Base64;

import androidx.annotation.IntRange;
import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import fi.selbenix.common.Assertions;
import fi.selbenix.common.Log;
import fi.selbenix.common.UiThreadExecutor;
import fi.selbenix.common.interfaces.Cancelable;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * A class representing a download task. It contains various properties and fields to control its behavior and to
 * provide the download task instance's state to whatever uses it.
 */
public class URLDownload implements ProgressListener, Cancelable {
    //In addition to call timeout (entire call), there are connect timeout (per connection) and read timeout (per packet)
    static final int DEFAULT_CALL_TIME_OUT_IN_MS = 20 * 1000;
    static final int DEFAULT_CONNECT_TIME_OUT_IN_MS = 10 * 1000;
    static final int DEFAULT_READ_TIME_OUT_IN_MS = 10 * 1000;
    /**
     * A value of -1 is the default when no retry limit has been set.
     */
    static final int DEFAULT_MAX_RETRY_COUNT = -1;

    public interface ResponseInterceptor {
        /**
         * A method that the class uses to decide whether to download the whole body of the response or not.
         *
         * @param statusCode HTTP response status code.
         * @param requestMethod The {@link RequestMethod} with which the response to the request was received.
         * @param responseHeaders HTTP response headers.
         * @return {@code true} if the content should be downloaded, {@code false} if we can already notify the listener
         *         that download was complete and successful and we know that the content of the response will be
         *         discarded
         */
        boolean shouldDownloadBody(int statusCode,
                                   RequestMethod requestMethod,
                                   Map<String, String> responseHeaders);
    }

    public abstract static class Listener {
        /**
         * Notifies when the queued download has begun.
         * @param download this instance
         */
        public void onStart(URLDownload download) {}
        /**
         * Notifies when a {@link URLDownload}'s received response length changes.
         *
         * @param download this instance
         */
        public void onDownloadProgress(URLDownload download) {}
        /**
         * Notifies when a response for a request has been received. If the used {@link URLDownload.ResponseInterceptor}
         * returns true from {@link URLDownload.ResponseInterceptor#shouldDownloadBody}, then after this method has been
         * called, there should still be progress updates for the response body.
         *
         * @param download this instance
         */
        public void onReceivedResponse(URLDownload download) {}
        /**
         * Notifies when a download task has been completed.
         *
         * @param download this instance
         * @param isSuccessful true if download completed without exceptions
         * @param exception if download was unsuccessful, otherwise unset
         */
        public void onCompletion(URLDownload download, boolean isSuccessful, Exception exception) {}
    }

    public enum RequestMethod {
        GET, POST, DELETE, PUT;

        @NonNull
        public static RequestMethod fromString(@NonNull String value) throws IllegalArgumentException {
            // Parsing is case-insensitive and uses Locale.ROOT so that locale-specific lowercasing
            // cannot break the match. Any other method name throws.
            switch (value.toLowerCase(Locale.ROOT)) {
                case "get":
                    return GET;
                case "post":
                    return POST;
                case "put":
                    return PUT;
                case "delete":
                    return DELETE;
                default:
                    throw new IllegalArgumentException("Unknown method: "+value);
            }
        }
    }

    private final @NonNull URL mURL;

    private final @NonNull Executor mCallbackExecutor;

    private @Nullable
    URLDownloadQueue mQueue;

    private @Nullable
    Map<String, String> mResponseHeaders;

    private @Nullable
    byte[] mDownloadedBytes;

    private @Nullable
    byte[] mBytesToUpload;

    private @NonNull
    RequestMethod mRequestMethod;

    private @Nullable
    Map<String, String> mRequestHeaders;

    // If Range is used, we can get correct total content length from this
    private long mRangeBeginValue;

    private @Nullable
    Listener mListener;

    private @Nullable
    String mContentType;

    private @Nullable
    String mEtag;

    private @NonNull
    ResponseInterceptor mResponseInterceptor;

    private long mExpectedContentLength = 0;

    private long mReceivedResponseLength = 0;

    private int mHttpStatusCode;

    private boolean mIsCanceled;

    private @Nullable
    Cancelable mNetworkRequest;

    private int mReadTimeout = DEFAULT_READ_TIME_OUT_IN_MS;

    private int mMaxRetryCount = DEFAULT_MAX_RETRY_COUNT;

    private int mConnectTimeout = DEFAULT_CONNECT_TIME_OUT_IN_MS;

    private int mCallTimeout = DEFAULT_CALL_TIME_OUT_IN_MS;

    private boolean mDidTimeout;

    private long mLastProgressUpdateTimestamp = 0;

    private boolean mCanTryResume;
    private boolean mCheckForFullFileInNextRetry;

    private final @Nullable File mDestinationFile;

    public URLDownload(@NonNull URL URL) {
        this(URL, (File) null, UiThreadExecutor.INSTANCE);
    }

    public URLDownload(@NonNull URL URL, @Nullable File destinationFile) {
        this(URL, destinationFile, UiThreadExecutor.INSTANCE);
    }

    public URLDownload(@NonNull URL URL, @Nullable File destinationFile, @NonNull Executor callbackExecutor) {
        mURL = URL;
        mCallbackExecutor = callbackExecutor;
        mRequestMethod = RequestMethod.GET;
        mCanTryResume = true;
        mDestinationFile = destinationFile;
        // For GET, only 200 and 206 fetch the body, so a 304 or another 2xx leaves the body
        // unread. Other methods accept any 2xx code.
        mResponseInterceptor = (statusCode, requestMethod, responseHeaders) -> {
            switch (requestMethod) {
                case GET:
                    // 206 must stay accepted because resumed downloads with a Range request
                    // receive partial content.
                    return statusCode == 200 || statusCode == 206;
                default:
                    return statusCode / 100 == 2;
            }
        };
    }

    /**
     * A convenience method to get a {@link URL} from a {@link String}. Use if your input parameter is guaranteed not to be
     * {@code null} to avoid null checks everywhere.
     *
     * @param URLString string presentation of a URL
     * @return may return {@code null} if URL has invalid format (the exception is caught and null is returned)
     */
    public static @Nullable URL getUrlFromString(@NonNull String URLString) {
        try {
            return new URL(URLString);
        } catch (MalformedURLException e) {
            Log.error(e);
            return null;
        }
    }

    @Override
    @WorkerThread
    public synchronized void cancel() {
        // Cancel runs at most once. The synchronized check-and-set stops a second call from
        // cancelling the network request or the queue entry again.
        if (isCanceled()) {
            return;
        }
        mIsCanceled = true;

        // The in-flight request is cancelled before the queue entry is removed. Either may be
        // unset if the download has not been started or queued.
        if (mNetworkRequest != null) {
            mNetworkRequest.cancel();
        }

        if (mQueue != null) {
            mQueue.cancelDownload(this);
        }
    }

    /**
     * This is the file that the download was saved in. It is {@code null} when the download was done into memory and can
     * then be accessed using {@link URLDownload#getDownloadedBytes()}.
     *
     * @return the file which has been downloaded when using destination file downloads, {@code null} otherwise
     */
    @Nullable
    public File getDestinationFile() {
        return mDestinationFile;
    }

    /**
     * Must not be called when a destination file is specified in {@link URLDownload#URLDownload(URL, File)}; an
     * {@link IllegalStateException} is thrown then.
     *
     * @return The array of bytes that has been downloaded when using in memory downloads, an empty array when no
     *         bytes have been downloaded yet
     */
    @NonNull
    public byte[] getDownloadedBytes() {
        // In-memory bytes and a destination file are mutually exclusive, so the bytes are only
        // available when no file was given.
        if (mDestinationFile != null) {
            throw new IllegalStateException("Downloaded bytes shouldn't be accessed when destination file has been set.");
        }
        if (mDownloadedBytes != null) {
            return mDownloadedBytes;
        }
        // Returns a fresh empty array before any bytes arrive, so callers never receive null.
        return new byte[0];
    }

    @NonNull
    public URL getURL() {
        return mURL;
    }

    /**
     * Gets the total content length of the response body.
     *
     * @return The content length of the response body, or -1 if that information is not known.
     */
    public long getExpectedTotalContentLength() {
        long contentLength = getExpectedContentLength();
        // Any negative length is reported as -1, meaning unknown, and is never offset by the range
        // start.
        if (contentLength < 0) {
            return -1;
        }
        // On partial content, the Content-Length header is the range content length.
        // So this adjustment gives the full content length.
        if (getHttpStatusCode() == HttpURLConnection.HTTP_PARTIAL) {
            // Content-Length of a 206 response covers only the requested range, so the range start
            // is added back. Example: range begins at 4000 and the response carries 6000 bytes,
            // giving a total of 10000.
            contentLength += mRangeBeginValue;
        }

        return contentLength;
    }

    /**
     * @return An estimate of how many total bytes have been received so far.
     */
    public long getReceivedTotalLength() {
        long receivedLength = mReceivedResponseLength;

        // On partial content, the received length covers only the range.
        // So this adjustment gives the full received length.
        if (getHttpStatusCode() == HttpURLConnection.HTTP_PARTIAL) {
            // Uses the same offset as the expected total, so the received and expected totals stay
            // comparable. Example: 1500 bytes into a range starting at 4000 reports 5500.
            receivedLength += mRangeBeginValue;
        }

        return receivedLength;
    }

    /**
     * @param headerField HTTP request header field
     * @return Request header by field or {@code null} if not found
     */
    @Nullable
    public String getRequestHeader(@NonNull String headerField) {
        if (mRequestHeaders != null) {
            return mRequestHeaders.get(headerField);
        }

        return null;
    }

    /**
     * Reads response from bytes downloaded into memory. This is only for in memory downloads.
     *
     * @return HTTP response decoded as UTF-8 string
     */
    public String getResponseAsUTF8String() {
        byte[] downloadedBytes = getDownloadedBytes();
        return new String(downloadedBytes, Charset.forName("UTF-8"));
    }

    /**
     * Gets the response header by field name.
     *
     * @param field Field name
     * @return header value or {@code null} if not set
     */
    public @Nullable String getResponseHeader(@NonNull String field) {
        if (mResponseHeaders == null) {
            return null;
        }
        for (Map.Entry<String, String> entry : mResponseHeaders.entrySet()) {
            String key = entry.getKey();
            if (key == null) {
                continue;
            }
            // Header names are matched case-insensitively. The first matching entry wins, and
            // entries with a null key are skipped.
            if (key.toLowerCase(Locale.US).equals(field.toLowerCase(Locale.US))) {
                return entry.getValue();
            }
        }
        return null;
    }

    @Override
    @WorkerThread
    public synchronized boolean isCanceled() {
        return mIsCanceled;
    }

    @Override
    @WorkerThread
    public void onProgressUpdate(@IntRange(from = 0) long totalBytesReceivedSoFar, @IntRange (from = -1) long totalBytesExpected) {
        mReceivedResponseLength = totalBytesReceivedSoFar;
        mExpectedContentLength = totalBytesExpected;

        long currentTimestamp = System.currentTimeMillis();
        long timeSinceLastProgressUpdate = currentTimestamp - mLastProgressUpdateTimestamp;

        // Progress updates are limited to one per 100ms
        if (timeSinceLastProgressUpdate > 100) {
            notifyListenerOnDownloadProgress();
            mLastProgressUpdateTimestamp = currentTimestamp;
        }
    }

    public String requestMethodString() {
        switch (mRequestMethod) {
            case GET:
                return "GET";
            case POST:
                return "POST";
            case PUT:
                return "PUT";
            case DELETE:
                return "DELETE";
            default:
                throw new IllegalStateException("Unsupported request method "+mRequestMethod);
        }
    }

    /**
     * Clears per-attempt response state so the download can be run again. The request
     * configuration, listener, resume flags, network request and queue are kept.
     */
    public void reset() {
        mReceivedResponseLength = 0;
        mHttpStatusCode = 0;
        mIsCanceled = false;
        mDownloadedBytes = null;
        mLastProgressUpdateTimestamp = 0;
        mExpectedContentLength = 0;
        mRangeBeginValue = 0;
        mResponseHeaders = null;
        mDidTimeout = false;
    }

    public void setBasicAuthentication(String username, String password) {
        setBasicAuthentication(username, password, Charset.forName("UTF-8"));
    }

    public void setRequestHeader(@Nullable String field, @Nullable String value) {
        if (mRequestHeaders == null) {
            mRequestHeaders = new HashMap<>();
        }
        // Passing a null value removes the header, and the map is created on first use even then.
        // Keys are case-sensitive here, unlike response header lookup.
        if (value == null) {
            mRequestHeaders.remove(field);
        } else {
            mRequestHeaders.put(field, value);
        }
    }

    private long getExpectedContentLength() {
        return mExpectedContentLength;
    }

    public boolean canTryResume() {
        return mCanTryResume;
    }

    public boolean checkForFullFileInNextRetry() {
        return mCheckForFullFileInNextRetry;
    }

    public boolean didTimeout() {
        return mDidTimeout;
    }

    private long getNumBytesToSend() {
        return mBytesToUpload != null ? mBytesToUpload.length : 0;
    }

    public byte[] getBytesToUpload() {
        return mBytesToUpload;
    }

    public int getCallTimeout() {
        return mCallTimeout;
    }

    public int getConnectTimeout() {
        return mConnectTimeout;
    }

    public @Nullable String getContentType() {
        return mContentType;
    }

    public @Nullable String getEtag() {
        return mEtag;
    }

    public int getHttpStatusCode() {
        return mHttpStatusCode;
    }

    public int getMaxRetryCount() {
        return mMaxRetryCount;
    }

    public @Nullable Cancelable getNetworkRequest() {
        return mNetworkRequest;
    }

    public long getRangeBeginValue() {
        return mRangeBeginValue;
    }

    public int getReadTimeout() {
        return mReadTimeout;
    }

    public long getReceivedResponseLength() {
        return mReceivedResponseLength;
    }

    public @Nullable Map<String, String> getRequestHeaders() {
        return mRequestHeaders;
    }

    public @NonNull RequestMethod getRequestMethod() {
        return mRequestMethod;
    }

    public @Nullable Map<String, String> getResponseHeaders() {
        return mResponseHeaders;
    }

    public @NonNull ResponseInterceptor getResponseInterceptor() {
        return mResponseInterceptor;
    }

    /**
     * @return Whether any of the timeouts of this instance differs from the defaults.
     */
    public boolean hasCustomTimeout() {
        // Any timeout that differs from its default makes needsCustomClient true.
        return mConnectTimeout != DEFAULT_CONNECT_TIME_OUT_IN_MS
                || mReadTimeout != DEFAULT_READ_TIME_OUT_IN_MS
                || mCallTimeout != DEFAULT_CALL_TIME_OUT_IN_MS;
    }

    public boolean needsCustomClient() {
        return hasCustomTimeout();
    }

    @MainThread
    public void notifyListenerOnDownloadProgress() {
        // Every notification is posted to the callback executor, which is the UI thread unless
        // another executor is given. Cancellation is checked when the task runs, so events queued
        // before a cancel are still suppressed.
        mCallbackExecutor.execute(() -> {
            if (isCanceled()) {
                Log.warn("download canceled, event ignored");
                return;
            }

            // A listener must be set before any notification is posted. Unlike the other events,
            // completion is also dropped after cancel, so a canceled download never reports
            // onCompletion.
            Assertions.assertTrue(mListener != null);
            mListener.onDownloadProgress(URLDownload.this);
        });
    }

    @MainThread
    public void notifyListenerOnReceivedResponse() {
        mCallbackExecutor.execute(() -> {
            if (isCanceled()) {
                return;
            }
            Assertions.assertTrue(mListener != null);
            mListener.onReceivedResponse(URLDownload.this);
        });
    }

    @MainThread
    public void notifyListenerOnStart() {
        mCallbackExecutor.execute(() -> {
            if (isCanceled()) {
                return;
            }
            Assertions.assertTrue(mListener != null);
            mListener.onStart(URLDownload.this);
        });
    }

    public void notifyListenerOnDownloadComplete(boolean isSuccessful, @Nullable Exception e) {
        Log.verbose("notifyListenerOnDownloadComplete, success: %s", isSuccessful);

        mCallbackExecutor.execute(() -> {
            if (isCanceled()) {
                Log.warn("download already canceled, event ignored");
                return;
            }

            Assertions.assertTrue(mListener != null);
            mListener.onCompletion(URLDownload.this, isSuccessful, e);
        });
    }

    /**
     * Only the received count is cleared when resuming. The range begin value is kept, so totals
     * still include the bytes already on disk.
     */
    public void resetResponseLengthForResume() {
        mReceivedResponseLength = 0;
    }

    public void setBearerToken(String bearerToken) {
        // Replaces any Authorization header set earlier, including basic authentication.
        setRequestHeader("Authorization", "Bearer "+bearerToken);
    }

    /**
     * Set username and password for HTTP AUTH. This uses basic authentication and the credentials are encoded with
     * Base64. If you want to use different charset than UTF-8, call this function.
     *
     * @param username username
     * @param password password
     * @param charset character set encoding to be used for username and password (if non-ascii characters are used)
     */
    public void setBasicAuthentication(String username, String password, Charset charset) {
        // Skipped only when both are null. If one is null, it is encoded as the text "null".
        if (username == null && password == null) {
            Log.warn("Username or password is nil");
            return;
        }
        // Base64.NO_WRAP keeps the encoded credentials on one line, so no line break ends up
        // in the header value.
        String basicAuth = "Basic "
                + Base64.encodeToString((username+":"+password).getBytes(charset), Base64.NO_WRAP);
        setRequestHeader("Authorization", basicAuth);
    }

    public void setBytesToUpload(@Nullable byte[] mBytesToUpload) {
        this.mBytesToUpload = mBytesToUpload;
    }

    public void setCallTimeout(int mCallTimeout) {
        this.mCallTimeout = mCallTimeout;
    }

    public void setCanTryResume(boolean mCanTryResume) {
        this.mCanTryResume = mCanTryResume;
    }

    public void setCheckForFullFileInNextRetry(boolean mCheckForFullFileInNextRetry) {
        this.mCheckForFullFileInNextRetry = mCheckForFullFileInNextRetry;
    }

    public void setConnectTimeout(int mConnectTimeout) {
        this.mConnectTimeout = mConnectTimeout;
    }

    public void setContentType(@Nullable String mContentType) {
        this.mContentType = mContentType;
    }

    public void setDidTimeout(boolean didTimeout) {
        mDidTimeout = didTimeout;
    }

    public void setDownloadedBytes(@Nullable byte[] mDownloadedBytes) {
        this.mDownloadedBytes = mDownloadedBytes;
    }

    public void setEtag(@Nullable String mEtag) {
        this.mEtag = mEtag;
    }

    public void setExpectedContentLength(long mExpectedContentLength) {
        this.mExpectedContentLength = mExpectedContentLength;
    }

    public void setHttpStatusCode(int mHttpStatusCode) {
        this.mHttpStatusCode = mHttpStatusCode;
    }

    public @Nullable Listener getListener() {
        return mListener;
    }

    public void setListener(@Nullable Listener mListener) {
        this.mListener = mListener;
    }

    public void setMaxRetryCount(int mMaxRetryCount) {
        this.mMaxRetryCount = mMaxRetryCount;
    }

    public void setNetworkRequest(@Nullable Cancelable mNetworkRequest) {
        this.mNetworkRequest = mNetworkRequest;
    }

    public void setQueue(@Nullable URLDownloadQueue mQueue) {
        this.mQueue = mQueue;
    }

    public void setRangeBeginValue(long mRangeBeginValue) {
        this.mRangeBeginValue = mRangeBeginValue;
    }

    public void setReadTimeout(int mReadTimeout) {
        this.mReadTimeout = mReadTimeout;
    }

    public void setRequestMethod(@NonNull RequestMethod mRequestMethod) {
        this.mRequestMethod = mRequestMethod;
    }

    public void setResponseHeaders(@Nullable Map<String, String> mResponseHeaders) {
        this.mResponseHeaders = mResponseHeaders;
    }

    public void setResponseInterceptor(@NonNull ResponseInterceptor mResponseInterceptor) {
        this.mResponseInterceptor = mResponseInterceptor;
    }

    @NonNull
    @Override
    public String toString() {
        // Uses the identity hash, so two downloads of the same URL still print differently.
        return "URLDownload@"+Integer.toHexString(super.hashCode())+"{"+"mURL="+mURL+"}";
    }
}
