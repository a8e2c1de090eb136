/*
 * Stores a raw JSON app config and its ETag in legacy shared preferences, but only after asset
 * pack data has been migrated and the downloader reports success for the config's asset pack URL.
 * configure must run first, because the setters throw IllegalStateException until the editor and
 * downloader are set, and both setters must be called on the main thread. Listeners are held
 * through weak references, so one with no other strong reference can be collected and is then
 * pruned on the next notification. setAppConfig notifies listeners only on success and then posts
 * the completion to the UI thread.
 */
package fi.selbenix.maggio.library.io

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences

import fi.selbenix.common.Assertions
import fi.selbenix.common.Log
import fi.selbenix.common.UiThreadExecutor
import fi.selbenix.common.extensions.ifNotNullOrBlank
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.maggio.library.assetpacks.AssetPackDownloader
import fi.selbenix.maggio.library.assetpacks.AssetPackMigratorKt

import java.lang.ref.WeakReference

import org.json.JSONException
import org.json.JSONObject

enum class AppConfigUpdate {
    INSTANCE;

    private var assetPackDownloader: AssetPackDownloader? = null
    private var context: Context? = null
    private var editor: SharedPreferences.Editor? = null
    /**
     * Always accessed while synchronized on this list, from both registration and notification.
     */
    private val updateListeners = arrayListOf<WeakReference<Listener>>()
    private var uiTreadExecutor = UiThreadExecutor

    @SuppressLint("CommitPrefEdits")
    internal fun configure(context: Context, assetPackDownloader: AssetPackDownloader) {
        this.context = context
        editor = AndroidVersionUtils.legacyPreferences(context).edit()
        this.assetPackDownloader = assetPackDownloader
    }

    fun interface ListenerRunnable {
        fun run(listener: Listener)
    }

    private fun updateListeners(
        runnable: ListenerRunnable
    ) {
        synchronized(updateListeners)
        {
            // Cleared references are gathered during the loop and removed afterwards, so the list
            // is never changed while it is being walked.
            val removeListeners = ArrayList<WeakReference<Listener>>()

            // Clone list as calling one of listener can modify list
            val listeners = ArrayList(updateListeners)
            for (listenerWeakReference in listeners) {

                val listener = listenerWeakReference.get()

                if (listener != null)
                    runnable.run(listener)
                else
                    removeListeners.add(listenerWeakReference)
            }

            if (removeListeners.isNotEmpty()) {
                Log.debug {
                    "Removing ${removeListeners.size} weak references"
                }

                // The lock is still held while callbacks run, and the monitor is reentrant, so a
                // listener that registers another on this thread reaches the original list and not
                // the copy being walked.
                updateListeners.removeAll(removeListeners)
            }
        }
    }

    fun interface Listener {
        fun onAppConfigUpdated()
    }

    fun addUpdateListener(listener: Listener) {
        synchronized(updateListeners) {
            updateListeners.add(
                WeakReference(
                    listener
                )
            )
        }
    }

    /**
     * Does nothing if configure has not run, unlike the setters, which throw.
     */
    fun cleanAppConfigWithoutNotifying() {
        editor?.let {
            it.remove("fi.selbenix.maggio.library.UserProfile.WHO_AM_I")
            it.remove("fi.selbenix.maggio.library.UserProfile.WHO_AM_I_ETAG")
            it.apply()
        }
    }

    fun setAppConfig(appConfigRaw: String?, etag: String?, completion: (success: Boolean) -> Unit) {
        Assertions.assertMainThread()
        setAppConfigWithoutNotifying(appConfigRaw, etag) { success ->
            if (success)
                updateListeners { listener ->
                    listener.onAppConfigUpdated()
                }

            // Runs after listeners have been notified, and also on failure.
            uiTreadExecutor.execute {
                completion(success)
            }
        }
    }

    fun setAppConfigWithoutNotifying(
        appConfigRaw: String?,
        etag: String?,
        completion: (success: Boolean) -> Unit
    ) {
        Assertions.assertMainThread()
        Log.debug("$appConfigRaw")

        if (editor == null)
            throw IllegalStateException("This class has not been configured")

        if (assetPackDownloader == null)
            throw IllegalStateException("This class has not been configured")

        fun setUserProfile() {
            editor?.let {
                it.putString("fi.selbenix.maggio.library.UserProfile.WHO_AM_I", appConfigRaw)
                it.putString("fi.selbenix.maggio.library.UserProfile.WHO_AM_I_ETAG", etag)
                it.apply()
            }
        }

        // On invalid JSON this reports failure and never calls the runner, so nothing is stored.
        fun handleAssetPackDownload(assetPackDownloaderRunner: (context: Context, assetPackUrl: String?) -> Unit) {
            try {
                val assetPackUrl = JSONObject(appConfigRaw!!)
                    .optString("asset_pack_manifest_url")
                    .ifNotNullOrBlank()
                val context = context
                if (context != null) {
                    // Migrate data before downloading new Asset Pack
                    val disposable = AssetPackMigratorKt.migrateAssetPackDataIfNeeded(context)
                        .subscribeBy(
                            onSuccess = {
                                assetPackDownloaderRunner.invoke(context, assetPackUrl)
                            },
                            onError = {
                                completion(false)
                            }
                        )

                    // A non-null disposable means the migration callbacks will report completion,
                    // so this returns to avoid reporting twice.
                    if (disposable != null)
                        return
                }
                // Reached without a context or a subscription; this counts as success only when
                // there is no asset pack URL, and the config is not stored on this path.
                completion(assetPackUrl == null)
            } catch (e: JSONException) {
                e.printStackTrace()
                completion(false)
            }
        }

        // A null or empty config reports success without writing preferences or touching asset
        // packs.
        if (appConfigRaw.isNullOrEmpty()) {
            completion(true)
        } else
            handleAssetPackDownload { context, assetPackUrl ->
                assetPackDownloader?.downloadAssetPack(context, assetPackUrl) success@{ downloaded ->
                    if (downloaded) {
                        // Only a successful download persists the config and ETag, so a failure
                        // leaves the previously stored values in place.
                        setUserProfile()
                    }
                    completion(downloaded)
                }
            }
    }
}
