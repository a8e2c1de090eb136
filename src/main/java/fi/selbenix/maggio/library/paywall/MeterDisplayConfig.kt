/*
 * Meter display texts read by Gson from the keys given in SerializedName; the get-access text may
 * be absent and is then null.
 */
package fi.selbenix.maggio.library.paywall

import com.google.gson.annotations.SerializedName

import fi.selbenix.maggio.library.util.PluralFormatString

public data class MeterDisplayConfig(@SerializedName("meter_free_articles_text")
                                     val freeArticlesText: PluralFormatString,

                                     @SerializedName("meter_get_access_text")
                                     val getAccessText: String?) {}
