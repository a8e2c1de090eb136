/*
 * Singleton gateway that reads and writes purchase descriptions through a UserProfile kept in a
 * static field. configure must be called first. Until then, reads return null and writes are
 * dropped without any error, and isConfigured lets callers check which case applies.
 */
package fi.selbenix.maggio.library.entitlements;

import fi.selbenix.maggio.library.UserProfile;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class UserProfilePurchasedProductsGateway implements PurchasedProductsGateway {
    /**
     * The field is static, so the profile is shared through INSTANCE across the whole process. A
     * later configure call replaces it.
     */
    private static UserProfile userProfile;
    public static final UserProfilePurchasedProductsGateway INSTANCE = new UserProfilePurchasedProductsGateway();

    public final void configure(@NotNull UserProfile userProfile) {
        Intrinsics.checkNotNullParameter(userProfile, "userProfile");
        UserProfilePurchasedProductsGateway.userProfile = userProfile;
    }

    public final boolean isConfigured() {
        return userProfile != null;
    }

    @Nullable
    public InAppPurchaseDescriptions getPurchasedProducts() {
        UserProfile profile = userProfile;
        return profile != null ? profile.getInAppPurchaseDescriptions() : null;
    }

    public void setPurchasedProducts(@Nullable InAppPurchaseDescriptions purchaseDescriptions) {
        UserProfile profile = userProfile;
        if (profile != null) {
            profile.setInAppPurchaseDescriptions(purchaseDescriptions);
        }
    }

    /**
     * Private so that INSTANCE is the only object.
     */
    private UserProfilePurchasedProductsGateway() {  }
}
