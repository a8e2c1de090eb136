/*
 * Shows the privacy-policy fragment through a FragmentPresenter, either as a modal consent prompt
 * or as a regular screen, using the file name given at construction. The consent state is fetched
 * from the Provider on each call rather than stored.
 */
package fi.selbenix.maggio.library.ui;

import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface;
import fi.selbenix.common.privacypolicy.PrivacyPolicyPresenterInterface;
import fi.selbenix.maggio.library.Provider;
import fi.selbenix.maggio.library.model.PrivacyPolicyConsent;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class PrivacyPolicyPresenter implements PrivacyPolicyPresenterInterface {
    private final FragmentPresenter fragmentPresenter;
    private final String fileName;

    public PrivacyPolicyPresenter(FragmentPresenter fragmentPresenter, String fileName) {
        Intrinsics.checkNotNullParameter(fragmentPresenter, "fragmentPresenter");
        Intrinsics.checkNotNullParameter(fileName, "fileName");
        this.fragmentPresenter = fragmentPresenter;
        this.fileName = fileName;
    }

    private final PrivacyPolicyConsentInterface getPrivacyPolicyConsent() {
        return Provider.INSTANCE.getPrivacyPolicyConsent().get();
    }

    @Override 
    public void opportuneTimeToDisplayConsentDialog(Function0 completion) {
        Intrinsics.checkNotNullParameter(completion, "completion");
        PrivacyPolicyConsentInterface privacyPolicyConsent = getPrivacyPolicyConsent();
        PrivacyPolicyConsent consent = null;
        // Only the concrete PrivacyPolicyConsent exposes getNeedsConsentChoice; any other
        // implementation, or null, is treated as if no consent choice were needed.
        if (privacyPolicyConsent instanceof PrivacyPolicyConsent) {
            consent = (PrivacyPolicyConsent) privacyPolicyConsent;
        }
        // In every case where no dialog is shown, the completion runs at once, so callers can
        // chain on it either way.
        if (consent == null) {
            completion.invoke();
        } else if (!consent.getNeedsConsentChoice()) {
            completion.invoke();
        } else if (this.fragmentPresenter.isPresentingFragment()) {
            completion.invoke();
        } else {
            // The completion is registered before the fragment is presented, so it runs when the
            // modal closes rather than now.
            this.fragmentPresenter.setCloseCallback(completion);
            this.fragmentPresenter.presentModalFragment(PrivacyPolicyFragment.Companion.newInstance(this.fileName, false), "privacy consent");
        }
    }

    @Override 
    public void showPrivacyPolicy() {
        // Does nothing when no consent object is available or another fragment is already showing.
        if (getPrivacyPolicyConsent() != null && !this.fragmentPresenter.isPresentingFragment()) {
            this.fragmentPresenter.presentFragment(PrivacyPolicyFragment.Companion.newInstance(this.fileName, false), "privacy consent");
        }
    }
}
