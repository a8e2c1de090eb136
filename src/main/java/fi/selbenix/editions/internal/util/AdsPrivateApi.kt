/*
 * Reaches methods declared on AdManager through reflection and makes them accessible so they can
 * be called even when not public. Each wrapper looks its method up again on every call and invokes
 * it. Any lookup, access or invocation failure is rethrown as IllegalStateException, except in
 * invalidate, which only logs it. The get...Method helpers return the raw Method objects found
 * with getDeclaredMethod, which matches only methods declared on AdManager itself, not inherited
 * ones.
 */
package fi.selbenix.editions.internal.util

import android.app.Application
import fi.selbenix.ads.AdManager
import fi.selbenix.ads.interfaces.IAnalyticsUserTokenDownloader
import fi.selbenix.ads.interfaces.IAppdataNetworking
import fi.selbenix.common.Log
import fi.selbenix.common.StorageOption
import java.io.File
import java.lang.reflect.Method

object AdsPrivateApi {
    fun appdataNetworking(adManager: AdManager): IAppdataNetworking {
        return try {
            val method: Method = getAppdataNetworkingMethod()
            method.setAccessible(true)
            method.invoke(adManager) as IAppdataNetworking
        } catch (e: Exception) {
            throw IllegalStateException(e)
        }
    }

    fun createAdManager(
        application: Application,
        applicationIdentifier: String,
        dataDirLocation: StorageOption,
        appdataNetworking: IAppdataNetworking,
        playOnIoscode: Boolean,
    ): AdManager {
        return try {
            val factory: Method = getAdManagerFactory()
            factory.setAccessible(true)
            // The call passes a null receiver, which reflection accepts only for a static method,
            // so create must be static on AdManager.
            factory.invoke(
                null,
                application,
                applicationIdentifier,
                dataDirLocation,
                appdataNetworking,
                playOnIoscode
            ) as AdManager
        } catch (e: Exception) {
            throw IllegalStateException(e)
        }
    }

    fun getAdManagerFactory(): Method =
        AdManager::class.java.getDeclaredMethod(
            "create",
            Application::class.java,
            String::class.java,
            StorageOption::class.java,
            IAppdataNetworking::class.java,
            Boolean::class.javaPrimitiveType,
        )

    fun getAppdataNetworkingMethod(): Method =
        AdManager::class.java.getDeclaredMethod("getAppdataNetworking")

    fun getGetMraidFileMethod(): Method =
        AdManager::class.java.getDeclaredMethod("getMraidFile")

    fun getGetUserTokenMethod(): Method =
        AdManager::class.java.getDeclaredMethod(
            "getUserToken",
            IAnalyticsUserTokenDownloader.TokenListener::class.java
        )

    fun getInvalidateMethod(): Method =
        AdManager::class.java.getDeclaredMethod("invalidate")

    /**
     * A null manager yields null without any reflection. A null returned by the invoked method
     * fails the non-null File cast and is rethrown as IllegalStateException.
     */
    fun getMraidFile(manager: AdManager?): File? {
        if (manager != null) {
            try {
                val method: Method = getGetMraidFileMethod()
                method.setAccessible(true)
                return method.invoke(manager) as File
            } catch (e: Exception) {
                throw IllegalStateException(e)
            }
        }
        return null
    }

    fun getUserToken(
        adManager: AdManager,
        tokenListener: IAnalyticsUserTokenDownloader.TokenListener
    ) {
        try {
            val getUserTokenMethod = getGetUserTokenMethod()
            getUserTokenMethod.setAccessible(true)
            getUserTokenMethod.invoke(adManager, tokenListener)
        } catch (e: Exception) {
            throw IllegalStateException(e)
        }
    }

    fun invalidate(adManager: AdManager) {
        try {
            val invalidateMethod = getInvalidateMethod()
            invalidateMethod.setAccessible(true)
            invalidateMethod.invoke(adManager)
        } catch (e: Exception) {
            // Failures here are only logged, so callers continue even when the method is missing
            // or throws.
            Log.error(e)
        }
    }
}
