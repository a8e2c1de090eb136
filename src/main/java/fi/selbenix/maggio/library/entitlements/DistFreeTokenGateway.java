/*
 * TokenGateway that reads and writes the distfree token straight through to the given user
 * profile. The token is held only in the profile, so any other holder of that profile sees changes
 * at once.
 */
package fi.selbenix.maggio.library.entitlements;

import fi.selbenix.maggio.library.UserProfile;

import kotlin.jvm.internal.Intrinsics;

public final class DistFreeTokenGateway implements TokenGateway {
    private final UserProfile userProfile;

    public DistFreeTokenGateway(UserProfile userProfile) {
        Intrinsics.checkNotNullParameter(userProfile, "userProfile");
        this.userProfile = userProfile;
    }

    public final UserProfile getUserProfile() {
        return this.userProfile;
    }

    @Override
    public String getToken() {
        return this.userProfile.getDistfreeToken();
    }

    @Override
    public void setToken(String token) {
        this.userProfile.setDistfreeToken(token);
    }
}
