package fi.selbenix.common

import android.content.Context

/**
 * An ad network that builds ad views for banner slots, registered under its id.
 */
interface AdViewProvider {
    val id: String

    /**
     * The context ad views are created in; null while none is set.
     */
    var context: Context?

    var usPrivacyConsentString: String?

    var iabConsentString: String?

    /**
     * An ad view for the provider-specific data, sized for a slot of width x height dp; null when
     * the provider has no ad for it.
     */
    fun createAdView(adData: String, width: Int, height: Int): AdViewContainer?
}
