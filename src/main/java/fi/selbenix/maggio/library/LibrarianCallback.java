/*
 * One adapter that forwards several callback interfaces to a single target object, casting the
 * target to the type each callback needs. The interface a caller uses fixes what the target must
 * be: MaggioStandaloneApp, a Function2, a Function0, a WebViewMediaUploadHelper or a storage-info
 * Map. A mismatched target throws ClassCastException when the callback fires.
 */
package fi.selbenix.maggio.library;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import fi.selbenix.common.IOUtils;
import fi.selbenix.editions.internal.service.IssueDownloader;
import fi.selbenix.maggio.library.ui.WebViewMediaUploadHelper;
import fi.selbenix.rxjava.functions.BiConsumer;

import io.sentry.Scope;
import io.sentry.ScopeCallback;

import java.util.Map;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public final class LibrarianCallback implements ScopeCallback, IssueDownloader.MaggioConfigurator, BiConsumer, IOUtils.DeleteCompletion, ActivityResultCallback {
    public final Object target;

    public LibrarianCallback(Object target) {
        this.target = target;
    }

    @Override // fi.selbenix.editions.internal.service.IssueDownloader.MaggioConfigurator
    public final void ensureMaggio() {
        ((MaggioStandaloneApp) this.target).ensureMaggioStandalone();
    }

    /**
     * The second value is cast to Throwable, so it must be null or a Throwable.
     */
    @Override // fi.selbenix.rxjava.functions.BiConsumer
    public final void accept(Object obj, Object obj2) {
        ((Function2) this.target).invoke(obj, (Throwable) obj2);
    }

    @Override // fi.selbenix.common.IOUtils.DeleteCompletion
    public final void onDeletionCompleted() {
        ((Function0) this.target).invoke();
    }

    @Override // androidx.activity.result.ActivityResultCallback
    public final void onActivityResult(Object obj) {
        ((WebViewMediaUploadHelper) this.target).handleActivityResult((ActivityResult) obj);
    }

    /**
     * Does the same job as the scope callback in Librarian.setUpCrashReportSystem; the target must
     * be the storage-info map.
     */
    @Override // io.sentry.ScopeCallback
    public final void run(Scope scope) {
        Librarian.putStorageInfo((Map) this.target, scope);
    }
}
