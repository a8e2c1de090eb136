/*
 * Holds one process-wide download queue for native requests. configure must run before
 * getNativeRequestQueue, which otherwise throws IllegalStateException.
 */
package fi.selbenix.maggio.library;

import android.content.Context;

import fi.selbenix.common.interfaces.IUrlDownloadQueue;
import fi.selbenix.common.urldownload.URLDownloadQueue;

import kotlin.jvm.internal.Intrinsics;

public final class NativeRequestQueueProvider {
    private static IUrlDownloadQueue _nativeRequestQueue;
    public static final NativeRequestQueueProvider INSTANCE = new NativeRequestQueueProvider();

    private NativeRequestQueueProvider() {
    }

    public final void configure(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // A repeated configure call replaces the earlier queue with a new one.
        _nativeRequestQueue = new URLDownloadQueue("Native request queue", context);
    }

    public final IUrlDownloadQueue getNativeRequestQueue() {
        IUrlDownloadQueue iUrlDownloadQueue = _nativeRequestQueue;
        if (iUrlDownloadQueue != null) {
            return iUrlDownloadQueue;
        }
        throw new IllegalStateException("Instance not configured".toString());
    }
}
