/*
 * Assembles the analytics context map for news articles. The no-argument form gathers user-level
 * data: entitlements, the user token and privacy consent. The other forms add the article's raw
 * values under "article" and the tab's parsed section data under "section". Consent is read fresh
 * from the provider on each access.
 */
package fi.selbenix.maggio.library.news.analytics

import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.entitlements.TokenGateway
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.news.NewsArticleFeedArticle
import fi.selbenix.maggio.library.news.NewsArticlesTracker

class NewsArticleAnalyticsDataAggregator(private val tracker: NewsArticlesTracker, private val userTokenGateway: TokenGateway) {

    fun analyticsContextJson(article: NewsArticleFeedArticle): Map<String, Any?> =
            analyticsContextJson(analyticsDataFromArticle(article)?.toMutableMap(), null)

    fun analyticsContextJson(articleData: Map<*, *>?, tabConfiguration: TabConfiguration?): Map<String, Any?> =
            analyticsContextJson().apply {
                this["article"] = articleData
                val mutableSectionData = analyticsSectionDataFromTabConfig(tabConfiguration)?.toMutableMap()
                this["section"] = mutableSectionData

                // Access entitlements are nested inside the section map, so they are dropped when
                // the tab's analytics data did not parse.
                tabConfiguration?.newsFeedConfig?.accessConfig?.accessEntitlements?.let {
                    mutableSectionData?.set("entitlements", it)
                }
            }

    fun analyticsContextJson(): MutableMap<String, Any?> =
            HashMap<String, Any?>().apply {
                // Missing consent gives an empty key list, which reports privacy_policy_consent as
                // false and both consent strings as empty.
                val privacyPolicyConsentKeys = privacyPolicyConsent?.acceptedKeys ?: emptyList()

                Provider.entitlementsProvider.get()?.let { provider ->
                    put("entitlements", provider.getAnalyticsData() ?: HashMap<Any, Any?>())
                }
                put("richie_user_token", userTokenGateway.token)
                put("privacy_policy_consent", privacyPolicyConsentKeys.isNotEmpty())
                put("privacy_policy_consent_keys", privacyPolicyConsentKeys)
                put("iab_tc_string", privacyPolicyConsent?.iabString ?: "")
                put("us_tc_string", privacyPolicyConsent?.usString ?: "")
            }

    private val privacyPolicyConsent: PrivacyPolicyConsentInterface?
        get() = Provider.privacyPolicyConsent.get()

    companion object {

        var configuredInstance: NewsArticleAnalyticsDataAggregator? = null
    }
}
