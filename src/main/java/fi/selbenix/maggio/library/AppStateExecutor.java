/*
 * Runs a task at once on the calling thread when the app state is OK, and otherwise defers it
 * until the next app-state change. A deferred task goes back through execute, so it runs only once
 * the state is OK and waits again otherwise.
 */
package fi.selbenix.maggio.library;

import java.util.concurrent.Executor;

import kotlin.jvm.internal.Intrinsics;

public final class AppStateExecutor implements Executor {
    @Override // java.util.concurrent.Executor
    public void execute(final Runnable runnable) {
        if (MaggioStandalone.INSTANCE.getState() == AppState.OK) {
            // A null runnable is dropped silently, even after waiting for the OK state.
            if (runnable != null) {
                runnable.run();
                return;
            }
            return;
        }
        // This is a one-shot listener: it removes itself before retrying, so each change that is
        // still not OK registers a single fresh listener.
        MaggioStandalone.INSTANCE.addAppStateListener(new MaggioStandalone.AppStateListener() {
            @Override // fi.selbenix.maggio.library.MaggioStandalone.AppStateListener
            public void onAppStateChanged(AppState appState, String str) {
                Intrinsics.checkNotNullParameter(appState, "appState");
                MaggioStandalone.INSTANCE.removeAppStateListener(this);
                AppStateExecutor.this.execute(runnable);
            }
        });
    }
}
