/*
 * Turns a JSON description of ad size alternatives into an ad view for a given width. createAdView
 * parses the data with Gson, keeps the alternatives whose optional width bounds contain the
 * requested width, asks the AdManager for a flight slot by slot, and sizes the view from the first
 * alternative that got one. It returns null when no context is set, when the JSON or its list is
 * missing, or when no slot yields a flight, so context must be assigned before ads are requested.
 */
package fi.selbenix.maggio.library.ads

import android.content.Context

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

import fi.selbenix.ads.AdManager
import fi.selbenix.ads.SlotAdFlight
import fi.selbenix.common.AdViewContainer
import fi.selbenix.common.AdViewProvider
import fi.selbenix.common.IntSize

import kotlin.math.max
import kotlin.math.min

class RichieAdViewProvider(private val adManager: AdManager) : AdViewProvider {
    override val id: String
        get() = AD_PROVIDER_ID

    override var context: Context? = null
    override var usPrivacyConsentString: String? = null
    override var iabConsentString: String? = null

    override fun createAdView(adData: String, width: Int, height: Int): AdViewContainer? {
        val context = this.context ?: return null
        val adViewSizeAlternatives = Gson().fromJson(adData, RichieAdViewSizeAlternatives::class.java) ?: return null
        if (adViewSizeAlternatives.alternatives == null) {
            return null
        }
        val allAlternatives = adViewSizeAlternatives.alternatives
        // A missing bound counts as open and both bounds are inclusive, so with minWidth 320,
        // maxWidth null and width 360 the alternative is kept.
        val filteredAlternatives = allAlternatives.filter {
            (it.maxWidth ?: Int.MAX_VALUE) >= width && (it.minWidth ?: Int.MIN_VALUE) <= width
        }

        var slotAdFlight: SlotAdFlight? = null
        var adViewSizeAlternative: RichieAdViewSizeAlternative? = null

        // A flight is requested for each matching alternative, in list order, until one is found.
        for (alternative in filteredAlternatives) {
            slotAdFlight = adManager.nextFlightForSlot(alternative.slotName)
            if (slotAdFlight != null) {
                adViewSizeAlternative = alternative
                break
            }
        }

        if (slotAdFlight != null && adViewSizeAlternative != null) {
            // The view's size comes from the chosen alternative's scaling rules, not directly from
            // the requested width and height.
            val adSize = adViewSizeAlternative.sizeToFitInWidth(width)
            return RichieAdView(context, adSize.width, adSize.height, slotAdFlight)
        }
        return null
    }

    companion object {
        const val AD_PROVIDER_ID = "richie"
    }

    data class RichieAdViewSizeAlternatives(
        @SerializedName("alternatives")
        val alternatives: List<RichieAdViewSizeAlternative>?,
    )

    data class RichieAdViewSizeAlternative(
        @SerializedName("slot_name")
        val slotName: String,
        @SerializedName("native_width")
        val nativeWidth: Int,
        @SerializedName("native_height")
        val nativeHeight: Int,
        @SerializedName("min_width")
        val minWidth: Int?,
        @SerializedName("max_width")
        val maxWidth: Int?,
        @SerializedName("scale_down_to_min_width")
        val scaleDownToMinWidth: Int,
        @SerializedName("scale_up_to_max_width")
        val scaleUpToMaxWidth: Int,
    ) {
        /**
         * Scales the native size proportionally toward the requested width, bounded by the scale
         * limits; a limit of zero or less turns that direction off. Native 300x250 at width 360
         * with scaleUpToMaxWidth 600 gives 360x300, and native 728x90 at width 320 with
         * scaleDownToMinWidth 300 gives 320x39, the height truncated toward zero. When neither
         * direction applies, the native size is returned unchanged.
         */
        fun sizeToFitInWidth(width: Int): IntSize {
            val canScaleUp = scaleUpToMaxWidth > 0
            val canScaleDown = scaleDownToMinWidth > 0
            val shouldScaleUp = nativeWidth < width && canScaleUp
            val shouldScaleDown = nativeWidth > width && canScaleDown

            return when {
                shouldScaleUp -> {
                    val fitWidth = min(width, scaleUpToMaxWidth)
                    val adjustedHeight = (fitWidth * nativeHeight / nativeWidth.toFloat()).toInt()
                    IntSize(fitWidth, adjustedHeight)
                }
                shouldScaleDown -> {
                    val fitWidth = max(width, scaleDownToMinWidth)
                    val adjustedHeight = (fitWidth * nativeHeight / nativeWidth.toFloat()).toInt()
                    IntSize(fitWidth, adjustedHeight)
                }
                else -> IntSize(nativeWidth, nativeHeight)
            }
        }
    }
}
