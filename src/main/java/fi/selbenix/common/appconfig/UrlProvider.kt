/*
 * Holds app and device identifiers and builds the app-config URL from them. configure must run
 * before appconfigUrl is first read, or the lateinit reads throw. The URL is built once, lazily,
 * so configure calls made after the first read do not change it.
 */
package fi.selbenix.common.appconfig

import android.content.Context
import android.net.Uri
import fi.selbenix.common.R
import fi.selbenix.common.utils.AndroidVersionUtils
import java.net.URL

object UrlProvider {

    internal lateinit var appIdentifier: String
    internal lateinit var versionCode: String
    internal lateinit var clientVersion: String
    internal lateinit var deviceType: String
    internal lateinit var endpoint: String

    fun configure(context: Context, appId: String) {
        appIdentifier = appId
        AndroidVersionUtils.packageInfo(context).run {
            // Inside run, the unqualified versionCode means the package info field, so the
            // qualifier is needed to assign the object's property.
            UrlProvider.versionCode = this.versionCode.toString()
            // Throws if the package has no version name.
            clientVersion = this.versionName!!
        }
        deviceType = context.getString(R.string.richiecommon_device_type)
        endpoint = context.getString(R.string.richiecommon_appdata_endpoint)
    }

    val appconfigUrl: URL by lazy {
        // Appends the config/v1 path to the endpoint and adds four query parameters, each encoded
        // by the builder.
        val uri = Uri.parse(endpoint).buildUpon()
            .appendPath("config")
            .appendPath("v1")
            .appendQueryParameter("bundle_identifier", appIdentifier)
            .appendQueryParameter("client_version", clientVersion)
            .appendQueryParameter("build_version", versionCode)
            .appendQueryParameter("device_type", deviceType)
            .build()
        URL(uri.toString())
    }
}
