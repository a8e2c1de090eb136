/*
 * Describes the app's remote configuration as a data class that Gson fills from JSON. Each
 * @SerializedName annotation ties a snake_case JSON key to a Kotlin property. The single computed
 * property, hasRequiredEditionsProperties, reads two of these fields to tell whether editions
 * settings are usable.
 */
package fi.selbenix.common.appconfig

import com.google.gson.annotations.SerializedName
import fi.selbenix.common.analytics.http.HttpAnalyticsConfiguration
import fi.selbenix.common.notifications.PushNotificationsConfiguration
import java.net.URL

/**
 * Being a data class, equals, hashCode, toString and copy are generated from every constructor
 * property, so two configs compare equal only when all of these fields match. Gson matches JSON
 * keys by the annotated names rather than by the property names, so renaming a property leaves
 * parsing unchanged, while editing an annotation string changes which key is read. The Boolean?
 * flags keep absent distinct from false, so each reader decides its own default.
 */
data class Appconfig(
    @SerializedName("server_name")
    val serverName: String?,
    @SerializedName("app_content_url")
    val appContentUrl: URL,
    @SerializedName("app_content_slim_url")
    val appContentSlimUrl: URL?,
    @SerializedName("app_content_compositions")
    val appContentCompositions: List<String>,
    @SerializedName("book_prefix_url")
    val bookPrefixUrl: URL,
    @SerializedName("book_access_prefix_url")
    val bookAccessPrefixUrl: URL?,
    @SerializedName("album_prefix_url")
    val albumPrefixUrl: URL?,
    @SerializedName("album_access_prefix_url")
    val albumAccessPrefixUrl: URL?,
    @SerializedName("playlist_prefix_url")
    val playlistPrefixUrl: URL?,
    @SerializedName("podcast_prefix_url")
    val podcastPrefixUrl: URL?,
    @SerializedName("alert")
    val alert: AlertDescription?,
    @SerializedName("epaper_ad_placement_mode")
    val epaperAdPlacementMode: String?,
    @SerializedName("richie_app_id")
    val richieAppId: String?,
    @SerializedName("key")
    val key: String?,
    @SerializedName("iv")
    val iv: String?,
    @SerializedName("editions_issue_metadata_url")
    val editionsIssueMetadataUrl: URL?,
    @SerializedName("ratings_prefix_url")
    val ratingsPrefixUrl: URL?,
    @SerializedName("editions_issue_list_url")
    val editionsIssueListUrl: URL?,
    @SerializedName("reading_list_sync_url")
    val readingListSyncUrl: URL?,
    @SerializedName("editions_enable_crosswords")
    val enableCrosswords: Boolean?,
    @SerializedName("reading_position_sync_url")
    val readingPositionSyncUrl: URL?,
    @SerializedName("read_books_list_sync_url")
    val readBooksListSyncUrl: URL?,
    @SerializedName("customer_recommendations_url")
    val customerRecommendationUrl: URL?,
    @SerializedName("product_recommendations_url")
    val productRecommendationUrl: URL?,
    @SerializedName("playlists_sync_url")
    val playlistsSyncUrl: URL?,
    @SerializedName("track_metadata_url")
    val trackMetadataUrl: URL?,
    @SerializedName("editions_issue_list_url_template")
    val editionsIssueListUrlTemplate: String?,
    @SerializedName("editions_orgs")
    val editionsOrgs: List<String>?,
    @SerializedName("disable_network_error_reporting")
    val isNetworkErrorReportingDisabled: Boolean?,
    @SerializedName("composition_prefix_url")
    val compositionPrefixUrl: URL?,
    @SerializedName("push_notifications_configuration")
    val pushNotificationConfig: PushNotificationsConfiguration?,
    @SerializedName("entitlements_worker_url")
    val entitlementsWorkerUrl: URL?,
    @SerializedName("privacy_policy_url")
    val privacyPolicyUrl: URL?,
    @SerializedName("terms_of_use_url")
    val termsOfUseUrl: URL?,
    @SerializedName("feedback_url")
    val feedbackUrl: URL?,
    @SerializedName("web_forgot_password_url")
    val forgotPasswordUrl: URL?,
    @SerializedName("manage_account_url")
    val manageAccountUrl: URL?,
    @SerializedName("faq_url")
    val faqUrl: URL?,
    @SerializedName("emailverify_prefix_url")
    val emailverifyPrefixUrl: URL?,
    @SerializedName("access_token_verify_url")
    val accessTokenVerifyUrl: URL?,
    @SerializedName("contact_url")
    val contactUrl: URL?,
    @SerializedName("analytics_configuration")
    val analyticsConfig: HttpAnalyticsConfiguration?,
    @SerializedName("remote_reporting")
    val remoteReporting: Collection<RemoteReporting>?,
) {

    // This is recomputed on every read and has no backing field, so Gson never reads or writes it,
    // and it takes no part in equals or copy. Only nulls are checked: a template of "x" with
    // editionsOrgs set to an empty list gives true, while a missing editions_orgs key gives false
    // even when the template is present.
    val hasRequiredEditionsProperties: Boolean
        get() = editionsIssueListUrlTemplate != null && editionsOrgs != null
}
