/*
 * Runs the library's root screen. onCreate builds the fragment presenter and, when a news paywall
 * exists and its HTML provider is configured, a local paywall HTTP server with sign-in, register
 * and paywall presenters that share one PaywallIapContext and PurchaseManager. Each config
 * selection emitted by ConfigSelectorHolder then replaces the LibraryViewController and the
 * NavigationCoordinator that the sign-in, paywall and welcome flows go through. An issue tap goes
 * through an access check: accessible issues download or open through IssueDownloader; otherwise
 * the activity shows the product detail screen or sign-in, or retries later while a sync is
 * running. The fields mSelectedIssue, mOpeningIssue, mIssueWaitingForPurchase and mOpening carry
 * one issue from tap to reader, across purchase results and sync broadcasts. The broadcast
 * receiver is registered in onResume and unregistered in onPause, and onDestroy releases what
 * onCreate registered.
 */
package fi.selbenix.maggio.library.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.Size;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.LifecycleOwnerKt;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import fi.selbenix.booklibraryui.BookLibraryController;
import fi.selbenix.common.CommonIntentLauncher;
import fi.selbenix.common.ExecutorPool;
import fi.selbenix.common.Log;
import fi.selbenix.common.Optional;
import fi.selbenix.common.analytics.Event;
import fi.selbenix.common.privacypolicy.CmpPresentationHelperHolder;
import fi.selbenix.common.privacypolicy.PrivacyPolicyPresenterInterface;
import fi.selbenix.common.utils.AndroidVersionUtils;
import fi.selbenix.editions.R;
import fi.selbenix.editions.internal.catalog.CatalogEntry;
import fi.selbenix.editions.internal.catalog.IssueCatalog;
import fi.selbenix.editions.internal.catalog.IssueCatalogHolder;
import fi.selbenix.editions.internal.catalog.IssueDownloadCoordinatorKt;
import fi.selbenix.editions.internal.catalog.MaggioIssue;
import fi.selbenix.editions.internal.entitlements.DistEntitlementsProvider;
import fi.selbenix.editions.internal.entitlements.DistEntitlementsProviderHolder;
import fi.selbenix.editions.internal.entitlements.IssueAccess;
import fi.selbenix.editions.internal.entitlements.IssueAccessInformationProvider;
import fi.selbenix.editions.internal.model.AlertConfiguration;
import fi.selbenix.editions.internal.service.IssueDownloader;
import fi.selbenix.editions.internal.service.LibrarySync;
import fi.selbenix.editions.internal.service.LibrarySyncHolder;
import fi.selbenix.editions.internal.service.SyncBroadcaster;
import fi.selbenix.editions.internal.util.LocaleContext;
import fi.selbenix.editions.internal.util.LocaleContextHolder;
import fi.selbenix.maggio.library.ActivityRestorationKt;
import fi.selbenix.maggio.library.HelperProvider;
import fi.selbenix.maggio.library.Provider;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.ads.AdViewProviderRegistryHolder;
import fi.selbenix.maggio.library.analytics.IssueAnalyticsInformation;
import fi.selbenix.maggio.library.analytics.IssueEventDecorator;
import fi.selbenix.maggio.library.assetpacks.AssetPackHolder;
import fi.selbenix.maggio.library.billing.ProductDetailActivity;
import fi.selbenix.maggio.library.billing.PurchaseManager;
import fi.selbenix.maggio.library.billing.PurchaseManagerProvider;
import fi.selbenix.maggio.library.billing.operations.AutomaticIapRestorer;
import fi.selbenix.maggio.library.billing.operations.IapRestorerHolder;
import fi.selbenix.maggio.library.books.BooksGateway;
import fi.selbenix.maggio.library.catalog.MaggioIssueUriProvider;
import fi.selbenix.maggio.library.editions.EditionsStandalone;
import fi.selbenix.maggio.library.editorialpicks.EditorialPick;
import fi.selbenix.maggio.library.event.LibraryAnalytics;
import fi.selbenix.maggio.library.io.model.AppConfig;
import fi.selbenix.maggio.library.model.TabConfiguration;
import fi.selbenix.maggio.library.model.TabGroupConfig;
import fi.selbenix.maggio.library.n3k.ConfigSelector;
import fi.selbenix.maggio.library.n3k.ConfigSelectorHolder;
import fi.selbenix.maggio.library.news.NewsArticleHttpServer;
import fi.selbenix.maggio.library.news.NewsArticleOpenerController;
import fi.selbenix.maggio.library.news.NewsConfig;
import fi.selbenix.maggio.library.news.NewsFeedProviderFactory;
import fi.selbenix.maggio.library.news.NewsFeedProviderFactoryHolder;
import fi.selbenix.maggio.library.news.NewsSectionOpener;
import fi.selbenix.maggio.library.news.NewsSectionOpenerController;
import fi.selbenix.maggio.library.news.NewsSectionOpenerFactory;
import fi.selbenix.maggio.library.news.PurchaseFlowType;
import fi.selbenix.maggio.library.news.PushNewsArticleProvider;
import fi.selbenix.maggio.library.news.SelectionItemAction;
import fi.selbenix.maggio.library.news.remote.NewsRemoteArticlePresenter;
import fi.selbenix.maggio.library.news.savedarticles.SavedArticlesService;
import fi.selbenix.maggio.library.notifications.IntentChecker;
import fi.selbenix.maggio.library.notifications.NotificationsManager;
import fi.selbenix.maggio.library.notifications.NotificationsManagerHolder;
import fi.selbenix.maggio.library.paywall.AssetPackHtmlFile;
import fi.selbenix.maggio.library.paywall.AssetPackHtmlProvider;
import fi.selbenix.maggio.library.paywall.NewsPaywall;
import fi.selbenix.maggio.library.paywall.PaywallIapContext;
import fi.selbenix.maggio.library.paywall.PaywallViewPresenterHolder;
import fi.selbenix.maggio.library.paywall.PurchaseFlowInteractor;
import fi.selbenix.maggio.library.paywall.PurchaseFlowViewPresenter;
import fi.selbenix.maggio.library.paywall.PurchaseFlowViewPresenterFactory;
import fi.selbenix.maggio.library.paywall.PurchaseFlowViewPresenterKt;
import fi.selbenix.maggio.library.paywall.WelcomeViewPresenter;
import fi.selbenix.maggio.library.reviews.ReviewPromptManager;
import fi.selbenix.maggio.library.ui.config.BottomTabBarConfiguration;
import fi.selbenix.maggio.library.ui.config.ColorConfiguration;
import fi.selbenix.maggio.library.util.IUniversalLinkOpener;
import fi.selbenix.maggio.library.util.UIUtils;
import fi.selbenix.maggio.library.util.UniversalLinkAction;
import fi.selbenix.maggio.library.util.UniversalLinkOpener;
import fi.selbenix.maggio.library.util.UniversalLinkParser;
import fi.selbenix.maggio.library.util.UniversalLinkParserResult;
import fi.selbenix.rxjava.Single;
import fi.selbenix.rxjava.disposables.CompositeDisposable;
import fi.selbenix.rxjava.disposables.Disposable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Root screen of the Library app.
 */
public class LibraryActivity extends OrientationControlActivity
        implements SignInCallbacks, IssueCallbacks, SpringboardCallbacks,
        IssueDownloader.DownloadCallbacks, UserProfile.AppConfigListener, IssueSync,
        IUniversalLinkOpener {

    /**
     * Bundle key under which syncIssuesAfterPurchase stores the data URI returned by the product
     * detail screen.
     */
    private static final String KEY_SELECTED_ISSUE = "selectedIssue";
    /**
     * Delay in milliseconds before the MSG_OPEN_ISSUE message that openIssue posts is delivered,
     * giving a running sync time to end; onPause removes any such message still pending.
     */
    private static final long WAIT_SYNC_COMPLETE_MILLIS = 500;

    /**
     * Assigned in onCreate and used in onResume and onPause to register and unregister
     * mLocalBroadcastReceiver, so the receiver only gets broadcasts while the activity is resumed.
     */
    private LocalBroadcastManager mBroadcastManager;
    /**
     * Handler bound to this activity; openIssue posts delayed MSG_OPEN_ISSUE messages carrying the
     * issue as their object, and onPause removes them.
     */
    private final Handler mHandler = new LibraryActivityHandler(this);
    private final LocaleContext mLocaleContext = LocaleContextHolder.INSTANCE.getLocaleContext();
    /**
     * True between a SYNC_START and a SYNC_END broadcast, and reset to false on every resume;
     * openIssue reads it to decide between retrying after a delay and sending the user to purchase
     * or sign-in.
     */
    private boolean mIsInSyncHint;
    /**
     * Set by onIssueReady just before the reading activity starts, so a second ready callback
     * cannot start another reader; onResume reports "ClosingIssue" when it is still set and then
     * clears it.
     */
    private boolean mOpening;
    /**
     * Issue whose download result may open the reader; set by downloadOrOpenIssue, and cleared by
     * onIssueReady after opening and by onIssueSelected on each new tap, so a ready callback for
     * an older issue no longer matches.
     */
    private CatalogEntry mOpeningIssue;
    /**
     * Last issue the user chose; downloadOrOpenIssue acts only on this issue or on the one waiting
     * for purchase, then clears it, and a successful sign-in result retries it.
     */
    private CatalogEntry mSelectedIssue;
    /**
     * Set to the selected issue after a result of type 0 from the product detail screen; when an
     * issues sync ends and access is confirmed, onIssuesSyncCompleted opens it and clears it.
     */
    private CatalogEntry mIssueWaitingForPurchase;
    private UserProfile mUserProfile;
    /**
     * Fetched lazily by issueAccessProvider() on first use and reused afterwards.
     */
    private IssueAccessInformationProvider mIssueAccessProvider;
    private final NotificationsManager mNotificationsManager =
            NotificationsManagerHolder.INSTANCE.getNotificationsManager();
    private final NavigationCoordinatorHolder mNavigationCoordinatorHolder =
            NavigationCoordinatorHolder.INSTANCE;
    /**
     * Null until the first config selection reaches applyConfigSelection, so each caller checks it
     * and does nothing, or falls back to another path, while it is missing.
     */
    private NavigationCoordinator mNavigationCoordinator;
    /**
     * Only created when a paywall is configured; its listening port is given to every purchase
     * flow presenter, and onDestroy stops it.
     */
    private NewsArticleHttpServer mPaywallHttpServer;
    private final AssetPackHtmlProvider mNewsPaywallHtmlProvider =
            AssetPackHtmlProvider.INSTANCE;
    private final PurchaseManagerProvider mProductDetailManagerProvider =
            PurchaseManagerProvider.INSTANCE;
    /**
     * Only created in the paywall branch of onCreate; onDestroy disposes it when present.
     */
    private PurchaseManager mPurchaseManager;
    private AutomaticIapRestorer mAutomaticIapRestorer;
    /**
     * Read into a local inside the PaywallIapContext callback at call time, so a null notifier is
     * skipped.
     */
    private SubscriptionRestoreUiNotifier mSubscriptionRestoreUiNotifier = null;
    /**
     * Holds the config selection and saved-articles subscriptions so that onDestroy can dispose
     * them together.
     */
    private final CompositeDisposable mDisposeBag = new CompositeDisposable();

    private RemoteDataUpdatingIndicatorController mRemoteDataUpdatingIndicatorController = null;
    private PushNewsArticleProvider mNewsArticleProvider;
    @NonNull
    private final ScreenTracker mScreenTracker = ScreenTrackerHolder.INSTANCE.getScreenTracker();

    /**
     * Handles three local actions: an issue open failure shows a toast, SYNC_START and SYNC_END
     * toggle mIsInSyncHint, and the end of an issues sync resumes a pending purchase.
     */
    private final BroadcastReceiver mLocalBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(@NonNull Context context, @NonNull Intent intent) {
            String action = intent.getAction();

            if ("fi.selbenix.maggio.library.intent.action.ISSUE_OPEN_FAILED".equals(action)) {
                String errorMessageDetails = intent
                        .getStringExtra("fi.selbenix.maggio.library.intent.extra.MESSAGE");

                // No toast is shown when the failure broadcast carries no message extra.
                if (errorMessageDetails != null) {
                    String message = mLocaleContext.getString(
                            R.string.ui_error_generic_issue_open_error, errorMessageDetails);
                    Toast.makeText(LibraryActivity.this, message, Toast.LENGTH_LONG).show();
                }
            } else if ("fi.selbenix.maggio.library.intent.action.SYNC_START".equals(action)) {
                mIsInSyncHint = true;
            } else if ("fi.selbenix.maggio.library.intent.action.SYNC_END".equals(action)) {
                mIsInSyncHint = false;
                // A missing sync type reads as 0, and a missing success flag as false, so an
                // incomplete SYNC_END only clears the sync hint.
                int syncType = intent
                        .getIntExtra("fi.selbenix.maggio.library.intent.extra.SYNC_TYPE", 0);
                boolean syncSuccess = intent.getBooleanExtra(
                        "fi.selbenix.maggio.library.intent.extra.SYNC_SUCCESS", false);
                if (syncType == SyncBroadcaster.SYNC_TYPE_ISSUES) {
                    // Runs whether or not the sync succeeded, because it checks access itself; the
                    // issues JSON alert is only reconsidered after a successful sync.
                    onIssuesSyncCompleted();
                    if (syncSuccess) {
                        showIssuesJsonAlertIfNeeded(mUserProfile);
                    }
                }
            }
        }
    };
    private final LibrarySync mLibrarySync = LibrarySyncHolder.INSTANCE.librarySync();
    private final IssueCatalog mIssueCatalog = IssueCatalogHolder.INSTANCE.getIssueCatalog();
    private final DistEntitlementsProvider mDistEntitlementsProvider =
            DistEntitlementsProviderHolder.INSTANCE.getDistEntitlementsProvider();

    /**
     * Builds a parser from the news config's JavaScript and treats any result other than None as a
     * universal link; returns false when the app config, the news config or the parser script is
     * missing.
     */
    @Override
    public boolean isUniversalLink(@NonNull String intentUrl) {
        AppConfig appConfig = mUserProfile.getAppConfig();
        if (appConfig == null) {
            return false;
        }
        NewsConfig newsConfig = appConfig.newsConfig;
        if (newsConfig == null) {
            return false;
        }
        String universalLinkParserJs = newsConfig.getUniversalLinkParserJs();
        if (universalLinkParserJs == null) {
            return false;
        }
        UniversalLinkParser universalLinkParser = new UniversalLinkParser(
                universalLinkParserJs);
        UniversalLinkParserResult parseResult = universalLinkParser
                .parse(intentUrl);
        return !(parseResult instanceof UniversalLinkParserResult.None);
    }

    @SuppressLint("MissingSuperCall")
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Instance state is intentionally not saved.
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        // Every returning result is reported to the screen tracker as "ReturnToFrontSection",
        // including request codes handled by the superclass.
        mScreenTracker.currentScreenChanged("ReturnToFrontSection");
        // 1: sign-in request, 4328: product detail request
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                Log.debug("sign-in success for requested uri: " + result);
                // After a successful sign-in the issue that led to it is tried again; passing
                // mSelectedIssue itself always meets downloadOrOpenIssue's matching rule.
                if (mSelectedIssue != null) {
                    downloadOrOpenIssue(mSelectedIssue);
                }
            }
        } else if (requestCode == 4328) {
            if (resultCode == RESULT_OK) {
                // A missing extra reads as -1, for which showPurchaseToast only logs a warning.
                // For type 0 the selected issue becomes the pending one, which is opened once an
                // issues sync grants access; for type 1 a toast is shown and a sync runs, but
                // nothing is set to open.
                int purchaseType = result.getIntExtra("purchase_type", -1);
                showPurchaseToast(purchaseType);
                if (purchaseType == 0) {
                    mIssueWaitingForPurchase = mSelectedIssue;
                }
                syncIssuesAfterPurchase(result);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, result);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Receives the real saved state before super.onCreate; if the activity is already
        // finishing after this, the isFinishing check below stops the rest of setup.
        ActivityRestorationKt.startLaunchActivityIfNeeded(this, savedInstanceState);
        /* Saved instance state is deliberately not handed to the superclass. */
        super.onCreate(null);

        hideActionBar();

        if (isFinishing()) {
            return;
        }

        // Points the shared universal link opener and the ad view registry at this activity;
        // onDestroy clears the ad registry again.
        Provider.INSTANCE.getUniversalLinkOpener().update(this);

        AdViewProviderRegistryHolder.INSTANCE
                .getAdViewProviderRegistry()
                .updateContext(this);

        // The profile must exist before configureUI and every later config read; registering as
        // listener makes onAppConfigUpdated run when the config changes.
        mUserProfile = UserProfile.newInstance(this);
        mUserProfile.addAppConfigListener(this);
        AppConfig appConfig = mUserProfile.getAppConfig();
        // Without an app config Maggio is treated as disabled, and this flag is passed to
        // IapRestorerHolder in both paywall branches.
        boolean maggioEnabled = ((appConfig != null) && appConfig.isMaggioEnabled());
        mBroadcastManager = LocalBroadcastManager.getInstance(this);

        setContentView(fi.selbenix.maggio.library.standalone.R.layout.m_activity_library);
        // The pull-to-refresh layout from the inflated content view is handed to a controller that
        // drives it as the remote data loading indicator.
        SwipeRefreshLayout remoteDataLoadingIndicator =
                findViewById(fi.selbenix.maggio.library.standalone.R.id.m_remote_data_loading_indicator);
        mRemoteDataUpdatingIndicatorController =
                new RemoteDataUpdatingIndicatorController(
                        remoteDataLoadingIndicator,
                        this
                );

        configureUI();


        ViewGroup fragmentViewGroupForContainerId =
                findViewById(fi.selbenix.maggio.library.standalone.R.id.m_library_fragment_container);

        // One presenter for the fragment container is shared by the consent helper, the privacy
        // policy presenter, the NavigationCoordinator and the Provider registry.
        FragmentPresenter fragmentPresenter = new FragmentPresenter(
                fi.selbenix.maggio.library.standalone.R.id.m_library_fragment_container,
                fragmentViewGroupForContainerId,
                getSupportFragmentManager());
        CmpPresentationHelperHolder.INSTANCE.setPresentationHelper(fragmentPresenter);

        NewsPaywall newsPaywall = Provider.INSTANCE.getPaywall().getValue();

        // The restorer is told whether in-app purchases are enabled; the notifier reaches this
        // activity through a supplier and the restorer.
        mAutomaticIapRestorer = new AutomaticIapRestorer(mUserProfile.isIapEnabled(), this);

        mSubscriptionRestoreUiNotifier =
                new SubscriptionRestoreUiNotifier(() -> this, mAutomaticIapRestorer);

        PurchaseFlowViewPresenter signInPresenter = null;
        PurchaseFlowViewPresenter registerPresenter = null;
        PurchaseFlowViewPresenter optionalPaywallPresenter = null;
        PurchaseFlowViewPresenter paywallPresenter = null;
        PurchaseFlowViewPresenterFactory purchaseFlowViewPresenterFactory = null;
        WelcomeViewPresenter welcomeViewPresenter = null;

        // The paywall presenters are only built when a paywall exists and its HTML provider is
        // configured; otherwise all of them stay null and the coordinator receives nulls.
        if (newsPaywall != null && mNewsPaywallHtmlProvider.isConfigured()) {
            // The suppliers return null when no asset pack or no news feed provider factory is
            // present. The server is started before the presenters below are built, each of which
            // is given its listening port.
            mPaywallHttpServer = new NewsArticleHttpServer(
                    () -> AssetPackHolder.INSTANCE.getAssetPack() != null
                            ? AssetPackHolder.INSTANCE.getAssetPack().getAssetsDir()
                            : null,
                    () -> {
                        NewsFeedProviderFactory newsFeedProviderFactory
                                = NewsFeedProviderFactoryHolder.INSTANCE.getFactory();
                        return newsFeedProviderFactory == null
                                ? null
                                : newsFeedProviderFactory.getMraidFileProvider().invoke();
                    },
                    Executors.newSingleThreadScheduledExecutor(),
                    ExecutorPool.INSTANCE.getCpuExecutor(),
                    null,
                    0
            );
            mPaywallHttpServer.start();

            // The first callback returns true unless the automatic restorer is currently restoring
            // paywall purchases; the second forwards bypassed purchases and the entitlement state
            // to the restore notifier.
            PaywallIapContext paywallIapContext = new PaywallIapContext(
                    () -> mAutomaticIapRestorer == null ||
                            !mAutomaticIapRestorer.getRestoringPaywallPurchasesAutomatically(),
                    (bypassedPurchases, hasEntitlements) -> {
                        SubscriptionRestoreUiNotifier notifier = mSubscriptionRestoreUiNotifier;
                        if (notifier != null) {
                            notifier.notifyUserIfNeeded(bypassedPurchases, hasEntitlements);
                        }
                        return null;
                    }
            );

            mPurchaseManager = mProductDetailManagerProvider.productDetailManager(this,
                    paywallIapContext);
            // Automatic paywall purchase restore is only started when both the restorer and the
            // purchase manager exist.
            if (mAutomaticIapRestorer != null && mPurchaseManager != null) {
                mAutomaticIapRestorer.restorePaywallPurchases(mPurchaseManager);
            }

            // The paywall branch configures the restorer holder with true and this purchase
            // manager; the else branch below passes false and no manager.
            IapRestorerHolder.INSTANCE.configure(maggioEnabled, true, mPurchaseManager, () -> this);

            // A welcome view presenter exists only when the config has show-on-launch
            // configurations; otherwise the coordinator receives null.
            if (appConfig != null && appConfig.showOnLaunchConfigurations != null) {
                welcomeViewPresenter = new WelcomeViewPresenter(
                        mPaywallHttpServer,
                        mNewsPaywallHtmlProvider,
                        fragmentViewGroupForContainerId,
                        WelcomeViewPresenter.Companion.preferences(this),
                        AndroidVersionUtils.legacyPreferences(this),
                        mPurchaseManager,
                        paywallIapContext,
                        newsPaywall,
                        mUserProfile
                );
            }

            WelcomeViewPresenter finalWelcomeViewPresenter = welcomeViewPresenter;
            // One-shot callback: after it first runs it unregisters itself, so the welcome view is
            // told about restored purchases at most once.
            paywallIapContext.setRestoredActiveSubscriptionCallback(() -> {
                if (finalWelcomeViewPresenter != null) {
                    finalWelcomeViewPresenter.notifyOnRestoredPurchases();
                }
                paywallIapContext.setRestoredActiveSubscriptionCallback(null);
                return null;
            });


            // The sign-in and register presenters pass an empty purchase flow context, and each is
            // paired with a PurchaseFlowInteractor built around that same presenter and the shared
            // purchase manager.
            signInPresenter =
                    new PurchaseFlowViewPresenter(
                            mPaywallHttpServer.getListeningPort(),
                            mNewsPaywallHtmlProvider,
                            AssetPackHtmlFile.SignInScreen.INSTANCE,
                            fragmentViewGroupForContainerId,
                            newsPaywall,
                            paywallIapContext,
                            PurchaseFlowViewPresenterKt.legacyAccessInformation(),
                            ""
                    );
            signInPresenter.setListener(
                    new PurchaseFlowInteractor(signInPresenter, mPurchaseManager,
                            paywallIapContext, null));

            registerPresenter =
                    new PurchaseFlowViewPresenter(
                            mPaywallHttpServer.getListeningPort(),
                            mNewsPaywallHtmlProvider, AssetPackHtmlFile.Register.INSTANCE,
                            fragmentViewGroupForContainerId,
                            newsPaywall,
                            paywallIapContext,
                            PurchaseFlowViewPresenterKt.legacyAccessInformation(),
                            ""
                    );
            registerPresenter.setListener(
                    new PurchaseFlowInteractor(registerPresenter, mPurchaseManager,
                            paywallIapContext, null));

            // The optional paywall is only built when the config has an editions issue metadata
            // URL; like the main paywall, its access information is fixed to the UNKNOWN value.
            boolean isEditionsDistEntitlementsEnabled = appConfig != null &&
                    appConfig.getEditionsIssueMetadataUrl() != null;
            if (isEditionsDistEntitlementsEnabled) {
                optionalPaywallPresenter = new PurchaseFlowViewPresenter(
                        mPaywallHttpServer.getListeningPort(),
                        mNewsPaywallHtmlProvider,
                        AssetPackHtmlFile.PaywallScreen.INSTANCE,
                        fragmentViewGroupForContainerId,
                        newsPaywall,
                        paywallIapContext,
                        Single.just(IssueAccess.UNKNOWN.getStringValue()),
                        "" //optional paywall is not to be used for purchase flow
                );
                optionalPaywallPresenter.setListener(
                        new PurchaseFlowInteractor(optionalPaywallPresenter, mPurchaseManager,
                                paywallIapContext, null));
            }

            // The main paywall differs from the optional one only by passing the purchase flow
            // context value.
            paywallPresenter = new PurchaseFlowViewPresenter(
                    mPaywallHttpServer.getListeningPort(),
                    mNewsPaywallHtmlProvider,
                    AssetPackHtmlFile.PaywallScreen.INSTANCE,
                    fragmentViewGroupForContainerId,
                    newsPaywall,
                    paywallIapContext,
                    Single.just(IssueAccess.UNKNOWN.getStringValue()),
                    PurchaseFlowType.PURCHASE_FLOW_CONTEXT_PURCHASE.getValue()
            );
            paywallPresenter.setListener(
                    new PurchaseFlowInteractor(paywallPresenter, mPurchaseManager,
                            paywallIapContext, null));

            // The factory gets the same port, container, paywall and IAP context; it is published
            // on Provider for presenters created elsewhere.
            purchaseFlowViewPresenterFactory = new PurchaseFlowViewPresenterFactory(
                    mPaywallHttpServer.getListeningPort(),
                    AssetPackHtmlProvider.INSTANCE,
                    fragmentViewGroupForContainerId,
                    newsPaywall,
                    paywallIapContext,
                    Single.just(IssueAccess.UNKNOWN.getStringValue()),
                    mPurchaseManager
            );

            Provider.INSTANCE.getPurchaseFlowViewPresenterFactory()
                    .update(purchaseFlowViewPresenterFactory);
        } else {
            IapRestorerHolder.INSTANCE.configure(maggioEnabled, false, null, () -> this);
        }

        ReviewPromptManager reviewInstance = ReviewPromptManager.Companion.getConfiguredInstance();
        if (reviewInstance != null) {
            // At launch the configured review prompt manager is given a chance to show its prompt.
            reviewInstance.opportunityToDisplayPrompt(this);
        }

        // The entitlements alerts coordinator gets this activity as context; onDestroy sets it
        // back to null.
        EntitlementsAlertsCoordinatorHolder.INSTANCE.getEntitlementsAlertsCoordinator()
                .setContext(this);

        /* NOTE: If no config is available, we won't have any tab pages. */
        List<TabGroupConfig> tabGroups = null;
        // Tab groups stay null without a config, while tab configurations fall back to an empty
        // list.
        if (appConfig != null && appConfig.tabGroups != null) {
            tabGroups = Arrays.asList(appConfig.tabGroups);
        }
        List<TabConfiguration> tabConfigurations =
                appConfig != null && appConfig.tabConfigurations != null
                        ? Arrays.asList(appConfig.tabConfigurations) : new ArrayList<>();

        TabConfiguration[] tabConfigurationsFilteredWithTabGroups =
                mUserProfile.getTabConfigurationsFilteredWithTabGroups();
        // mNewsArticleProvider stays null when the profile returns no filtered tabs;
        // UniversalLinkOpener and IntentChecker receive it either way.
        if (tabConfigurationsFilteredWithTabGroups != null) {
            mNewsArticleProvider =
                    new PushNewsArticleProvider(tabConfigurationsFilteredWithTabGroups);
        }

        // Effectively final copies so that the config selection lambda below can capture them.
        List<TabConfiguration> finalTabConfigurations = tabConfigurations;
        List<TabGroupConfig> finalTabGroups = tabGroups;
        PrivacyPolicyPresenterInterface privacyPolicyPresenter =
                PrivacyPolicyPresenterFactory.INSTANCE.privacyPolicyPresenter(fragmentPresenter,
                        appConfig);
        PurchaseFlowViewPresenter finalSignInPresenter = signInPresenter;
        PurchaseFlowViewPresenter finalRegisterPresenter = registerPresenter;
        PurchaseFlowViewPresenter finalOptionalPaywallPresenter = optionalPaywallPresenter;
        PurchaseFlowViewPresenter finalPaywallPresenter = paywallPresenter;
        PurchaseFlowViewPresenterFactory finalpurchaseFlowViewPresenterFactory =
                purchaseFlowViewPresenterFactory;
        WelcomeViewPresenter finalWelcomeViewPresenter = welcomeViewPresenter;

        // News article and section openers are only registered when the config has a news section;
        // openSectionUrl does nothing while the factory is missing.
        if (appConfig != null && appConfig.newsConfig != null) {
            NewsArticleOpenerController newsArticleOpenerController =
                    new NewsArticleOpenerController(this, this, mUserProfile);
            Provider.INSTANCE.getNewsArticleOpenerFactory()
                    .update(newsArticleOpenerController);
            NewsSectionOpenerController newsSectionOpenerController =
                    new NewsSectionOpenerController(appConfig.newsConfig.getSectionBaseUrl());

            Provider.INSTANCE.getNewsSectionOpenerFactory().update(newsSectionOpenerController);
        }

        // Each selection emitted by the config selector rebuilds the library view controller and
        // the navigation coordinator from the objects captured here; errors are only logged.
        Disposable disposable = ConfigSelectorHolder.INSTANCE.getSpecObservable().subscribe(
                (selection) -> applyConfigSelection(appConfig, finalTabConfigurations,
                        finalTabGroups, privacyPolicyPresenter, finalWelcomeViewPresenter,
                        finalSignInPresenter, finalRegisterPresenter,
                        finalOptionalPaywallPresenter, finalPaywallPresenter,
                        finalpurchaseFlowViewPresenterFactory, fragmentPresenter, selection),
                Log::error);
        mDisposeBag.add(disposable);

        // Checked after mNewsArticleProvider is set, because the intent checker is given that
        // provider.
        checkForNotificationIntent(appConfig);

        // The saved-articles service arrives through a callback, which may run after onCreate
        // returns.
        Provider.INSTANCE.getSavedArticlesService().get(optionalService -> {
            handleSavedArticlesService(optionalService);
            return null;
        });

        if (mNotificationsManager != null) {
            // The launcher is set up during onCreate and then used at once to request notification
            // permission when the manager decides it is needed.
            ActivityResultLauncher<String> launcher =
                    mNotificationsManager.setupNotificationPermissionRequest(
                            this
                    );
            mNotificationsManager.requestNotificationPermissionIfNeeded(
                    this,
                    launcher
            );
        }
    }

    @Override
    public void onDestroy() {
        // Subscriptions are disposed first, so no config emission rebuilds the controller or
        // coordinator during teardown.
        mDisposeBag.dispose();
        if (mPurchaseManager != null) {
            mPurchaseManager.dispose();
        }
        if (mAutomaticIapRestorer != null) {
            mAutomaticIapRestorer.invalidate();
        }
        AdViewProviderRegistryHolder.INSTANCE
                .getAdViewProviderRegistry()
                .updateContext(null);
        if (mPaywallHttpServer != null) {
            mPaywallHttpServer.stop();
        }
        // Clears the global paywall presenter, which applyConfigSelection set to this activity's
        // coordinator.
        PaywallViewPresenterHolder.INSTANCE.setPaywallViewPresenter(null);
        EntitlementsAlertsCoordinatorHolder.INSTANCE.getEntitlementsAlertsCoordinator()
                .setContext(null);

        // The view controllers created for this activity release their views before
        // super.onDestroy.
        LibraryViewController controller = Provider.INSTANCE.getLibraryControllerProvider()
                .getValue();
        if (controller != null) {
            controller.onDestroyView();
        }
        BookLibraryController bookLibraryController = BooksGateway.bookLibraryController();
        if (bookLibraryController != null) {
            bookLibraryController.onDestroyView(this);
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A set flag means the user is returning from the reading activity that onIssueReady
        // started.
        if (mOpening) {
            mScreenTracker.currentScreenChanged("ClosingIssue");
        }

        if (isFinishing()) {
            return;
        }

        if (!HelperProvider.INSTANCE.getMainActivityShown().isSet()) {
            HelperProvider.INSTANCE.getMainActivityShown().set(true);
        }
        // Both flags are reset on every resume, so a sync that started while paused does not leave
        // the hint set.
        mOpening = false;
        mIsInSyncHint = false;

        IntentFilter filter = new IntentFilter("fi.selbenix.maggio.library.intent.action.ISSUE_OPEN_FAILED");
        filter.addAction("fi.selbenix.maggio.library.intent.action.SYNC_START");
        filter.addAction("fi.selbenix.maggio.library.intent.action.SYNC_END");
        mBroadcastManager.registerReceiver(mLocalBroadcastReceiver, filter);

        // Restores Maggio purchases, then syncs issues and refreshes entitlements for each product
        // tag that the restorer reports.
        synchronizeContent();

        showAppConfigAlertIfNeeded(mUserProfile);
        // Both alerts are reconsidered on every resume; their nag rules decide whether a dialog
        // actually appears.
        showIssuesJsonAlertIfNeeded(mUserProfile);

        // Does nothing until the first config selection has created the coordinator;
        // applyConfigSelection calls it again at that point.
        showInitialViewsFromNavigation();
    }

    @Override
    public void onPause() {
        // Drops any delayed issue open, so it cannot run while the activity is paused.
        mHandler.removeMessages(LibraryActivityMessages.MSG_OPEN_ISSUE.getValue());
        mBroadcastManager.unregisterReceiver(mLocalBroadcastReceiver);
        super.onPause();
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        Log.verbose("onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onDownloadProcessFinished(@NonNull UUID issueId,
            Boolean cancelled,
            Throwable error) {
        // Nothing to do.
    }

    /**
     * Reapplies the window colours and the config alert, and refreshes notification registration;
     * tabs are only rebuilt by a config selection.
     */
    @Override
    public void onAppConfigUpdated() {
        configureUI();

        showAppConfigAlertIfNeeded(mUserProfile);

        if (mNotificationsManager != null) {
            mNotificationsManager.updateRegistration();
        }
    }

    @Override
    public void onBackPressed() {
        BookLibraryController bookLibraryController = BooksGateway.bookLibraryController();
        // The books library gets the back press first and only passes it on when it does not
        // handle it.
        if ((bookLibraryController != null) && bookLibraryController.handleBackPressed()) {
            Log.debug("Books intercepted back button press");
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onIssueReady(UUID issueId, Intent readingIntent) {
        // A null intent is logged and ignored, leaving mOpeningIssue set.
        if (readingIntent == null) {
            Log.error("Null intent opening an issue.");
            return;
        }

        // Only the issue downloadOrOpenIssue last accepted may open. For example, after tapping
        // issue A and then B, a ready callback for A is ignored: the new tap cleared
        // mOpeningIssue, which then names B.
        if ((mOpeningIssue == null) || !mOpeningIssue.getUuid().equals(issueId)
                || mOpening || isFinishing()) {
            Log.debug("uri does not match expected, uri: "
                    + String.valueOf(issueId)
                    + ", mOeningIssue: "
                    + String.valueOf(mOpeningIssue)
                    + ", or already opening: "
                    + mOpening
                    + ", or isFinishing(): "
                    + isFinishing());
            return;
        }

        Log.debug("opening reading activity");
        LibraryAnalytics.INSTANCE.write(IssueEventDecorator.decorate(
                Event.create("Opened issue"),
                new IssueAnalyticsInformation(mOpeningIssue)));

        // Set before startActivity so that a second ready callback is rejected by the check above
        // until onResume clears it.
        mOpening = true;

        readingIntent.putExtra("ProductTag",
                mOpeningIssue.getProductTag());

        if (mUserProfile != null) {
            // The spread selection frame colour is only added when a user profile exists.
            readingIntent.putExtra("MaggioSpreadSelectionColor",
                    mUserProfile.getUIConfiguration()
                            .getColorsConfiguration()
                            .getSpreadSelectionFrameColor());
        }
        startActivity(readingIntent);
        mScreenTracker.currentScreenChanged("OpenIssue");
        // Cleared after the reader starts, so a later ready callback for this issue is ignored
        // until it is selected again.
        mOpeningIssue = null;

        ReviewPromptManager reviewInstance = ReviewPromptManager.Companion.getConfiguredInstance();
        if (reviewInstance != null) {
            reviewInstance.getTracker().onUserOpenIssue();
        }
    }

    @Override
    public void onIssueDownloadFailedWithNoEntitlements(@NonNull UUID issueId) {
        if (mNavigationCoordinator != null) {
            // The paywall only gets the catalog entry when the failed download is the issue being
            // opened; otherwise it is shown with a null entry.
            CatalogEntry issueCatalogEntry =
                    mOpeningIssue != null && mOpeningIssue.getUuid().equals(issueId)
                            ? mOpeningIssue
                            : null;
            mNavigationCoordinator.showPaywallViewIfNeeded(issueCatalogEntry, new HashMap<>());
        }
    }

    @Override
    public void onIssueSelected(@NonNull CatalogEntry issue, View clickedView, int currentTabIndex) {
        LibraryAnalytics.INSTANCE.write(IssueEventDecorator.decorate(
                Event.create("Tapped Issue in grid").withAttribute("Tab", currentTabIndex),
                new IssueAnalyticsInformation(issue)));

        // Records the tap and clears any earlier pending open before openIssue runs, so only this
        // issue can reach the reader.
        mSelectedIssue = issue;
        mOpeningIssue = null;
        openIssue(issue);
    }

    @Override
    public void onSignIn(@NonNull CatalogEntry issue) {
        Bundle activityOptions = new Bundle();
        // The sign-in screen from an issue tap is asked to keep the current page.
        activityOptions.putBoolean("keep_current_page", true);
        showLogin(issue, activityOptions);
    }

    @Override
    public void showLogin() {
        showLogin(null, null);
    }

    /**
     * When the paywall sign-in configuration is enabled and a coordinator exists, the modal
     * sign-in view is shown. Otherwise the sign-in activity is started through ActivityHelpers,
     * with the issue's URI or null.
     */
    private void showLogin(CatalogEntry issue, Bundle activityOptions) {
        @Nullable AppConfig appConfig = mUserProfile.getAppConfig();
        boolean paywallLoginRedesignEnabled = appConfig != null &&
                appConfig.loginViewConfiguration != null &&
                appConfig.loginViewConfiguration.isPaywallSignInConfiguration();
        if (paywallLoginRedesignEnabled) {
            NavigationCoordinator coordinator = mNavigationCoordinator;
            if (coordinator != null) {
                coordinator.showModalSignInView(issue, new HashMap<>());
                return;
            }
        }

        Uri uri = issue != null
                ? MaggioIssueUriProvider.INSTANCE.uriForIssue(issue)
                : null;
        ActivityHelpers.startSignInForResult(this, uri, activityOptions);
        mScreenTracker.currentScreenChanged("ShowSignIn");
    }

    @Override
    public void syncIssues(@Nullable String refreshThisProductTag) {
        // Starts a library sync when one is available; entitlements are refreshed only for a
        // non-null product tag.
        if (mLibrarySync != null) {
            mLibrarySync.syncIssues();
        }
        refreshEntitlements(refreshThisProductTag);
    }

    @Override
    public void onSpringboardEditorialPickSelected(@NonNull EditorialPick editorialPick) {
        // Editorial picks and bookmarks both go to the tab of their issue and then open it at the
        // given page.
        showAndOpenIssue(editorialPick.getMaggioGuid(), editorialPick.getPageNumber());
    }

    @Override
    public void onSpringboardIssueSelected(String uiTag) {
        goToTab(uiTag);
    }

    @Override
    public void onBookmarkSelected(@NonNull @Size(min = 1) String maggioGuid, int pageNumber) {
        showAndOpenIssue(maggioGuid, pageNumber);
    }

    private void configureUI() {
        // Sets the status bar colour and a window background in the library background colour
        // resolved for the current theme; it runs in onCreate and again on each config update.
        ColorConfiguration uiColors = mUserProfile.getUIConfiguration().getColorsConfiguration();

        Window window = getWindow();
        UIUtils.setStatusBarColorFromAppconfig(window, mUserProfile);
        window.setBackgroundDrawable(new ColorDrawable(uiColors.getLibraryBackgroundColor()
                .colorForCurrentTheme(this)));
    }

    /**
     * Unknown issues are ignored silently; a guid that is not a valid UUID makes UUID.fromString
     * throw IllegalArgumentException.
     */
    private void showAndOpenIssue(@NonNull @Size(min = 1) String maggioGuid, int pageNumber) {
        if (mIssueCatalog == null) {
            return;
        }
        MaggioIssue issue = mIssueCatalog.issue(UUID.fromString(maggioGuid));
        if (issue != null) {
            showAndOpenIssue(issue, pageNumber);
        }
    }

    void openAlertButtonUrl(@NonNull AlertConfiguration.Button[] buttons,
            DialogInterface dialog, int buttonIndex) {
        // The index of the tapped list item selects the button; buttons without an action URL only
        // close the dialog.
        AlertConfiguration.Button button = buttons[buttonIndex];
        if (button.actionUrl != null) {
            CommonIntentLauncher.openUrl(button.actionUrl, LibraryActivity.this);
        }
    }

    /**
     * Stops silently at the first missing piece: no URL, no registered factory, or no opener from
     * the factory.
     */
    private static void openSectionUrl(UniversalLinkParserResult.SectionFrontUrl sectionFrontUrl) {
        if (sectionFrontUrl == null) {
            return;
        }
        NewsSectionOpenerFactory factory = Provider.INSTANCE.getNewsSectionOpenerFactory()
                .getValue();
        if (factory == null) {
            return;
        }
        NewsSectionOpener opener = factory.newSectionOpener();
        if (opener == null) {
            return;
        }
        opener.openSection(sectionFrontUrl);
    }

    @Nullable
    @Override
    public SelectionItemAction tryToOpenUniversalLink(String intentUrl,
            Function1 needToShowPaywall) {
        // When the config, news config or parser script is missing, the callback is told no
        // paywall is needed and the link is reported as not handled.
        AppConfig appConfig = mUserProfile.getAppConfig();
        if (appConfig == null) {
            needToShowPaywall.invoke(false);
            return SelectionItemAction.NOT_HANDLED;
        }
        NewsConfig newsConfig = appConfig.newsConfig;
        if (newsConfig == null) {
            needToShowPaywall.invoke(false);
            return SelectionItemAction.NOT_HANDLED;
        }
        String universalLinkParserJs = newsConfig.getUniversalLinkParserJs();
        if (universalLinkParserJs == null) {
            needToShowPaywall.invoke(false);
            return SelectionItemAction.NOT_HANDLED;
        }
        // A remote article presenter is only created when the news config has a remote articles
        // configuration; otherwise the opener gets null.
        NewsRemoteArticlePresenter newsRemoteArticlePresenter = null;
        if (newsConfig.getRemoteArticlesConfig() != null) {
            newsRemoteArticlePresenter =
                    new NewsRemoteArticlePresenter(newsConfig.getRemoteArticlesConfig());
        }

        // The callbacks route the parser's outcomes: an issue with a page opens like a bookmark, a
        // bare issue only navigates to it, a section tag switches tab, a section URL opens a
        // section, and sign-in, register and paywall results go to the coordinator.
        UniversalLinkOpener opener = new UniversalLinkOpener(universalLinkParserJs,
                this,
                mNewsArticleProvider,
                mUserProfile,
                this.mLocaleContext,
                appConfig, (issue, pageNumber) -> {
            onBookmarkSelected(issue.getGuid(), pageNumber);
            return null;
        }, (universalLinkIssue) -> {
            LibraryActivity.showIssue(universalLinkIssue);
            return null;
        }, (sectionTag) -> {
            LibraryActivity.goToTab(sectionTag);
            return null;
        }, (sectionFrontUrl) -> {
            openSectionUrl(sectionFrontUrl);
            return null;
        }, (results) -> {
            showSignInFromLink(results);
            return null;
        }, (results) -> {
            showRegisterFromLink(results);
            return null;
        }, (results) -> {
            showPaywallFromLink(results);
            return null;
        }, issueAccessProvider(), newsRemoteArticlePresenter
        );

        UniversalLinkAction uniLinkAction = opener.tryToOpenUniversalLink(intentUrl,
                needToShowPaywall);
        // The opener is built for this single link and invalidated right after use.
        opener.invalidate();

        SelectionItemAction selectionItemAction;
        // Article and edition results count as presented, navigation and account flows as
        // navigation handled, and NOT_HANDLED is passed through; any other value throws
        // IncompatibleClassChangeError.
        switch (uniLinkAction) {
            case ARTICLE_PRESENTED:
            case EDITION_PRESENTED:
                selectionItemAction = SelectionItemAction.PRESENTED;
                break;

            case SECTION_NAVIGATION:
            case SIGN_IN:
            case REGISTER_USER:
            case PURCHASE_FLOW:
                selectionItemAction = SelectionItemAction.NAVIGATION_HANDLED;
                break;

            case NOT_HANDLED:
                selectionItemAction = SelectionItemAction.NOT_HANDLED;
                break;
            default:
                throw new IncompatibleClassChangeError();
        }

        return selectionItemAction;
    }

    /**
     * Link-driven flows go through the coordinator and do nothing while it is missing; returning
     * null satisfies the Kotlin Unit signature.
     */
    Unit showSignInFromLink(Map<String, String> results) {
        NavigationCoordinator coordinator = mNavigationCoordinator;
        if (coordinator != null) {
            coordinator.showModalSignInView(results);
        }
        return null;
    }

    Unit showRegisterFromLink(Map<String, String> results) {
        NavigationCoordinator coordinator = mNavigationCoordinator;
        if (coordinator != null) {
            coordinator.showModalRegisterUserView(null, results);
        }
        return null;
    }

    Unit showPaywallFromLink(Map<String, String> results) {
        NavigationCoordinator coordinator = mNavigationCoordinator;
        if (coordinator != null) {
            coordinator.showIapPaywallView(results);
        }
        return null;
    }

    private void showInitialViewsFromNavigation() {
        NavigationCoordinator coordinator = mNavigationCoordinator;
        if (coordinator == null) {
            return;
        }
        // The welcome view is only considered in the completion callback of the privacy policy
        // step, so it never appears before the policy is dealt with.
        coordinator.showModalPrivacyPolicyFragmentIfNeeded(
                () -> {
                    mNavigationCoordinator.showModalWelcomeViewIfNeeded(() -> null);
                    return null;
                });
    }

    /**
     * The dialog appears when nag type is 0, or when the config identifier differs from the stored
     * one; for example, with "a1" stored and nag type 1, identifier "a1" is skipped and "a2" is
     * shown and stored. Removing the alert from the config clears the stored identifier.
     */
    private void showAppConfigAlertIfNeeded(@NonNull UserProfile userProfile) {
        AppConfig appConfig = userProfile.getAppConfig();
        if (appConfig == null) {
            return;
        }

        AlertConfiguration alertConfiguration = appConfig.alertConfiguration;
        String lastAlertIdentifier = userProfile.getLastAlertIdentifier();
        // An alert without a title or identifier is logged and skipped, leaving the stored
        // identifier as it was.
        if ((alertConfiguration != null)
                && ((alertConfiguration.title == null) || (alertConfiguration.identifier == null))) {
            Log.warn("Alert configuration is missing required information.");
            return;
        }

        if ((alertConfiguration != null)
                && ((alertConfiguration.getNagType() == 0)
                || (lastAlertIdentifier == null)
                || (!alertConfiguration.identifier.equals(lastAlertIdentifier)))) {
            if (showAlert(alertConfiguration)) {
                // The identifier is stored only when the dialog was actually shown, so a failed
                // show is retried next time.
                userProfile.setLastAlertIdentifier(alertConfiguration.identifier);
            }
        } else if (alertConfiguration == null) {
            userProfile.removeLastAlertIdentifier();
        }
    }

    /**
     * Applies the same nag rules as the app config alert, but reads the alert from the issues JSON
     * store and keeps its own last identifier.
     */
    private void showIssuesJsonAlertIfNeeded(@NonNull UserProfile userProfile) {
        AlertConfiguration alertConfiguration =
                userProfile.issuesJsonAlertConfigurationStore.getAlertConfiguration();
        String lastAlertIdentifier = userProfile.getLastIssuesJsonAlertIdentifier();

        if ((alertConfiguration != null)
                && ((alertConfiguration.title == null) || (alertConfiguration.identifier == null))) {
            Log.warn("Alert configuration is missing required information.");
            return;
        }

        if ((alertConfiguration != null)
                && ((alertConfiguration.getNagType() == 0)
                || (lastAlertIdentifier == null)
                || (!alertConfiguration.identifier.equals(lastAlertIdentifier)))) {
            if (showAlert(alertConfiguration)) {
                userProfile.setLastIssuesJsonAlertIdentifier(alertConfiguration.identifier);
            }
        } else if (alertConfiguration == null) {
            userProfile.removeLastIssuesJsonAlertIdentifier();
        }
    }

    public boolean showAlert(AlertConfiguration configuration) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        TextView titleView = new TextView(this);
        titleView.setText(configuration.title);
        // The custom title uses the horizontal activity margin as padding on all sides and a pixel
        // text size taken from the alert font dimension.
        int padding = getResources()
                .getDimensionPixelSize(fi.selbenix.maggio.library.standalone.R.dimen.m_activity_horizontal_margin);
        titleView.setPadding(padding, padding, padding, padding);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimensionPixelSize(fi.selbenix.maggio.library.standalone.R.dimen.m_alert_font_size));

        builder.setCustomTitle(titleView);

        AlertConfiguration.Button[] buttons = configuration.buttons;
        // With buttons, their titles become list items that open each button's URL; with none, a
        // single neutral button that only dismisses is shown.
        int count = (buttons != null) ? buttons.length : 0;
        if (count > 0) {
            String[] titles = new String[count];
            for (int index = 0; index < count; index++) {
                titles[index] = buttons[index].title;
            }
            DialogInterface.OnClickListener clickListener = (dialog, buttonIndex) -> {
                openAlertButtonUrl(buttons, dialog, buttonIndex);
            };
            builder.setItems(titles, clickListener);
        } else {
            builder.setNeutralButton(
                    mLocaleContext.getString(fi.selbenix.maggio.library.standalone.R.string.ui_neutral_button_title),
                    null);
        }

        // Returns false when building or showing the dialog throws, so callers do not record the
        // alert as shown.
        try {
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        } catch (Exception exception) {
            Log.error(exception);
            return false;
        }
        return true;
    }

    private void onIssuesSyncCompleted() {
        // Waits until access is confirmed, so a sync that grants nothing leaves the issue pending
        // for the next one. The field is cleared only after downloadOrOpenIssue, whose matching
        // rule depends on it.
        if ((mIssueWaitingForPurchase != null) && hasAccessToIssue(mIssueWaitingForPurchase)) {
            downloadOrOpenIssue(mIssueWaitingForPurchase);
            mIssueWaitingForPurchase = null;
        }
    }

    private IssueAccessInformationProvider issueAccessProvider() {
        if (mIssueAccessProvider == null) {
            mIssueAccessProvider = Provider.INSTANCE.getIssueAccessInformationProvider()
                    .get();
        }
        return mIssueAccessProvider;
    }

    /**
     * Access is granted for HAS_ACCESS, or for UNKNOWN when the user is signed in; for example,
     * UNKNOWN with a signed-out user yields false. If the lookup throws, the exception is logged
     * and the issue counts as accessible.
     */
    private boolean hasAccessToIssue(@NonNull CatalogEntry entry) {
        IssueAccess access;
        try {
            access = issueAccessProvider().accessToIssue(entry);
        } catch (Throwable e) {
            Log.warn(e);
            access = IssueAccess.HAS_ACCESS;
        }

        return access == IssueAccess.HAS_ACCESS
                || (access == IssueAccess.UNKNOWN && mUserProfile.isAuthenticated());
    }

    private void checkForNotificationIntent(@Nullable AppConfig appConfig) {
        // The intent checker gets the same issue, section and bookmark callbacks as the universal
        // link opener, but none for sign-in, register or paywall.
        NewsRemoteArticlePresenter presenter = null;
        if (appConfig != null
                && appConfig.newsConfig != null
                && appConfig.newsConfig.getRemoteArticlesConfig() != null) {
            presenter =
                    new NewsRemoteArticlePresenter(appConfig.newsConfig.getRemoteArticlesConfig());
        }

        new IntentChecker(this,
                mNewsArticleProvider,
                mUserProfile,
                mLocaleContext,
                mNotificationsManager,
                appConfig,
                (issue, pageNumber) -> {
                    onBookmarkSelected(issue.getGuid(), pageNumber);
                    return null;
                },
                (universalLinkIssue) -> {
                    LibraryActivity.showIssue(universalLinkIssue);
                    return null;
                },
                (sectionTag) -> {
                    LibraryActivity.goToTab(sectionTag);
                    return null;
                },
                (sectionFrontUrl) -> {
                    LibraryActivity.openSectionUrl(sectionFrontUrl);
                    return null;
                },
                issueAccessProvider(), presenter)
                .checkIntent(getIntent());
    }

    Unit handleSavedArticlesService(Optional<SavedArticlesService> optionalService) {
        SavedArticlesService service = optionalService.getValue();
        if (service != null) {
            // Each login-required event from the saved-articles service opens the modal sign-in
            // view when a coordinator exists; the subscription ends in onDestroy.
            Disposable disposable = service.getLoginRequired().subscribe(unit -> {
                        NavigationCoordinator coordinator = mNavigationCoordinator;
                        if (coordinator != null) {
                            coordinator.showModalSignInView(new HashMap<>());
                        }
                    }
            );
            mDisposeBag.add(disposable);
        }
        return null;
    }

    private void synchronizeContent() {
        // Nothing is synced on resume without a restorer; each product tag the restorer reports
        // triggers syncIssues for that tag.
        if (mAutomaticIapRestorer != null) {
            mAutomaticIapRestorer.restoreMaggioPurchases(productTag -> {
                syncIssues(productTag);
                return null;
            });
        }
    }

    private void showDetailViewOrSignIn(@NonNull CatalogEntry issue) {
        if (mUserProfile == null) {
            return;
        }

        // Issues with in-app products go to the product detail screen when IAP is enabled;
        // otherwise a signed-out user sees sign-in when login is enabled and configured, and in
        // every other case nothing happens.
        if (mUserProfile.isIapEnabled() && issue.getContainsIapProducts()) {
            showDetailView(issue);
        } else if (mUserProfile.isUserLoginEnabled()
                && mUserProfile.hasLoginViewConfiguration()
                && !mUserProfile.isAuthenticated()) {
            onSignIn(issue);
        }
    }

    public void openIssue(@NonNull CatalogEntry issue) {
        // Accessible issues download or open at once. When access is missing during a sync, the
        // issue is posted to the handler as MSG_OPEN_ISSUE after 500 ms; with no sync running, the
        // user is offered purchase or sign-in.
        if (hasAccessToIssue(issue)) {
            downloadOrOpenIssue(issue);
        } else if (mIsInSyncHint) {
            Log.verbose("issue not authorized but sync in progress, delaying for a moment...");
            Message msg = mHandler
                    .obtainMessage(LibraryActivityMessages.MSG_OPEN_ISSUE.getValue(), issue);
            mHandler.sendMessageDelayed(msg, WAIT_SYNC_COMPLETE_MILLIS);
        } else {
            showDetailViewOrSignIn(issue);
        }
    }

    private void showPurchaseToast(int iapResult) {
        int msgId;

        // Type 0 shows the purchase toast and type 1 the restore toast; any other value, including
        // the -1 default, only logs a warning.
        switch (iapResult) {
            case 0: // purchased
                msgId = fi.selbenix.maggio.library.standalone.R.string.ui_purchase_successful;
                break;
            case 1: // restored
                msgId = fi.selbenix.maggio.library.standalone.R.string.ui_restore_successful;
                break;
            default:
                Log.warn("Unknown purchase type.");
                return;
        }
        Toast.makeText(this, mLocaleContext.getString(msgId), Toast.LENGTH_LONG).show();
    }

    private void downloadOrOpenIssue(@NonNull CatalogEntry issue) {
        if (issue == null) {
            return;
        }

        // Acts only on the selected issue or the one waiting for purchase, so a request for any
        // other issue is logged and dropped.
        boolean hasSelectedIssue = mSelectedIssue != null
                && issue.getGuid().equals(mSelectedIssue.getGuid());

        boolean hasWatingForPurchaseId = mIssueWaitingForPurchase != null
                && issue.getGuid().equals(mIssueWaitingForPurchase.getGuid());

        boolean matchesCurrentlySelectedIssueId = hasSelectedIssue || hasWatingForPurchaseId;

        if (matchesCurrentlySelectedIssueId) {
            Log.verbose("requesting download for issue: " + issue.getGuid());
            // The reader opens only when no other pending issue is distinct from the selected one;
            // an issue resumed after purchase is the same object as the selection, so it opens.
            // Clearing mSelectedIssue means a repeated call is ignored until the issue is chosen
            // again.
            boolean waitingForPurchase =
                    mIssueWaitingForPurchase != null &&
                            mIssueWaitingForPurchase != mSelectedIssue;
            if (!waitingForPurchase) {
                mOpeningIssue = issue;
            } else {
                Log.debug("Skip opening Issue.");
            }
            mSelectedIssue = null;

            /*
             * Download immediately or stop downloading, depending on whether there's currently a
             * download for this UUID or not.
             */
            IssueDownloader downloadManager = IssueDownloader.INSTANCE;
            // Acts as a toggle: a new download starts when none is running for this UUID, and
            // otherwise the running one is cancelled, each logged as an analytics event.
            if (!downloadManager.isIssueDownloading(issue.getUuid())) {
                IssueCatalogHolder.INSTANCE.getIssueCatalog();
                ContentValues downloadValues = IssueDownloadCoordinatorKt
                        .downloadValuesFromUUID(issue.getUuid());
                // Download values missing for this UUID are replaced by an empty set.
                if (downloadValues == null) {
                    downloadValues = new ContentValues();
                }
                downloadManager.download(issue.getUuid(), downloadValues, this);
                LibraryAnalytics.INSTANCE.write(IssueEventDecorator.decorate(
                        Event.create("Download button touched"),
                        new IssueAnalyticsInformation(issue)));
            } else {
                downloadManager.cancelDownload(issue.getUuid(), false);
                LibraryAnalytics.INSTANCE.write(IssueEventDecorator.decorate(
                        Event.create("Stopped download"),
                        new IssueAnalyticsInformation(issue)));
            }
        } else {
            Log.verbose("downloadOrOpenIssue request for "
                    + issue.getGuid()
                    + ", but another already selected: "
                    + mSelectedIssue);
        }
    }

    private void showDetailView(@NonNull CatalogEntry issue) {
        Uri uri = MaggioIssueUriProvider.INSTANCE.uriForIssue(issue);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri, this, ProductDetailActivity.class);
        intent.putExtra("single_product_id",
                issue.getSingleProductIdentifier());
        intent.putExtra("bundle_product",
                issue.getBundleProductIdentifier());
        intent.putExtra("subscription_product_ids",
                issue.getSubscriptionProductIdentifiers());
        intent.putExtra("purchases_description",
                issue.getPurchasesDescription());
        intent.putExtra("product_name", issue.getProductName());
        intent.putExtra("name", issue.getName());
        intent.putExtra("cover_image_url", issue.getCoverImageUrl());
        intent.putExtra("cover_image_size", issue.getCoverImageSize());
        intent.putExtra("description", issue.getDescription());
        // The detail screen offers login only when login is enabled and configured and the user is
        // signed out; request code 4328 is the one onActivityResult handles as a product detail
        // result.
        boolean isLoginDisplayEnabled = mUserProfile.isUserLoginEnabled()
                && mUserProfile.hasLoginViewConfiguration();
        boolean isUserNotSignedIn = !mUserProfile.isAuthenticated();
        intent.putExtra("display_login", isLoginDisplayEnabled && isUserNotSignedIn);
        startActivityForResult(intent, 4328);
        mScreenTracker.currentScreenChanged("ShowDetail");
    }

    private void syncIssuesAfterPurchase(Intent result) {
        Bundle bundle = new Bundle();
        bundle.putParcelable(KEY_SELECTED_ISSUE, result.getData());
        // The purchase_details extra is passed to syncIssues as the product tag whose entitlements
        // are refreshed.
        String purchaseDetails =
                result.getStringExtra("purchase_details");
        bundle.putString("purchase_details", purchaseDetails);
        syncIssues(purchaseDetails);
    }

    private void refreshEntitlements(String productTag) {
        // Nothing is refreshed without an entitlements provider or a product tag.
        if (mDistEntitlementsProvider != null && productTag != null) {
            mDistEntitlementsProvider.refreshEntitlements(productTag);
        }
    }

    private void showAndOpenIssue(CatalogEntry issue, int targetPage) {
        // Waits for the library controller, shows the issue's product, and only once that is done
        // stores the page, selects the issue and opens it; the subscription disposes itself after
        // its first result.
        CompositeDisposable disposable = new CompositeDisposable();
        disposable.add(
                Provider.INSTANCE.getLibraryControllerProvider().getSingle()
                        .subscribe(controller -> {
                            controller.showProduct(issue.getProductTag(), issue.getUuid(), () -> {
                                storeCurrentPageIndexForIssue(issue.getGuid(), targetPage);
                                mSelectedIssue = issue;
                                openIssue(issue);
                                return null;
                            });
                            disposable.dispose();
                        })
        );
    }

    /**
     * Static so that link and intent callbacks can switch tabs; it waits for the library
     * controller and disposes its own subscription after one use.
     */
    public static void goToTab(String uiTag) {
        CompositeDisposable disposable = new CompositeDisposable();
        disposable.add(
                Provider.INSTANCE.getLibraryControllerProvider().getSingle()
                        .subscribe(controller -> {
                            controller.showTab(uiTag);
                            disposable.dispose();
                        })
        );
    }

    /**
     * Navigates to the issue's product without selecting or opening it.
     */
    private static void showIssue(CatalogEntry issue) {
        CompositeDisposable disposable = new CompositeDisposable();
        disposable.add(
                Provider.INSTANCE.getLibraryControllerProvider().getSingle()
                        .subscribe(controller -> {
                            controller.showProduct(issue.getProductTag(), issue.getUuid(),
                                    () -> {
                                        return null;
                                    });
                            disposable.dispose();
                        })
        );
    }

    @SuppressLint("ApplySharedPref")
    private void storeCurrentPageIndexForIssue(String maggioGuid, int pageNumber) {
        SharedPreferences preferences = AndroidVersionUtils.legacyPreferences(this);
        SharedPreferences.Editor editor = preferences.edit();
        // Pages are stored zero-based under "lastPageIndex." plus the guid, so page 5 is stored as
        // 4. commit writes synchronously, so the value is in place before openIssue runs in
        // showAndOpenIssue.
        editor.putInt("lastPageIndex." + maggioGuid, pageNumber - 1);
        editor.commit();
    }

    private void applyConfigSelection(AppConfig appConfig,
            List<TabConfiguration> tabConfigurations,
            List<TabGroupConfig> tabGroups,
            PrivacyPolicyPresenterInterface privacyPolicyPresenter,
            WelcomeViewPresenter welcomeViewPresenter,
            PurchaseFlowViewPresenter signInPresenter,
            PurchaseFlowViewPresenter registrationPresenter,
            PurchaseFlowViewPresenter optionalPaywallPresenter,
            PurchaseFlowViewPresenter paywallPresenter,
            PurchaseFlowViewPresenterFactory purchaseFlowViewPresenterFactory,
            FragmentPresenter fragmentPresenter,
            ConfigSelector.Selection selection) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        BottomNavigationView bottomNavigationView =
                findViewById(fi.selbenix.maggio.library.standalone.R.id.m_bottom_navigation_bar);
        // Falls back to the default bottom bar configuration, and to no issues, when the config is
        // missing.
        BottomTabBarConfiguration bottomTabBarConfiguration =
                appConfig != null && appConfig.bottomTabBarConfiguration != null
                        ? appConfig.bottomTabBarConfiguration
                        : BottomTabBarConfiguration.Companion.defaultConfig();
        boolean containsIssues = appConfig != null && appConfig.containsIssues();
        LibraryViewController libraryViewController =
                new LibraryViewController(this, fragmentManager,
                        bottomNavigationView, bottomTabBarConfiguration, tabConfigurations, tabGroups,
                        containsIssues);

        // Each selection replaces the published library controller and the coordinator held by the
        // holders, so the latest selection wins.
        Provider.INSTANCE.getLibraryControllerProvider().update(libraryViewController);

        mNavigationCoordinator = new NavigationCoordinator(privacyPolicyPresenter,
                welcomeViewPresenter, signInPresenter,
                registrationPresenter, optionalPaywallPresenter, paywallPresenter,
                purchaseFlowViewPresenterFactory, fragmentPresenter);

        mNavigationCoordinatorHolder.setNavigationCoordinator(mNavigationCoordinator);
        PaywallViewPresenterHolder.INSTANCE.setPaywallViewPresenter(mNavigationCoordinator);

        // Called here because the coordinator now exists; the call in onResume does nothing until
        // then.
        showInitialViewsFromNavigation();
        Provider.INSTANCE.getLibraryFragmentPresenter().update(fragmentPresenter);
        // The editions token provider arrives through a callback and is configured with this
        // coordinator.
        Provider.INSTANCE.getEditionsStandalone().get(this::configureEditionsTokenProvider);
    }

    Unit configureEditionsTokenProvider(EditionsStandalone editionsStandalone) {
        if (editionsStandalone != null) {
            // The token provider is tied to this activity's lifecycle scope and uses the current
            // coordinator; a null editions instance is skipped.
            editionsStandalone.getTokenProvider()
                    .configure(LifecycleOwnerKt.getLifecycleScope(this), mNavigationCoordinator);
        }
        return null;
    }
}
