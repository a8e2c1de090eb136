/*
 * Builds the ArticleSwiperContent that feeds the article swiper. The tab-based swiperContent
 * chooses tab configurations, then reads each tab's feed provider's last successful update. It
 * attaches the tab's access config to each article and filters the articles. It then groups them
 * into sections to produce table-of-contents entries with 1-based positions, and in read-all mode
 * removes duplicate ids. The dynamic-feed overload wraps a single provider's articles with no
 * further processing.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.model.CurrentTabListHolder
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.paywall.NewsFeedAccessConfig
import fi.selbenix.maggio.library.ui.config.NavigationMode
import java.util.UUID

/**
 * Groups consecutive articles that share a section title; ads join the current run and other item
 * types are dropped. A run is closed only when the title changes away from a non-empty one, so
 * items before the first titled article join that section. Example: [A(null), B("Sport"),
 * C("Sport"), D("News")] gives "Sport"[A,B,C] and "News"[D].
 */
private fun createDefaultSectionsFromItems(items: List<NewsItem>?): List<NewsItemSection>? {
    if (items == null) {
        return null
    }
    val newsItemSections = mutableListOf<NewsItemSection>()
    var sectionTitle: String? = null
    var articles = mutableListOf<NewsItem>()
    items.forEach {
        when (it.itemType) {
            NewsItem.NewsItemType.AD -> {
                articles.add(it)
            }
            NewsItem.NewsItemType.ARTICLE -> {
                val article = it as NewsArticle
                if (sectionTitle != article.sectionTitle) {
                    val newSectionTitleIsEmpty = sectionTitle.isNullOrEmpty()
                    if (!newSectionTitleIsEmpty) {
                        // toList copies the run because articles is cleared and reused right
                        // after.
                        newsItemSections.add(NewsItemSection(sectionTitle.orEmpty(), articles.toList()))
                        articles.clear()
                    }
                    sectionTitle = article.sectionTitle
                }
                articles.add(it)
            }
            else -> {}
        }
    }
    // Flushes the trailing run; empty input gives an empty list, while null input returned null
    // above.
    if (articles.isNotEmpty()) {
        newsItemSections.add(NewsItemSection(sectionTitle.orEmpty(), articles.toList()))
    }
    return newsItemSections.toList()
}

/**
 * Returns true when the article must be left out. In read-all mode, only the article whose UUID
 * equals latestRemoteArticleDownloadedUUID is kept. Otherwise, articles with swiping disabled or
 * an external browser URL are dropped.
 */
private fun excludeArticlePolicy(
    article: NewsArticle,
    readAllModeActive: Boolean,
    latestRemoteArticleDownloadedUUID: UUID? = null,
): Boolean {
    return if (readAllModeActive) {
        article.uuid() != latestRemoteArticleDownloadedUUID
    } else {
        article.swipeDisabled || article.externalBrowserUrl != null
    }
}

/**
 * Sets the config on each article object in place, so anything else holding these articles sees it
 * too.
 */
private fun injectNewsFeedAccessConfig(articles: Array<NewsArticle>, accessConfig: NewsFeedAccessConfig) {
    articles.forEach { article ->
        article.newsFeedAccessConfig = accessConfig
    }
}

fun swiperContent(
    userProfile: UserProfile,
    group: String?,
    fullGroup: String?,
    readAllModeActive: Boolean,
    latestRemoteArticleDownloadedUUID: UUID? = null,
): ArticleSwiperContent {
    // With a group, only that group's tabs are used; without one, every group's tabs are flattened
    // in map order.
    val currentTabsConfigurationPerGroup = CurrentTabListHolder.getTabsConfiguration()
    val currentTabsConfiguration = if (group != null) {
        currentTabsConfigurationPerGroup[group] ?: emptyArray()
    } else {
        currentTabsConfigurationPerGroup.map { it.value.toList() }.flatten().toTypedArray()
    }
    // If the holder has none, it falls back to the app config's tabs for the group, then to all
    // configured tabs.
    val sourceTabConfigurations = currentTabsConfiguration.ifEmpty {
        userProfile.appConfig?.getTabsForGroup(group)?.toTypedArray()
            .takeIf { !it.isNullOrEmpty() }
            ?: (userProfile.appConfig?.tabConfigurations ?: emptyArray())
    }

    val urls = arrayListOf<String>()
    val tabConfigByUrl = hashMapOf<String, TabConfiguration>()
    // Tabs without a newsFeedConfig are skipped. If two tabs share a URL, the URL is listed twice
    // but both passes use the last tab stored for it.
    sourceTabConfigurations.forEach { tab ->
        tab.newsFeedConfig?.let {
            urls.add(it.url)
            tabConfigByUrl[it.url] = tab
        }
    }

    val newsList = arrayListOf<NewsArticle>()
    val tocEntries = arrayListOf<TocViewEntry>()
    var swipeDisabledTabURL: String? = null

    val globalAsjs = userProfile.appConfig?.newsConfig?.asjs
    val asjsWithButtons = globalAsjs != null && userProfile.appConfig?.getNavigationMode() == NavigationMode.WITH_BUTTONS

    var articleCounter = 0
    for (url in urls) {
        val tabConfig = tabConfigByUrl[url]
        val mergeConfig = tabConfig?.newsFeedConfig?.mergeConfig
        // Null when no factory, provider or update exists, in which case the tab contributes no
        // articles.
        val lastSuccessfulUpdate = NewsFeedProviderFactoryHolder.factory
            ?.getNewsFeedProvider(url, mergeConfig)
            ?.lastSuccessfulUpdate

        // A later matching tab overwrites an earlier match.
        if (group == url || fullGroup == url) {
            swipeDisabledTabURL = lastSuccessfulUpdate?.contentFilePath
        }

        val thisTabArticles = lastSuccessfulUpdate?.articles ?: emptyArray()
        val config = tabConfig?.newsFeedConfig?.accessConfig ?: NewsFeedAccessConfig.empty()
        injectNewsFeedAccessConfig(thisTabArticles, config)

        // If the app uses asjs with buttons, don't exclude articles from the scroll sequence
        val filteredArticles = if (asjsWithButtons) {
            thisTabArticles.toList()
        } else {
            thisTabArticles.toList().filterNot {
                excludeArticlePolicy(it, readAllModeActive, latestRemoteArticleDownloadedUUID)
            }
        }
        newsList.addAll(filteredArticles)
        // Sections are built from this tab's articles
        val thisTabSections = createDefaultSectionsFromItems(filteredArticles) ?: emptyList<NewsItemSection>()
        // This checks the list accumulated over all tabs so far, not just this tab. Level 0 marks
        // a tab and level 1 a section. Example: tab1 has 3 articles in "A" and tab2 has 2 in "B",
        // giving (tab1,0,1), (A,1,1), (tab2,0,4), (B,1,4).
        if (newsList.isNotEmpty()) {
            val tabTitle = tabConfig?.name ?: ""
            // count tab, +1 for the first article in the tab
            tocEntries.add(TocViewEntry(tabTitle, 0, articleCounter + 1))
            // count articles's section
            thisTabSections.forEach {
                if (it.title.isNotEmpty()) {
                    // count section, +1 for the first article in the section
                    tocEntries.add(TocViewEntry(it.title, 1, articleCounter + 1))
                }
                articleCounter += it.articles.size
            }
        } else {
            articleCounter += newsList.size
        }
    }

    // Keeps the first article for each id; the table-of-contents positions were computed before
    // this step.
    val finalNews = if (readAllModeActive) {
        // In Read All news mode, each article should be showed just once
        val uniqueIDs = hashSetOf<Any?>()
        val uniqueArticles = newsList.filter { uniqueIDs.add(it.id) }
        ArrayList(uniqueArticles)
    } else {
        newsList
    }

    // Maps each feed URL to its tab's identifier.
    val ids: Map<String, String?> = tabConfigByUrl.toList().map {
        Pair(it.first, it.second.identifier)
    }.toMap()

    return ArticleSwiperContent(finalNews, tocEntries, swipeDisabledTabURL, ids)
}

/**
 * Uses no filtering, table of contents or access config; it yields an empty list before the first
 * successful update.
 */
fun swiperContent(dynamicFeedContent: NewsArticleFragment.DynamicFeedContent): ArticleSwiperContent {
    val lastSuccessfulUpdate = dynamicFeedContent.feedProvider.lastSuccessfulUpdate

    val articles = lastSuccessfulUpdate?.articles?.toList().orEmpty()

    return ArticleSwiperContent(articles)
}
