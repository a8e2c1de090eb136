package fi.selbenix.common.privacypolicy;

/**
 * A consent management platform from an optional module: it holds the consent and presents its
 * own dialogs.
 */
public interface ExternalCmp extends PrivacyPolicyConsentInterface, PrivacyPolicyPresenterInterface {
    String getId();
}
