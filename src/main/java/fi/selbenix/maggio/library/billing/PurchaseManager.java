/*
 * Wraps a BillingServiceConnector so one object can load product details, launch purchases and
 * subscription changes, restore purchases and report every outcome to a single Events listener.
 * The constructor creates the connector with a purchase-update callback and at once requests
 * details for the single/bundle (INAPP) and subscription products. When a launch succeeds,
 * mActivePurchase records the product; the connector's callback checks incoming purchases against
 * it, then handles them by the dist or non-dist path fixed at construction, and clears it.
 * dispose() drops the connector, activity and listener, after which guarded methods return early
 * and posted events are dropped.
 */
package fi.selbenix.maggio.library.billing;

import android.annotation.SuppressLint;
import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import fi.selbenix.common.Log;
import fi.selbenix.maggio.library.billing.operations.DistProcessPurchaseResult;
import fi.selbenix.maggio.library.billing.operations.FetchAllPurchasesResult;
import fi.selbenix.maggio.library.billing.operations.ProcessPurchase;
import fi.selbenix.maggio.library.billing.operations.ProductDetailsUpdate;
import fi.selbenix.maggio.library.billing.operations.RestorePurchases;
import fi.selbenix.maggio.library.entitlements.InAppPurchaseDescriptions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PurchaseManager
{
    /**
     * Most callbacks are delivered through postEvent and are silently skipped after dispose.
     * onStartPurchase, onPurchaseStarted and onStartPurchaseFailed are called directly on mEvents
     * by purchase and updateSubscription.
     */
    public interface Events
    {
        void onSingleProductsUpdating();

        void onSingleProductsFailed();

        void onSingleProductsReceived(List<InAppBillingProduct> list);

        void onSubscriptionProductsUpdating();

        void onSubscriptionProductsFailed();

        void onSubscriptionProducts(List<InAppBillingProduct> list);

        void onStartPurchase(InAppBillingProduct product);

        void onStartPurchaseFailed();

        void onPurchaseStarted();

        void onPurchaseCompleted(InAppPurchaseDescriptions purchaseDescriptions);

        void onPurchaseFailed();

        void onPurchaseCanceled();

        void onDistRestore(String restoredIdentifier);

        void onDistRestoreFailed();

        void onDistRestoreStarted();

        void onRestoreCompleted(InAppPurchaseDescriptions descriptions);

        void onRestoreFailed();

        void onRestoreStarted();

        void onPurchaseProcessedForDist(String processedIdentifier);

		void onPurchaseProcessingFailed();
    }
    
    /**
     * Nullable because dispose clears it; each method other than dispose checks it before use,
     * directly or through fetchAllPurchases.
     */
    @Nullable private BillingServiceConnector mBillingServiceConnector;

    @Nullable private Activity mActivity;
    @Nullable private Events mEvents;
    @Nullable private final String[] mSubscriptionProductIdentifiers;
    @Nullable private final String mSingleProductIdentifier;
    @Nullable final String mBundleProductIdentifier;

    /**
     * Product whose billing flow was launched successfully. It is set only in the purchase and
     * updateSubscription callbacks. processPurchase ignores purchase updates unless they match it
     * or count as a failed non-dist purchase. It is cleared only after an update is handled, so
     * updates that are ignored leave it set.
     */
    @Nullable private InAppBillingProduct mActivePurchase;

    public PurchaseManager(@NonNull Activity activity, @Nullable String singleProductIdentifier,
                           @Nullable String bundleProductIdentifier,
                           @Nullable String[] subscriptionProductIdentifiers,
                           @NonNull Events events,
                           boolean isDist)
    {
        mActivity = activity;
        mSingleProductIdentifier = singleProductIdentifier;
        mBundleProductIdentifier = bundleProductIdentifier;
        mSubscriptionProductIdentifiers = subscriptionProductIdentifiers;
        mEvents = events;

        // isDist is captured here, so the choice between the dist and non-dist handling holds for
        // the whole life of this manager.
        mBillingServiceConnector = new BillingServiceConnector(mActivity, 
            (BillingResult pr, List<Purchase> purchases)->
                processPurchase(pr, purchases, isDist));

        // Both requests start inside the constructor, so the listener can receive the Updating
        // events before the constructor returns.
        updateSingleProducts();
        updateSubscriptionProducts();
    }

    /**
     * The order is single first, then bundle. A null identifier is left out, so the list is empty
     * when both are null.
     */
    @NonNull
    private ArrayList<String> getSingleIdentifiers()
    {
        ArrayList<String> identifiers = new ArrayList<>();
        if (mSingleProductIdentifier != null)
        {
            identifiers.add(mSingleProductIdentifier);
        }
        if (mBundleProductIdentifier != null)
        {
            identifiers.add(mBundleProductIdentifier);
        }
        return identifiers;
    }

    public interface EventsRunnable 
    {
        void run(Events events);
    }

    /**
     * Runs the callback at once on the calling thread, and does nothing after dispose has cleared
     * the listener.
     */
    final void postEvent(EventsRunnable runnable)
    {
        if (mEvents != null) 
        {
            runnable.run(mEvents);
        }
    }

    private void processPurchase(BillingResult billingResult, List<Purchase> purchases,
                                 boolean isDist)
    {
        // A non-dist purchase that ended without any purchases and a non-OK code is still reported
        final boolean purchaseFailed =  (mActivePurchase != null )
                &&( purchases == null )
                &&( !isDist )
                &&( billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK);
        
        // An update passes when it matches the active product, or when purchaseFailed holds.
        // Example: with active product "a", a list holding one purchase whose products are ["a"]
        // passes. A list of two purchases is ignored unless purchaseFailed holds, which it cannot,
        // because that needs a null list. A null list with a non-OK code passes in non-dist mode
        // and is classified by processPurchaseResult.
        if (!purchaseMatchesExpectedPurchase(purchases) && !purchaseFailed)
        {
            return;
        }

        if(isDist)
        {
            // The dist path hands the active product and the raw result and list to the connector.
            // The non-dist path uses only the result code.
            processPurchaseForDist(mActivePurchase, billingResult, purchases);
        }
        else
        {
            processPurchaseResult(billingResult);
        }
        mActivePurchase = null;
    }

    private void processPurchaseResult(BillingResult billingResult)
    {
        // OK and ITEM_ALREADY_OWNED both lead to a fresh fetch of all purchases, so
        // onPurchaseCompleted carries the fetched descriptions, not the purchases in this update.
        // A failed fetch is reported as onPurchaseFailed.
        switch (ProcessPurchase.preCheckPurchaseResult(billingResult)) 
        {
            case OK:
                // fall through
            case ITEM_ALREADY_OWNED:
                fetchAllPurchases(new FetchAllPurchasesResult() { 
                    @Override
                    public void fetchedSuccessfully(@Nullable InAppPurchaseDescriptions descriptions)
                    {
                        postEvent((events)-> events.onPurchaseCompleted(descriptions));
                    }

                    @Override
                    public void fetchFailed()
                    {
                        postEvent((events)-> events.onPurchaseFailed());
                    }
                });
                break;

            case CANCELED:
                postEvent((events)-> events.onPurchaseCanceled());
                break;
            
            default:
                postEvent((events)-> events.onPurchaseFailed());
                break;
        }
    }

    /**
     * Matches only when there is exactly one purchase, it lists exactly one product, and that
     * product is the active one. A purchase covering several products never matches.
     */
    private boolean purchaseMatchesExpectedPurchase(@Nullable List<Purchase> purchases)
    {
        if (mActivePurchase == null)
        {
            return false;
        }

        if (purchases == null)
        {
            return false;
        }

        if (purchases.size() != 1)
        {
            return false;
        }

        Purchase purchase = purchases.get(0);
        List<String> ids = purchase.getProducts();
        if (ids.size() != 1)
        {
            return false;
        }

        return ids.get(0).equals(mActivePurchase.identifier);
    }

    private void updateSingleProducts()
    {
        if (mBillingServiceConnector == null)
        {
            return;
        }

        ArrayList<String> identifiers = getSingleIdentifiers();
        // With no configured identifiers, no request is made and no single-product event is
        // posted.
        if (identifiers.size() > 0)
        {
            postEvent((events)-> events.onSingleProductsUpdating());

            mBillingServiceConnector.updateProductDetails(BillingClient.ProductType.INAPP,
                                                          identifiers,
                                      new ProductDetailsUpdate.UpdateProductsResult()
            {
                @Override
                public void productUpdateFailed()
                {
                    Log.error("Couldn't get info for product.");
                    postEvent((events)-> events.onSingleProductsFailed());
                }

                @Override
                public void productsUpdated(List<InAppBillingProduct> items)
                {
                    for(InAppBillingProduct product : items)
                    {
                        // equals with a null bundle identifier returns false, so no product is
                        // flagged when no bundle is configured.
                        if(product.identifier.equals(mBundleProductIdentifier))
                        {
                            product.setIsBundleProduct(true);
                        }
                    }
                    postEvent((events)-> events.onSingleProductsReceived(items));
                }
            });
        }
    }

    private void updateSubscriptionProducts()
    {
        if (mBillingServiceConnector == null)
        {
            return;
        }

        // A null array skips the request. An empty array still posts
        // onSubscriptionProductsUpdating and sends a request with an empty list.
        if (mSubscriptionProductIdentifiers != null)
        {
            postEvent((events)-> events.onSubscriptionProductsUpdating());

            // Copies into an ArrayList because updateProductDetails takes an ArrayList, as in the
            // single-product request.
            ArrayList<String> identifiers = new ArrayList<>(Arrays.asList(mSubscriptionProductIdentifiers));
            mBillingServiceConnector.updateProductDetails(BillingClient.ProductType.SUBS, identifiers, 
                                      new ProductDetailsUpdate.UpdateProductsResult() {
                @Override
                public void productUpdateFailed()
                {
                    Log.error("Couldn't get info for subscription products.");
                    postEvent((events)-> events.onSubscriptionProductsFailed());
                }

                @Override
                public void productsUpdated(List<InAppBillingProduct> items)
                {
                    postEvent((events)-> events.onSubscriptionProducts(items));
                }
            });
        }
    }

    /**
     * Afterwards, methods guarded by the connector check return early, postEvent drops events, and
     * the Activity reference is released.
     */
    public void dispose()
    {
        mBillingServiceConnector.dispose();
        mBillingServiceConnector = null;

        mActivity = null;
        mEvents = null;
    }

    /**
     * When disposed, it returns without calling either method of result, so callers receive no
     * callback at all.
     */
    public void fetchAllPurchases(FetchAllPurchasesResult result)
    {
        if (mBillingServiceConnector == null)
        {
            return;
        }
        
        mBillingServiceConnector.fetchAllPurchases(result);
    }

    /**
     * Maps each connector outcome to one listener event. Cancellation reuses onPurchaseCanceled,
     * which the non-dist path also uses. It does nothing after dispose.
     */
    public void processPurchaseForDist(InAppBillingProduct product,
            BillingResult billingResult, List<Purchase> purchases)
    {
        if (mBillingServiceConnector == null)
        {
            return;
        }

        mBillingServiceConnector.processPurchaseForDist(product, billingResult,
                                                        purchases,
                                           new DistProcessPurchaseResult()
        {                                  
            @Override
            public void purchaseCanceled()
            {
                postEvent((events)-> events.onPurchaseCanceled());
            }
            
            @Override
            public void purchaseProcessingFailed()
            {
                postEvent((events)-> events.onPurchaseProcessingFailed());
            }
            
            @Override
            public void purchaseProcessedForDist(String identifier)
            {
                postEvent((events)->
                    events.onPurchaseProcessedForDist(identifier));
            }
        });
    }

    /**
     * The value returned by subscribe is not kept, which is why the CheckResult lint is
     * suppressed.
     */
    @SuppressLint("CheckResult")
    public void purchase(InAppBillingProduct product)
    {
        if (mBillingServiceConnector == null)
        {
            return;
        }

        if (mActivity == null)
        {
            return;
        }

        if (mEvents == null)
        {
            return;
        }

        // onStartPurchase is reported before the launch. mActivePurchase is set only when the
        // launch reports success, so that a later purchase update can be matched against it.
        mEvents.onStartPurchase(product);

        mBillingServiceConnector.startPurchase(mActivity, product)
                                .subscribe((Boolean result, Throwable err)->
        {
            // The Throwable is not examined; the outcome depends only on the Boolean.
            if (result)
            {
                mActivePurchase = product;
                mEvents.onPurchaseStarted();
            }
            else
            {
                mEvents.onStartPurchaseFailed();
            }
        });
    }

    /**
     * onDistRestoreStarted is posted before the request, and the request reports one restored
     * identifier or a failure.
     */
    public void restoreForDist()
    {
        if (mBillingServiceConnector == null)
        {
            return;
        }

        postEvent((events)-> events.onDistRestoreStarted());
        mBillingServiceConnector.restorePurchasesForDist(new RestorePurchases.RestorePurchasesResult()
        {
            @Override
            public void restoredSuccessfully(String identifier)
            {
                postEvent((events)-> events.onDistRestore(identifier));
            }
            
            @Override
            public void restoreFailed()
            {
                postEvent((events)-> events.onDistRestoreFailed());
            }
        });
    }

    /**
     * There is no direct connector check: after dispose, postEvent drops the start event and
     * fetchAllPurchases returns without a callback.
     */
    public void restorePurchases()
    {
        postEvent((events)-> events.onRestoreStarted());
        fetchAllPurchases(new FetchAllPurchasesResult()
        {
            @Override
            public void fetchedSuccessfully(@Nullable InAppPurchaseDescriptions descriptions)
            {
                postEvent((events)-> events.onRestoreCompleted(descriptions));
            }

            @Override
            public void fetchFailed()
            {
                postEvent((events)-> events.onRestoreFailed());
            }
        });
    }

    /**
     * Follows the same steps as purchase, but launches a change from previousSubscriptionId. The
     * resulting purchase update goes through the same processPurchase matching against
     * mActivePurchase.
     */
    @SuppressLint("CheckResult")
    public void updateSubscription(InAppBillingProduct product,
                            @NonNull String previousSubscriptionId)
    {
        if (mBillingServiceConnector == null)
        {
            return;
        }

        if (mActivity == null)
        {
            return;
        }

        if (mEvents == null)
        {
            return;
        }

        mEvents.onStartPurchase(product);

        mBillingServiceConnector.startSubscriptionUpdate(mActivity, product, previousSubscriptionId)
                                .subscribe((Boolean result, Throwable err)->
        {
            if (result)
            {
                mActivePurchase = product;
                mEvents.onPurchaseStarted();
            }
            else
            {
                mEvents.onStartPurchaseFailed();
            }
        });
    }
}
