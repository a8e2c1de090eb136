/*
 * Holds one entry of an article sequence, read from JSON through Gson with snake_case keys mapped
 * to fields. Only publisherId is non-null.
 */
package fi.selbenix.maggio.library.news

import com.google.gson.annotations.SerializedName

data class NewsArticleSequenceMember(@SerializedName("publisher_id") val publisherId: String,
                                     @SerializedName("content_hash") val contentHash: String?,
                                     @SerializedName("top_section_name") val topSectionName: String?,
                                     @SerializedName("ad_slot_name") val adSlotName: String?)
