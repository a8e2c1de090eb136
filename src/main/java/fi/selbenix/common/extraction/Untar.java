/*
 * Reads tar archives for Extractor by adapting a TarArchiveInputStream and its entries to
 * CompressedInputStream and CompressedEntry. getNextEntry wraps each tar header as an entry, and
 * read returns that entry's data until -1.
 */
package fi.selbenix.common.extraction;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;

public class Untar extends Extractor {
    @Override // fi.selbenix.common.extraction.Extractor
    public Extractor.CompressedInputStream getCompressedStream(InputStream inputStream) {
        return new UntarCompressedInputStream(inputStream);
    }

    /**
     * As an inner, non-static class it can only be created through an Untar instance, which is how
     * getCompressedStream builds it.
     */
    public class UntarCompressedInputStream extends Extractor.CompressedInputStream {
        private TarArchiveInputStream mTarInputStream;

        public UntarCompressedInputStream(InputStream inputStream) {
            super(inputStream);
            this.mTarInputStream = new TarArchiveInputStream(inputStream);
        }

        @Override // fi.selbenix.common.extraction.Extractor.CompressedInputStream
        public Extractor.CompressedEntry getNextEntry() throws IOException {
            // The null that marks the end of the archive is passed on as null, which ends
            // Extractor's entry loop.
            TarArchiveEntry nextTarEntry = this.mTarInputStream.getNextEntry();
            if (nextTarEntry == null) {
                return null;
            }
            return new UntarCompressedEntry(nextTarEntry);
        }

        @Override // java.io.Closeable, java.lang.AutoCloseable
        public void close() throws IOException {
            this.mTarInputStream.close();
        }

        @Override // fi.selbenix.common.extraction.Extractor.CompressedInputStream
        public int read(byte[] bArr, int i, int i2) throws IOException {
            return this.mTarInputStream.read(bArr, i, i2);
        }
    }

    public class UntarCompressedEntry extends Extractor.CompressedEntry {
        private TarArchiveEntry mTarEntry;

        @Override // fi.selbenix.common.extraction.Extractor.CompressedEntry
        public String getRelativePath() {
            // The name is returned as stored in the header, including leading directories; only
            // the receiver checks it against the destination.
            return this.mTarEntry.getName();
        }

        @Override // fi.selbenix.common.extraction.Extractor.CompressedEntry
        public long getSize() {
            return this.mTarEntry.getSize();
        }

        /**
         * Either test is enough, so an entry whose name ends in '/' counts as a directory whatever
         * its type flag.
         */
        @Override // fi.selbenix.common.extraction.Extractor.CompressedEntry
        public boolean isDirectory() {
            // 53 is the tar type flag '5' (directory)
            return this.mTarEntry.getLinkFlag() == 53 || this.mTarEntry.getName().endsWith("/");
        }

        private UntarCompressedEntry(TarArchiveEntry tarArchiveEntry) {
            super();
            this.mTarEntry = tarArchiveEntry;
        }
    }
}
