/*
 * Provides the string form of the user's access-to-everything information as a Single, falling
 * back to an empty string whenever that information cannot be obtained.
 */
package fi.selbenix.maggio.library.paywall;

import fi.selbenix.common.Log;
import fi.selbenix.editions.internal.entitlements.IssueAccess;
import fi.selbenix.editions.internal.entitlements.IssueAccessInformationProvider;
import fi.selbenix.maggio.library.Provider;
import fi.selbenix.rxjava.Single;

import kotlin.jvm.internal.Intrinsics;

public final class PurchaseFlowViewPresenterKt {
    public static final Single<String> legacyAccessInformation() {
        Single<String> singleFromCallable = Single.fromCallable(() -> legacyAccessInformation$lambda$0());
        Intrinsics.checkNotNullExpressionValue(singleFromCallable, "fromCallable {\n    tryCa…ringValue\n        ?: \"\"\n}");
        return singleFromCallable;
    }

    private static final String legacyAccessInformation$lambda$0() {
        IssueAccess issueAccessAccessToEverything;
        String stringValue;
        try {
            IssueAccessInformationProvider issueAccessInformationProvider = (IssueAccessInformationProvider) Provider.INSTANCE.getIssueAccessInformationProvider().get();
            issueAccessAccessToEverything = issueAccessInformationProvider != null ? issueAccessInformationProvider.accessToEverything() : null;
        } catch (Throwable th) {
            Log.warn(th);
            issueAccessAccessToEverything = null;
        }
        // A null access object or a null string value both give an empty string.
        return (issueAccessAccessToEverything == null || (stringValue = issueAccessAccessToEverything.getStringValue()) == null) ? "" : stringValue;
    }
}
