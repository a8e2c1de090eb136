/*
 * Looks up the named methods on the ads classes, lifts the access check and invokes them on the
 * given object. Exceptions are logged rather than thrown, so callers get no exception from these
 * calls.
 */
package fi.selbenix.maggio.reader.model.view;

import fi.selbenix.ads.AdManager;
import fi.selbenix.ads.SlotAdFlight;
import fi.selbenix.common.Log;

import java.lang.reflect.Method;

// Calls non-public methods of the ads library through reflection.
class AdsPrivateApi {

    public static Method getIsDownloadingSlotAdsMethod() throws Exception {
        // getDeclaredMethod searches only methods declared on AdManager itself, and throws if no
        // method with this name exists there.
        return AdManager.class.getDeclaredMethod("isDownloadingSlotAds");
    }

    public static Method getInvalidateSlotAdFlightMethod() throws Exception {
        return SlotAdFlight.class.getDeclaredMethod("invalidate");
    }

    public static void invalidateSlotAdFlight(SlotAdFlight flight) {
        try {
            Method method = getInvalidateSlotAdFlightMethod();
            method.setAccessible(true);
            method.invoke(flight);
        } catch (Exception e) {
            Log.error(e);
        }
    }

    public static boolean isDownloadingSlotAds(AdManager adManager) {
        try {
            Method method = getIsDownloadingSlotAdsMethod();
            method.setAccessible(true);
            return (boolean) method.invoke(adManager);
        } catch (Exception e) {
            Log.error(e);
            // Any failure reads as "not downloading", so the caller builds slot ads straight away
            // instead of waiting.
            return false;
        }
    }
}
