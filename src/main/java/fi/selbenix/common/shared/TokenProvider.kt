package fi.selbenix.common.shared

import java.util.UUID

/**
 * TokenProvider interface for getting a token. Only restricted items, audio for example, require
 * tokens in order to access the resource.
 */
interface TokenProvider {
    /**
     * True when a token is already held; this says nothing about whether that token carries the
     * entitlements a given item needs.
     */
    val hasToken: Boolean
    /**
     * Asynchronously get a token for accessing protected items.
     * @param resource What triggered the token request
     * @param reason Reason for requesting token
     * @param completion Completion closure called when token is available
     */
    fun token(reason: RequestReason, resource: TokenRequestTrigger, completion: (String?) -> Unit)

    /**
     * Sealed, so a `when` over the reason is exhaustive. Only the two item-specific cases carry a
     * content ID, and that ID may be null.
     */
    sealed class RequestReason {
        /**
         * A token is required to access a specific item
         *
         * @property contentId Optional ID for the content to access, used for ensuring we have access to this content
         */
        class NoToken(val contentId: UUID? = null) : RequestReason()
        /**
         * The token does not grant the entitlements needed
         *
         * @property contentId Optional ID of a content, used for ensuring we have access to this content
         */
        class NoEntitlements(val contentId: UUID? = null) : RequestReason()
        /**
         * No access is available any more
         */
        object NoAccess : RequestReason()
    }

    /**
     * Names the feature that asked for the token, so the provider can react differently per
     * caller. Adding a value breaks any exhaustive `when` over this enum.
     */
    enum class TokenRequestTrigger {
        BOOK_DOWNLOAD, USER_RATINGS_POST, USER_RATINGS_GET, READING_LIST_SYNC, READING_POSITION_OPERATION, READ_BOOKS_LIST_SYNC, EDITION_DOWNLOAD, RECOMMENDATIONS, PLAYLISTS, PROTECTED_AUDIO
    }
}
