/*
 * Callback that receives the new consent strings and accepted keys after consent changes.
 */
package fi.selbenix.common.privacypolicy;

import java.util.List;

public interface PrivacyPolicyConsentListener {
    void onPrivacyPolicyChanged(String iabString, String usString, List<String> acceptedKeys);
}
