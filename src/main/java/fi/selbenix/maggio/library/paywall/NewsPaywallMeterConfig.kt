/*
 * Holds the paywall meter settings as parsed by Gson. The raw JSON fields are private, and
 * nullable where optional, while the public properties turn them into typed values with defaults,
 * so callers never handle the raw strings or nulls.
 */
package fi.selbenix.maggio.library.paywall

import com.google.gson.annotations.SerializedName

import fi.selbenix.maggio.library.util.PluralFormatString

data class NewsPaywallMeterConfig(
    @SerializedName("free_articles_for_period")
        val freeArticlesPerPeriod: Int,
    @SerializedName("calendar_period")
        private val _calendarPeriod: String,
    @SerializedName("display_config")
        private val displayConfig: MeterDisplayConfig,
    @SerializedName("show_full_paywall_when_all_articles_used")
        private val _showFullPaywallWhenAllArticlesUsed: Boolean?,
    @SerializedName("required_entitlements")
        private val _requiredEntitlements: List<String>?,
    @SerializedName("hide_meter_strip")
        private val _hideMeterStrip: Boolean?
) {
    /**
     * Matching is exact and lowercase; any other string, such as "Month", maps to INVALID instead
     * of failing during parsing.
     */
    val calendarPeriod: PaywallMeterConfigCalendarPeriod
        get() = when(_calendarPeriod) {
            "month" -> PaywallMeterConfigCalendarPeriod.MONTH
            "day" -> PaywallMeterConfigCalendarPeriod.DAY
            "week" -> PaywallMeterConfigCalendarPeriod.WEEK
            else -> PaywallMeterConfigCalendarPeriod.INVALID
        }
    val freeArticlesFormatString: PluralFormatString
        get() = displayConfig.freeArticlesText
    val getAccessString: String?
        get() = displayConfig.getAccessText

    /**
     * A missing flag defaults to false when read, so the full paywall is not shown unless the
     * config asks for it.
     */
    val showFullPaywallWhenAllArticlesUsed: Boolean
        get() = _showFullPaywallWhenAllArticlesUsed ?: false

    /**
     * A missing list reads as empty, not null.
     */
    val requiredEntitlements: List<String>
        get() = _requiredEntitlements ?: listOf()

    val hideMeterStrip: Boolean
        get() = _hideMeterStrip ?: false
}
