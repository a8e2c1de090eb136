/*
 * Reads a JSON configuration string and writes the results onto an AppConfig the caller supplies,
 * one section at a time. parse runs a fixed sequence of section parsers, and later sections read
 * values that earlier ones stored on the same AppConfig. Shared helpers turn a key into a
 * ColorGroup from either a single color string or a dark/light object. They fall back to resource
 * or hard-coded colors, and they merge a tab's news_feed_config over the global news object. Any
 * exception stops the sequence inside parse and is logged, and sections assigned before it keep
 * their new values.
 */
package fi.selbenix.maggio.library.io

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import androidx.core.app.ActivityCompat
import com.fasterxml.jackson.databind.ObjectMapper
import fi.selbenix.common.Log
import fi.selbenix.common.appconfig.ColorGroup
import fi.selbenix.common.appconfig.ColorGroupKt
import fi.selbenix.common.extensions.ifNotNullOrBlank
import fi.selbenix.common.extensions.nonEmptyString
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.books.BooksConfig
import fi.selbenix.maggio.library.io.model.AppConfig
import fi.selbenix.maggio.library.io.model.MiniplayerConfig
import fi.selbenix.maggio.library.io.model.AppConfigExtensionsKt
import fi.selbenix.maggio.library.model.ArticleCloseMode
import fi.selbenix.maggio.library.model.CmpConfig
import fi.selbenix.maggio.library.model.LineHeightMode
import fi.selbenix.maggio.library.model.SpecialTabConfig
import fi.selbenix.maggio.library.model.SpecialTabsConfiguration
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.news.ArticleViewTopBarScrollBehavior
import fi.selbenix.maggio.library.news.FeedConfig
import fi.selbenix.maggio.library.news.NewsAccessConfig
import fi.selbenix.maggio.library.news.NewsConfig
import fi.selbenix.maggio.library.news.RemoteArticlesConfig
import fi.selbenix.maggio.library.news.configuration.NewsArticlesDisplayConfiguration
import fi.selbenix.maggio.library.news.configuration.NewsFeedMergeConfiguration
import fi.selbenix.maggio.library.news.model.NewsOfflineDownloadMode
import fi.selbenix.maggio.library.paywall.NewsFeedAccessConfig
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.config.AppUiConfiguration
import fi.selbenix.maggio.library.ui.config.BottomTabBarConfiguration
import fi.selbenix.maggio.library.ui.config.ButtonConfig
import fi.selbenix.maggio.library.ui.config.NavigationMode
import fi.selbenix.maggio.library.ui.config.SearchConfig
import fi.selbenix.maggio.library.ui.config.ToggleButtonConfig
import fi.selbenix.maggio.library.ui.config.TopBarConfig
import fi.selbenix.maggio.library.ui.config.colors.AppColorConfiguration
import fi.selbenix.maggio.library.ui.config.colors.ReaderColorConfiguration
import fi.selbenix.maggio.library.ui.config.colors.TabBarColorConfiguration
import fi.selbenix.maggio.library.ui.view.styles.TextViewStyle
import fi.selbenix.maggio.library.ui.view.styles.typefaceFromName
import java.net.URL
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds only the Android context, which is used to resolve fallback colors from resources. Each
 * parse call changes the AppConfig it is given rather than returning a new one.
 */
class AppConfigParser(
    private val context: Context,
) {

    /**
     * The order of steps matters. parseUIConfiguration reads colorsConfiguration set by
     * parseColorsConfiguration. parseTabConfigs reads newsConfig set by parseNewsConfig.
     * parseSettings calls hasDedicatedNewsTabs after parseTabConfigs has replaced
     * tabConfigurations.
     */
    fun parse(json: String, appConfig: AppConfig) {
        try {
            val appConfigDict = JSONObject(json)
            parseColorsConfiguration(appConfig, appConfigDict)
            parseUIConfiguration(appConfig, appConfigDict)
            val newsDict = getJSONObject("news", appConfigDict)
            // A missing tabs_configuration ends parsing here, after only colors and tab bar UI
            // have been set. News, tabs, settings, top bar, bottom bar, miniplayer, books and the
            // Provider update are then all skipped. A present value that is not an array makes
            // getJSONArray throw into the catch below.
            val tabConfigs = getJSONArray("tabs_configuration", appConfigDict) ?: return

            // newsDict may be null. parseNewsConfig then leaves newsConfig untouched, and each
            // tab's feed dictionary is merged with nothing.
            parseNewsConfig(appConfig, newsDict)
            parseTabConfigs(appConfig, newsDict, tabConfigs)
            parseSettings(appConfig, appConfigDict)
            parseUiSettings(appConfig, appConfigDict)
            parseBooksConfig(appConfig, appConfigDict)

            // Runs only when every step above finished without throwing, so a failure in any
            // section leaves the Provider value as it was.
            Provider.useSingleArticleReader.update(
                AppConfigExtensionsKt.getUseSingleArticleReader(appConfig),
            )
        } catch (error: Exception) {
            // Sections assigned before the failing step keep their new values. Later ones keep
            // whatever the AppConfig held before the call.
            Log.error(error)
        }
    }

    /**
     * The three bars are parsed independently. The top bar only reads the navigation mode already
     * stored on the AppConfig.
     */
    private fun parseUiSettings(appConfig: AppConfig, appConfigDict: JSONObject) {
        parseTopBarConfiguration(appConfig, appConfigDict)
        parseBottomTabBarConfiguration(appConfig, appConfigDict)
        parseMiniplayerConfiguration(appConfig, appConfigDict)
    }

    /**
     * booksConfig is set only when a books object exists and nonEmptyString returns an
     * app_identifier; otherwise the existing value is kept. A books value that is not an object
     * makes getJSONObject throw, which ends parse before the Provider update.
     */
    private fun parseBooksConfig(appConfig: AppConfig, appConfigDict: JSONObject) {
        if (!appConfigDict.has("books")) return
        val booksDict = appConfigDict.getJSONObject("books")
        val appIdentifier = booksDict.nonEmptyString("app_identifier") ?: return
        appConfig.booksConfig = BooksConfig(appIdentifier = appIdentifier)
    }

    private fun parseMiniplayerConfiguration(appConfig: AppConfig, appConfigDict: JSONObject) {
        // optJSONObject yields null both for a missing key and for a non-object value, so either
        // case leaves miniplayerConfig unchanged. Each color uses the nullable parser, so a key
        // that is absent, or an object lacking dark or light, becomes null in MiniplayerConfig.
        val miniplayerDict = appConfigDict.optJSONObject("miniplayer") ?: return
        appConfig.miniplayerConfig = MiniplayerConfig(
            backgroundColor = colorGroupParser("background_color", miniplayerDict),
            tintColor = colorGroupParser("tint_color", miniplayerDict),
            progressColor = colorGroupParser("progress_color", miniplayerDict),
            progressBarColor = colorGroupParser("progress_bar_color", miniplayerDict),
        )
    }

    private fun parseBottomTabBarConfiguration(appConfig: AppConfig, appConfigDict: JSONObject) {
        // A missing section installs the default configuration here, while a missing top bar or
        // miniplayer section keeps the previous value.
        if (!appConfigDict.has("bottom_tab_bar_configuration")) {
            appConfig.bottomTabBarConfiguration = BottomTabBarConfiguration.defaultConfig()
            return
        }
        val bottomTabBarConfigurationDict =
            appConfigDict.getJSONObject("bottom_tab_bar_configuration")
        val backgroundColor = colorGroupParser("background_color", bottomTabBarConfigurationDict)
        val activeIcon = colorGroupParser("active_icon_color", bottomTabBarConfigurationDict)
        val inactiveIcon = colorGroupParser("inactive_icon_color", bottomTabBarConfigurationDict)
        // optString returns an empty string for a missing key, and that string is then passed
        // through ifNotNullOrBlank.
        val fontName = bottomTabBarConfigurationDict.optString("font_name")?.ifNotNullOrBlank()
        // An absent font_size gives null. A present one is read as a double and narrowed to Float
        // below, so 14 becomes 14.0f. A non-numeric value makes getDouble throw into parse.
        val fontSize = if (bottomTabBarConfigurationDict.has("font_size")) {
            bottomTabBarConfigurationDict.getDouble("font_size")
        } else null
        val separatorColor = colorGroupParser("separator_color", bottomTabBarConfigurationDict)
        val hideTitles = bottomTabBarConfigurationDict.optBoolean("hide_titles", false)

        appConfig.bottomTabBarConfiguration = BottomTabBarConfiguration(
            backgroundColor = backgroundColor,
            activeIcon,
            inactiveIcon,
            fontName = fontName,
            fontSize = fontSize?.toFloat(),
            separatorColor,
            hideTitles = hideTitles,
        )
    }

    private fun parseTopBarConfiguration(appConfig: AppConfig, appConfigDict: JSONObject) {
        // Without a top_bar object the previous topBarConfig is kept. A warning is logged only
        // when the navigation mode expects buttons.
        if (!appConfigDict.has("top_bar")) {
            if (appConfig.getNavigationMode() == NavigationMode.WITH_BUTTONS) {
                Log.warn("Navigation mode specified as with_buttons, but no top_bar config found")
            }
            return
        }
        val topBarDict = appConfigDict.getJSONObject("top_bar")
        val backgroundColor =
            topBarDict.colorGroupParser("background_color", ColorGroup.defaultBackground)
        val iconColor =
            topBarDict.colorGroupParser("back_button_colors", ColorGroup.defaultForeground)
        // The logo falls back to the fixed name AppLogo-48h when the key is absent.
        val logoUrl = topBarDict.optString("logo", "AppLogo-48h")
        // Search, settings, notifications, share and bookmark are all required. If any of them
        // fails to parse, the method returns and topBarConfig keeps its previous value.
        // actions_menu and podcast may be null.
        val searchConfig = topBarDict.parseToBarSearchConfig() ?: return
        val settings = topBarDict.parseTopBarButtonConfig("settings") ?: return
        val notifications = topBarDict.parseTopBarButtonConfig("notifications") ?: return
        val share = topBarDict.parseTopBarButtonConfig("share") ?: return
        val bookmark = topBarDict.parseTopBarToggleButtonConfig("bookmark") ?: return
        val actionsMenu = topBarDict.parseTopBarButtonConfig("actions_menu")
        val podcast = topBarDict.parseTopBarButtonConfig("podcast")
        appConfig.topBarConfig = TopBarConfig(
            iconColor,
            backgroundColor = backgroundColor,
            logoUrl,
            searchConfig = searchConfig,
            settings,
            notifications,
            share,
            bookmark,
            actionsMenu,
            podcast,
        )
    }

    /**
     * Returns null unless the search object has a non-empty icon, a non-empty search_base_url and
     * an icon_colors entry that parses. optString turns missing keys into empty strings, which
     * isNullOrEmpty rejects.
     */
    private fun JSONObject.parseToBarSearchConfig(): SearchConfig? {
        val searchDict = this.optJSONObject("search") ?: return null
        val icon = searchDict.optString("icon")
        val url = searchDict.optString("search_base_url")
        val colorGroup = colorGroupParser("icon_colors", searchDict)
        if (colorGroup == null || icon.isNullOrEmpty() || url.isNullOrEmpty()) {
            return null
        }
        return SearchConfig(
            icon,
            url,
            colorGroup,
        )
    }

    /**
     * Both the selected and unselected entries must parse. If either fails, the whole toggle is
     * null, and that in turn stops parseTopBarConfiguration.
     */
    private fun JSONObject.parseTopBarToggleButtonConfig(
        key: String,
    ): ToggleButtonConfig? {
        val toggleButtonDict = this.optJSONObject(key) ?: return null
        val selected = toggleButtonDict.parseTopBarButtonConfig("selected") ?: return null
        val unselected = toggleButtonDict.parseTopBarButtonConfig("unselected") ?: return null
        return ToggleButtonConfig(
            selected = selected,
            unselected = unselected,
        )
    }

    /**
     * A button needs an object under key with parsable icon_colors and a non-empty icon; otherwise
     * null is returned.
     */
    private fun JSONObject.parseTopBarButtonConfig(
        key: String,
    ): ButtonConfig? {
        val buttonDict = this.optJSONObject(key) ?: return null
        val icon = buttonDict.optString("icon")
        val tintColor = colorGroupParser("icon_colors", buttonDict) ?: return null
        if (icon.isNullOrEmpty()) return null
        return ButtonConfig(
            icon,
            tintColor,
        )
    }

    /**
     * Builds the tab bar layout and title styles. Defaults are 2 for the selection view height, 20
     * for the top and bottom padding, and 18 for both font sizes. Title colors come from
     * colorsConfiguration, which parse has already set, and ColorGroup(0) is used only when it is
     * null.
     */
    private fun parseUIConfiguration(appConfig: AppConfig, appConfigDict: JSONObject) {
        val selectedFontName =
            appConfigDict.optString("tab_bar_selected_item_title_font_name").ifNotNullOrBlank()
        val selectedFontWeight =
            appConfigDict.optString("tab_bar_selected_item_title_font_weight").ifNotNullOrBlank()
        val unselectedFontName =
            appConfigDict.optString("tab_bar_unselected_item_title_font_name").ifNotNullOrBlank()
        val unselectedFontWeight =
            appConfigDict.optString("tab_bar_unselected_item_title_font_weight").ifNotNullOrBlank()
        // Each typeface is passed as a lambda, so typefaceWith runs whenever the style invokes it,
        // not during parsing.
        val appUiConfig = AppUiConfiguration(
            appConfigDict.optInt("tab_bar_selection_view_height", 2),
            appConfigDict.optInt("tab_bar_view_top_padding", 20),
            appConfigDict.optInt("tab_bar_view_bottom_padding", 20),
            TextViewStyle(
                { typefaceWith(selectedFontName, selectedFontWeight) },
                appConfigDict.optDouble("tab_bar_selected_item_title_font_size", 18.0)
                    .toFloat(),
                lineHeightMode = LineHeightMode.DEFAULT,
                color = appConfig.colorsConfiguration?.tabBarColorConfiguration?.tabBarSelectedItemTitleColor
                    ?: ColorGroup(0),
                false,
            ),
            TextViewStyle(
                { typefaceWith(unselectedFontName, unselectedFontWeight) },
                appConfigDict.optDouble(
                    "tab_bar_unselected_item_title_font_size",
                    18.0
                ).toFloat(),
                lineHeightMode = LineHeightMode.DEFAULT,
                color = appConfig.colorsConfiguration?.tabBarColorConfiguration?.tabBarUnselectedItemTitleColor
                    ?: ColorGroup(0),
                false,
            ),
        )
        appConfig.appUiConfiguration = appUiConfig
    }

    /**
     * Leaves newsConfig unchanged when there is no news object. Otherwise every NewsConfig field
     * gets a value, with defaults for missing keys.
     */
    private fun parseNewsConfig(appConfig: AppConfig, newsDict: JSONObject?) {
        if (newsDict == null) return
        val articlesSource = if (newsDict.has("articles_base_url")) {
            val urlString = newsDict.getString("articles_base_url")
            // URL throws for a malformed string, and that exception ends parse through its catch.
            val url = URL(urlString)
            // With a null view dictionary, mergeJSONDict returns newsDict itself, so these display
            // settings come straight from the news object.
            var browserColors = parseArticlesDisplayConfig(null, newsDict)
            // Each default pair lists the dark color first and the light color second. This is the
            // same order colorGroupParser uses for ColorGroup(dark, light).
            val defaultBackgroundColor = ColorGroup(Color.parseColor("#000000"), Color.parseColor("#FFFFFF"))
            val defaultTintColor = ColorGroup(Color.parseColor("#FFFFFF"), Color.parseColor("#000000"))
            val defaultForegroundColor = ColorGroup(Color.parseColor("#B5B5B5"), Color.parseColor("#4A4A4A"))
            val defaultDividerColor = ColorGroup(Color.parseColor("#141414"), Color.parseColor("#EBEBEB"))
            // When default_browser_colors exists, its four colors replace those read from the news
            // object. A key missing from it falls back to the hard-coded pairs above, not to the
            // news object's value. The counter, paymeter, close mode and zoom fields are carried
            // over unchanged.
            if (newsDict.has("default_browser_colors")) {
                val articleColorsDefaultsDict = newsDict.getJSONObject("default_browser_colors")
                val backgroundColor = articleColorsDefaultsDict.colorGroupParser("article_browser_background_color", defaultBackgroundColor)
                val tintColor = articleColorsDefaultsDict.colorGroupParser("article_browser_tint_color", defaultTintColor)
                val foregroundColor = articleColorsDefaultsDict.colorGroupParser("article_browser_foreground_color", defaultForegroundColor)
                val dividerColor = articleColorsDefaultsDict.colorGroupParser("article_browser_divider_color", defaultDividerColor)
                browserColors = NewsArticlesDisplayConfiguration(
                    backgroundColor,
                    tintColor,
                    foregroundColor,
                    dividerColor,
                    showArticleCounter = browserColors.showArticleCounter,
                    paymeterBackgroundColor = browserColors.paymeterBackgroundColor,
                    paymeterTextColor = browserColors.paymeterTextColor,
                    articleCloseModeRawValue = browserColors.articleCloseModeRawValue,
                    allowWebViewUserZoom = browserColors.allowWebViewUserZoom,
                )
            }
            RemoteArticlesConfig(
                url,
                browserColors,
            )
        } else {
            null
        }

        val extractorJS = newsDict.optString("universal_link_parser_js").ifNotNullOrBlank()
        // The value is upper-cased with Locale.ROOT before valueOf, so "Wifi" becomes WIFI. A name
        // with no matching constant logs a warning and falls back to WIFI.
        val defaultOfflineDownloadMode = newsDict.optString("default_offline_download_mode", "wifi")
            .uppercase(Locale.ROOT).let {
                try {
                    NewsOfflineDownloadMode.valueOf(it)
                } catch (e: Exception) {
                    Log.warn("offline download mode not supported, default set to WIFI")
                    NewsOfflineDownloadMode.WIFI
                }
            }
        // Null when access_entitlements is absent or not an array. These entitlements are only
        // used when Version1 access is chosen below.
        val entitlements =
            newsDict.optJSONArray("access_entitlements")?.let { arrayOfEntitlements ->
                ArrayList<String>().apply {
                    for (index in 0 until arrayOfEntitlements.length()) {
                        arrayOfEntitlements.getString(index)?.let { add(it) }
                    }
                }
            }

        val newsFeedFilterFunction = newsDict.optString("feed_filter_function").ifNotNullOrBlank()

        // A missing news_feed_config passes null, and parseFeedConfig then uses its defaults.
        val feedConfig = parseFeedConfig(newsDict.optJSONObject("news_feed_config"))
        // optString gives an empty string rather than null when section_base_url is missing. The
        // same holds for asjs below.
        val sectionsBaseUrl = newsDict.optString("section_base_url")
        // news_access_version equal to 2 selects Version2. Any other value, including the -1 used
        // for a missing key, selects Version1 with the entitlements read above, or an empty list.
        val config = NewsConfig(
            ArticleViewTopBarScrollBehavior.parse(newsDict.optString("article_view_top_bar_scroll_behavior")),
            asjs = newsDict.optString("asjs"),
            articlesSource,
            defaultOfflineDownloadMode,
            extractorJS,
            newsFeedFilterFunction,
            accessConfig = if (newsDict.optInt("news_access_version", -1) == 2) {
                NewsAccessConfig.Version2
            } else {
                NewsAccessConfig.Version1(entitlements ?: emptyList())
            },
            feedConfig = feedConfig,
            sectionsBaseUrl,
        )
        appConfig.newsConfig = config
    }

    /**
     * Replaces tabConfigurations with the non-special tabs and moves the reserved tabs into
     * specialTabsConfiguration. tabConfigsArray must list its entries in the same order as the
     * original tabConfigurations, because entries are looked up by position. An index past its end
     * makes getJSONObject throw into parse.
     */
    private fun parseTabConfigs(
        appConfig: AppConfig,
        newsConfig: JSONObject?,
        tabConfigsArray: JSONArray
    ) {
        val currentTabConfigs = appConfig.tabConfigurations
        // Special tabs are split off; each remaining tab is matched to its own tabs_configuration entry.
        val newTabConfigs = currentTabConfigs.filter { !isSpecialTab(it.name) }
        newTabConfigs.forEach { newConfig ->
            newConfig.newsFeedConfig?.let {
                val newsFeedConfig = it
                // The tab's own entry in tabs_configuration, counting the special tabs around it.
                val tabConfig = tabConfigsArray.getJSONObject(currentTabConfigs.indexOfFirst { tab -> tab === newConfig })
                val newsFeedConfigDict = getJSONObject("news_feed_config", tabConfig)
                // The tab's news_feed_config is merged over the global news object, so keys set on
                // the tab win and missing ones come from news.
                newsFeedConfig.articlesDisplayConfiguration =
                    parseArticlesDisplayConfig(newsFeedConfigDict, newsConfig)
                // The entitlements depend on appConfig.newsConfig, which parseNewsConfig has set
                // before this runs.
                newsFeedConfig.accessConfig = NewsFeedAccessConfig(
                    freeFullArticleAccess = newsFeedConfig.freeFullArticleAccess ?: false,
                    accessEntitlements = parseTabEntitlements(
                        newsConfig = appConfig.newsConfig,
                        newsFeedConfigDict = newsFeedConfigDict
                    )
                )
            }
        }
        appConfig.tabConfigurations = newTabConfigs.toTypedArray()

        val oldSpecialTabConfigs = currentTabConfigs.filter { isSpecialTab(it.name) }

        // Each reserved tab defaults to no title and right pinning. A matching entry in the old
        // list overrides it, and with duplicate names the later entry wins.
        var bookmarksConfig = SpecialTabConfig(title = null, pinning = TabConfiguration.PINNING_RIGHT)
        var downloadsConfig = SpecialTabConfig(title = null, pinning = TabConfiguration.PINNING_RIGHT)
        var settingsConfig = SpecialTabConfig(title = null, pinning = TabConfiguration.PINNING_RIGHT)
        oldSpecialTabConfigs.forEach { oldConfig ->
            when (oldConfig.name) {
                "_bookmarks_" -> {
                    bookmarksConfig = SpecialTabConfig(
                        title = oldConfig.title,
                        pinning = oldConfig.getPinning(),
                    )
                }
                "_downloads_" -> {
                    downloadsConfig = SpecialTabConfig(
                        title = oldConfig.title,
                        pinning = oldConfig.getPinning(),
                    )
                }
                "_settings_" -> {
                    settingsConfig = SpecialTabConfig(
                        title = oldConfig.title,
                        pinning = oldConfig.getPinning(),
                    )
                }
            }
        }

        appConfig.specialTabsConfiguration = SpecialTabsConfiguration(
            bookmarksConfig,
            downloadsConfig,
            settingsConfig,
        )
    }

    /**
     * Starts from the global Version1 entitlements, or an empty list for Version2. A tab's own
     * access_entitlements array replaces them completely rather than adding to them. Global [a]
     * with tab [b] gives [b], and a tab's empty array gives an empty list.
     */
    private fun parseTabEntitlements(newsConfig: NewsConfig?, newsFeedConfigDict: JSONObject?): List<String> {
        var entitlements: List<String> = emptyList()
        // Without a news config the result is empty, even if the tab lists its own entitlements.
        if (newsConfig == null) return entitlements
        if (newsConfig.accessConfig is NewsAccessConfig.Version1) {
            entitlements = (newsConfig.accessConfig as NewsAccessConfig.Version1).accessEntitlements
        }
        if (newsFeedConfigDict == null) return entitlements
        newsFeedConfigDict.optJSONArray("access_entitlements")?.let {
            val tabEntitlements = ArrayList<String>()
            for (index in 0 until it.length()) {
                it.getString(index)?.let { tabEntitlements.add(it) }
            }
            entitlements = tabEntitlements
        }
        return entitlements
    }

    /**
     * Every field has a default, so a null dictionary still yields a complete FeedConfig.
     */
    private fun parseFeedConfig(feedConfigDict: JSONObject?): FeedConfig {
        // page is used only when the dictionary itself is null. A dictionary without
        // adSlotIdentifier yields the empty string from optString.
        val adSlotIdentifier = feedConfigDict?.optString("adSlotIdentifier") ?: "page"

        val analyticsDataJson = feedConfigDict?.optJSONObject("analyticsData") ?: JSONObject()
        val mapper = ObjectMapper()
        // Generic types are erased, so the cast only checks for a Map and does not reject
        // non-string values. Any Jackson failure yields an empty map.
        val analyticsData: Map<String, String> = try {
            @Suppress("UNCHECKED_CAST")
            mapper.readValue(analyticsDataJson.toString(), HashMap::class.java) as? Map<String, String> ?: emptyMap()
        } catch (e: Exception) {
            emptyMap()
        }

        val defaultBackgroundColor = ColorGroup(Color.parseColor("#000000"), Color.parseColor("#FFFFFF"))
        val defaultTintColor = ColorGroup(Color.parseColor("#FFFFFF"), Color.parseColor("#000000"))
        val defaultForegroundColor = ColorGroup(Color.parseColor("#B5B5B5"), Color.parseColor("#4A4A4A"))
        val defaultDividerColor = ColorGroup(Color.parseColor("#141414"), Color.parseColor("#EBEBEB"))

        // The nullable-receiver variant returns the fallback when feedConfigDict is null or the
        // key is absent.
        val backgroundColor = feedConfigDict.colorGroupParser("article_browser_background_color", defaultBackgroundColor)
        val tintColor = feedConfigDict.colorGroupParser("article_browser_tint_color", defaultTintColor)
        val foregroundColor = feedConfigDict.colorGroupParser("article_browser_foreground_color", defaultForegroundColor)
        val dividerColor = feedConfigDict.colorGroupParser("article_browser_divider_color", defaultDividerColor)

        // Only the four browser colors come from the dictionary. The counter, paymeter colors,
        // close mode and zoom are fixed values here.
        val configuration = NewsArticlesDisplayConfiguration(
            backgroundColor,
            tintColor,
            foregroundColor,
            dividerColor,
            showArticleCounter = false,
            paymeterBackgroundColor = ColorGroup(ActivityCompat.getColor(context, R.color.m_paywall_meter_strip_background)),
            paymeterTextColor = ColorGroup(ActivityCompat.getColor(context, R.color.m_paywall_meter_strip_text)),
            articleCloseModeRawValue = "close_button",
            allowWebViewUserZoom = false,
        )

        val freeFullArticleAccess = feedConfigDict?.optBoolean("free_full_article_access", false) ?: false

        // A missing merge object is read as an empty JSON object, so mergeConfig becomes null only
        // when Jackson throws.
        val mergeConfig = try {
            val mergeConfigDict = feedConfigDict?.optJSONObject("merge")?.toString() ?: "{}"
            mapper.readValue(mergeConfigDict, NewsFeedMergeConfiguration::class.java)
        } catch (e: Exception) {
            null
        }

        return FeedConfig(
            adSlotIdentifier = adSlotIdentifier,
            analyticsData = analyticsData,
            configuration,
            freeFullArticleAccess = freeFullArticleAccess,
            mergeConfig = mergeConfig,
        )
    }

    /**
     * Reserved names for the bookmarks, downloads and settings tabs. Matching is exact and
     * case-sensitive.
     */
    private fun isSpecialTab(value: String): Boolean {
        return value in arrayOf("_bookmarks_", "_downloads_", "_settings_")
    }

    /**
     * Starts from hard-coded colors, resource paymeter colors, the CLOSE_BUTTON mode, no counter
     * and no zoom, then layers the merged dictionary on top. viewDict keys win over newsDict keys.
     * Browser colors are read twice, first from the top level and then from article_display, so
     * article_display has the last word.
     */
    private fun parseArticlesDisplayConfig(
        viewDict: JSONObject?,
        newsDict: JSONObject?
    ): NewsArticlesDisplayConfiguration {
        val articleCloseMode = ArticleCloseMode.CLOSE_BUTTON
        var backgroundColorFallBack = ColorGroup(Color.parseColor("#000000"), Color.parseColor("#FFFFFF"))
        var tintColorFallBack = ColorGroup(Color.parseColor("#FFFFFF"), Color.parseColor("#000000"))
        var foregroundColorFallBack = ColorGroup(Color.parseColor("#B5B5B5"), Color.parseColor("#4A4A4A"))
        var dividerColorFallBack = ColorGroup(Color.parseColor("#141414"), Color.parseColor("#EBEBEB"))
        var articleCloseModeRawValue = articleCloseMode.value
        var showArticleCounter = false
        var paymeterBackgroundColor = ColorGroup(ActivityCompat.getColor(context, R.color.m_paywall_meter_strip_background))
        var paymeterTextColor = ColorGroup(ActivityCompat.getColor(context, R.color.m_paywall_meter_strip_text))
        var allowWebViewUserZoom = false

        // Null only when both inputs are null, which leaves every default set above.
        val dict = mergeJSONDict(viewDict, newsDict)
        dict?.let {
            backgroundColorFallBack = it.colorGroupParser("article_browser_background_color", backgroundColorFallBack)
            tintColorFallBack = it.colorGroupParser("article_browser_tint_color", tintColorFallBack)
            foregroundColorFallBack = it.colorGroupParser("article_browser_foreground_color", foregroundColorFallBack)
            dividerColorFallBack = it.colorGroupParser("article_browser_divider_color", dividerColorFallBack)
        }

        // getJSONObject throws if article_display is present but is not an object, and that
        // exception reaches parse.
        dict?.takeIf { it.has("article_display") }?.getJSONObject("article_display")?.let {
            if (it.has("article_close_mode")) {
                val articleCloseModeValue = it.getString("article_close_mode")
                try {
                    // For example, "Close_Button" becomes CLOSE_BUTTON and its value is stored. An
                    // unknown name only logs a warning and keeps the previous raw value.
                    ArticleCloseMode.valueOf(articleCloseModeValue.uppercase(Locale.ROOT)).let { value ->
                        articleCloseModeRawValue = value.value
                    }
                } catch (e: Exception) {
                    Log.warn("article_close_mode = $articleCloseModeValue not supported")
                }
            }

            // An absent key gives false. A present value that getBoolean cannot read as a boolean
            // throws.
            showArticleCounter = if (it.has("show_article_counter")) {
                it.getBoolean("show_article_counter")
            } else false

            allowWebViewUserZoom = it.optBoolean("webview_allow_user_zoom", false)

            // These use the ColorGroup overload, so the resource colors stay when the key is
            // missing.
            paymeterBackgroundColor = it.getColorWithFallBack("paymeter_background_color", paymeterBackgroundColor)
            paymeterTextColor = it.getColorWithFallBack("paymeter_text_color", paymeterTextColor)

            backgroundColorFallBack = it.colorGroupParser("article_browser_background_color", backgroundColorFallBack)
            tintColorFallBack = it.colorGroupParser("article_browser_tint_color", tintColorFallBack)
            foregroundColorFallBack = it.colorGroupParser("article_browser_foreground_color", foregroundColorFallBack)
            dividerColorFallBack = it.colorGroupParser("article_browser_divider_color", dividerColorFallBack)
        }

        val articleDisplayConfiguration = NewsArticlesDisplayConfiguration(
            backgroundColorFallBack,
            tintColorFallBack,
            foregroundColorFallBack,
            dividerColorFallBack,
            showArticleCounter = showArticleCounter,
            paymeterBackgroundColor = paymeterBackgroundColor,
            paymeterTextColor = paymeterTextColor,
            articleCloseModeRawValue = articleCloseModeRawValue,
            allowWebViewUserZoom = allowWebViewUserZoom,
        )
        return articleDisplayConfiguration
    }

    // Values from json win; nested objects present in both are merged recursively.
    private fun mergeJSONDict(json: JSONObject?, fallBack: JSONObject?): JSONObject? {
        // Returns one input unchanged when the other is null; otherwise it builds a new object
        // from the union of keys. For example, json {a:{x:1}} with fallBack {a:{y:2}, b:3} gives
        // {a:{x:1, y:2}, b:3}. Arrays and other non-object values from json replace the fallback
        // value whole.
        if (json == null && fallBack == null) return null
        if (json == null) return fallBack
        if (fallBack == null) return json
        val set = mutableSetOf<String>()
        json.keys().asSequence().forEach { set.add(it) }
        fallBack.keys().asSequence().forEach { set.add(it) }

        val newDict = JSONObject()
        set.forEach { item ->
            val jsonValue = if (json.has(item)) json.get(item) else null
            val fallBackValue = if (fallBack.has(item)) fallBack.get(item) else null
            jsonValue?.let {
                val jsonDict = it
                // Recursion happens only when the json value is exactly a JSONObject and the key
                // also exists in fallBack.
                if (jsonDict.javaClass == JSONObject::class.java && fallBackValue != null) {
                    newDict.put(item, mergeJSONDict(jsonDict as JSONObject, fallBackValue as JSONObject))
                } else {
                    newDict.put(item, it)
                }
            } ?: run {
                // Reached only when json lacks the key, so fallBack supplies the value.
                newDict.put(item, fallBackValue)
            }
        }
        return newDict
    }

    /**
     * Each missing color key falls back to an app resource color or to 0. A present key whose
     * value is an object without dark or light also uses the fallback. A color string that
     * Color.parseColor rejects throws into parse, and since this runs first, no other section is
     * then parsed.
     */
    private fun parseColorsConfiguration(appConfig: AppConfig, appConfigDict: JSONObject) {
        val newsTitleColor = appConfigDict.getColorWithFallBack("news_title_color", ActivityCompat.getColor(context, R.color.m_latest_issues_news_title_color))
        val libraryTintColor = appConfigDict.getColorWithFallBack("library_tint_color", ActivityCompat.getColor(context, R.color.m_default_color_accent))
        val newsBackgroundColor = appConfigDict.getColorWithFallBack("news_background_color", 0)
        val thumbnailTitleColor = appConfigDict.getColorWithFallBack("thumbnail_title_color", ActivityCompat.getColor(context, R.color.m_main_latest_issues_issue_title_color))
        val libraryBackgroundColor = appConfigDict.getColorWithFallBack("library_background_color", ActivityCompat.getColor(context, R.color.m_window_bg_color))
        val productBackgroundColor = appConfigDict.getColorWithFallBack("product_background_color", 0)
        val primaryButtonTextColor = appConfigDict.getColorWithFallBack("primary_button_text_color", ActivityCompat.getColor(context, R.color.m_button_text))
        val primaryButtonTintColor = appConfigDict.getColorWithFallBack("primary_button_tint_color", ActivityCompat.getColor(context, R.color.m_button_background))
        val purchaseButtonTextColor = appConfigDict.getColorWithFallBack("purchase_button_text_color", ActivityCompat.getColor(context, R.color.m_special_button_text))
        val purchaseButtonTintColor = appConfigDict.getColorWithFallBack("purchase_button_tint_color", ActivityCompat.getColor(context, R.color.m_special_button_background))
        val mainIssuesBackgroundColor = appConfigDict.getColorWithFallBack("main_issues_background_color", ActivityCompat.getColor(context, R.color.m_main_latest_issues_gradient_background_2))
        val secondaryIssuesTitleColor = appConfigDict.getColorWithFallBack("secondary_issues_title_color", ActivityCompat.getColor(context, R.color.m_secondary_latest_issues_title_color))
        val issueDetailBackgroundColor = appConfigDict.getColorWithFallBack("issue_detail_background_color", 0)
        val primaryButtonBackgroundColor = appConfigDict.getColorWithFallBack("primary_button_background_color", 0)
        val purchaseButtonBackgroundColor = appConfigDict.getColorWithFallBack("purchase_button_background_color", 0)
        val secondaryIssuesBackgroundColor = appConfigDict.getColorWithFallBack("secondary_issues_background_color", 0)
        val primaryButtonDisabledTextColor = appConfigDict.getColorWithFallBack("primary_button_disabled_text_color", ActivityCompat.getColor(context, R.color.m_button_text))
        val purchaseButtonDisabledTextColor = appConfigDict.getColorWithFallBack("purchase_button_disabled_text_color", ActivityCompat.getColor(context, R.color.m_special_button_text))
        val librarySegmentedControlTintColor = appConfigDict.getColorWithFallBack("library_segmented_control_tint_color", ActivityCompat.getColor(context, R.color.m_default_color_accent))
        val primaryButtonHighlightedTextColor = appConfigDict.getColorWithFallBack("primary_button_highlighted_text_color", ActivityCompat.getColor(context, R.color.m_button_text))
        val purchaseButtonHighlightedTextColor = appConfigDict.getColorWithFallBack("purchase_button_highlighted_text_color", ActivityCompat.getColor(context, R.color.m_special_button_text))
        val tabBarBackgroundColor = appConfigDict.colorGroupParser(
            "tab_bar_background_color",
            ColorGroup(
                ActivityCompat.getColor(context, R.color.m_tab_bar_background),
            ),
        )
        val tabBarTintColor = appConfigDict.getColorWithFallBack("tab_bar_tint_color", ActivityCompat.getColor(context, R.color.m_tab_bar_title))
        val tabBarSelectionViewColor = appConfigDict.getColorWithFallBack("tab_bar_selection_view_color", ActivityCompat.getColor(context, R.color.m_tab_bar_indicator))
        val tabBarSelectedItemTitleColor = appConfigDict.getColorWithFallBack("tab_bar_selected_item_title_color", ActivityCompat.getColor(context, R.color.m_tab_bar_title))
        val tabBarSelectedItemTintColor = appConfigDict.getColorWithFallBack("tab_bar_selected_item_tint_color", ActivityCompat.getColor(context, R.color.m_tab_bar_indicator))
        val tabBarUnselectedItemTintColor = appConfigDict.getColorWithFallBack("tab_bar_unselected_item_tint_color", ActivityCompat.getColor(context, R.color.m_tab_bar_title_unselected))
        val tabBarUnselectedItemTitleColor = appConfigDict.getColorWithFallBack("tab_bar_unselected_item_title_color", ActivityCompat.getColor(context, R.color.m_tab_bar_title_unselected))
        val tabBarSelectionViewBackgroundColor = appConfigDict.getColorWithFallBack("tab_bar_selection_view_background_color", 0)
        val gradientColors = mutableListOf<Int>()
        // Each entry is prefixed with # before parsing, so "112233" becomes "#112233". A missing
        // key yields a one-element array holding 0, and an empty array in the JSON yields an empty
        // array.
        if (appConfigDict.has("main_issues_background_gradient_colors")) {
            val colors = appConfigDict.getJSONArray("main_issues_background_gradient_colors")
            for (index in 0 until colors.length()) {
                gradientColors.add(Color.parseColor("#${colors.getString(index)}"))
            }
        } else {
            gradientColors.add(0)
        }

        val tabBarColors =
            TabBarColorConfiguration(
                tabBarBackgroundColor,
                tabBarTintColor,
                tabBarSelectionViewColor,
                tabBarSelectedItemTitleColor,
                tabBarSelectedItemTintColor,
                tabBarUnselectedItemTintColor,
                tabBarUnselectedItemTitleColor,
                tabBarSelectionViewBackgroundColor
            )
        // Reader colors come from the maggio_reader object rather than the top level.
        val readerColorConfiguration = parseReaderColorsConfiguration(appConfigDict)

        val appColorConfiguration =
            AppColorConfiguration(
                newsTitleColor,
                libraryTintColor,
                newsBackgroundColor,
                thumbnailTitleColor,
                libraryBackgroundColor,
                productBackgroundColor,
                primaryButtonTextColor,
                primaryButtonTintColor,
                purchaseButtonTextColor,
                purchaseButtonTintColor,
                mainIssuesBackgroundColor,
                secondaryIssuesTitleColor,
                issueDetailBackgroundColor,
                primaryButtonBackgroundColor,
                purchaseButtonBackgroundColor,
                secondaryIssuesBackgroundColor,
                primaryButtonDisabledTextColor,
                purchaseButtonDisabledTextColor,
                librarySegmentedControlTintColor,
                primaryButtonHighlightedTextColor,
                purchaseButtonHighlightedTextColor,
                gradientColors.toIntArray(),
                tabBarColors,
                readerColorConfiguration,
            )
        appConfig.colorsConfiguration = appColorConfiguration
    }

    /**
     * Only active_spread_tint_color inside maggio_reader is read. A missing object or key falls
     * back to the spread selection frame resource color.
     */
    private fun parseReaderColorsConfiguration(appConfigDict: JSONObject): ReaderColorConfiguration {
        val default = ColorGroup(ActivityCompat.getColor(context, R.color.m_spread_selection_frame_color))
        return ReaderColorConfiguration(
            if (appConfigDict.has("maggio_reader") && appConfigDict.getJSONObject("maggio_reader").has("active_spread_tint_color")) {
                appConfigDict.getJSONObject("maggio_reader").getColorWithFallBack("active_spread_tint_color", ActivityCompat.getColor(context, R.color.m_spread_selection_frame_color))
            } else {
                default
            }
        )
    }

    /**
     * show_news_download_settings, when present, overrides the default, which is whether the app
     * has dedicated news tabs. That default reads the tabConfigurations written by
     * parseTabConfigs.
     */
    private fun parseSettings(appConfig: AppConfig, appConfigDict: JSONObject) {
        if (appConfigDict.has("show_news_download_settings")) {
            appConfig.shouldShowNewsDownloadSettings =
                appConfigDict.getBoolean("show_news_download_settings")
        } else {
            appConfig.shouldShowNewsDownloadSettings = appConfig.hasDedicatedNewsTabs()
        }
        // The CMP config is rebuilt from the JSON already stored on appConfig, not from
        // appConfigDict.
        appConfig.externalCmpConfig = CmpConfig.fromConfig(appConfig.externalCmpConfigJson)
    }

    /**
     * Returns the fallback when the receiver is null, the key is absent, or the value is an object
     * missing dark or light.
     */
    private fun JSONObject?.colorGroupParser(key: String, fallbackColor: ColorGroup): ColorGroup {
        return this?.let {
            colorGroupParser(key, it) ?: fallbackColor
        } ?: fallbackColor
    }

    /**
     * Accepts either an object with dark and light entries or a single string used for both modes.
     * Each string goes through ColorGroupKt.getColorString before Color.parseColor. Returns null
     * when the key is missing, when nonEmptyString returns null, or when either mode is missing. A
     * string that parseColor rejects throws instead.
     */
    private fun colorGroupParser(key: String, jsonObject: JSONObject): ColorGroup? {
        val colorGroupDict =
            jsonObject.optJSONObject(key)
        if (colorGroupDict == null) {
            val colorString = jsonObject.nonEmptyString(key) ?: return null
            val color = ColorGroupKt.getColorString(colorString).let {
                Color.parseColor(it)
            }
            return ColorGroup(color, color)
        }

        val dark = colorGroupDict.getOptColor("dark") ?: return null
        val light = colorGroupDict.getOptColor("light") ?: return null
        return ColorGroup(dark, light)
    }

    /**
     * Null for a null object or a missing key. A value of another type makes getJSONArray throw.
     */
    private fun getJSONArray(key: String, jsonObject: JSONObject?): JSONArray? {
        if (jsonObject == null) return null
        if (!jsonObject.has(key)) return null
        return jsonObject.getJSONArray(key)
    }

    /**
     * The parser is consulted only when the key exists; otherwise fallbackColor is returned.
     */
    private fun JSONObject.getColorWithFallBack(key: String, fallbackColor: ColorGroup): ColorGroup {
        if (this.has(key)) {
            return this.colorGroupParser(key, fallbackColor)
        } else {
            return fallbackColor
        }
    }

    /**
     * Wraps an int fallback in a single-value ColorGroup. It is used both when the key is missing
     * and when the value cannot be parsed into a group.
     */
    private fun JSONObject.getColorWithFallBack(key: String, fallbackColor: Int): ColorGroup {
        if (this.has(key)) {
            return this.colorGroupParser(
                key,
                ColorGroup(fallbackColor)
            )
        }
        return ColorGroup(fallbackColor)
    }

    /**
     * Null for a null object or a missing key. A value that is not an object makes getJSONObject
     * throw.
     */
    private fun getJSONObject(key: String, jsonObject: JSONObject?): JSONObject? {
        if (jsonObject == null) return null
        if (!jsonObject.has(key)) return null
        return jsonObject.getJSONObject(key)
    }

    // A font name takes precedence over a font weight.
    private fun typefaceWith(fontName: String?, fontWeight: String?): Typeface {
        if (fontName != null) {
            return typefaceFromName(fontName)
        }
        // With no font name, the weight picks a system family. regular, thin and light map to
        // their sans-serif families in normal style, and bold uses sans-serif in bold style. Null
        // or any other weight falls back to sans-serif-regular.
        return when (fontWeight) {
            "regular" -> Typeface.create("sans-serif-regular", Typeface.NORMAL)
            "thin" -> Typeface.create("sans-serif-thin", Typeface.NORMAL)
            "light" -> Typeface.create("sans-serif-light", Typeface.NORMAL)
            "bold" -> Typeface.create("sans-serif", Typeface.BOLD)
            else -> Typeface.create("sans-serif-regular", Typeface.NORMAL)
        }
    }

    /**
     * Null when the key is absent. A present value that parseColor rejects throws.
     */
    private fun JSONObject.getOptColor(key: String): Int? {
        if (!this.has(key)) return null
        return Color.parseColor(this.getColorString(key))
    }

    /**
     * getString throws for a missing key, so callers check has first.
     */
    private fun JSONObject.getColorString(key: String): String {
        return ColorGroupKt.getColorString(getString(key))
    }
}
