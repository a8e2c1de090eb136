package fi.selbenix.maggio.reader;

import fi.selbenix.ads.AdManager;
import fi.selbenix.ads.interfaces.IAppdataNetworking;

import java.lang.reflect.Method;

// Calls non-public methods of the ads library through reflection.
class AdsPrivateApi {

    public static Method getAppdataNetworkingMethod() throws Exception {
        return AdManager.class.getDeclaredMethod("getAppdataNetworking");
    }

    /**
     * The networking the ad manager was made with; Maggio downloads issues through it. A failure
     * is rethrown unchecked, as Maggio cannot work without it.
     */
    public static IAppdataNetworking getAppdataNetworking(AdManager adManager) {
        try {
            Method method = getAppdataNetworkingMethod();
            method.setAccessible(true);
            return (IAppdataNetworking) method.invoke(adManager);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
