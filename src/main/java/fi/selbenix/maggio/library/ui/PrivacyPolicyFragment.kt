/*
 * Shows a privacy policy HTML file from the asset pack inside an MRAID web view. newInstance
 * stores the file name and a closeable flag as arguments, and onCreate reads them back.
 * onCreateView checks that the file exists, starts a local NewsArticleHttpServer over the asset
 * pack directory and loads the page from that server. The current consent state is appended to the
 * URL. An MraidConsentListener built from the stored consent is attached to the wrapper with a
 * callback that closes the fragment. Closing always goes through the NavigationCoordinator taken
 * from its holder, and the server is stopped in onDestroy.
 */
package fi.selbenix.maggio.library.ui

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.LinearLayout

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment

import fi.selbenix.ads.MraidWebViewWrapper
import fi.selbenix.common.CommonIntentLauncher
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface
import fi.selbenix.editions.internal.util.LocaleContext
import fi.selbenix.editions.internal.util.LocaleContextHolder
import fi.selbenix.maggio.library.NativeRequestQueueProvider
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.assetpacks.AssetPackHolder
import fi.selbenix.maggio.library.model.PrivacyPolicyConsent
import fi.selbenix.maggio.library.news.NewsArticleHttpServer
import fi.selbenix.maggio.library.news.NewsArticleHttpUrlFactory
import fi.selbenix.maggio.library.news.NewsFeedProviderFactoryHolder
import fi.selbenix.maggio.library.paywall.AssetPackHtmlFile
import fi.selbenix.maggio.library.paywall.AssetPackHtmlProvider
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.reader.Maggio

import java.util.concurrent.Executors

/**
 * This fragment displays the privacy policy in a web view.
 */
public class PrivacyPolicyFragment : Fragment() {
    private var httpServer: NewsArticleHttpServer? = null
    private var mraidWebViewWrapper: MraidWebViewWrapper? = null
    private lateinit var fileName: String
    private var closeable: Boolean = false
    /**
     * Captured once when the fragment is constructed; if the holder has no coordinator, close()
     * does nothing.
     */
    private val navigationCoordinator: NavigationCoordinator? = NavigationCoordinatorHolder.navigationCoordinator
    private val nativeRequestQueue: IUrlDownloadQueue = NativeRequestQueueProvider.INSTANCE.nativeRequestQueue
    private val localeContext: LocaleContext = LocaleContextHolder.INSTANCE.localeContext
    private var mraidConsentListener : MraidConsentListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a file name the fragment asks to be closed and returns early, so closeable keeps
        // its default of false.
        fileName = arguments?.getString(POLICY_FILE_NAME_KEY) ?: run {
            close()
            return
        }
        // getBoolean yields false for a missing key; the elvis applies only when there are no
        // arguments at all.
        closeable = arguments?.getBoolean(CLOSEABLE_KEY) ?: false
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.m_closeable_webview_with_toolbar, container, false).let { layout ->
            val layoutElement = layout as? LinearLayout ?: run {
                close()
                return null
            }
            // A missing asset file still returns the empty layout, while the fragment requests its
            // own closing.
            if (AssetPackHtmlProvider.INSTANCE.file(AssetPackHtmlFile.File(fileName)) == null) {
                close()
                return layoutElement
            }
            // Falls back to a provider lambda that always returns null when no feed factory or
            // MRAID file provider is available.
            val dataFileProvider = NewsFeedProviderFactoryHolder.factory?.mraidFileProvider ?: { null }
            // The asset directory is passed as a lambda, so the asset pack is looked up whenever
            // the server calls it, not once here; the server starts immediately and is stopped in
            // onDestroy.
            httpServer = NewsArticleHttpServer(
                    { AssetPackHolder.getAssetPack()?.assetsDir },
                    dataFileProvider,
                    Executors.newSingleThreadScheduledExecutor(),
                    ExecutorPool.cpuExecutor,
                    null
            ).apply { start() }
            val globalKeyValueStore = context?.let { Maggio.getGlobalKeyValueStore(it) }
            val wrapper = MraidWebViewWrapper(requireContext(), globalKeyValueStore!!, nativeRequestQueue)
            val webView = wrapper.webView
            mraidWebViewWrapper = wrapper
            webView.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            layoutElement.addView(webView)
            val privacyPolicyConsent = this.privacyPolicyConsent as? PrivacyPolicyConsent
            // Uses port 80 in the URL when the server reports no listening port.
            val hostPort = httpServer?.listeningPort ?: 80
            var url = NewsArticleHttpUrlFactory.appAsset(hostPort, fileName)
            // The page receives the current consent state in the URL fragment once a choice exists
            if (privacyPolicyConsent?.getUserMadeAChoice() != false) {
                // The condition also passes when no consent object exists: getUserMadeAChoice() is
                // then null, null != false, and getHasConsent() == true is false, so "#no-consent"
                // is appended.
                url += if (privacyPolicyConsent?.getHasConsent() == true) "#has-consent" else "#no-consent"
            }
            webView.settings.domStorageEnabled = true
            // The listener is kept in a field and receives a callback that closes this fragment.
            mraidConsentListener = MraidConsentListener(privacyPolicyConsent) {
                close()
            }
            wrapper.setListener(mraidConsentListener!!)
            webView.webViewClient = object : WebViewClient() {
                // Every navigation the page triggers is handed to the external URL opener and
                // returns true, so the web view never loads it itself; the initial loadUrl below
                // does not pass through this hook.
                override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                    context?.run { CommonIntentLauncher.openUrl(url, this) } ?: return true
                    return true
                }
            }
            val closeWebviewButton = layoutElement.findViewById<Button>(R.id.m_closeable_webview_close_button)
            val closeWebviewToolbar = layoutElement.findViewById<Toolbar>(R.id.m_closeable_webview_toolbar)
            // A closeable policy gets a visible close button; otherwise the toolbar is removed and
            // both backgrounds are made transparent so the page shows over whatever lies beneath.
            if (closeable) {
                closeWebviewButton.visibility = View.VISIBLE
                closeWebviewButton.text = localeContext.getString(R.string.ui_close_button)
                closeWebviewButton.setOnClickListener { close() }
            } else {
                closeWebviewToolbar.visibility = View.GONE
                layoutElement.setBackgroundColor(Color.TRANSPARENT)
                webView.setBackgroundColor(Color.TRANSPARENT)
            }
            webView.loadUrl(url)
            return layoutElement
        }

    override fun onDestroy() {
        super.onDestroy()
        httpServer?.stop()
    }

    private fun close() =
        navigationCoordinator?.closeFragment(this) ?: Unit

    /**
     * Read from the Provider on each access rather than cached.
     */
    private val privacyPolicyConsent: PrivacyPolicyConsentInterface?
        get() = Provider.privacyPolicyConsent.get()

    public companion object {
        private const val POLICY_FILE_NAME_KEY = "POLICY_FILE_NAME_KEY"
        private const val CLOSEABLE_KEY = "CLOSEABLE_KEY"

        // The file name and closeable flag travel in the arguments bundle, which onCreate reads
        // back under the same keys.
        public fun newInstance(fileName: String, closeable: Boolean): PrivacyPolicyFragment {
            val instance = PrivacyPolicyFragment()
            instance.arguments = Bundle().apply {
                putString(POLICY_FILE_NAME_KEY, fileName)
                putBoolean(CLOSEABLE_KEY, closeable)
            }
            return instance
        }
    }
}
