/*
 * Keeps a puzzle's filled-in letters in one file at path. Disk work runs on fileSystemExecutor.
 * loadState hands its results back through mainThreadExecutor, while exists calls its callback on
 * the file-system executor. The stored state is the id-to-character map from
 * PuzzleViewModel.fillState, serialized through Helpers.
 */
package fi.selbenix.maggio.reader.crosswords;

import fi.selbenix.common.Helpers;

import java.io.File;
import java.util.Map;
import java.util.concurrent.Executor;

import kotlin.jvm.internal.Intrinsics;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class PuzzleStore
{
    private final String path;
    private final Executor fileSystemExecutor;
    private final Executor mainThreadExecutor;

    public PuzzleStore(final String path, final Executor fileSystemExecutor, final Executor mainThreadExecutor) {
        Intrinsics.checkNotNullParameter(path, "path");
        Intrinsics.checkNotNullParameter(fileSystemExecutor, "fileSystemExecutor");
        Intrinsics.checkNotNullParameter(mainThreadExecutor, "mainThreadExecutor");
        this.path = path;
        this.fileSystemExecutor = fileSystemExecutor;
        this.mainThreadExecutor = mainThreadExecutor;
    }

    public final void exists(final Function1<? super Boolean, Unit> completion) {
        Intrinsics.checkNotNullParameter(completion, "completion");
        // The completion runs on the file-system executor, so a caller that touches views must
        // switch threads itself.
        this.fileSystemExecutor.execute(() -> completion.invoke(Boolean.valueOf(new File(this.path).exists())));
    }

    public final void loadState(final PuzzleViewModel viewModel, final Function1<? super PuzzleViewModel, Unit> completion) {
        Intrinsics.checkNotNullParameter(viewModel, "viewModel");
        Intrinsics.checkNotNullParameter(completion, "completion");
        this.fileSystemExecutor.execute(() -> {
            // With no saved file, the view model comes back unchanged, still on the main thread,
            // so both paths reach the caller on the same executor.
            if (new File(this.path).exists()) {
                final byte[] loadBytesFromDisk = Helpers.loadBytesFromDisk(new File(this.path));
                if (loadBytesFromDisk != null) {
                    final Object state = Helpers.deserialize(loadBytesFromDisk);
                    // Only a Map result is applied; setFillState then fills each active box from
                    // it and blanks boxes that have no entry.
                    if (state instanceof Map) {
                        final Map map = (Map) state;
                        this.mainThreadExecutor.execute(() -> {
                            viewModel.setFillState(map);
                            completion.invoke(viewModel);
                        });
                    }
                }
            }
            else {
                this.mainThreadExecutor.execute(() -> completion.invoke(viewModel));
            }
        });
    }

    public final void saveState(final PuzzleViewModel viewModel) {
        Intrinsics.checkNotNullParameter(viewModel, "viewModel");
        // Taken on the caller's thread before the write is queued, so later edits to the view
        // model do not change what this save writes.
        final Map<String, String> fillState = viewModel.fillState();
        this.fileSystemExecutor.execute(() -> {
            final File file = new File(this.path);
            final byte[] serialize = Helpers.serialize(fillState);
            if (serialize != null) {
                Helpers.saveBytesToDisk(file, serialize);
            }
        });
    }

    public final <T> T cast(Object o) {
        Intrinsics.throwUndefinedForReified();
        throw null;
    }
}
