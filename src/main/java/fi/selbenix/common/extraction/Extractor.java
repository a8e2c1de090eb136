/*
 * Streams archive entries out of an InputStream and hands each one to a FileReceiver, while
 * subclasses supply the archive format through getCompressedStream. The extract overloads all lead
 * to extract(InputStream, FileReceiver): the File overload opens the source, and the directory
 * overload wraps the destination in FileSystemFileReceiver. That method brackets extractInternal
 * with the listener's onStart and onComplete. extractInternal walks the entries in order, sending
 * directories to foundDirectory and file bytes through beginReceivingFile, takeEphemeralFileData
 * and endReceivingFile, and asks the optional Listener which files to keep. The first false from
 * the receiver, or an IOException, stops the whole run and makes it return false.
 */
package fi.selbenix.common.extraction;

import fi.selbenix.common.Assertions;
import fi.selbenix.common.Log;

import io.sentry.instrumentation.file.SentryFileInputStream;
import io.sentry.instrumentation.file.SentryFileOutputStream;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public abstract class Extractor {
    private static final int BUFFER_MAX = 8192;
    private Listener mListener;

    /**
     * prepareReceiving runs before the archive stream is built, so an unusable destination is
     * rejected before any archive data is read.
     */
    private boolean extractInternal(InputStream inputStream, FileReceiver fileReceiver) {
        if (!fileReceiver.prepareReceiving()) {
            return false;
        }
        CompressedInputStream compressedStream = getCompressedStream(inputStream);
        try {
            // The labelled outer loop advances one entry per pass; once a file has been fully
            // handed over, the inner read loop resumes it with continue loop0.
            loop0: while (true) {
                CompressedEntry nextEntry = compressedStream.getNextEntry();
                if (nextEntry == null) {
                    Log.verbose("no more entries in stream");
                    break;
                }
                String relativePath = nextEntry.getRelativePath();
                if (nextEntry.isDirectory()) {
                    if (!fileReceiver.foundDirectory(relativePath)) {
                        return false;
                    }
                } else if (!shouldExtractFileEntry(nextEntry)) {
                    Log.debug("Skipping file '" + nextEntry.getRelativePath() + "'.");
                } else {
                    Log.debug("Extracting file '" + nextEntry.getRelativePath() + "'.");
                    if (!fileReceiver.beginReceivingFile(relativePath)) {
                        return false;
                    }
                    // The buffer is reused for every read of this file and only the first read
                    // bytes are valid, so the receiver must consume them before the next read
                    // overwrites them.
                    byte[] bArr = new byte[8192];
                    while (true) {
                        // read returns -1 at the end of the current entry, not of the whole
                        // archive, and that is what ends the inner loop.
                        int read = compressedStream.read(bArr, 0, bArr.length);
                        if (read != -1) {
                            if (!fileReceiver.takeEphemeralFileData(bArr, 0, read)) {
                                return false;
                            }
                        } else if (fileReceiver.endReceivingFile()) {
                            notifyListenerOnExtractedFile(relativePath);
                            continue loop0;
                        } else {
                            return false;
                        }
                    }
                }
            }
            return true;
        } catch (IOException e) {
            Log.error("Extract failed: " + e.getMessage(), e);
            return false;
        } finally {
            // This runs on success, on failure and on each early return; both shown stream
            // implementations close the caller's InputStream along with it.
            IOUtils.closeQuietly((Closeable) compressedStream);
        }
    }

    private void notifyListenerOnComplete(Extractor extractor, boolean z) {
        Listener listener = this.mListener;
        if (listener != null) {
            listener.onComplete(extractor, z);
        }
    }

    private void notifyListenerOnExtractedFile(String str) {
        Listener listener = this.mListener;
        if (listener != null) {
            listener.onExtractedFile(str);
        }
    }

    private void notifyListenerOnStart() {
        Listener listener = this.mListener;
        if (listener != null) {
            listener.onStart();
        }
    }

    /**
     * With no listener every file is extracted; the size passed on is whatever the entry reports.
     */
    private boolean shouldExtractFileEntry(CompressedEntry compressedEntry) {
        Listener listener = this.mListener;
        return listener == null || listener.shouldExtractFile(compressedEntry.getRelativePath(), compressedEntry.getSize());
    }

    public abstract CompressedInputStream getCompressedStream(InputStream inputStream);

    /**
     * If opening the source throws, false is returned without onStart or onComplete ever being
     * called.
     */
    public boolean extract(File file, File file2) {
        try {
            return extract(SentryFileInputStream.Factory.create(new FileInputStream(file), file), file2);
        } catch (IOException e) {
            Log.error((Throwable) e);
            return false;
        }
    }

    public boolean extract(InputStream inputStream, File file) {
        return extract(inputStream, new FileSystemFileReceiver(file));
    }

    /**
     * onComplete receives the same boolean this method returns, including when preparation of the
     * destination fails.
     */
    public boolean extract(InputStream inputStream, FileReceiver fileReceiver) {
        notifyListenerOnStart();
        boolean extractInternal = extractInternal(inputStream, fileReceiver);
        notifyListenerOnComplete(this, extractInternal);
        return extractInternal;
    }

    public void setListener(Listener listener) {
        this.mListener = listener;
    }

    /**
     * Format adapter: getNextEntry moves to the next entry or returns null at the end, and read
     * then yields that entry's bytes until -1.
     */
    public abstract static class CompressedInputStream implements Closeable {
        public abstract CompressedEntry getNextEntry() throws IOException;

        @Override // java.io.Closeable, java.lang.AutoCloseable
        public abstract void close() throws IOException;

        public abstract int read(byte[] bArr, int i, int i2) throws IOException;

        /**
         * The argument is not kept here; each subclass wraps the stream itself.
         */
        public CompressedInputStream(InputStream inputStream) {
        }
    }

    public abstract static class CompressedEntry {
        public abstract String getRelativePath();

        public abstract long getSize();

        public abstract boolean isDirectory();

        public CompressedEntry() {
        }

        /**
         * Takes the text after the last platform separator, so "docs/a/readme.txt" gives
         * "readme.txt" where the separator is '/', and a path without a separator is returned as
         * is.
         */
        public String getFileName() {
            String relativePath = getRelativePath();
            int lastIndexOf = relativePath.lastIndexOf(File.separatorChar);
            return lastIndexOf == -1 ? relativePath : relativePath.substring(lastIndexOf + 1);
        }
    }

    /**
     * Writes entries under a base directory, writing each file to a temp file beside its
     * destination and renaming it into place only after all its bytes are written. The three
     * mutable fields describe the file in progress: beginReceivingFile sets them, endReceivingFile
     * clears them, and the assertions require them to be null between files.
     */
    public static class FileSystemFileReceiver implements FileReceiver {
        final File mDestinationBaseDir;
        BufferedOutputStream mFileOutputStream = null;
        File mTempFile = null;
        File mDestinationFile = null;

        public FileSystemFileReceiver(File file) {
            this.mDestinationBaseDir = file;
        }

        @Override // fi.selbenix.common.extraction.Extractor.FileReceiver
        public boolean prepareReceiving() {
            // An existing regular file at the base path is rejected; an existing directory is
            // reused, and a missing one is created along with its parents.
            if (!this.mDestinationBaseDir.exists() || !this.mDestinationBaseDir.isFile()) {
                if (this.mDestinationBaseDir.exists() || this.mDestinationBaseDir.mkdirs()) {
                    Log.debug("Extracting to " + this.mDestinationBaseDir);
                    return true;
                }
                Log.error("Couldn't create destination directory at " + this.mDestinationBaseDir);
                return false;
            }
            Log.error("Cannot extract to destination - path exists and is a file: " + this.mDestinationBaseDir);
            return false;
        }

        @Override // fi.selbenix.common.extraction.Extractor.FileReceiver
        public boolean foundDirectory(String str) {
            Assertions.assertTrue(this.mTempFile == null);
            Assertions.assertTrue(this.mDestinationFile == null);
            Assertions.assertTrue(this.mFileOutputStream == null);
            // Directory entries get the same containment check as files, so a directory resolving
            // outside the base stops the extraction instead of being created.
            File file = new File(this.mDestinationBaseDir, str);
            if (!isInsideDestination(file)) {
                Log.error("Entry is outside the destination directory: " + str);
                return false;
            }
            if (file.exists() || file.mkdirs()) {
                return true;
            }
            Log.error("Couldn't create destination directory for file: " + file);
            return false;
        }

        @Override // fi.selbenix.common.extraction.Extractor.FileReceiver
        public boolean beginReceivingFile(String str) {
            Assertions.assertTrue(this.mTempFile == null);
            Assertions.assertTrue(this.mDestinationFile == null);
            Assertions.assertTrue(this.mFileOutputStream == null);
            this.mDestinationFile = new File(this.mDestinationBaseDir, str);
            if (!isInsideDestination(this.mDestinationFile)) {
                Log.error("Entry is outside the destination directory: " + str);
                return false;
            }
            File parentFile = this.mDestinationFile.getParentFile();
            if (!createDirectoriesIfNeeded(parentFile)) {
                Log.error("Could not create directory: " + parentFile.getAbsolutePath());
                return false;
            }
            try {
                // The temp file sits in the destination's own directory, so the later renameTo
                // stays in one place; with a null suffix, "data.bin" gets a name like
                // "data.bin-<random>.tmp".
                this.mTempFile = File.createTempFile(this.mDestinationFile.getName() + "-", null, parentFile);
                // Buffered at 8192 bytes, the same size as the read buffer in extractInternal.
                this.mFileOutputStream = new BufferedOutputStream(SentryFileOutputStream.Factory.create(new FileOutputStream(this.mTempFile), this.mTempFile), 8192);
                return true;
            } catch (IOException e) {
                Log.error("Couldn't create temp file", e);
                return false;
            }
        }

        @Override // fi.selbenix.common.extraction.Extractor.FileReceiver
        public boolean takeEphemeralFileData(byte[] bArr, int i, int i2) {
            Assertions.assertTrue(this.mFileOutputStream != null);
            try {
                this.mFileOutputStream.write(bArr, i, i2);
                return true;
            } catch (IOException e) {
                Log.error("Couldn't create write data to file", e);
                return false;
            }
        }

        @Override // fi.selbenix.common.extraction.Extractor.FileReceiver
        public boolean endReceivingFile() {
            Assertions.assertTrue(this.mFileOutputStream != null);
            Assertions.assertTrue(this.mDestinationFile != null);
            // Closing flushes the buffered output before the rename; a failed close ends the entry.
            try {
                this.mFileOutputStream.close();
            } catch (IOException e) {
                Log.error("Couldn't close temp file", e);
                this.mTempFile.delete();
                this.mTempFile = null;
                this.mDestinationFile = null;
                this.mFileOutputStream = null;
                return false;
            }
            // Any existing destination file is deleted before the rename. The fields are cleared
            // first, so the next entry's assertions hold whether or not the rename succeeds.
            this.mDestinationFile.delete();
            File file = this.mTempFile;
            File file2 = this.mDestinationFile;
            this.mTempFile = null;
            this.mDestinationFile = null;
            this.mFileOutputStream = null;
            if (file == null || file.renameTo(file2)) {
                return true;
            }
            Log.error("failed to rename " + file + " -> " + file2 + ", exiting extractInternal");
            return false;
        }

        private static boolean createDirectoriesIfNeeded(File file) {
            return file.exists() || file.mkdirs();
        }

        // Rejects archive entries that resolve outside the destination directory (e.g. "../").
        private boolean isInsideDestination(File file) {
            try {
                String basePath = this.mDestinationBaseDir.getCanonicalPath();
                String path = file.getCanonicalPath();
                // The separator suffix stops sibling prefixes from passing. With base /data/out,
                // both /data/out itself and /data/out/a are accepted, while /data/outside and
                // /data/out/../x (canonically /data/x) are not. A path that cannot be
                // canonicalised counts as outside.
                return path.equals(basePath) || path.startsWith(basePath + File.separator);
            } catch (IOException e) {
                return false;
            }
        }
    }

    /**
     * Each callback defaults to doing nothing and shouldExtractFile to true, so subclasses
     * override only what they need; onExtractedFile fires only after endReceivingFile succeeds.
     */
    public static abstract class Listener {
        public void onComplete(Extractor extractor, boolean z) {
        }

        public void onExtractedFile(String str) {
        }

        public void onStart() {
        }

        public boolean shouldExtractFile(String str, long j) {
            return true;
        }
    }

    /**
     * Call order per run: prepareReceiving once, then for each entry either foundDirectory, or
     * beginReceivingFile followed by zero or more takeEphemeralFileData calls and
     * endReceivingFile; any false aborts the run.
     */
    public interface FileReceiver {
        boolean beginReceivingFile(String str);

        boolean endReceivingFile();

        boolean foundDirectory(String str);

        boolean prepareReceiving();

        boolean takeEphemeralFileData(byte[] bArr, int i, int i2);
    }
}
