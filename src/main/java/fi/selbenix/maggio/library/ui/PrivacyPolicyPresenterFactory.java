/*
 * Holds a process-wide privacy-policy presenter and builds new ones from the app configuration.
 */
package fi.selbenix.maggio.library.ui;

import fi.selbenix.common.privacypolicy.PrivacyPolicyPresenterInterface;
import fi.selbenix.maggio.library.io.model.AppConfig;
import fi.selbenix.maggio.library.model.PrivacyPolicyConfiguration;
import fi.selbenix.maggio.library.model.PrivacyPolicyPrompt;

import kotlin.jvm.internal.Intrinsics;

public final class PrivacyPolicyPresenterFactory {
    public static final PrivacyPolicyPresenterFactory INSTANCE = new PrivacyPolicyPresenterFactory();
    /**
     * Static and assigned only through setPrivacyPolicyPresenter; once set, the builder returns it
     * whatever arguments are passed.
     */
    private static PrivacyPolicyPresenterInterface privacyPolicyPresenter;

    private PrivacyPolicyPresenterFactory() {
    }

    public final PrivacyPolicyPresenterInterface getPrivacyPolicyPresenter() {
        return privacyPolicyPresenter;
    }

    public final PrivacyPolicyPresenterInterface privacyPolicyPresenter(FragmentPresenter fragmentPresenter, AppConfig appConfig) {
        String fileName;
        Intrinsics.checkNotNullParameter(fragmentPresenter, "fragmentPresenter");
        if (privacyPolicyPresenter != null) {
            return privacyPolicyPresenter;
        }
        // Each missing link in the chain of appConfig, privacy-policy configuration, prompt and
        // file name yields null, meaning no presenter.
        if (appConfig == null) {
            return null;
        }
        PrivacyPolicyConfiguration privacyPolicyConfiguration = appConfig.privacyPolicyConfiguration;
        if (privacyPolicyConfiguration == null) {
            return null;
        }
        PrivacyPolicyPrompt privacyPolicyPrompt = privacyPolicyConfiguration.getPrivacyPolicyPrompt();
        if (privacyPolicyPrompt == null || (fileName = privacyPolicyPrompt.getFileName()) == null) {
            return null;
        }
        // The new presenter is not stored, so a later call builds another one unless the caller
        // keeps this one with setPrivacyPolicyPresenter.
        return new PrivacyPolicyPresenter(fragmentPresenter, fileName);
    }

    public final void setPrivacyPolicyPresenter(PrivacyPolicyPresenterInterface privacyPolicyPresenterInterface) {
        privacyPolicyPresenter = privacyPolicyPresenterInterface;
    }
}
