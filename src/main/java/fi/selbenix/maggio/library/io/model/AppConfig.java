/*
 * Holds the app's remote configuration as Gson fills it from JSON and derives settings from those
 * fields. containsIssues and isEditionsSdkEnabled combine in isMaggioEnabled, so the Editions SDK
 * mode and the Maggio issue mode never report true together. Raw strings for logo position and
 * navigation mode are turned into enums with fixed fallbacks, and tab groups are looked up by name
 * to filter the tab list. Two fields are routed through RawJsonAdapter into String fields, and
 * getConsentUIConfig picks between the privacy policy prompt and the external CMP config.
 */
package fi.selbenix.maggio.library.io.model;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import fi.selbenix.common.Log;
import fi.selbenix.common.analytics.http.HttpAnalyticsConfiguration;
import fi.selbenix.common.appconfig.RemoteReporting;
import fi.selbenix.common.appconfig.n3k.LayoutSpecification;
import fi.selbenix.common.notifications.PushNotificationsConfiguration;
import fi.selbenix.editions.internal.ads.EpaperAdPlacementMode;
import fi.selbenix.editions.internal.ads.EpaperAdPlacementModeKt;
import fi.selbenix.editions.internal.model.AlertConfiguration;
import fi.selbenix.maggio.library.bookmarks.BookmarksConfiguration;
import fi.selbenix.maggio.library.books.BooksConfig;
import fi.selbenix.maggio.library.bookshelflist.BookshelfListConfig;
import fi.selbenix.maggio.library.login.model.LoginViewConfiguration;
import fi.selbenix.maggio.library.model.CmpConfig;
import fi.selbenix.maggio.library.model.DebuggingConfiguration;
import fi.selbenix.maggio.library.model.PaywallConfiguration;
import fi.selbenix.maggio.library.model.PrivacyPolicyChangeConsentUIConfig;
import fi.selbenix.maggio.library.model.PrivacyPolicyConfiguration;
import fi.selbenix.maggio.library.model.ProductAccessGroupDisplay;
import fi.selbenix.maggio.library.model.SpecialTabsConfiguration;
import fi.selbenix.maggio.library.model.TabConfiguration;
import fi.selbenix.maggio.library.model.TabGroupConfig;
import fi.selbenix.maggio.library.model.TabGroupConfigProvider;
import fi.selbenix.maggio.library.news.NewsConfig;
import fi.selbenix.maggio.library.reviews.ReviewPromptConfig;
import fi.selbenix.maggio.library.ui.config.AppLogoPosition;
import fi.selbenix.maggio.library.ui.config.AppUiConfiguration;
import fi.selbenix.maggio.library.ui.config.BottomTabBarConfiguration;
import fi.selbenix.maggio.library.ui.config.LibraryEditionsDisplayConfig;
import fi.selbenix.maggio.library.ui.config.NavigationMode;
import fi.selbenix.maggio.library.ui.config.TopBarConfig;
import fi.selbenix.maggio.library.ui.config.colors.AppColorConfiguration;
import fi.selbenix.editions.internal.provider.RawJsonAdapter;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

public class AppConfig implements TabGroupConfigProvider {
    /**
     * Matches the serialized name of assetPackManifestUrl below.
     */
    public static final String ASSET_PACK_MANIFEST_URL_KEY = "asset_pack_manifest_url";
    /**
     * RawJsonAdapter fills this String field from the "ad_provider_config" value instead of
     * binding it to a model type.
     */
    @JsonAdapter(RawJsonAdapter.class)
    @SerializedName("ad_provider_config")
    public String adProviderConfig;
    @SerializedName("alert")
    public AlertConfiguration alertConfiguration;
    @SerializedName("all_access_entitlement_product_tags")
    public String[] allAccessEntitlementProductTags;
    @SerializedName("analytics_include_pageview_duration")
    public boolean analyticsPageViewIncludesDuration;
    public AppUiConfiguration appUiConfiguration;
    @SerializedName("applogo_position")
    private String applogoPosition;
    @SerializedName("asset_pack_manifest_url")
    public String assetPackManifestUrl;
    @SerializedName("maggio_bookmarks")
    public BookmarksConfiguration bookmarksConfiguration;
    public BooksConfig booksConfig;
    @SerializedName("bookshelf_list")
    public BookshelfListConfig bookshelfListConfig;
    public BottomTabBarConfiguration bottomTabBarConfiguration;
    public AppColorConfiguration colorsConfiguration;
    @SerializedName("debugging")
    public DebuggingConfiguration debuggingConfiguration;
    @SerializedName("delete_account_url_template")
    public String deleteAccountUrlTemplate;
    @SerializedName("disable_entitlements_refresh_in_background")
    public boolean disableEntitlementsRefreshInBackground;
    @SerializedName("editions_issue_list_url")
    public String editionsIssueListUrl;
    @SerializedName("editions_issue_list_url_template")
    public String editionsIssueListUrlTemplate;
    @SerializedName("editions_issue_metadata_url")
    public String editionsIssueMetadataUrl;
    @SerializedName("editions_orgs")
    public String[] editionsOrgs;
    /**
     * Boxed Boolean, so an absent key leaves null, distinct from false; the primitive booleans
     * around it default to false when absent.
     */
    @SerializedName("editions_enable_crosswords")
    public Boolean enableCrosswords;
    @SerializedName("enable_editions_sdk")
    public boolean enableEditionsSdk;
    @SerializedName("entitlements_method")
    public String entitlementsMethod;
    @SerializedName("entitlements_url")
    public String entitlementsUrl;
    @SerializedName("entitlements_worker_url")
    public String entitlementsWorkerUrl;
    @SerializedName("epaper_ad_placement_mode")
    public String epaperAdPlacementMode;
    /**
     * getConsentUIConfig reads this field, not externalCmpConfigJson below, which holds the
     * "cmp_config" value as a string.
     */
    public CmpConfig externalCmpConfig;
    @JsonAdapter(RawJsonAdapter.class)
    @SerializedName("cmp_config")
    public String externalCmpConfigJson;
    @SerializedName("hide_header_on_scroll")
    public boolean hideHeaderOnScroll;
    @SerializedName("analytics_configuration")
    public HttpAnalyticsConfiguration httpAnalyticsConfiguration;
    @SerializedName("iap_verify_url")
    public String iapVerifyUrl;
    @SerializedName("is_iap_enabled")
    public boolean isIapEnabled;
    @SerializedName("disable_network_error_reporting")
    public boolean isNetworkErrorReportingDisabled;
    @SerializedName("is_user_login_enabled")
    public boolean isUserLoginEnabled;
    @SerializedName("is_user_zoom_adjust_enabled")
    public boolean isUserZoomAdjustEnabled;
    @SerializedName("iv")
    public String iv;
    @SerializedName("key")
    public String key;
    @SerializedName("library_editions_display_config")
    public LibraryEditionsDisplayConfig libraryEditionsDisplayConfig;
    @SerializedName("library_hero_configuration")
    public LibraryHeroConfiguration libraryHeroConfiguration;
    @SerializedName("loginview_configuration")
    public LoginViewConfiguration loginViewConfiguration;
    @SerializedName("logout_url")
    public String logoutUrl;
    @SerializedName("miniplayer")
    public MiniplayerConfig miniplayerConfig;
    @SerializedName("navigation_mode")
    public String navigationMode;
    @SerializedName("news_layouts_asset")
    public String news3000Asset;
    @SerializedName("news_layouts")
    public LayoutSpecification news3000Config;
    public NewsConfig newsConfig;
    @SerializedName("paywall")
    public PaywallConfiguration paywallConfiguration;
    @SerializedName("privacy_policy")
    public PrivacyPolicyConfiguration privacyPolicyConfiguration;
    @SerializedName("product_access_group_display")
    public ProductAccessGroupDisplay productAccessGroupDisplay;
    /**
     * Primitive int, so a missing "products_type" key leaves 0.
     */
    @SerializedName("products_type")
    public int productsType;
    @SerializedName("purchase_button_has_options_title")
    public String purchaseButtonHasOptionsTitle;
    @SerializedName("push_notifications_configuration")
    public PushNotificationsConfiguration pushNotificationsConfiguration;
    @SerializedName("remote_reporting")
    public Collection<RemoteReporting> remoteReporting;
    @SerializedName("review_prompt")
    public ReviewPromptConfig reviewPromptConfig;
    @SerializedName("richie_app_id")
    public String richieAppId;
    @SerializedName("server_name")
    public String serverName;
    @SerializedName("settings_view")
    public SettingsViewConfiguration settingsViewConfiguration;
    public boolean shouldShowNewsDownloadSettings;
    @SerializedName("show_on_launch")
    public List<ShowOnLaunchConfiguration> showOnLaunchConfigurations;
    @SerializedName("sign_in_form_title")
    public String signInFormTitle;
    @SerializedName("sign_in_title")
    public String signInTitle;
    public SpecialTabsConfiguration specialTabsConfiguration;
    @SerializedName("tabs_configuration")
    public TabConfiguration[] tabConfigurations;
    @SerializedName("tab_groups")
    public TabGroupConfig[] tabGroups;
    public TopBarConfig topBarConfig;
    @SerializedName("user_is_signed_in_no_access_template")
    public String userIsSignedInNoAccessTemplate;

    /**
     * Returns true as soon as one tab has any of product tag, product tags, main product tags or
     * springboard config set; a null or empty array, or tabs with all four null, give false.
     */
    public boolean containsIssues() {
        TabConfiguration[] tabConfigurations = this.tabConfigurations;
        if (tabConfigurations == null) {
            return false;
        }
        for (TabConfiguration tabConfiguration : tabConfigurations) {
            if (!(tabConfiguration.productTag == null && tabConfiguration.getProductTags() == null && tabConfiguration.mainProductTags == null && tabConfiguration.getSpringboardConfig() == null)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The Editions SDK takes precedence: when it is fully configured this returns false even if
     * tabs contain issues.
     */
    public boolean isMaggioEnabled() {
        if (isEditionsSdkEnabled()) {
            return false;
        }
        return containsIssues();
    }

    /**
     * All four conditions must hold; for example enableEditionsSdk true with editionsOrgs null
     * yields false, so isMaggioEnabled falls back to containsIssues. editionsIssueListUrl is not
     * consulted.
     */
    public boolean isEditionsSdkEnabled() {
        return this.enableEditionsSdk && this.editionsIssueListUrlTemplate != null && this.editionsOrgs != null && this.editionsIssueMetadataUrl != null;
    }

    /**
     * Returns null both when the value is absent and when it is malformed; only the malformed case
     * is logged.
     */
    public URL getEditionsIssueMetadataUrl() {
        if (this.editionsIssueMetadataUrl == null) {
            return null;
        }
        try {
            return new URL(this.editionsIssueMetadataUrl);
        } catch (MalformedURLException e) {
            Log.error("malformed editionsIssueMetadataUrl : " + this.editionsIssueMetadataUrl);
            return null;
        }
    }

    /**
     * True on the first tab that reports itself as a news tab; a null array gives false.
     */
    public boolean hasDedicatedNewsTabs() {
        TabConfiguration[] tabConfigurations = this.tabConfigurations;
        if (tabConfigurations == null) {
            return false;
        }
        for (TabConfiguration tabConfiguration : tabConfigurations) {
            if (tabConfiguration.isNewsTab()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Depends only on entitlementsUrl being non-null; any string, even an empty one, makes this
     * true.
     */
    public boolean isDistFree() {
        return this.entitlementsUrl != null;
    }

    /**
     * The raw string, possibly null, is handed unchanged to EpaperAdPlacementModeKt for
     * interpretation.
     */
    public EpaperAdPlacementMode getEpaperAdPlacementMode() {
        return EpaperAdPlacementModeKt.getEpaperAdPlacementMode(this.epaperAdPlacementMode);
    }

    /**
     * Upper-casing with Locale.ROOT makes "left" match LEFT regardless of device locale; an
     * unknown value is logged as an error and a null value falls back silently, both to LEFT.
     */
    public AppLogoPosition getAppLogoPosition() {
        String position = this.applogoPosition;
        if (position != null) {
            try {
                return AppLogoPosition.valueOf(position.toUpperCase(Locale.ROOT));
            } catch (Exception e) {
                Log.error("Unsuported app logo positioning " + this.applogoPosition);
            }
        }
        return AppLogoPosition.LEFT;
    }

    /**
     * Same parsing as getAppLogoPosition, but the fallback is AUTO and an unknown value is logged
     * only at info level.
     */
    public NavigationMode getNavigationMode() {
        String mode = this.navigationMode;
        if (mode != null) {
            try {
                return NavigationMode.valueOf(mode.toUpperCase(Locale.ROOT));
            } catch (Exception e) {
                Log.info("Unsuported navigation mode " + this.navigationMode);
            }
        }
        return NavigationMode.AUTO;
    }

    /**
     * The literal string "null" is treated the same as an absent id.
     */
    public boolean hasRichieAppId() {
        String appId = this.richieAppId;
        return appId != null && !"null".equals(appId);
    }

    /**
     * Returns the first group whose name equals the argument, so with duplicate names the earlier
     * entry wins; null when there are no groups or no match.
     */
    @Override
    public TabGroupConfig getGroupConfig(String name) {
        TabGroupConfig[] groups = this.tabGroups;
        if (groups == null) {
            return null;
        }
        for (TabGroupConfig tabGroupConfig : groups) {
            if (tabGroupConfig.getName().equals(name)) {
                return tabGroupConfig;
            }
        }
        return null;
    }

    /**
     * Null means the group is unknown; otherwise the list keeps the order of tabConfigurations and
     * may be empty if no tab id belongs to the group.
     */
    public List<TabConfiguration> getTabsForGroup(String groupName) {
        TabGroupConfig groupConfig = getGroupConfig(groupName);
        if (groupConfig == null) {
            return null;
        }
        ArrayList<TabConfiguration> tabs = new ArrayList<>();
        for (TabConfiguration tabConfiguration : this.tabConfigurations) {
            if (groupConfig.hasTabId(tabConfiguration.getIdentifier())) {
                tabs.add(tabConfiguration);
            }
        }
        return tabs;
    }

    /**
     * Gson target for "library_hero_configuration", carrying only its product tag list.
     */
    public static class LibraryHeroConfiguration {
        @SerializedName("product_tags")
        public String[] productTags;
    }

    /**
     * A privacy policy prompt takes precedence over the external CMP config; null when neither is
     * present.
     */
    public PrivacyPolicyChangeConsentUIConfig getConsentUIConfig() {
        PrivacyPolicyConfiguration privacyPolicyConfiguration = this.privacyPolicyConfiguration;
        if (privacyPolicyConfiguration != null && privacyPolicyConfiguration.getPrivacyPolicyPrompt() != null) {
            return this.privacyPolicyConfiguration.getPrivacyPolicyPrompt().getConsentUIConfig();
        }
        CmpConfig cmpConfig = this.externalCmpConfig;
        if (cmpConfig != null) {
            return cmpConfig.getUiConfig();
        }
        return null;
    }
}
