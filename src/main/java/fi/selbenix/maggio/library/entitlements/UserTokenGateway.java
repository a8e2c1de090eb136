/*
 * Supplies the verification token from a UserProfile's authorization value and stores a new one
 * through the profile.
 */
package fi.selbenix.maggio.library.entitlements;

import fi.selbenix.maggio.library.UserProfile;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class UserTokenGateway implements TokenGateway {
    private final UserProfile userProfile;

    public UserTokenGateway(@NotNull UserProfile userProfile) {
        Intrinsics.checkNotNullParameter(userProfile, "userProfile");
        this.userProfile = userProfile;
    }

    @Nullable
    public String getToken() {
        String authorization = this.userProfile.getAuthorization();
        // Removes every case-sensitive occurrence of the scheme prefix, so the prefix followed by
        // "abc" yields "abc". A value without the prefix comes back unchanged, and a null
        // authorization gives null.
        return authorization != null ? StringsKt.replace(authorization, "MaggioBearer ", "", false) : null;
    }

    public void setToken(@Nullable String iapVerifySecret) {
        // Stored through setBasicAuthorization, not the value getToken reads. What
        // getAuthorization returns afterwards depends on UserProfile.
        this.userProfile.setBasicAuthorization(iapVerifySecret);
    }
}
