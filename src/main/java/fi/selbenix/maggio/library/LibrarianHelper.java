package fi.selbenix.maggio.library;

import android.database.sqlite.SQLiteDatabase;

import com.google.android.datatransport.Encoding;
import com.google.android.datatransport.runtime.firebase.transport.ClientMetrics;
import com.google.android.datatransport.runtime.scheduling.persistence.SQLiteEventStore;
import com.google.android.datatransport.runtime.scheduling.persistence.SQLiteEventStore$Function;

import io.sentry.DirectoryProcessor;
import io.sentry.DirectoryProcessor$$ExternalSyntheticLambda0;
import io.sentry.DirectoryProcessor$SendCachedEnvelopeHint;
import io.sentry.ILogger;
import io.sentry.Scope;
import io.sentry.ScopeCallback;
import io.sentry.SentryClient$$ExternalSyntheticLambda0;
import io.sentry.SentryLevel;
import io.sentry.TracesSamplingDecision;

import java.io.File;
import java.util.Map;

import kotlin.LazyKt__LazyKt;

/**
 * The fields mean different things depending on which constructor built the object; apply, send
 * and run each expect their own layout.
 */
public final class LibrarianHelper implements SQLiteEventStore$Function, ScopeCallback {
    public final Object first;
    public final String label;
    public final Object second;
    public final Object third;

    /**
     * Layout for send: first is a logger, label is the path used in log messages, second is the
     * processor, and third is the cache directory.
     */
    public LibrarianHelper(Object target, String path, DirectoryProcessor processor, File dir) {
        this.first = target;
        this.label = path;
        this.second = processor;
        this.third = dir;
    }

    /**
     * Layout for run: label is the message, first is the context name, second is the context
     * value, and third is the throwable.
     */
    public LibrarianHelper(String message, Throwable t, String contextName, Object context) {
        this.label = message;
        this.first = contextName;
        this.second = context;
        this.third = t;
    }

    @Override // com.google.android.datatransport.runtime.scheduling.persistence.SQLiteEventStore.Function
    public final Object apply(Object obj) {
        Encoding encoding = SQLiteEventStore.PROTOBUF_ENCODING;
        SQLiteEventStore sQLiteEventStore = (SQLiteEventStore) this.first;
        return (ClientMetrics) SQLiteEventStore.tryWithCursor(((SQLiteDatabase) obj).rawQuery(this.label, new String[0]), new SentryClient$$ExternalSyntheticLambda0(sQLiteEventStore, (Map) this.second, (TracesSamplingDecision) this.third, 5));
    }

    /**
     * Sends cached envelopes from dir. Each problem, whether the directory is missing, not a
     * directory, unlistable or a file throws, is logged rather than thrown.
     */
    public final void send() {
        ILogger logger = (ILogger) this.first;
        DirectoryProcessor processor = (DirectoryProcessor) this.second;
        File dir = (File) this.third;
        SentryLevel level = SentryLevel.DEBUG;
        String path = this.label;
        logger.log(level, "Started processing cached files from %s", path);
        ILogger processorLogger = processor.logger;
        try {
            processorLogger.log(level, "Processing dir. %s", dir.getAbsolutePath());
            if (!dir.exists()) {
                processorLogger.log(SentryLevel.WARNING, "Directory '%s' doesn't exist. No cached events to send.",
                        dir.getAbsolutePath());
            } else if (!dir.isDirectory()) {
                processorLogger.log(SentryLevel.ERROR, "Cache dir %s is not a directory.", dir.getAbsolutePath());
            } else {
                File[] files = dir.listFiles();
                if (files == null) {
                    processorLogger.log(SentryLevel.ERROR, "Cache dir %s is null.", dir.getAbsolutePath());
                } else {
                    // The filtered list is only used for the count in the log message; the loop
                    // still goes over every listed file.
                    File[] filteredFiles = dir.listFiles(new DirectoryProcessor$$ExternalSyntheticLambda0(processor));
                    processorLogger.log(level, "Processing %d items from cache dir %s",
                            Integer.valueOf(filteredFiles != null ? filteredFiles.length : 0), dir.getAbsolutePath());
                    // Entries that are not regular files are skipped with a debug log.
                    for (File file : files) {
                        if (!file.isFile()) {
                            processorLogger.log(SentryLevel.DEBUG, "File %s is not a File.", file.getAbsolutePath());
                        } else {
                            processorLogger.log(SentryLevel.DEBUG, "Processing file: %s", file.getAbsolutePath());
                            processor.processFile(file,
                                    LazyKt__LazyKt.createWithTypeCheckHint(new DirectoryProcessor$SendCachedEnvelopeHint(processor.flushTimeoutMillis,
                                    processorLogger)));
                        }
                    }
                }
            }
        } catch (Throwable e) {
            // The first failure stops the loop, so files after it are left for a later run.
            processorLogger.log(SentryLevel.ERROR, e, "Failed processing '%s'", dir.getAbsolutePath());
        }
        logger.log(SentryLevel.DEBUG, "Finished processing cached files from %s", path);
    }

    @Override // io.sentry.ScopeCallback
    public final void run(Scope scope) {
        Librarian.captureInScope(this.label, (String) this.first, this.second, (Throwable) this.third, scope);
    }
}
