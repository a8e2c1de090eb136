/*
 * Shows a URL in a WebView with JavaScript enabled and watches its navigations. When the page
 * navigates to a URL that starts with the login scheme string resource, the activity places that
 * URL in its own intent's data, returns the intent with KEY_LOGIN_RESULT_CODE and finishes. The
 * launch intent is built by intent(), and onCreate reads its url and title extras back.
 */
package fi.selbenix.maggio.library.login.ui

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient

import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.OrientationControlActivity

class WebViewActivity : OrientationControlActivity() {
    private lateinit var webView: WebView

    companion object {
        /**
         * Result code set only when a login-scheme URL is caught; leaving through up navigation
         * calls finish without setResult, so the default result is returned.
         */
        const val KEY_LOGIN_RESULT_CODE = 98572345
        const val KEY_LOGIN_REQUEST_CODE = 23459
        private const val KEY_URL = "url"
        private const val KEY_TITLE = "title"

        @JvmStatic
        fun intent(context: Context, url: String, title: String?): Intent {
            return Intent(context, WebViewActivity::class.java).apply {
                action = Intent.ACTION_VIEW
                putExtra(KEY_URL, url)
                putExtra(KEY_TITLE, title)
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        title = intent.getStringExtra(KEY_TITLE)
        setContentView(R.layout.m_activity_web_login)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        webView = findViewById(R.id.login_web_view)
        val scheme = getString(R.string.m_login_url_scheme)
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = object : WebViewClient() {

            // URLs with the login scheme are handed back to the caller instead of being loaded
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                val shouldOverride: Boolean
                // A case-sensitive prefix match on the raw URL string; any other URL falls through
                // to the default WebViewClient handling.
                if (url != null && url.startsWith(scheme)) {
                    onLoginUrlDetected(url)
                    shouldOverride = true
                } else {
                    shouldOverride = super.shouldOverrideUrlLoading(view, url)
                }
                return shouldOverride
            }
        }
        // If the url extra is missing, an empty string is loaded.
        webView.loadUrl(intent.getStringExtra(KEY_URL) ?: "")
    }

    private fun onLoginUrlDetected(url: String) {
        // Reuses the launching intent, so the returned intent still carries the url and title
        // extras alongside the new data URI.
        intent.data = Uri.parse(url)
        setResult(KEY_LOGIN_RESULT_CODE, intent)
        finish()
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
}
