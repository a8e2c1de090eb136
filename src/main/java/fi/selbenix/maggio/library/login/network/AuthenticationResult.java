package fi.selbenix.maggio.library.login.network;

import androidx.annotation.Nullable;

import fi.selbenix.common.urldownload.URLDownload;

/**
 * Outcome of a sign-in request: the result type, the error body the service sent (JSON, or null)
 * and the finished request.
 */
public class AuthenticationResult {
    public enum ResultType {
        SUCCESS,
        UNAUTHORIZED,
        ERROR
    }

    public final ResultType resultType;
    @Nullable
    public final String errorJson;
    public final URLDownload download;

    /**
     * Nothing is checked; errorJson may be null with any result type.
     */
    public AuthenticationResult(ResultType resultType, @Nullable String errorJson, URLDownload download) {
        this.resultType = resultType;
        this.errorJson = errorJson;
        this.download = download;
    }
}
