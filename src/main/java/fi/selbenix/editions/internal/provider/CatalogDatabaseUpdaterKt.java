package fi.selbenix.editions.internal.provider;

import java.util.concurrent.Executors;

import kotlinx.coroutines.ExecutorCoroutineDispatcher;
import kotlinx.coroutines.ExecutorsKt;

/**
 * Shared by every coroutine that writes files here, so those writes run one at a time in
 * submission order.
 */
public final class CatalogDatabaseUpdaterKt {
    // Single-threaded dispatcher so file system writes never run concurrently
    static final ExecutorCoroutineDispatcher fsWriteContext =
            ExecutorsKt.from(Executors.newSingleThreadExecutor());
}
