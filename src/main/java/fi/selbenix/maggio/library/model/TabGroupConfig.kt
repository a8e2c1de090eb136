/*
 * Describes one tab group, read by Gson using the serialized names. It holds a name and icon plus
 * optional settings for plain groups, search, feed editing and books. getType picks the group's
 * kind from which optional fields are set, and hasTabId checks membership in tabs.
 */
package fi.selbenix.maggio.library.model

import com.google.gson.annotations.SerializedName

data class TabGroupConfig(
    // Common config
    @SerializedName("name") val name: String,
    @SerializedName("icon") val icon: String,

    // Basic view group config
    @SerializedName("tabs") val tabs: ArrayList<String>? = null,

    // Search Configuration
    @SerializedName("search_base_url") val searchBaseUrl: String? = null,

    // Editor Configuration
    @SerializedName("feed_selection_no_feeds_html_asset") 
    val feedSelectionNoFeedsHTMLAsset: String? = null,
    @SerializedName("feed_selection_editor_html_asset") 
    val feedSelectionEditorHTMLAsset: String? = null,
    @SerializedName("feed_merge_function_asset") 
    val feedMergeFunctionAsset: String? = null,
    @SerializedName("feed_merge_function_feed_identifier") 
    val feedMergeFunctionFeedIdentifier: String? = null,
    @SerializedName("search_feed_identifier") val searchFeedId: String? = null,

    // Library configuration
    @SerializedName("type") private val _type: String? = null,

    @SerializedName("books_tabs")
    val booksTabs: List<String>? = null,
) {
    enum class Type {
        GROUP,
        EDITABLE_FEED,
        SEARCH,
        BOOKS,
    }

    fun getType(): Type {
        return when {
            // The checks run in order, so feedSelectionEditorHTMLAsset wins: a config with both it
            // and searchBaseUrl is EDITABLE_FEED. A "books" type counts only when neither of those
            // is set, and anything else falls back to GROUP.
            feedSelectionEditorHTMLAsset != null -> Type.EDITABLE_FEED
            searchBaseUrl != null -> Type.SEARCH
            _type == "books" -> Type.BOOKS
            else -> Type.GROUP
        }
    }

    fun hasTabId(tabId: String): Boolean {
        // A missing tabs list yields false rather than throwing.
        return tabs?.contains(tabId) ?: false
    }
}
