/*
 * Chooses how privacy consent is handled. When a privacy policy configuration is given, it builds
 * a built-in consent object backed by SharedPreferences. Otherwise it builds an external consent
 * management platform from cmpConfig and registers it as the privacy policy presenter.
 */
package fi.selbenix.maggio.library.model;

import android.content.Context;
import android.content.SharedPreferences;

import fi.selbenix.common.privacypolicy.CmpPresentationHelperHolder;
import fi.selbenix.common.privacypolicy.ExternalCmp;
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface;
import fi.selbenix.maggio.library.privacypolicy.CmpSetupKt;
import fi.selbenix.maggio.library.ui.PrivacyPolicyPresenterFactory;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class PrivacyPolicyConsentSetupKt {

    /**
     * Returns null when the configuration has no prompt, when both inputs are null, or when no
     * external platform can be created. A non-null configuration always takes priority, so
     * cmpConfig is ignored then, even when that configuration has no prompt.
     */
    public static final PrivacyPolicyConsentInterface createPrivacyPolicyConsent(
        PrivacyPolicyConfiguration privacyPolicyConfiguration,
        CmpConfig cmpConfig,
        Context context,
        SharedPreferences sharedPreferences
    ) {

        if (privacyPolicyConfiguration != null) {
            PrivacyPolicyPrompt privacyPolicyPrompt = privacyPolicyConfiguration.getPrivacyPolicyPrompt();
            if (privacyPolicyPrompt == null) {
                return null;
            } else {
                int privacyPolicyVersion = privacyPolicyPrompt.getVersion();
                List<String> acceptedConsentKeys = privacyPolicyConfiguration.getAcceptedKeysByDefault();
                // A missing default-accepted key list becomes an empty list.
                if (acceptedConsentKeys == null) {
                    acceptedConsentKeys = CollectionsKt.emptyList();
                }
                Boolean skipConsentModalOnLaunch = privacyPolicyConfiguration.getSkipConsentModalOnLaunch();
                boolean skipConsentModalLaunch = false;
                // A missing skip flag is treated as false.
                if (skipConsentModalOnLaunch != null) {
                    skipConsentModalLaunch = skipConsentModalOnLaunch;
                }
                return new PrivacyPolicyConsent(sharedPreferences, privacyPolicyVersion, acceptedConsentKeys, skipConsentModalLaunch);
            }
        } else if (cmpConfig == null) {
            return null;
        }

        ExternalCmp cmp = CmpSetupKt.externalCmp(
            cmpConfig.getProvider(),
            cmpConfig.getProviderConfig(),
            context,
            CmpPresentationHelperHolder.INSTANCE
        );

        if (cmp == null) {
            return null;
        }

        // Reached only when a platform was created; if creation returns null, no presenter is set.
        PrivacyPolicyPresenterFactory.INSTANCE.setPrivacyPolicyPresenter(cmp);
        return cmp;
    }
}
