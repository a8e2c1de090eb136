/*
 * Application entry point that builds the app setup and user profile. It then starts the
 * standalone app, unless the chosen storage is the SD card and that card is not available, in
 * which case it only marks the SD card as missing.
 */
package fi.selbenix.maggio.library;

import androidx.multidex.MultiDexApplication;

import fi.selbenix.common.StorageOption;
import fi.selbenix.editions.internal.util.DataStorage;

import kotlin.jvm.internal.Intrinsics;

public final class LibraryApplication extends MultiDexApplication {
    private final MaggioStandalone maggioStandalone = MaggioStandalone.INSTANCE;

    private final void createStandaloneApp(UserProfile userProfile, AppSetup appSetup) {
        this.maggioStandalone.create(this, userProfile, appSetup.getNotificationsManager());
    }

    @Override // android.app.Application
    public void onCreate() {
        super.onCreate();
        // AppSetup supplies both the user profile and the notifications manager that create needs.
        AppSetup appSetup = new AppSetup(this);
        UserProfile userProfile = appSetup.getUserProfile();
        StorageOption storageLocation = userProfile.storageLocation();
        Intrinsics.checkNotNullExpressionValue(storageLocation, "userProfile.storageLocation()");
        // Storage is checked before creation, so on this launch the standalone app is not created
        // against a missing SD card.
        if (DataStorage.isUsingSdCardStorageButIsNotAvailable(storageLocation, this)) {
            this.maggioStandalone.setSdCardMissing();
        } else {
            createStandaloneApp(userProfile, appSetup);
        }
    }
}
