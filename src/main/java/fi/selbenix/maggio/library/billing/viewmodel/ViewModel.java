/*
 * Turns purchase manager callbacks into events for the purchase screen. It starts with a restore
 * button, plus a sign-in button when login is displayed. It then gathers single-product and
 * subscription buttons as their lists arrive, and posts the initial layout once neither list is
 * still updating and no fatal update error has occurred. Busy is raised when updates, purchases or
 * restores start and cleared when they end or fail. Failures are passed on as an alert, a
 * non-fatal error or a fatal error depending on the stage.
 */
package fi.selbenix.maggio.library.billing.viewmodel;

import fi.selbenix.common.analytics.Event;
import fi.selbenix.maggio.library.billing.InAppBillingProduct;
import fi.selbenix.maggio.library.billing.PurchaseManager;
import fi.selbenix.maggio.library.entitlements.InAppPurchaseDescriptions;
import fi.selbenix.maggio.library.event.LibraryAnalytics;

import java.util.ArrayList;
import java.util.List;

public class ViewModel implements PurchaseManager.Events {

    public enum FailureReason {
        PURCHASE,
        RESTORE,
        PRODUCT_INFO_RETRIEVAL;

        private FailureReason() {}
    }

    public interface Events {

        void onAlert(FailureReason reason, String message);

        void onBusy(boolean busy);

        void onFatalError(FailureReason reason, String message);

        void onInitialLayout(String title, String description, String tip, List<ButtonViewModel> buttons);

        void onNonFatalError(FailureReason reason, String message);

        void onPurchase(String dist);

        void onRestore(String dist);

    }

    /**
     * Holds the sign-in and restore buttons from construction, and the product buttons are
     * appended to it only when the layout is posted. This same list instance is handed to
     * onInitialLayout.
     */
    private final List<ButtonViewModel> mButtons = new ArrayList<ButtonViewModel>();
    /**
     * Stays null until its list callback arrives, and stays null if only the failure callback
     * comes, in which case postInitialLayout adds nothing for it.
     */
    private List<ButtonViewModel> mSingleButtons;
    private List<ButtonViewModel> mSubscriptionButtons;
    private final StringProvider mStringProvider;
    private final Events mEvents;
    private final boolean mDisplayLogin;
    /**
     * Set by either failure callback and never reset in this class, so after a fatal update error
     * the initial layout is never posted.
     */
    private boolean mFatalErrorDuringUpdate;
    private boolean mSingleProductUpdating;
    private boolean mSubscriptionProductsUpdating;

    public ViewModel(StringProvider stringProvider, boolean displayLogin, Events events) {
        mStringProvider = stringProvider;
        mEvents = events;
        mDisplayLogin = displayLogin;
        createInitialButtons(stringProvider, displayLogin);
    }

    /**
     * Runs after each product list arrives, so the layout waits for both. For example, if singles
     * arrive while subscriptions are still updating, nothing happens, and the subscription
     * callback then posts the layout.
     */
    private void checkUpdatingState() {
        if (mFatalErrorDuringUpdate) {
            // Do nothing
        } else if (mSingleProductUpdating || mSubscriptionProductsUpdating) {
            // Do nothing
        } else {
            postInitialLayout();
        }
    }

    // Button actions: 0 = sign in, 1 = restore, 2 = single purchase, 3 = subscription
    private void createInitialButtons(StringProvider stringProvider, boolean displayLogin) {
        if (displayLogin) {
            mButtons.add(
                    new ButtonViewModel(
                            stringProvider.getSignInButtonTitle(),
                            null,
                            0
                    )
            );
        }
        mButtons.add(
                new ButtonViewModel(
                        stringProvider.getRestoreButtonTitle(),
                        null,
                        1
                )
        );
    }

    /**
     * Builds the final button order: sign-in if shown, then restore, then singles, then
     * subscriptions. With login shown, two singles and one subscription, the order is sign-in,
     * restore, single, single, subscription.
     */
    private void postInitialLayout() {
        if (mSingleButtons != null) {
            mButtons.addAll(mSingleButtons);
        }
        if (mSubscriptionButtons != null) {
            mButtons.addAll(mSubscriptionButtons);
        }
        mEvents.onInitialLayout(
                mStringProvider.getTitle(),
                mStringProvider.getIssueDrescription(),
                mStringProvider.getPurchasesDescription(),
                mButtons
        );
        mEvents.onBusy(false);
    }

    // Implement PurchaseManager.Events

    @Override
    public void onDistRestore(String dist) {
        mEvents.onBusy(false);
        mEvents.onRestore(dist);
    }

    @Override
    public void onDistRestoreFailed() {
        mEvents.onBusy(false);
        mEvents.onNonFatalError(
                FailureReason.RESTORE,
                mStringProvider.getRestoreFailed()
        );
    }

    @Override
    public void onDistRestoreStarted() {
        mEvents.onBusy(true);
    }

    @Override
    public void onPurchaseCanceled() {
        // Only logs an analytics event, and busy state is left unchanged.
        LibraryAnalytics.INSTANCE.write(Event.create("Purchase Cancelled"));
    }

    @Override
    public void onPurchaseCompleted(InAppPurchaseDescriptions sku) {

    }

    @Override
    public void onPurchaseFailed() {

    }

    @Override
    public void onPurchaseProcessedForDist(String dist) {
        // Passes the dist on without changing busy state.
        mEvents.onPurchase(dist);
    }

    @Override
    public void onPurchaseProcessingFailed() {
        mEvents.onNonFatalError(
                FailureReason.PURCHASE,
                mStringProvider.getPurchaseProcessingFailed()
        );
    }

    @Override
    public void onPurchaseStarted() {
        // Clears the busy state that onStartPurchase raised.
        mEvents.onBusy(false);
    }

    @Override
    public void onRestoreCompleted(InAppPurchaseDescriptions sku) {

    }

    @Override
    public void onRestoreFailed() {

    }

    @Override
    public void onRestoreStarted() {

    }

    @Override
    public void onSingleProductsFailed() {
        mSingleProductUpdating = false;
        // Marking the error fatal makes every later checkUpdatingState skip posting the layout.
        mFatalErrorDuringUpdate = true;
        mEvents.onBusy(false);
        mEvents.onFatalError(
                FailureReason.PRODUCT_INFO_RETRIEVAL,
                mStringProvider.getSingleProductUpdateFailed()
        );
    }

    @Override
    public void onSingleProductsReceived(List<InAppBillingProduct> products) {
        // A fresh list is created even when products is empty, so an empty result contributes no
        // buttons.
        mSingleButtons = new ArrayList<ButtonViewModel>();
        if (products.size() > 0) {
            for (InAppBillingProduct product : products) {
                ButtonViewModel button = new ButtonViewModel(
                        mStringProvider.getSinglePurchaseButtonTitle(product),
                        product,
                        2
                );
                mSingleButtons.add(button);
            }
        } else if (mDisplayLogin) {
            // With login displayed, an empty list is only a non-fatal error and the layout can
            // still be posted. Without login, it escalates to onSingleProductsFailed, which sets
            // the fatal flag so the checkUpdatingState call below posts nothing.
            mEvents.onNonFatalError(
                    FailureReason.PRODUCT_INFO_RETRIEVAL,
                    mStringProvider.getSingleProductUpdateFailed()
            );
        } else {
            onSingleProductsFailed();
        }
        // Cleared after the branch so that every path, including the non-fatal one, lets
        // checkUpdatingState proceed.
        mSingleProductUpdating = false;
        checkUpdatingState();
    }

    @Override
    public void onSingleProductsUpdating() {
        mSingleProductUpdating = true;
        // Busy is raised only by whichever of the two updates starts first. If subscriptions are
        // already updating, it is already raised.
        if (!mSubscriptionProductsUpdating) {
            mEvents.onBusy(true);
        }
    }

    @Override
    public void onStartPurchase(InAppBillingProduct product) {
        mEvents.onBusy(true);
    }

    @Override
    public void onStartPurchaseFailed() {
        mEvents.onBusy(false);
        // A failure to start a purchase is shown as an alert rather than as an error event.
        mEvents.onAlert(
                FailureReason.PURCHASE,
                mStringProvider.getStartPurchaseFailed()
        );
    }

    @Override
    public void onSubscriptionProducts(List<InAppBillingProduct> products) {
        mSubscriptionButtons = new ArrayList<ButtonViewModel>();
        if (products.size() > 0) {
            for (InAppBillingProduct product : products) {
                ButtonViewModel button = new ButtonViewModel(
                        mStringProvider.getSubscriptionProductButtonTitle(product),
                        product,
                        3
                );
                mSubscriptionButtons.add(button);
            }
        } else if (mDisplayLogin) {
            mEvents.onNonFatalError(
                    FailureReason.PRODUCT_INFO_RETRIEVAL,
                    mStringProvider.getSubscriptionProductUpdateFailed()
            );
        } else {
            onSubscriptionProductsFailed();
        }
        // Cleared on every path so checkUpdatingState can see both updates finished.
        mSubscriptionProductsUpdating = false;
        checkUpdatingState();
    }

    @Override
    public void onSubscriptionProductsFailed() {
        mSubscriptionProductsUpdating = false;
        // Marks the failure fatal, so checkUpdatingState never posts the layout afterwards.
        mFatalErrorDuringUpdate = true;
        mEvents.onBusy(false);
        mEvents.onFatalError(
                FailureReason.PRODUCT_INFO_RETRIEVAL,
                mStringProvider.getSubscriptionProductUpdateFailed()
        );
    }

    @Override
    public void onSubscriptionProductsUpdating() {
        mSubscriptionProductsUpdating = true;
        // Mirrors onSingleProductsUpdating, raising busy only if the single-product update isn't
        // already running.
        if (!mSingleProductUpdating) {
            mEvents.onBusy(true);
        }
    }
}
