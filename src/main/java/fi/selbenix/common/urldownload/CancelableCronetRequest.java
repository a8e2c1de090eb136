/*
 * Adapts a Cronet UrlRequest to the Cancelable interface. cancel sets a local flag and then
 * cancels the request, and isCanceled reports that flag rather than asking Cronet. The flag is
 * never cleared.
 */
package fi.selbenix.common.urldownload;

import fi.selbenix.common.interfaces.Cancelable;

import kotlin.jvm.internal.Intrinsics;

import org.chromium.net.UrlRequest;

public final class CancelableCronetRequest implements Cancelable {
    private boolean isCanceled;
    private final UrlRequest request;

    public CancelableCronetRequest(UrlRequest request) {
        Intrinsics.checkNotNullParameter(request, "request");
        this.request = request;
    }

    @Override // fi.selbenix.common.interfaces.Cancelable
    public void cancel() {
        this.isCanceled = true;
        this.request.cancel();
    }

    @Override // fi.selbenix.common.interfaces.Cancelable
    public boolean isCanceled() {
        return this.isCanceled;
    }
}
