/*
 * Checks Factory.extractArchive on one-entry tar archives with an AES/CBC no-padding decryptor. An
 * encrypted page must come out byte for byte, while data that cannot be decrypted makes the result
 * callback report false and leaves no file behind. The inline executor means the result is set
 * before extract returns.
 */
package fi.selbenix.maggio.reader.loading;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import fi.selbenix.maggio.reader.util.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FactoryTest {
    /**
     * 64 hex characters give a 32-byte AES key; the IV is 16 bytes.
     */
    private static final String KEY = "000102030405060708090a0b0c0d0e0f101112131415161718191a1b1c1d1e1f";
    private static final String IV = "f0e0d0c0b0a090807060504030201000";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Writes a tar with a single entry of the given name and data. The file name is fixed, so
     * TemporaryFolder allows only one such archive per test.
     */
    private File tarWith(String name, byte[] data) throws Exception {
        File archive = folder.newFile("package.tar");
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new FileOutputStream(archive))) {
            TarArchiveEntry entry = new TarArchiveEntry(name);
            entry.setSize(data.length);
            tar.putArchiveEntry(entry);
            tar.write(data);
            tar.closeArchiveEntry();
        }
        return archive;
    }

    /**
     * Only the executor is supplied to Factory. Because it runs tasks inline, the result callback
     * has already run when this method reads the result.
     */
    private boolean extract(File archive, File destination, DataProcessor processor) throws Exception {
        AtomicBoolean result = new AtomicBoolean();
        new Factory(null, null, null, Runnable::run).extractArchive(archive, new URL("http://127.0.0.1/issue.tar"),
                destination, processor, result::set);
        return result.get();
    }

    @Test
    public void encryptedPageFileIsDecryptedWhenThePackageIsExtracted() throws Exception {
        // 4096 bytes are 256 whole AES blocks, so no-padding encryption works on them as they are.
        byte[] page = new byte[4096];
        for (int i = 0; i < page.length; i++) {
            // The bytes vary with i × 7, so any byte put in the wrong place would break the
            // equality check.
            page[i] = (byte) (i * 7);
        }
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(StringUtils.hexStringToByteArray(KEY), "AES"),
                new IvParameterSpec(StringUtils.hexStringToByteArray(IV)));
        File archive = tarWith("pages/1.jpg", cipher.doFinal(page));
        File destination = folder.newFolder("issue");

        assertTrue(extract(archive, destination, CryptorDataProcessor.newAESNoPaddingDecryptor(IV, KEY)));
        assertArrayEquals(page, Files.readAllBytes(new File(destination, "pages/1.jpg").toPath()));
    }

    @Test
    public void dataThatCannotBeDecryptedFailsTheExtraction() throws Exception {
        // 10 bytes are not a whole AES block.
        File archive = tarWith("pages/1.jpg", new byte[10]);
        File destination = folder.newFolder("issue");

        assertFalse(extract(archive, destination, CryptorDataProcessor.newAESNoPaddingDecryptor(IV, KEY)));
        // A failed decryption leaves no partial page file behind.
        assertFalse(new File(destination, "pages/1.jpg").exists());
    }
}
