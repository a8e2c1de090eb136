/*
 * Exercises the file helpers inside a temporary folder. Saving creates missing parent directories,
 * text round-trips as UTF-8, text that is not JSON loads as null, and deleting a directory
 * succeeds even when it vanishes while being walked. It also checks SHA-256 hashing in both its
 * string and byte forms.
 */
package fi.selbenix.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void savesLoadsCopiesAndDeletesFiles() throws Exception {
        File root = new File(temp.getRoot(), "root");
        File file = new File(root, "a/b/data.json");
        // A missing file loads as null rather than throwing.
        assertNull(Helpers.loadStringFromDisk(file));

        // a/b does not exist yet, so the save is expected to create the parent directories.
        assertTrue(Helpers.saveStringToDisk(file, "{\"k\":\"\u00e4\"}"));
        assertEquals("{\"k\":\"\u00e4\"}", Helpers.loadStringFromDisk(file));
        assertEquals("\u00e4", Helpers.loadJsonObject(file).getString("k"));
        assertArrayEquals("{\"k\":\"\u00e4\"}".getBytes("UTF-8"), Helpers.loadBytesFromDisk(file));

        File copy = new File(root, "c/copy.json");
        assertTrue(Helpers.copyFile(file, copy));
        // The original and its copy are the same size, so the folder size is exactly twice one
        // file, and the directories add nothing to it.
        assertEquals(2 * file.length(), Helpers.getFolderSize(root));

        assertTrue(Helpers.saveStringToDisk(file, "not json"));
        assertNull(Helpers.loadJsonObject(file));

        assertTrue(Helpers.deleteDirectory(root));
        assertFalse(root.exists());
    }

    @Test
    public void deletingADirectoryThatGoesWhileWalkedSucceeds() {
        // Another deleter (the issue folder's background clean) removes it between the checks.
        File vanishing = new File(temp.getRoot(), "gone") {
            private boolean asked;

            @Override
            public boolean isDirectory() {
                // Only the first call answers true and every later call answers false, so the
                // directory seems to disappear after the first check.
                boolean first = !asked;
                asked = true;
                return first;
            }
        };
        assertTrue(Helpers.deleteDirectory(vanishing));
    }

    @Test
    public void sha256HashGivesLowercaseHex() {
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
                Helpers.sha256Hash("abc"));
        // The byte overload returns the raw 32-byte digest as an array, not hex text.
        assertEquals(32, Helpers.sha256Hash(new byte[0]).length);
    }
}
