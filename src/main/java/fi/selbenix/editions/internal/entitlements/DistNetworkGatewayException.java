/*
 * Describes a failed dist network request by an error category, the underlying exception if there
 * is one, and whether authentication was attempted.
 */
package fi.selbenix.editions.internal.entitlements;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import kotlin.jvm.internal.Intrinsics;

public final class DistNetworkGatewayException extends Exception {
    private final boolean didTryAuthentication;
    private final DistNetworkGatewayException.Error error;
    private final Exception originalException;

    public DistNetworkGatewayException(@NonNull DistNetworkGatewayException.Error error,
                                       @Nullable Exception originalException,
                                       boolean didTryAuthentication) {
        // The original exception becomes the cause and is also kept in its own field, so both
        // getCause and getOriginalException return it.
        super(originalException);
        Intrinsics.checkNotNullParameter(error, "error");
        this.error = error;
        this.originalException = originalException;
        this.didTryAuthentication = didTryAuthentication;
    }

    /**
     * The categories separate network failures from entitlement problems (expired, invalid, none)
     * and from everything else.
     */
    public enum Error {
        NETWORK,
        ENTITLEMENTS_EXPIRED,
        ENTITLEMENTS_INVALID,
        NO_ENTITLEMENTS,
        UNKNOWN;
    }

    public boolean getDidTryAuthentication() {
        return this.didTryAuthentication;
    }

    @NonNull
    public DistNetworkGatewayException.Error getError() {
        return this.error;
    }

    @Nullable
    public Exception getOriginalException() {
        return this.originalException;
    }

}
