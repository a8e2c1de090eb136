package fi.selbenix.editions.internal.entitlements;

import androidx.annotation.NonNull;

import fi.selbenix.common.Optional;
import fi.selbenix.rxjava.Observable;

import java.util.UUID;

import kotlin.jvm.internal.Intrinsics;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public interface JwtProvider {

    /** A valid JWT token for the current user. */
    String getJwt();

    /**
     * Available as an observable value that can be processed asynchronously
     * along with the change of a JWT token.
     */
    Observable<Optional<String>> getJwtObservable();

    /**
     * Asks the provider for a valid JWT token.
     *
     * @param requestId
     *        Unique identifier for request that requires token
     *
     * @param completion
     *        Callback invoked with the JWT or an error.
     */
    void provideValidJwt(UUID requestId, Function2<? super String, ? super JwtProvider.Exception, Unit> completion);

    /**
     * Called when the JWT does not provide entitlements for the request.
     *
     * @param requestId
     *        Unique identifier for request. Same that was passed to provider when provider was
     *        asked to provide a token (i.e. {@link JwtProvider#provideValidJwt})
     */
    void jwtDoesNotProvideEntitlements(UUID requestId);

    /** Called when the JWT should be updated, i.e. token has expired or is invalid. */
    void jwtHasExpiredOrIsInvalid();

    /** Error reported by a JWT provider. */
    final class Exception extends java.lang.Exception {

        public Exception(@NonNull String message) {
            super(message);
            Intrinsics.checkNotNullParameter(message, "message");
        }
    }
}
