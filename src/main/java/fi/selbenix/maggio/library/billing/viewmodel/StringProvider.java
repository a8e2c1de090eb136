/*
 * Supplies the text for the in-app purchase screen. Fixed labels and error messages are looked up
 * through the locale context. Button titles are built from each product's title and price, and the
 * screen title is built from the product name and name given at construction. The product type
 * passed in picks the wording for a non-bundle single purchase.
 */
package fi.selbenix.maggio.library.billing.viewmodel;

import fi.selbenix.editions.internal.util.LocaleContext;
import fi.selbenix.maggio.library.billing.InAppBillingProduct;
import fi.selbenix.maggio.library.standalone.R;

public class StringProvider {
    public static final int PRODUCT_TYPE_MAGAZINE = 1;
    public static final int PRODUCT_TYPE_BOOK = 2;

    private final LocaleContext mLocaleContext;
    private final String mIssueDescription;
    private final String mPurchasesDescription;
    private final String mProductName;
    private final String mName;
    /**
     * Compared against PRODUCT_TYPE_MAGAZINE and PRODUCT_TYPE_BOOK, and any other value falls
     * through to the unknown-type wording in getSinglePurchaseButtonTitle.
     */
    private final int mProductsType;

    public StringProvider(LocaleContext localeContext, String issueDescription, String purchasesDescription,
                          String productName, String name, int productType) {
        mLocaleContext = localeContext;
        mIssueDescription = issueDescription;
        mPurchasesDescription = purchasesDescription;
        mProductName = productName;
        mName = name;
        mProductsType = productType;
    }

    /**
     * Bundle products skip the localised strings and join their own title and price with one
     * space, so title "Year pack" and price "9.99" give "Year pack 9.99". Other products pass only
     * the price into the string picked by mProductsType.
     */
    public String getSinglePurchaseButtonTitle(InAppBillingProduct product) {
        if (product.isBundleProduct()) {
            return product.title + " " + product.price;
        } else if (mProductsType == PRODUCT_TYPE_MAGAZINE) {
            return mLocaleContext.getString(R.string.ui_iap_buy_single_magazine, product.price);
        } else if (mProductsType == PRODUCT_TYPE_BOOK) {
            return mLocaleContext.getString(R.string.ui_iap_buy_single_book, product.price);
        } else {
            return mLocaleContext.getString(R.string.ui_iap_buy_single_unknown, product.price);
        }
    }

    /**
     * Either name may be null, and null is returned only when both are. When both are present, the
     * prefix check keeps the product name from appearing twice.
     */
    public String getTitle() {
        if (mProductName == null && mName == null) {
            return null;
        } else if (mProductName == null) {
            return mName;
        } else if (mName == null) {
            return mProductName;
        } else if (mName.startsWith(mProductName)) {
            return mName;
        } else {
            return mProductName + " " + mName;
        }
    }

    public String getIssueDrescription() {
        return mIssueDescription;
    }

    public String getPurchaseProcessingFailed() {
        return mLocaleContext.getString(R.string.ui_detail_error_processing);
    }

    public String getPurchasesDescription() {
        return mPurchasesDescription;
    }

    public String getRestoreButtonTitle() {
        return mLocaleContext.getString(R.string.ui_restore_button_title);
    }

    public String getRestoreFailed() {
        return mLocaleContext.getString(R.string.ui_detail_error_restore);
    }

    public String getSignInButtonTitle() {
        return mLocaleContext.getString(R.string.ui_library_menu_sign_in);
    }

    public String getSingleProductUpdateFailed() {
        return mLocaleContext.getString(R.string.ui_detail_error_single_update);
    }

    public String getStartPurchaseFailed() {
        return mLocaleContext.getString(R.string.ui_detail_error_purchase);
    }

    /**
     * Unlike the bundle path, the title and price are both passed to a localised string here
     * rather than joined directly.
     */
    public String getSubscriptionProductButtonTitle(InAppBillingProduct product) {
        return mLocaleContext.getString(R.string.ui_iap_buy_subscription, product.title, product.price);
    }

    public String getSubscriptionProductUpdateFailed() {
        return mLocaleContext.getString(R.string.ui_detail_error_subscription_products);
    }
}
