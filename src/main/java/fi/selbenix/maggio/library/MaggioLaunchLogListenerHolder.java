/*
 * Process-wide fan-out for launch log events: listeners register on the singleton, and each
 * onLogChanged or onStepCompleted call is forwarded to all of them in registration order. The
 * LinkedHashSet ignores duplicate registrations.
 */
package fi.selbenix.maggio.library;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.CollectionsKt;

public final class MaggioLaunchLogListenerHolder implements AppLaunchLogListener {
    public static final MaggioLaunchLogListenerHolder INSTANCE = new MaggioLaunchLogListenerHolder();
    /**
     * The set is static, so each listener stays registered until it is removed explicitly.
     */
    private static final Set<AppLaunchLogListener> appLaunchLogListeners = new LinkedHashSet();

    private MaggioLaunchLogListenerHolder() {
    }

    public final void addAppLaunchLogListener(AppLaunchLogListener listener) {
        Intrinsics.checkNotNullParameter(listener, "listener");
        appLaunchLogListeners.add(listener);
    }

    @Override // fi.selbenix.maggio.library.AppLaunchLogListener
    public void onLogChanged(String message) {
        Intrinsics.checkNotNullParameter(message, "message");
        // The loop iterates over a copy, so a listener can add or remove listeners during a
        // callback without breaking it; such changes apply from the next event.
        Iterator it = CollectionsKt.toSet(appLaunchLogListeners).iterator();
        while (it.hasNext()) {
            ((AppLaunchLogListener) it.next()).onLogChanged(message);
        }
    }

    @Override // fi.selbenix.maggio.library.AppLaunchLogListener
    public void onStepCompleted(int step) {
        Iterator it = CollectionsKt.toSet(appLaunchLogListeners).iterator();
        while (it.hasNext()) {
            ((AppLaunchLogListener) it.next()).onStepCompleted(step);
        }
    }

    public final void removeAppLaunchLogListener(AppLaunchLogListener listener) {
        Intrinsics.checkNotNullParameter(listener, "listener");
        appLaunchLogListeners.remove(listener);
    }
}
