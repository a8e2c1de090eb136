/*
 * Holds the library's shared service slots as static wrapper objects, created once when the class
 * is first initialized and never replaced, since every field is static final. Code elsewhere
 * reaches a slot either through its public field or through the matching static getter, which
 * returns that same object, and then stores or reads the service through the wrapper itself. Four
 * wrapper kinds split the 27 slots: 8 single wrappers, 10 current-value wrappers, 8
 * single-optional wrappers and 1 not-null current-value wrapper. When a value may be read, and
 * what a read returns, is decided by the wrapper classes, not here.
 */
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
 * Final with a private constructor, so Provider can be neither subclassed nor instantiated
 * elsewhere.
 */
public final class Provider {
    /**
     * Exists only as an object reference: Provider declares no instance fields or methods, so
     * every slot is reached statically whether or not INSTANCE is used.
     */
    public static final Provider INSTANCE = new Provider();

    /**
     * Single wrappers hold the local news feed id list, tab group config, login state, book
     * library controller, saved articles service, user profile, app config updater and URL async
     * factory. A slot's kind is fixed by its declared type, so changing the kind means changing
     * the field, its getter and its line in the static block together.
     */
    public static final ProviderSingleWrapper<LocalNewsFeedIdListManager> localNewsFeedIdListManager;
    public static final ProviderSingleWrapper<TabGroupConfigProvider> tabGroupConfigProvider;
    public static final ProviderSingleWrapper<LoginStateProvider> loginStateProvider;
    /**
     * Current-value wrappers cover the Cronet engine, both news openers, news networking, link
     * opener, fragment presenter, purchase flow factory, paywall, library view controller and
     * bookmarks. All of them are built with no argument.
     */
    public static final ProviderCurrentValueWrapper<CronetEngine> newsCronetInstance;
    public static final ProviderCurrentValueWrapper<NewsArticleOpenerFactory> newsArticleOpenerFactory;
    public static final ProviderCurrentValueWrapper<NewsNetworking> newsNetworking;
    public static final ProviderCurrentValueWrapper<NewsSectionOpenerFactory> newsSectionOpenerFactory;
    public static final ProviderCurrentValueWrapper<IUniversalLinkOpener> universalLinkOpener;
    public static final ProviderCurrentValueWrapper<FragmentPresenter> libraryFragmentPresenter;
    /**
     * The type argument is itself the project's Optional, so the wrapper can carry an empty
     * Optional, and readers must check the Optional as well as whatever the wrapper gives back.
     */
    public static final ProviderSingleWrapper<Optional<BookLibraryController>> bookLibraryController;
    /**
     * The only slot whose wrapper receives a value when it is created; see the static block.
     */
    public static final ProviderCurrentNotNullValueWrapper<Boolean> useSingleArticleReader;
    public static final ProviderSingleWrapper<Optional<SavedArticlesService>> savedArticlesService;
    /**
     * Single-optional wrappers cover analytics context, purchase info, token gateway, privacy
     * policy consent, entitlements, issue access information, JWT and editions standalone. Their
     * type argument is the plain service type, without the Optional nesting used by
     * bookLibraryController and savedArticlesService.
     */
    public static final ProviderSingleOptionalWrapper<AnalyticsContextProvider> analyticsContextProvider;
    public static final ProviderSingleWrapper<UserProfile> userProfile;
    public static final ProviderCurrentValueWrapper<PurchaseFlowViewPresenterFactory> purchaseFlowViewPresenterFactory;
    public static final ProviderCurrentValueWrapper<NewsPaywall> paywall;
    public static final ProviderSingleOptionalWrapper<PurchaseInfoProvider> purchaseInfoProvider;
    public static final ProviderSingleOptionalWrapper<TokenGateway> tokenGateway;
    public static final ProviderSingleOptionalWrapper<PrivacyPolicyConsentInterface> privacyPolicyConsent;
    public static final ProviderCurrentValueWrapper<LibraryViewController> libraryControllerProvider;
    /**
     * The only current-value slot whose value type is Optional, so readers get an Optional back
     * and must handle the empty case themselves.
     */
    public static final ProviderCurrentValueWrapper<Optional<BookmarksProvider>> bookmarksProvider;
    public static final ProviderSingleWrapper<AppConfigUpdater> appConfigUpdater;
    public static final ProviderSingleWrapper<UrlAsyncFactory> urlAsyncFactory;
    public static final ProviderSingleOptionalWrapper<EntitlementsProvider> entitlementsProvider;
    public static final ProviderSingleOptionalWrapper<IssueAccessInformationProvider> issueAccessInformationProvider;
    public static final ProviderSingleOptionalWrapper<JwtProvider> jwtProvider;
    public static final ProviderSingleOptionalWrapper<EditionsStandalone> editionsStandalone;

    /**
     * Each static getter returns the very object its field holds, with no copy or lazy creation,
     * so Provider.getX() and Provider.x are interchangeable and compare identical.
     */
    public static ProviderSingleOptionalWrapper<AnalyticsContextProvider> getAnalyticsContextProvider() {
        return analyticsContextProvider;
    }

    public static ProviderSingleWrapper<AppConfigUpdater> getAppConfigUpdater() {
        return appConfigUpdater;
    }

    public static ProviderSingleWrapper<Optional<BookLibraryController>> getBookLibraryController() {
        return bookLibraryController;
    }

    public static ProviderCurrentValueWrapper<Optional<BookmarksProvider>> getBookmarksProvider() {
        return bookmarksProvider;
    }

    public static ProviderSingleOptionalWrapper<EditionsStandalone> getEditionsStandalone() {
        return editionsStandalone;
    }

    public static ProviderSingleOptionalWrapper<EntitlementsProvider> getEntitlementsProvider() {
        return entitlementsProvider;
    }

    public static ProviderSingleOptionalWrapper<IssueAccessInformationProvider> getIssueAccessInformationProvider() {
        return issueAccessInformationProvider;
    }

    public static ProviderSingleOptionalWrapper<JwtProvider> getJwtProvider() {
        return jwtProvider;
    }

    public static ProviderCurrentValueWrapper<LibraryViewController> getLibraryControllerProvider() {
        return libraryControllerProvider;
    }

    public static ProviderCurrentValueWrapper<FragmentPresenter> getLibraryFragmentPresenter() {
        return libraryFragmentPresenter;
    }

    public static ProviderSingleWrapper<LocalNewsFeedIdListManager> getLocalNewsFeedIdListManager() {
        return localNewsFeedIdListManager;
    }

    public static ProviderSingleWrapper<LoginStateProvider> getLoginStateProvider() {
        return loginStateProvider;
    }

    public static ProviderCurrentValueWrapper<NewsArticleOpenerFactory> getNewsArticleOpenerFactory() {
        return newsArticleOpenerFactory;
    }

    public static ProviderCurrentValueWrapper<CronetEngine> getNewsCronetInstance() {
        return newsCronetInstance;
    }

    public static ProviderCurrentValueWrapper<NewsNetworking> getNewsNetworking() {
        return newsNetworking;
    }

    public static ProviderCurrentValueWrapper<NewsSectionOpenerFactory> getNewsSectionOpenerFactory() {
        return newsSectionOpenerFactory;
    }

    public static ProviderCurrentValueWrapper<NewsPaywall> getPaywall() {
        return paywall;
    }

    public static ProviderSingleOptionalWrapper<PrivacyPolicyConsentInterface> getPrivacyPolicyConsent() {
        return privacyPolicyConsent;
    }

    public static ProviderCurrentValueWrapper<PurchaseFlowViewPresenterFactory> getPurchaseFlowViewPresenterFactory() {
        return purchaseFlowViewPresenterFactory;
    }

    public static ProviderSingleOptionalWrapper<PurchaseInfoProvider> getPurchaseInfoProvider() {
        return purchaseInfoProvider;
    }

    public static ProviderSingleWrapper<Optional<SavedArticlesService>> getSavedArticlesService() {
        return savedArticlesService;
    }

    public static ProviderSingleWrapper<TabGroupConfigProvider> getTabGroupConfigProvider() {
        return tabGroupConfigProvider;
    }

    public static ProviderSingleOptionalWrapper<TokenGateway> getTokenGateway() {
        return tokenGateway;
    }

    public static ProviderCurrentValueWrapper<IUniversalLinkOpener> getUniversalLinkOpener() {
        return universalLinkOpener;
    }

    public static ProviderSingleWrapper<UrlAsyncFactory> getUrlAsyncFactory() {
        return urlAsyncFactory;
    }

    public static ProviderCurrentNotNullValueWrapper<Boolean> getUseSingleArticleReader() {
        return useSingleArticleReader;
    }

    public static ProviderSingleWrapper<UserProfile> getUserProfile() {
        return userProfile;
    }

    /**
     * It must stay empty: it runs while INSTANCE is built, during class initialization and before
     * the static block has assigned any wrapper field, so any field it read would still be null.
     */
    private Provider() {
    }

    static {
        // Runs once, after INSTANCE has been created. Every final field must be assigned exactly
        // once here or the class won't compile. No wrapper depends on another, so the order of
        // these pairs doesn't matter.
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
        // The Optional lives only in the type argument, so the no-argument constructor is given
        // nothing to store here, the same as for the other single wrappers.
        ProviderSingleWrapper<Optional<BookLibraryController>> bookLibraryControllerWrapper = new ProviderSingleWrapper<>();
        bookLibraryController = bookLibraryControllerWrapper;
        // Boolean.FALSE is the shared boxed constant, the same object Boolean.valueOf(false)
        // returns. It is the one constructor argument anywhere in this block.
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
        // Whether a slot nests Optional and which wrapper kind it uses are separate choices. This
        // slot pairs a current-value wrapper with Optional, while bookLibraryController and
        // savedArticlesService pair single wrappers with it.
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
        // The last of the 27 assignments. A new slot needs its field, its getter and an entry
        // here, since a static final field left unassigned is a compile error.
        ProviderSingleOptionalWrapper<EditionsStandalone> editionsStandaloneWrapper = new ProviderSingleOptionalWrapper<>();
        editionsStandalone = editionsStandaloneWrapper;
    }
}
