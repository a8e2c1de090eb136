/*
 * An InputStream whose data source is supplied later, possibly by another thread, while readers
 * may already be waiting. bytesAreInMemory or fileIsOnDisk installs a buffered source and releases
 * a one-shot latch. Each read waits up to 60 seconds while no source is set, then delegates to it.
 * If no source arrived in time, the read returns -1 as end of stream. Checked exceptions from
 * opening the file or from an interrupted wait are rethrown without being declared.
 */
package fi.selbenix.maggio.library.news.asset;

import io.sentry.instrumentation.file.SentryFileInputStream;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

public final class BlockingFileInputStream extends InputStream {
    /**
     * With a count of one, the first source to arrive releases all waiting readers. Later
     * countDown calls are skipped by the getCount checks.
     */
    private final CountDownLatch latch = new CountDownLatch(1);
    private BufferedInputStream bufferedInputStream;

    public final void bytesAreInMemory(@NotNull byte[] array) {
        Intrinsics.checkNotNullParameter(array, "array");

        // The stream is set before the latch is released, so readers that wake up find it
        // non-null.
        bufferedInputStream = new BufferedInputStream(new ByteArrayInputStream(array));
        if (latch.getCount() > 0) {
            latch.countDown();
        }
    }

    /**
     * Closes the installed source if one exists. If close is called before any source arrives,
     * there is nothing to close.
     */
    public void close() throws IOException {
        super.close();
        BufferedInputStream stream = this.bufferedInputStream;
        if (stream != null) {
            stream.close();
        }

    }

    public final void fileIsOnDisk(@NotNull File file) {
        Intrinsics.checkNotNullParameter(file, "file");
        try {
            // SentryFileInputStream.Factory.create wraps the file stream for Sentry's file I/O
            // instrumentation. A missing file throws FileNotFoundException from here even though
            // the method does not declare it.
            bufferedInputStream = new BufferedInputStream(SentryFileInputStream.Factory.create(new FileInputStream(file), file));
        } catch (FileNotFoundException e) {
            throw sneakyThrow(e);
        }

        if (latch.getCount() > 0) {
            latch.countDown();
        }
    }

    public int read(@NotNull byte[] buffer, int offset, int length) throws IOException {
        if (bufferedInputStream == null) {
            try {
                // The await result is ignored. On timeout the field is still null, so the line
                // below reports end of stream with -1.
                latch.await(60L, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw sneakyThrow(e);
            }
        }
        BufferedInputStream stream = this.bufferedInputStream;
        return stream != null ? stream.read(buffer, offset, length) : -1;
    }

    public int read() throws IOException {
        if (bufferedInputStream == null) {
            try {
                latch.await(60L, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw sneakyThrow(e);
            }
        }
        BufferedInputStream stream = this.bufferedInputStream;
        return stream != null ? stream.read() : -1;
    }

    public int read(@NotNull byte[] buffer) throws IOException {
        if (bufferedInputStream == null) {
            try {
                latch.await(60L, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw sneakyThrow(e);
            }
        }
        InputStream stream = this.bufferedInputStream;
        return stream != null ? stream.read(buffer) : -1;
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
