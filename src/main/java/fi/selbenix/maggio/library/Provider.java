package fi.selbenix.maggio.library;

import fi.selbenix.booklibraryui.BookLibraryController;
import fi.selbenix.common.Optional;
import fi.selbenix.common.coroutines.UrlAsyncFactory;
import fi.selbenix.common.interfaces.AnalyticsContextProvider;
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface;
import fi.selbenix.common.promise.ProviderCurrentNotNullValueWrapper;
import fi.selbenix.common.promise.ProviderCurrentValueWrapper;
import fi.selbenix.common.promise.ProviderSingleOptionalWrapper;
import fi.selbenix.common.promise.ProviderSingleWrapper;
import fi.selbenix.editions.internal.entitlements.IssueAccessInformationProvider;
import fi.selbenix.editions.internal.entitlements.JwtProvider;
import fi.selbenix.maggio.library.bookmarks.BookmarksProvider;
import fi.selbenix.maggio.library.editions.EditionsStandalone;
import fi.selbenix.maggio.library.entitlements.EntitlementsProvider;
import fi.selbenix.maggio.library.entitlements.PurchaseInfoProvider;
import fi.selbenix.maggio.library.entitlements.TokenGateway;
import fi.selbenix.maggio.library.localnews.LocalNewsFeedIdListManager;
import fi.selbenix.maggio.library.login.LoginStateProvider;
import fi.selbenix.maggio.library.model.TabGroupConfigProvider;
import fi.selbenix.maggio.library.news.NewsArticleOpenerFactory;
import fi.selbenix.maggio.library.news.NewsNetworking;
import fi.selbenix.maggio.library.news.NewsSectionOpenerFactory;
import fi.selbenix.maggio.library.news.savedarticles.SavedArticlesService;
import fi.selbenix.maggio.library.paywall.NewsPaywall;
import fi.selbenix.maggio.library.paywall.PurchaseFlowViewPresenterFactory;
import fi.selbenix.maggio.library.service.AppConfigUpdater;
import fi.selbenix.maggio.library.ui.FragmentPresenter;
import fi.selbenix.maggio.library.ui.LibraryViewController;
import fi.selbenix.maggio.library.util.IUniversalLinkOpener;

import org.chromium.net.CronetEngine;

/**
 * Process-wide registry of shared services. Each field is a holder object created once in the
 * static initializer and never replaced, so callers may keep a reference to a holder and still see
 * whatever value is later put into it.
 */
public final class Provider {
    /**
     * The only instance. The constructor is private and every holder is static, so all getters on
     * this instance return the same holders for the life of the class loader.
     */
    public static final Provider INSTANCE = new Provider();

    /**
     * Holders fall into four kinds by type: ProviderSingleWrapper, ProviderSingleOptionalWrapper,
     * ProviderCurrentValueWrapper and ProviderCurrentNotNullValueWrapper. Changing a field's kind
     * changes its type, so every caller that names that type must change too.
     */
    private static final ProviderSingleWrapper<LocalNewsFeedIdListManager> localNewsFeedIdListManager;
    private static final ProviderSingleWrapper<TabGroupConfigProvider> tabGroupConfigProvider;
    private static final ProviderSingleWrapper<LoginStateProvider> loginStateProvider;
    private static final ProviderCurrentValueWrapper<CronetEngine> newsCronetInstance;
    private static final ProviderCurrentValueWrapper<NewsArticleOpenerFactory> newsArticleOpenerFactory;
    private static final ProviderCurrentValueWrapper<NewsNetworking> newsNetworking;
    private static final ProviderCurrentValueWrapper<NewsSectionOpenerFactory> newsSectionOpenerFactory;
    private static final ProviderCurrentValueWrapper<IUniversalLinkOpener> universalLinkOpener;
    private static final ProviderCurrentValueWrapper<FragmentPresenter> libraryFragmentPresenter;
    /**
     * The Optional inside the single-value holder lets a value be supplied that still says
     * "absent". That is not the same as no value having been supplied yet.
     */
    private static final ProviderSingleWrapper<Optional<BookLibraryController>> bookLibraryController;
    /**
     * This is the only holder built with a starting value, Boolean.FALSE. Readers therefore always
     * get a non-null Boolean, even before anything sets it.
     */
    private static final ProviderCurrentNotNullValueWrapper<Boolean> useSingleArticleReader;
    private static final ProviderSingleWrapper<Optional<SavedArticlesService>> savedArticlesService;
    /**
     * Uses the optional single-value kind, unlike bookLibraryController and savedArticlesService,
     * which wrap Optional themselves. Consumers of each must unwrap to match their own type.
     */
    private static final ProviderSingleOptionalWrapper<AnalyticsContextProvider> analyticsContextProvider;
    private static final ProviderSingleWrapper<UserProfile> userProfile;
    private static final ProviderCurrentValueWrapper<PurchaseFlowViewPresenterFactory> purchaseFlowViewPresenterFactory;
    private static final ProviderCurrentValueWrapper<NewsPaywall> paywall;
    private static final ProviderSingleOptionalWrapper<PurchaseInfoProvider> purchaseInfoProvider;
    private static final ProviderSingleOptionalWrapper<TokenGateway> tokenGateway;
    private static final ProviderSingleOptionalWrapper<PrivacyPolicyConsentInterface> privacyPolicyConsent;
    private static final ProviderCurrentValueWrapper<LibraryViewController> libraryControllerProvider;
    /**
     * Current-value holder of an Optional. The same holder can carry a present or absent bookmarks
     * provider, and either may be replaced later.
     */
    private static final ProviderCurrentValueWrapper<Optional<BookmarksProvider>> bookmarksProvider;
    private static final ProviderSingleWrapper<AppConfigUpdater> appConfigUpdater;
    private static final ProviderSingleWrapper<UrlAsyncFactory> urlAsyncFactory;
    private static final ProviderSingleOptionalWrapper<EntitlementsProvider> entitlementsProvider;
    private static final ProviderSingleOptionalWrapper<IssueAccessInformationProvider> issueAccessInformationProvider;
    private static final ProviderSingleOptionalWrapper<JwtProvider> jwtProvider;
    private static final ProviderSingleOptionalWrapper<EditionsStandalone> editionsStandalone;

    /**
     * All getters below only hand out the holder. Setting or reading the actual value goes through
     * the holder's own API.
     */
    public final ProviderSingleOptionalWrapper<AnalyticsContextProvider> getAnalyticsContextProvider() {
        return analyticsContextProvider;
    }

    public final ProviderSingleWrapper<AppConfigUpdater> getAppConfigUpdater() {
        return appConfigUpdater;
    }

    public final ProviderSingleWrapper<Optional<BookLibraryController>> getBookLibraryController() {
        return bookLibraryController;
    }

    public final ProviderCurrentValueWrapper<Optional<BookmarksProvider>> getBookmarksProvider() {
        return bookmarksProvider;
    }

    public final ProviderSingleOptionalWrapper<EditionsStandalone> getEditionsStandalone() {
        return editionsStandalone;
    }

    public final ProviderSingleOptionalWrapper<EntitlementsProvider> getEntitlementsProvider() {
        return entitlementsProvider;
    }

    public final ProviderSingleOptionalWrapper<IssueAccessInformationProvider> getIssueAccessInformationProvider() {
        return issueAccessInformationProvider;
    }

    public final ProviderSingleOptionalWrapper<JwtProvider> getJwtProvider() {
        return jwtProvider;
    }

    public final ProviderCurrentValueWrapper<LibraryViewController> getLibraryControllerProvider() {
        return libraryControllerProvider;
    }

    public final ProviderCurrentValueWrapper<FragmentPresenter> getLibraryFragmentPresenter() {
        return libraryFragmentPresenter;
    }

    public final ProviderSingleWrapper<LocalNewsFeedIdListManager> getLocalNewsFeedIdListManager() {
        return localNewsFeedIdListManager;
    }

    public final ProviderSingleWrapper<LoginStateProvider> getLoginStateProvider() {
        return loginStateProvider;
    }

    public final ProviderCurrentValueWrapper<NewsArticleOpenerFactory> getNewsArticleOpenerFactory() {
        return newsArticleOpenerFactory;
    }

    public final ProviderCurrentValueWrapper<CronetEngine> getNewsCronetInstance() {
        return newsCronetInstance;
    }

    public final ProviderCurrentValueWrapper<NewsNetworking> getNewsNetworking() {
        return newsNetworking;
    }

    public final ProviderCurrentValueWrapper<NewsSectionOpenerFactory> getNewsSectionOpenerFactory() {
        return newsSectionOpenerFactory;
    }

    public final ProviderCurrentValueWrapper<NewsPaywall> getPaywall() {
        return paywall;
    }

    public final ProviderSingleOptionalWrapper<PrivacyPolicyConsentInterface> getPrivacyPolicyConsent() {
        return privacyPolicyConsent;
    }

    public final ProviderCurrentValueWrapper<PurchaseFlowViewPresenterFactory> getPurchaseFlowViewPresenterFactory() {
        return purchaseFlowViewPresenterFactory;
    }

    public final ProviderSingleOptionalWrapper<PurchaseInfoProvider> getPurchaseInfoProvider() {
        return purchaseInfoProvider;
    }

    public final ProviderSingleWrapper<Optional<SavedArticlesService>> getSavedArticlesService() {
        return savedArticlesService;
    }

    public final ProviderSingleWrapper<TabGroupConfigProvider> getTabGroupConfigProvider() {
        return tabGroupConfigProvider;
    }

    public final ProviderSingleOptionalWrapper<TokenGateway> getTokenGateway() {
        return tokenGateway;
    }

    public final ProviderCurrentValueWrapper<IUniversalLinkOpener> getUniversalLinkOpener() {
        return universalLinkOpener;
    }

    public final ProviderSingleWrapper<UrlAsyncFactory> getUrlAsyncFactory() {
        return urlAsyncFactory;
    }

    public final ProviderCurrentNotNullValueWrapper<Boolean> getUseSingleArticleReader() {
        return useSingleArticleReader;
    }

    public final ProviderSingleWrapper<UserProfile> getUserProfile() {
        return userProfile;
    }

    /**
     * Private so INSTANCE stays the only instance.
     */
    private Provider() {
    }

    static {
        // Every holder is built here in one pass, when the class is first used. None depends on
        // another, so their order does not matter. A new field must be assigned here as well, or
        // the class will not compile, because the fields are static final.
        ProviderSingleWrapper<LocalNewsFeedIdListManager> localNewsFeedIdListManagerWrapper = new ProviderSingleWrapper<>();
        localNewsFeedIdListManager = localNewsFeedIdListManagerWrapper;
        ProviderSingleWrapper<TabGroupConfigProvider> tabGroupConfigProviderWrapper = new ProviderSingleWrapper<>();
        tabGroupConfigProvider = tabGroupConfigProviderWrapper;
        ProviderSingleWrapper<LoginStateProvider> loginStateProviderWrapper = new ProviderSingleWrapper<>();
        loginStateProvider = loginStateProviderWrapper;
        ProviderCurrentValueWrapper<CronetEngine> newsCronetInstanceWrapper = new ProviderCurrentValueWrapper<>();
        newsCronetInstance = newsCronetInstanceWrapper;
        ProviderCurrentValueWrapper<NewsArticleOpenerFactory> newsArticleOpenerFactoryWrapper = new ProviderCurrentValueWrapper<>();
        newsArticleOpenerFactory = newsArticleOpenerFactoryWrapper;
        ProviderCurrentValueWrapper<NewsNetworking> newsNetworkingWrapper = new ProviderCurrentValueWrapper<>();
        newsNetworking = newsNetworkingWrapper;
        ProviderCurrentValueWrapper<NewsSectionOpenerFactory> newsSectionOpenerFactoryWrapper = new ProviderCurrentValueWrapper<>();
        newsSectionOpenerFactory = newsSectionOpenerFactoryWrapper;
        ProviderCurrentValueWrapper<IUniversalLinkOpener> universalLinkOpenerWrapper = new ProviderCurrentValueWrapper<>();
        universalLinkOpener = universalLinkOpenerWrapper;
        ProviderCurrentValueWrapper<FragmentPresenter> libraryFragmentPresenterWrapper = new ProviderCurrentValueWrapper<>();
        libraryFragmentPresenter = libraryFragmentPresenterWrapper;
        ProviderSingleWrapper<Optional<BookLibraryController>> bookLibraryControllerWrapper = new ProviderSingleWrapper<>();
        bookLibraryController = bookLibraryControllerWrapper;
        // Default is FALSE until something assigns another value.
        ProviderCurrentNotNullValueWrapper<Boolean> useSingleArticleReaderWrapper = new ProviderCurrentNotNullValueWrapper<>(Boolean.FALSE);
        useSingleArticleReader = useSingleArticleReaderWrapper;
        ProviderSingleWrapper<Optional<SavedArticlesService>> savedArticlesServiceWrapper = new ProviderSingleWrapper<>();
        savedArticlesService = savedArticlesServiceWrapper;
        ProviderSingleOptionalWrapper<AnalyticsContextProvider> analyticsContextProviderWrapper = new ProviderSingleOptionalWrapper<>();
        analyticsContextProvider = analyticsContextProviderWrapper;
        ProviderSingleWrapper<UserProfile> userProfileWrapper = new ProviderSingleWrapper<>();
        userProfile = userProfileWrapper;
        ProviderCurrentValueWrapper<PurchaseFlowViewPresenterFactory> purchaseFlowViewPresenterFactoryWrapper = new ProviderCurrentValueWrapper<>();
        purchaseFlowViewPresenterFactory = purchaseFlowViewPresenterFactoryWrapper;
        ProviderCurrentValueWrapper<NewsPaywall> paywallWrapper = new ProviderCurrentValueWrapper<>();
        paywall = paywallWrapper;
        ProviderSingleOptionalWrapper<PurchaseInfoProvider> purchaseInfoProviderWrapper = new ProviderSingleOptionalWrapper<>();
        purchaseInfoProvider = purchaseInfoProviderWrapper;
        ProviderSingleOptionalWrapper<TokenGateway> tokenGatewayWrapper = new ProviderSingleOptionalWrapper<>();
        tokenGateway = tokenGatewayWrapper;
        ProviderSingleOptionalWrapper<PrivacyPolicyConsentInterface> privacyPolicyConsentWrapper = new ProviderSingleOptionalWrapper<>();
        privacyPolicyConsent = privacyPolicyConsentWrapper;
        ProviderCurrentValueWrapper<LibraryViewController> libraryControllerProviderWrapper = new ProviderCurrentValueWrapper<>();
        libraryControllerProvider = libraryControllerProviderWrapper;
        ProviderCurrentValueWrapper<Optional<BookmarksProvider>> bookmarksProviderWrapper = new ProviderCurrentValueWrapper<>();
        bookmarksProvider = bookmarksProviderWrapper;
        ProviderSingleWrapper<AppConfigUpdater> appConfigUpdaterWrapper = new ProviderSingleWrapper<>();
        appConfigUpdater = appConfigUpdaterWrapper;
        ProviderSingleWrapper<UrlAsyncFactory> urlAsyncFactoryWrapper = new ProviderSingleWrapper<>();
        urlAsyncFactory = urlAsyncFactoryWrapper;
        ProviderSingleOptionalWrapper<EntitlementsProvider> entitlementsProviderWrapper = new ProviderSingleOptionalWrapper<>();
        entitlementsProvider = entitlementsProviderWrapper;
        ProviderSingleOptionalWrapper<IssueAccessInformationProvider> issueAccessInformationProviderWrapper = new ProviderSingleOptionalWrapper<>();
        issueAccessInformationProvider = issueAccessInformationProviderWrapper;
        ProviderSingleOptionalWrapper<JwtProvider> jwtProviderWrapper = new ProviderSingleOptionalWrapper<>();
        jwtProvider = jwtProviderWrapper;
        ProviderSingleOptionalWrapper<EditionsStandalone> editionsStandaloneWrapper = new ProviderSingleOptionalWrapper<>();
        editionsStandalone = editionsStandaloneWrapper;
    }
}
