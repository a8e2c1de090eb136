/*
 * Builds an IAppdataNetworking by reflection. The class is looked up by its fully qualified name
 * at run time, and its declared constructor that takes a Context is fetched, made accessible and
 * invoked.
 */
package fi.selbenix.editions;

import android.content.Context;

import fi.selbenix.ads.interfaces.IAppdataNetworking;

import java.lang.reflect.Constructor;

public class AppdataNetworkingPrivateApi {

    public AppdataNetworkingPrivateApi() {
    }

    public static Constructor<?> getAppdataNetworkingConstructor() throws Exception {
        Class<?> networkingClass = getAppdataNetworkingClass();
        return networkingClass.getDeclaredConstructor(Context.class);
    }

    public static IAppdataNetworking createAppdataNetworking(Context context) {
        try {
            Constructor<?> constructor = getAppdataNetworkingConstructor();
            constructor.setAccessible(true);
            return (IAppdataNetworking) constructor.newInstance(context);
        } catch (Exception ex) {
            // Any lookup, access or construction failure, including a missing class, reaches the
            // caller as an unchecked IllegalStateException that wraps the cause.
            throw new IllegalStateException(ex);
        }
    }

    public static Class<?> getAppdataNetworkingClass() throws Exception {
        return Class.forName("fi.selbenix.ads.AppdataNetworking");
    }
}
