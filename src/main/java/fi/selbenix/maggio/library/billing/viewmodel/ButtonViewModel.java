package fi.selbenix.maggio.library.billing.viewmodel;

import androidx.annotation.Nullable;

import fi.selbenix.maggio.library.billing.InAppBillingProduct;

/**
 * A button of the product view: its title, the product it buys (null for sign-in and restore) and
 * its type (0 sign in, 1 restore, 2 single purchase, 3 subscription).
 */
public final class ButtonViewModel {
    private final String mTitle;
    @Nullable
    private final InAppBillingProduct mProduct;
    /**
     * A plain int, so any value is accepted; only the four codes listed above mean anything.
     */
    private final int mType;

    /**
     * Nothing ties the product to the type; both are stored as given.
     */
    public ButtonViewModel(String title, @Nullable InAppBillingProduct product, int type) {
        mTitle = title;
        mProduct = product;
        mType = type;
    }

    public String getTitle() {
        return mTitle;
    }

    @Nullable
    public InAppBillingProduct getProduct() {
        return mProduct;
    }

    public int getType() {
        return mType;
    }
}
