/*
 * Checks that guids are lower-cased and put in NFKD form, that they are refused when empty or 1000
 * characters long, and that they keep their value through a Parcel.
 */
package fi.selbenix.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GuidTest {
    @Test
    public void normalisesCaseAndCompatibilityForms() {
        // U+FB01 is the "fi" ligature, which NFKD splits into "f" and "i"; U+00C9 is a composed É.
        Guid guid = Guid.newGuid("\uFB01-ABC-\u00C9");
        // Lower-casing and NFKD turn É into e followed by U+0301, so the other spelling of the
        // same text compares equal.
        assertEquals("fi-abc-e\u0301", guid.toString());
        assertEquals(Guid.newGuid("FI-abc-\u00E9"), guid);
    }

    @Test
    public void refusesEmptyAndOverlongStrings() {
        assertNull(Guid.newGuid(""));
        assertNull(Guid.newGuid("a".repeat(1000)));
        // 999 characters is the longest input this test expects to be accepted.
        assertNotNull(Guid.newGuid("a".repeat(999)));
    }

    @Test
    public void survivesParcelRoundTrip() {
        Guid guid = Guid.newGuid("3F2504E0-4F89-11D3-9A0C-0305E82C3301");
        Parcel parcel = Parcel.obtain();
        guid.writeToParcel(parcel, 0);
        // Rewinds to the start so the reader sees exactly what writeToParcel wrote.
        parcel.setDataPosition(0);
        Guid read = Guid.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals(guid, read);
        assertEquals("3f2504e0-4f89-11d3-9a0c-0305e82c3301", read.getUuid().toString());
    }
}
