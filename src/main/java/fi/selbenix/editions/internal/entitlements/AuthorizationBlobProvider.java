/*
 * Declares an asynchronous source of an authorization blob string, delivered through a callback
 * together with a Throwable.
 */
package fi.selbenix.editions.internal.entitlements;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public interface AuthorizationBlobProvider {

    /**
     * Provides an authorization blob asynchronously.
     */
    void authorizationBlob(Function2<? super String, ? super Throwable, Unit> callback);
}
