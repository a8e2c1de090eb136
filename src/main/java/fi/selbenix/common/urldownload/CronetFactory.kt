/*
 * Builds a Cronet engine, preferring the Cronet provider installed through Google Play Services
 * and falling back to the bundled Java implementation when that install fails. create probes the
 * provider once and caches the answer in usePlayCronetEngine. It then enables HTTP/2 and Brotli,
 * optionally adds public-key pins built from certificatePublicKeysMatchingFingerprints, and
 * optionally sets up a disk cache.
 */
package fi.selbenix.common.urldownload

import android.content.Context
import com.google.android.gms.common.GooglePlayServicesRepairableException
import com.google.android.gms.net.CronetProviderInstaller
import com.google.android.gms.tasks.Tasks
import fi.selbenix.common.Assertions
import fi.selbenix.common.Log
import java.io.File
import java.util.Calendar
import java.util.GregorianCalendar
import org.chromium.net.CronetEngine
import org.chromium.net.impl.JavaCronetProvider

/**
 * Initialize `cronet` through either Google Play Services or using a local library.
 */
object CronetFactory {
    // Cached result of whether the Google Play Services Cronet provider is available.
    private var usePlayCronetEngine: Boolean? = null

    data class CacheConfig(
        val cacheDir: File,
        val cacheSize: Long,
    )

    @JvmOverloads
    @Synchronized
    fun create(
        context: Context,
        doNotDoPinning: Boolean,
        cacheConfig: CacheConfig? = null,
    ): CronetEngine {
        /**
         * Needed because Tasks.await blocks and throws when run on the main thread; the keystore
         * scan behind the pins can also be slow.
         */
        Assertions.assertNotMainThread()

        /**
         * Only the first call probes. Its true or false result is kept for the life of the
         * process, so one failed install sends every later engine to the Java provider.
         */
        usePlayCronetEngine = (
            usePlayCronetEngine ?:
                run {
                    try {
                        // Blocks until the provider has been installed.
                        Tasks.await(CronetProviderInstaller.installProvider(context))
                        true
                    } catch (e: Throwable) {
                        Log.warn(e)
                        // Tasks.await wraps a task failure in an ExecutionException, so the real
                        // error is the cause.
                        if (e.cause is GooglePlayServicesRepairableException) {
                            Log.debug {
                                "Google Play Services repairable. Not doing anything for now."
                            }
                        }
                        false
                    }
                }
            )

        val engineBuilder = when (usePlayCronetEngine) {
            true -> CronetEngine.Builder(context)
            else -> JavaCronetProvider(context).createBuilder()
        }

        val builder = engineBuilder.enableHttp2(true).enableBrotli(true)

        if (doNotDoPinning.not()) {
            val allPublicKeyHashes = certificatePublicKeysMatchingFingerprints()

            val includeSubdomains = true
            val expiration = GregorianCalendar(2100, Calendar.JANUARY, 1).time
            builder.addPublicKeyPins(
                "pinned-one.example",
                allPublicKeyHashes,
                includeSubdomains,
                expiration,
            )
            builder.addPublicKeyPins(
                "pinned-two.example",
                allPublicKeyHashes,
                includeSubdomains,
                expiration,
            )
        }

        if (cacheConfig != null) {
            // Cronet needs the storage directory to exist, and disk cache mode is rejected unless
            // a storage path is set first, so this order must stay.
            cacheConfig.cacheDir.apply { FileExtensionsKt.ensureDirExists(this) }.also {
                builder.setStoragePath(it.absolutePath)
            }
            builder.enableHttpCache(CronetEngine.Builder.HTTP_CACHE_DISK, cacheConfig.cacheSize)
        }

        return builder.build()
    }
}
