/*
 * Shows a local news feed selection editor as HTML pages in a web view that is added to a
 * container view. The page is read from the asset pack on the file executor and loaded on the UI
 * executor, with a base URL that points at the local article HTTP server. The page sends id lists
 * through a JavaScript interface; those ids are saved, compared with the ids stored when the
 * editor opened, and used to switch on related push topics. Special callback URLs the page
 * navigates to either reload the editor page or close the view through the listener.
 */
package fi.selbenix.maggio.library.localnews

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.widget.FrameLayout
import fi.selbenix.ads.KeyValueStore
import fi.selbenix.ads.MraidWebViewWrapper
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.promise.ProviderSingleWrapper
import fi.selbenix.maggio.library.NativeRequestQueueProvider
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.PushNotificationConfigProviderHolder
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.assetpacks.AssetPack
import fi.selbenix.maggio.library.assetpacks.AssetPackHolder
import fi.selbenix.maggio.library.event.WebViewHttpEventProcessor
import fi.selbenix.maggio.library.model.TabGroupConfig
import fi.selbenix.maggio.library.news.NewsArticleHttpServer
import fi.selbenix.maggio.library.news.NewsArticleHttpUrlFactory
import fi.selbenix.maggio.library.notifications.settingsui.PushNotificationSettings
import fi.selbenix.maggio.library.paywall.AssetPackHtmlFile
import fi.selbenix.maggio.library.paywall.AssetPackHtmlProvider
import fi.selbenix.maggio.reader.Maggio
import java.io.File
import java.net.URL
import java.util.concurrent.Executor

class LocalNewsEditorPresenter(
    private val tabGroup: TabGroupConfig,
    private val httpServer: NewsArticleHttpServer,
    private val containerView: ViewGroup,
    private val htmlProvider: AssetPackHtmlProvider
) : LocalNewsEditorJavascriptInterface.Listener {
    private val context = containerView.context
    private var mraidWebViewWrapper: MraidWebViewWrapper? = null
    private val globalKeyValueStore: KeyValueStore = Maggio.getGlobalKeyValueStore(context)
    private val nativeRequestQueue: IUrlDownloadQueue = NativeRequestQueueProvider.INSTANCE.getNativeRequestQueue()
    private val localNewsFeedIdListManager: ProviderSingleWrapper<LocalNewsFeedIdListManager> =
        Provider.getLocalNewsFeedIdListManager()
    /**
     * Used to read the HTML file from disk, off the UI thread.
     */
    private var fsExecutor: Executor = ExecutorPool.getFsExecutor()
    /**
     * Used to hand the loaded HTML to the web view, which must be touched on the UI thread.
     */
    private var uiExecutor: Executor = ExecutorPool.getUiExecutor()
    private val assetPack: AssetPack? = AssetPackHolder.getAssetPack()
    /**
     * Ids stored when the editor was opened; onSaveIdList compares new lists against them.
     */
    private var initialIds: Array<String>? = null
    /**
     * Set by onSaveIdList and reported, then cleared, when the page asks to close.
     */
    private var selectionDidChange = false
    private val webViewHttpEventProcessor = WebViewHttpEventProcessor()
    private val userProfile: UserProfile? = UserProfile.newInstance(context)
    /**
     * Null when there is no push notification config or no user profile, so topic enabling is
     * skipped in either case.
     */
    private val pushNotificationSettings: PushNotificationSettings? = PushNotificationConfigProviderHolder.INSTANCE.getPushNotificationConfigProvider().pushNotificationConfig?.let { config ->
        if (userProfile != null) {
            PushNotificationSettings(userProfile, config)
        } else {
            null
        }
    }

    interface Listener {
        fun onCloseButtonClicked(selectionDidChange: Boolean)
    }

    var listener: Listener? = null

    /**
     * Treats the id as a tab identifier and looks it up among the profile's tab configurations; it
     * does nothing if there is no profile, no matching tab or no related topic.
     */
    private fun enablePushTopicFromTabId(tabId: String?) {
        val tabConfigurations = userProfile?.tabConfigurations ?: return

        val tabConfig = tabConfigurations.find {
            it.identifier == tabId
        } ?: return

        val topic = tabConfig.relatedPushTopicId ?: return
        pushNotificationSettings?.setTopicEnabled(topic, true)
    }

    @SuppressLint("AddJavascriptInterface")
    private fun loadHtmlFile(mraidWebViewWrapper: MraidWebViewWrapper?, file: File?) {
        file ?: return
        mraidWebViewWrapper?.webView?.addJavascriptInterface(
            LocalNewsEditorJavascriptInterface(this),
            "RichieAndroidPaywallJSI"
        )
        assetPack?.assetsDir?.let {
            val assetFolder = File(it)

            val parent = file.parent ?: return
            val relativePath = assetFolder.toURI().relativize(File(parent).toURI())
            val baseUrl = NewsArticleHttpUrlFactory.appAsset(httpServer.listeningPort, relativePath)

            fsExecutor.execute {
                postHtmlToUiExecutor(file, mraidWebViewWrapper, baseUrl, "text/html", "utf-8")
            }
        }
    }

    /**
     * A file that cannot be read is loaded as an empty page.
     */
    fun postHtmlToUiExecutor(file: File, mraidWebViewWrapper: MraidWebViewWrapper?, baseUrl: String, mimeType: String, encoding: String) {
        val html = Helpers.loadStringFromDisk(file) ?: ""
        uiExecutor.execute {
            loadHtmlIntoWebView(mraidWebViewWrapper, baseUrl, html, mimeType, encoding)
        }
    }

    private fun loadHtmlIntoWebView(mraidWebViewWrapper: MraidWebViewWrapper?, baseUrl: String, html: String, mimeType: String, encoding: String) {
        mraidWebViewWrapper?.webView?.loadDataWithBaseURL(
            baseUrl,
            html,
            mimeType,
            encoding,
            ""
        )
    }

    /**
     * Replaces the current page in the shown web view with the editor page; it is reached from the
     * OPEN_EDITOR callback URL.
     */
    private fun showEditor() {
        val editorAsset = tabGroup.feedSelectionEditorHTMLAsset ?: run {
            Log.error("Unable to find required html file name.")
            return
        }
        loadHtmlFile(mraidWebViewWrapper, htmlProvider.file(AssetPackHtmlFile.File(editorAsset)))
    }

    /**
     * Builds a full-size wrapper with DOM storage enabled and starts loading the given file into
     * it.
     */
    private fun webView(file: File?): MraidWebViewWrapper {
        val wrapper = MraidWebViewWrapper(context, globalKeyValueStore, nativeRequestQueue)
        val wrapperWebView = wrapper.webView
        wrapperWebView.layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        wrapperWebView.background = ColorDrawable(Color.WHITE)
        val settings = wrapperWebView.settings
        settings.domStorageEnabled = true

        wrapper.setListener(object: MraidWebViewWrapper.Listener {
            // Returning true tells the wrapper the URL was handled here. Callback URLs are handled
            // without loading anything. Other URLs on localhost are loaded in this same web view,
            // and false is returned for every other host.
            override fun contentInterceptedByClient(url: String): Boolean {
                val handled = true
                val result = LocalNewsEditorWebViewCallbacks.onCallback(url)
                when (result) {
                    LocalNewsEditorWebViewCallbacks.Callback.OPEN_EDITOR -> {
                        this@LocalNewsEditorPresenter.showEditor()
                    }
                    LocalNewsEditorWebViewCallbacks.Callback.CLOSE_VIEW -> {
                        // The flag is reported and then cleared, so a later close reports no
                        // change unless a new save sets it again.
                        this@LocalNewsEditorPresenter.listener?.onCloseButtonClicked(
                            this@LocalNewsEditorPresenter.selectionDidChange)
                        this@LocalNewsEditorPresenter.selectionDidChange = false
                    }
                    else -> {
                        val hostName = URL(url).host
                        if (hostName == "localhost") {
                            wrapper.webView.loadUrl(url)
                        } else {
                            return false
                        }
                    }
                }
                return handled
            }

            override fun onClose() {}

            // Events from the page are passed on for processing without extra context.
            override fun onEventReceived(eventType: String?, eventData: String?) {
                this@LocalNewsEditorPresenter.webViewHttpEventProcessor.processEvent(eventType, eventData, null, null)
            }
            override fun onConsoleMessage(message: String?) {}

            override fun onHideCustomView() {}

            override fun onLinkClicked(link: String?) {}

            override fun onOpenSignIn() {}

            override fun onPageCommitVisible(view: WebView, url: String) {}

            override fun onProgressChanged(view: WebView, progressInPercent: Int) {}

            override fun onSetConsent(consentJson: String) {}

            override fun onSetSwipingEnabled(setSwipingEnabled: Boolean) {}

            override fun onShowCustomView(view: View, callback: WebChromeClient.CustomViewCallback) {}

            override fun onShowFileChooser(filePathCallback: ValueCallback<Array<Uri>>?, fileChooserParams: WebChromeClient.FileChooserParams?): Boolean {
                return false
            }

            override fun onWebViewLoadFailed(errorCode: Int, description: String?, failingUrl: String?) {}

            override fun onWebViewLoaded(success: Boolean) {}

            override fun shouldInterceptRequest(view: WebView, url: String): WebResourceResponse? {
                return null
            }

            override fun skipOverrideUrlLoading(webView: View, url: String): Boolean {
                return false
            }
        })
        loadHtmlFile(wrapper, file)
        return wrapper
    }

    /**
     * Detaches and releases the web view; openEditorAt must be called again before the editor can
     * be shown.
     */
    fun dispose() {
        containerView.removeView(mraidWebViewWrapper?.webView)
        mraidWebViewWrapper?.dispose()
        mraidWebViewWrapper = null
    }

    override fun onSaveIdList(ids: Array<String>) {

        // Inside the manager callback, a list equal to the opening ids leaves selectionDidChange
        // false. For example, opening with [a, b] and saving [b, a] counts as a change, because
        // order matters.
        localNewsFeedIdListManager.get {  manager: LocalNewsFeedIdListManager ->
            selectionDidChange = !ids.contentEquals(initialIds)
            manager.save(ids)
            ids.forEach { id ->
                enablePushTopicFromTabId(id) }
        }
    }

    enum class Screen {
        EMPTY_IDS_LIST, EDITOR
    }

    /**
     * Both asset names must be configured, even though only one is loaded; if either is missing,
     * or the chosen file cannot be resolved, it logs an error and shows nothing.
     */
    fun openEditorAt(screen: Screen) {
        val selectFallbackFlowHTMLAsset = tabGroup.feedSelectionNoFeedsHTMLAsset ?: run {
            Log.error("Unable to find required html file name.")
            return
        }

        val selectFlowHTMLAsset = tabGroup.feedSelectionEditorHTMLAsset ?: run {
            Log.error("Unable to find required html file name.")
            return
        }

        val file = when (screen) {
            Screen.EMPTY_IDS_LIST -> htmlProvider.file(AssetPackHtmlFile.File(selectFallbackFlowHTMLAsset))
            Screen.EDITOR -> htmlProvider.file(AssetPackHtmlFile.File(selectFlowHTMLAsset))
        } ?: run {
            Log.error("Unable to find required html files.")
            return
        }

        // Resets the change flag and records the stored ids as the baseline before the page can
        // save.
        selectionDidChange = false
        localNewsFeedIdListManager.get { manager ->
            initialIds = manager.ids
        }
        mraidWebViewWrapper = webView(file)
        mraidWebViewWrapper?.webView?.layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        // Overrides the white background set when the wrapper was built.
        mraidWebViewWrapper?.webView?.setBackgroundColor(Color.TRANSPARENT)
        containerView.addView(mraidWebViewWrapper?.webView)
    }
}
