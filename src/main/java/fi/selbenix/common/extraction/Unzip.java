/*
 * Reads zip archives for Extractor by wrapping java.util.zip.ZipInputStream. getNextEntry wraps
 * the next local entry, and read returns that entry's decompressed bytes until -1.
 */
package fi.selbenix.common.extraction;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Unzip extends Extractor {

    public class UnzipCompressedEntry extends Extractor.CompressedEntry {
        private ZipEntry mZipEntry;

        private UnzipCompressedEntry(ZipEntry zipEntry) {
            this.mZipEntry = zipEntry;
        }

        @Override // fi.selbenix.common.extraction.Extractor.CompressedEntry
        public String getRelativePath() {
            return this.mZipEntry.getName();
        }

        @Override // fi.selbenix.common.extraction.Extractor.CompressedEntry
        public long getSize() {
            // ZipEntry reports -1 when the size is not known from the entry's header, so a
            // Listener filtering on size can receive -1.
            return this.mZipEntry.getSize();
        }

        @Override // fi.selbenix.common.extraction.Extractor.CompressedEntry
        public boolean isDirectory() {
            // ZipEntry decides this from a trailing '/' in the entry name.
            return this.mZipEntry.isDirectory();
        }
    }

    public class UnzipCompressedInputStream extends Extractor.CompressedInputStream {
        private ZipInputStream mZipInputStream;

        public UnzipCompressedInputStream(InputStream inputStream) {
            super(inputStream);
            // The buffer lets ZipInputStream's many small header reads be served from memory
            // instead of going to the underlying stream each time.
            this.mZipInputStream = new ZipInputStream(new BufferedInputStream(inputStream));
        }

        @Override // fi.selbenix.common.extraction.Extractor.CompressedInputStream
        public Extractor.CompressedEntry getNextEntry() throws IOException {
            // getNextEntry also moves past any unread data of the previous entry, which is what
            // lets Extractor skip files without reading them.
            ZipEntry nextEntry = this.mZipInputStream.getNextEntry();
            if (nextEntry == null) {
                return null;
            }
            return new UnzipCompressedEntry(nextEntry);
        }

        @Override // java.io.Closeable, java.lang.AutoCloseable
        public void close() throws IOException {
            this.mZipInputStream.close();
        }

        @Override // fi.selbenix.common.extraction.Extractor.CompressedInputStream
        public int read(byte[] bArr, int i, int i2) throws IOException {
            return this.mZipInputStream.read(bArr, i, i2);
        }
    }

    @Override // fi.selbenix.common.extraction.Extractor
    public Extractor.CompressedInputStream getCompressedStream(InputStream inputStream) {
        return new UnzipCompressedInputStream(inputStream);
    }
}
