/*
 * Handles the purchase flow view's user actions by forwarding restore and purchase requests to the
 * purchase manager and by closing the view on request. The manager, purchase context and close
 * callback may each be null, and each action skips whichever part is missing.
 */
package fi.selbenix.maggio.library.paywall;

import fi.selbenix.maggio.library.billing.InAppBillingProduct;
import fi.selbenix.maggio.library.billing.PurchaseManager;
import fi.selbenix.maggio.library.billing.PurchaseManagerExtensionsKt;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.functions.Function0;

public final class PurchaseFlowInteractor implements PurchaseFlowViewPresenter.Listener {
    private final Function0 closeListener;
    private final PaywallIapContext paywallIapContext;
    private final PurchaseFlowViewPresenter purchaseFlowViewPresenter;
    private final PurchaseManager purchaseManager;

    @Override
    public void onResetMeterClicked() {
    }

    public PurchaseFlowInteractor(PurchaseFlowViewPresenter purchaseFlowViewPresenter, PurchaseManager purchaseManager, PaywallIapContext paywallIapContext, Function0 function0) {
        Intrinsics.checkNotNullParameter(purchaseFlowViewPresenter, "purchaseFlowViewPresenter");
        this.purchaseFlowViewPresenter = purchaseFlowViewPresenter;
        this.purchaseManager = purchaseManager;
        this.paywallIapContext = paywallIapContext;
        this.closeListener = function0;
        // Purchase errors from the purchase context go to the presenter, so the presenter is
        // registered as the error listener at construction.
        if (paywallIapContext != null) {
            paywallIapContext.setPurchaseErrorListener(purchaseFlowViewPresenter);
        }
    }

    @Override
    public void onCloseButtonClicked() {
        closeView();
    }

    @Override
    public void onRestorePurchases() {
        PurchaseManager purchaseManager = this.purchaseManager;
        if (purchaseManager != null) {
            purchaseManager.restorePurchases();
        }
    }

    @Override
    public void onStartPurchase(String str) {
        Intrinsics.checkNotNullParameter(str, "productIdentifier");
        PaywallIapContext paywallIapContext = this.paywallIapContext;
        InAppBillingProduct inAppBillingProductProductForIdentifier = paywallIapContext != null ? paywallIapContext.productForIdentifier(str) : null;
        // An identifier the purchase context does not know starts no purchase. A known product
        // goes through the purchase helper that checks for a subscription upgrade.
        if (inAppBillingProductProductForIdentifier != null) {
            PurchaseManager purchaseManager = this.purchaseManager;
            if (purchaseManager != null) {
                PurchaseManagerExtensionsKt.purchaseWithSubscriptionUpgradeCheck(purchaseManager, inAppBillingProductProductForIdentifier);
            }
        }
    }

    @Override
    public void onCloseViewRequest() {
        closeView();
    }

    /**
     * The close button and close requests share this path. The close callback runs first, then the
     * presenter is always disposed with true, even when no callback was given.
     */
    private final void closeView() {
        Function0 function0 = this.closeListener;
        if (function0 != null) {
            function0.invoke();
        }
        this.purchaseFlowViewPresenter.dispose(true);
    }
}
