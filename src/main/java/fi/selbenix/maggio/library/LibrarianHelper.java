/*
 * Holder whose four fields mean different things depending on which constructor was used. With the
 * first constructor, send logs and processes a directory of cached Sentry envelopes, and apply
 * reads client metrics from an event store held in first. With the second, run captures an error
 * in a Sentry scope via Librarian.captureInScope. Mixing the two up throws ClassCastException for
 * non-null fields.
 */
package fi.selbenix.maggio.library;

import com.google.android.datatransport.runtime.scheduling.persistence.SQLiteEventStore;

import io.sentry.EnvelopeSender;
import io.sentry.ILogger;
import io.sentry.Scope;
import io.sentry.ScopeCallback;
import io.sentry.SentryLevel;

import java.io.File;

public final class LibrarianHelper implements ScopeCallback {
    public final Object first;
    public final String label;
    public final Object second;
    public final Object third;

    /**
     * first is the logger for send, or the event store for apply; label is the directory path,
     * used only in the log lines.
     */
    public LibrarianHelper(Object target, String path, EnvelopeSender processor, File dir) {
        this.first = target;
        this.label = path;
        this.second = processor;
        this.third = dir;
    }

    /**
     * The field order differs from the parameters: the message goes to label, contextName to
     * first, context to second and the throwable to third, which matches what run unpacks.
     */
    public LibrarianHelper(String message, Throwable t, String contextName, Object context) {
        this.label = message;
        this.first = contextName;
        this.second = context;
        this.third = t;
    }

    /**
     * Loads the client metrics of the event store held in first.
     */
    public final Object apply(Object obj) {
        SQLiteEventStore sQLiteEventStore = (SQLiteEventStore) this.first;
        return sQLiteEventStore.loadClientMetrics();
    }

    public final void send() {
        ILogger logger = (ILogger) this.first;
        EnvelopeSender processor = (EnvelopeSender) this.second;
        File dir = (File) this.third;
        SentryLevel level = SentryLevel.DEBUG;
        String path = this.label;
        logger.log(level, "Started processing cached files from %s", path);
        // The processor logs a missing, non-directory or unlistable dir, and a file that fails, and
        // goes on.
        processor.processDirectory(dir);
        logger.log(SentryLevel.DEBUG, "Finished processing cached files from %s", path);
    }

    @Override // io.sentry.ScopeCallback
    public final void run(Scope scope) {
        Librarian.captureInScope(this.label, (String) this.first, this.second, (Throwable) this.third, scope);
    }
}
