package fi.selbenix.common.privacypolicy;

import java.util.List;

/**
 * The user's privacy policy consent: which consent keys are accepted, and the consent strings
 * (IAB TCF and US privacy) to pass on to analytics and ads.
 */
public interface PrivacyPolicyConsentInterface {
    void addListener(PrivacyPolicyConsentListener listener);

    List<String> getAcceptedKeys();

    String getAnalyticsPrivacyPolicyConsentString();

    boolean hasPrivacyConsentForKey(String key);

    String getIabString();

    String getUsString();
}
