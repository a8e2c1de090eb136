/*
 * Builds a plain-text report of app, device and user attributes, one "key: value" line each. The
 * constructor reads the display, push token, version, app name and package once. signedIn,
 * userToken and accessLevelAnalytics stay mutable and are read on every appInfo() call, so they
 * must be set before calling it. appInfo nests the inject steps, and each step appends to the
 * string returned by the step inside it. The output order is app set id, global attributes,
 * orientation, timestamps, system info, signed-in status, external attributes, app info, then
 * device info.
 */
package fi.selbenix.maggio.library.model

import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Resources
import android.os.Build
import android.view.Display

import fi.selbenix.common.Log
import fi.selbenix.common.analytics.AnalyticsUtils
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.maggio.library.news.analytics.NewsEventAccessLevel
import fi.selbenix.maggio.library.paywall.AccessLevelAnalytics
import fi.selbenix.maggio.library.util.DiskUtils

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import org.json.JSONObject

class AppDebugInfoProvider(
    private val contextProvider: () -> Context,
    private val userAgent: String,
    private val appSetIdentifier: String?
) {
    /**
     * Keeps "unknown" when the package lookup throws, when packageManager is null, or, for
     * versionName, when it is null.
     */
    var versionNumber = "unknown"
    var appName = "unknown"
    var applicationId = "unknown"
    val display: Display
    /**
     * Read once in init from legacy preferences under "push_instance_token"; falls back to
     * "unknown" when absent.
     */
    val firebaseInstanceId: String
    var signedIn = false
    var userToken = ""
    var accessLevelAnalytics: AccessLevelAnalytics? = null

    private val timestampFormatDefault = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSS", Locale.US)
    /**
     * init sets only the default format to UTC, so this format stays in the device's default time
     * zone.
     */
    private val timestampFormatRFC3339 = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ", Locale.US)

    /**
     * Computed on first access and then cached. It is null when no "global_attributes" preference
     * exists or when parsing throws. Otherwise it holds each top-level key in JSONObject.keys()
     * order, with values left as their parsed JSON types.
     */
    val globalAttributes: Map<String, Any>? by lazy {
        var map: Map<String, Any>? = null

        try {
            val globalAttributesString =
                AndroidVersionUtils.legacyPreferences(contextProvider()).getString("global_attributes", null)
            val attributes = LinkedHashMap<String, Any>()

            if (globalAttributesString != null) {
                val jsonObject = JSONObject(globalAttributesString)
                jsonObject.keys().forEach {
                    val value = jsonObject[it]
                    attributes[it] = value
                }
                map = attributes
            }
        } catch (ignored: Exception) {
        }
        map
    }

    init {
        val context = contextProvider()
        display = AndroidVersionUtils.display(context)
        firebaseInstanceId =
            AndroidVersionUtils.legacyPreferences(context).getString("push_instance_token", "unknown")
                ?: "unknown"

        // Only NameNotFoundException is caught here; any other exception propagates out of the
        // constructor.
        try {
            context.run {
                val pm = packageManager
                if (pm != null) {
                    versionNumber = AndroidVersionUtils.packageInfo(this).versionName ?: versionNumber
                    appName = pm.getApplicationLabel(AndroidVersionUtils.applicationInfo(this)).toString()
                }
                // Set even when packageManager is null, because it sits outside the null check.
                applicationId = packageName
            }
        } catch (e: PackageManager.NameNotFoundException) {
            Log.error("unable to get app info for analytics")
        }

        timestampFormatDefault.timeZone = TimeZone.getTimeZone("UTC")
    }

    fun appInfo(): String = injectDeviceInfo(injectAppInfo(injectExternalAttributes(injectSignedInStatus(injectSystemInfo(injectTimestamp(injectOrientation(injectGlobalAttributes(injectAppSetInfo("")))))))))

    private fun injectAppInfo(text: String): String {
        val appInfoText = addAttribute(text + "", "AppName", appName)
        val versionText = addAttribute(appInfoText, "Version", versionNumber)
        val bundleText = addAttribute(versionText, "BundleID", applicationId)
        val userAgentText = addAttribute(bundleText, "UserAgent", userAgent)
        return userAgentText
    }

    private fun injectAppSetInfo(text: String): String {
        return appSetIdentifier?.let {
            addAttribute(text, "AppSetIdentifier", it)
        } ?: text
    }

    private fun injectSignedInStatus(text: String): String {
        val signedInText = addAttribute(text, "UserIsSignedIn", signedIn)
        return signedInText
    }

    private fun injectExternalAttributes(text: String): String {
        // Always written, even while userToken is still the empty default.
        val localUserId = addAttribute(text + "", "RichieDeviceIdentifier", userToken)

        val externalUserIdText = contextProvider().let {
            val preferences = AndroidVersionUtils.legacyPreferences(it)
            val externalUserId =
                preferences.getString("fi.selbenix.maggio.library.UserProfile.externalUserId", null)
            var externalUserIdText = localUserId

            // The PublisherExternalUserId line appears only when the preference holds a value.
            if (externalUserId != null) {
                externalUserIdText = addAttribute(localUserId, "PublisherExternalUserId", externalUserId)
            }
            externalUserIdText
        }

        // When accessLevelAnalytics is null, neither the AccessLevel line nor the source line is
        // written.
        val analyticsDataText = accessLevelAnalytics?.let { technicalExtrasProvider ->
            val paywallAccessLevel = technicalExtrasProvider.accessLevel()
            val sourceAnalytics =
                addAttribute(externalUserIdText, "AccessLevel", paywallAccessLevel.analyticsValue)

            // The entitlement source line is added only for ALL_ACCESS_ENTITLEMENT; every other
            // access level yields just the AccessLevel line.
            if (paywallAccessLevel == NewsEventAccessLevel.ALL_ACCESS_ENTITLEMENT) {
                val allAccessEventSource = technicalExtrasProvider.allAccessEventSource()
                addAttribute(
                    sourceAnalytics,
                    "AllAccessEntitlementSource",
                    allAccessEventSource.analyticsValue
                )
            } else {
                sourceAnalytics
            }
        } ?: externalUserIdText

        return analyticsDataText
    }

    private fun injectDeviceInfo(text: String): String {
        // Takes its size from the system Resources display metrics, not from the stored display
        // field; for example, 1080 by 2400 pixels prints "SCREEN_RESOLUTION: 1080x2400".
        val diagnostics = addAttribute(text, "SCREEN_RESOLUTION", "${Resources.getSystem().displayMetrics.widthPixels}x${Resources.getSystem().displayMetrics.heightPixels}")
        return addAttribute(
            addAttribute(
                    addAttribute(
                            diagnostics,
                            "DISK_TOTAL_MB",
                            DiskUtils.totalSpace()
                    ),
                    "DISK_FREE_MB",
                    DiskUtils.freeSpace()
                ),
            "DISK_USED_MB",
            DiskUtils.usedSpace()
        )
    }

    private fun injectGlobalAttributes(text: String): String {
        var result = text
        // Stored keys are written verbatim, so a key that matches a built-in attribute name
        // produces two lines with that key.
        globalAttributes?.forEach {
            result = addAttribute(result, it.key, it.value)
        }
        return result
    }

    private fun injectOrientation(text: String): String {
        val orientation = AnalyticsUtils.getOrientationFromResolution(display)
        return addAttribute(
            text, "Orientation", AnalyticsUtils.getAnalyticsOrientation(orientation)
        )
    }

    private fun injectSystemInfo(text: String): String {
        return addAttribute(addAttribute(addAttribute(text, "OSVersion", Build.VERSION.RELEASE), "IsAndroid", true), "FirebaseInstanceId", firebaseInstanceId)
    }

    private fun injectTimestamp(text: String): String {
        val nowDate = Date()
        val timestamp = timestampFormatDefault.format(nowDate)
        val timestampAppended = addAttribute(text, "Timestamp", timestamp)
        val timestampLocalTz = timestampFormatRFC3339.format(nowDate)
        return addAttribute(timestampAppended, "TimestampLocalTZ", timestampLocalTz)
    }

    private fun addAttribute(text: String, key: String, value: Any?): String {
        // For example, ("", "IsAndroid", true) gives "IsAndroid: true\n". A null value prints as
        // "null", and values are not escaped, so a value that contains a newline splits across
        // lines.
        return "$text$key: $value\n"
    }
}
