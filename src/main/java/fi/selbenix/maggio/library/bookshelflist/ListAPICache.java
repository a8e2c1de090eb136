/*
 * Moves reads and writes of a cached string off the caller's thread, onto the shared filesystem
 * executor from ExecutorPool. Storage is delegated to a ListAPICachePersistence, which is a file
 * when the File constructor is used. cache and delete are fire-and-forget, while read wraps the
 * load in a Single that emits on the executor's thread.
 */
package fi.selbenix.maggio.library.bookshelflist;

import kotlin.jvm.internal.Intrinsics;
import fi.selbenix.common.ExecutorPool;
import fi.selbenix.rxjava.Single;

import java.io.File;
import java.util.concurrent.Executor;


public final class ListAPICache {

    private final Executor fsExecutor;
    private final ListAPICachePersistence persistence;

    public ListAPICache(ListAPICachePersistence persistence) {
        Intrinsics.checkNotNullParameter(persistence, "persistence");
        this.persistence = persistence;
        this.fsExecutor = ExecutorPool.INSTANCE.getFsExecutor();
    }

    public ListAPICache(final File file) {
        // Stores the cache in the given file via ListAPICacheFile.
        this(new ListAPICacheFile(file));
    }

    public final void cache(final String data) {
        Intrinsics.checkNotNullParameter(data, "data");
        this.fsExecutor.execute(new Runnable() {
            public final void run() {
                persistence.save(data);
            }
        });
    }

    public final void delete() {
        this.fsExecutor.execute(new Runnable() {
            public final void run() {
                persistence.delete();
            }
        });
    }

    public final Single<String> read() {
        // Each subscription schedules its own read on the executor; nothing runs until the Single
        // is subscribed.
        Single<String> single = Single.create(emitter ->
                fsExecutor.execute(() -> {
                    try {
                        final String data = persistence.read();
                        // A null read throws here and is delivered through onError, so callers see
                        // an error rather than a null success.
                        Intrinsics.checkNotNull(data);
                        emitter.onSuccess(data);

                    } catch (Exception e) {
                        emitter.onError(e);
                    }
                }));
        Intrinsics.checkNotNullExpressionValue(single, "create {\n            thi\u2026}\n            }\n        }");
        return single;
    }
}
