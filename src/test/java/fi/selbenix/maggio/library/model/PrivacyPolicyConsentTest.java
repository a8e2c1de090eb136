/*
 * Checks that recording a consent choice with an empty accepted-key list leaves getAcceptedKeys
 * empty, although the consent was built with "richie" among its keys, and that no further consent
 * choice is needed afterwards.
 */
package fi.selbenix.maggio.library.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrivacyPolicyConsentTest {
    @Test
    public void aChoiceWithNoKeysAcceptsNone() {
        SharedPreferences preferences = RuntimeEnvironment.getApplication().getSharedPreferences("consent", Context.MODE_PRIVATE);
        // "richie" is passed as a key, and the choice below accepts none of the keys.
        PrivacyPolicyConsent consent = new PrivacyPolicyConsent(preferences, 1, List.of("richie"), false);

        // Records the choice: an empty first string, the US privacy string "1YYN" and no accepted
        // keys.
        consent.setConsentData("", "1YYN", List.of());

        assertEquals(List.of(), consent.getAcceptedKeys());
        assertFalse(consent.getNeedsConsentChoice());
    }
}
