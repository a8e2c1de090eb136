package fi.selbenix.common.privacypolicy;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public interface PrivacyPolicyPresenterInterface {
    /**
     * Shows the consent dialog if one is needed now; completion runs when it is closed, or at
     * once when no dialog is shown.
     */
    void opportuneTimeToDisplayConsentDialog(Function0<Unit> completion);

    void showPrivacyPolicy();
}
