/*
 * Calls four setup methods on the Maggio reader class through reflection. Each getter looks up one
 * declared method by its name and parameter types. Each inject or invalidate method fetches that
 * method, calls setAccessible(true) so Java access checks don't block the call, and invokes it.
 * The lookup is repeated on every call, since no Method is kept. Any failure, from a missing
 * method to an exception thrown by the target, is caught and passed to Log.error, so callers get
 * no signal that the setting was not applied.
 */
package fi.selbenix.editions.internal.service;

import fi.selbenix.common.Log;
import fi.selbenix.maggio.reader.Maggio;
import fi.selbenix.maggio.reader.bookmarks.BookmarksGateway;

import java.lang.reflect.Method;

import kotlin.jvm.internal.Intrinsics;

public final class MaggioPrivateApi {
    /**
     * getDeclaredMethod matches the exact parameter list, so only
     * setBookmarksGateway(BookmarksGateway) is found; a missing or renamed method throws
     * NoSuchMethodException to the caller.
     */
    public static final Method getSetBookmarksGatewayMethod() throws Exception {
        Method setBookmarksGatewayMethod = fi.selbenix.maggio.reader.Maggio.class.getDeclaredMethod(
            "setBookmarksGateway",
            BookmarksGateway.class
        );
        Intrinsics.checkNotNullExpressionValue(setBookmarksGatewayMethod,
                "Maggio::class.java.getDe…ateway::class.java,\n    )");
        return setBookmarksGatewayMethod;
    }

    public static final Method getInvalidateInstanceMethod() throws Exception {
        Method invalidateInstanceMethod = fi.selbenix.maggio.reader.Maggio.class.getDeclaredMethod(
            "invalidateInstance"
        );
        Intrinsics.checkNotNullExpressionValue(invalidateInstanceMethod,
                "Maggio::class.java.getDe…hod(\"invalidateInstance\")");
        return invalidateInstanceMethod;
    }

    /**
     * Looks up the variant that takes a primitive boolean; a method declared with a boxed Boolean
     * parameter would not match.
     */
    public static final Method getSetDisablePreplacedAds() throws Exception {
        Method setDisablePreplacedAds = fi.selbenix.maggio.reader.Maggio.class.getDeclaredMethod(
            "setDisablePreplacedAds",
            boolean.class
        );
        Intrinsics.checkNotNullExpressionValue(setDisablePreplacedAds,
                "Maggio::class.java.getDe….javaPrimitiveType,\n    )");
        return setDisablePreplacedAds;
    }

    public static final void injectPreplacedAdsMode(fi.selbenix.maggio.reader.Maggio maggio, boolean serviceValue) {
        Intrinsics.checkNotNullParameter(maggio, "maggio");
        try {
            Method setDisablePreplacedAds = getSetDisablePreplacedAds();
            setDisablePreplacedAds.setAccessible(true);
            // The boolean is autoboxed for invoke and unboxed again by reflection to fit the
            // primitive parameter.
            setDisablePreplacedAds.invoke(maggio, serviceValue);
        } catch (Exception e) {
            Log.error(e);
        }
    }

    public static final Method getSetEnableCrosswords() throws Exception {
        Method setEnableCrosswords = fi.selbenix.maggio.reader.Maggio.class.getDeclaredMethod(
            "setEnableCrosswords",
            boolean.class
        );
        Intrinsics.checkNotNullExpressionValue(setEnableCrosswords,
                "Maggio::class.java.getDe….javaPrimitiveType,\n    )");
        return setEnableCrosswords;
    }

    public static final void injectEnableCrosswords(fi.selbenix.maggio.reader.Maggio maggio,
                                                    boolean serviceValue) {
        Intrinsics.checkNotNullParameter(maggio, "maggio");
        try {
            Method setEnableCrosswords = getSetEnableCrosswords();
            setEnableCrosswords.setAccessible(true);
            setEnableCrosswords.invoke(maggio, serviceValue);
        } catch (Exception e) {
            Log.error(e);
        }
    }

    public static final void injectBookmarksGateway(fi.selbenix.maggio.reader.Maggio maggio, BookmarksGateway bookmarksGateway) {
        Intrinsics.checkNotNullParameter(maggio, "maggio");
        try {
            Method setBookmarksGatewayMethod = getSetBookmarksGatewayMethod();
            setBookmarksGatewayMethod.setAccessible(true);
            // bookmarksGateway is not null-checked here, so a null is passed through to the setter
            // as is.
            setBookmarksGatewayMethod.invoke(maggio, bookmarksGateway);
        } catch (Exception e) {
            Log.error(e);
        }
    }

    public static final void invalidateInstance() {
        try {
            Method invalidateInstanceMethod = getInvalidateInstanceMethod();
            invalidateInstanceMethod.setAccessible(true);
            // The null receiver means invalidateInstance is invoked as a static method on the
            // Maggio class, not on any instance.
            invalidateInstanceMethod.invoke(null);
        } catch (Exception e) {
            Log.error(e);
        }
    }
}
