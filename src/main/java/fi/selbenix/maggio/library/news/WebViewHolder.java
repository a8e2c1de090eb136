/*
 * Bundles a WebView with its container, progress bar and MraidWebViewWrapper, plus the mutable
 * state for the article it shows: the article, its base URL, the publisher id and whether the
 * first URL has been loaded. Each constructor argument is null-checked and throws on null. article
 * and baseUrl start as null and initialUrlLoaded starts as false until callers set them. As a
 * LoginStateProvider listener, it reloads the page on each change of login state.
 */
package fi.selbenix.maggio.library.news;

import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;

import fi.selbenix.ads.MraidWebViewWrapper;
import fi.selbenix.maggio.library.login.LoginStateProvider;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

public final class WebViewHolder implements LoginStateProvider.Listener {

    private final WebView webView;
    private final ViewGroup containerView;
    private final MraidWebViewWrapper mraidWebViewWrapper;
    private final ProgressBar progressBar;

    private String publisherId;
    private NewsArticleFeedArticle article;
    /**
     * Defaults to false, and only setInitialUrlLoaded changes it.
     */
    private boolean initialUrlLoaded;
    private String baseUrl;

    public WebViewHolder(@NotNull WebView webView, @NotNull ViewGroup containerView, @NotNull MraidWebViewWrapper mraidWebViewWrapper, @NotNull ProgressBar progressBar, @NotNull String publisherId) {
        Intrinsics.checkNotNullParameter(webView, "webView");
        Intrinsics.checkNotNullParameter(containerView, "containerView");
        Intrinsics.checkNotNullParameter(mraidWebViewWrapper, "mraidWebViewWrapper");
        Intrinsics.checkNotNullParameter(progressBar, "progressBar");
        Intrinsics.checkNotNullParameter(publisherId, "publisherId");

        this.webView = webView;
        this.containerView = containerView;
        this.mraidWebViewWrapper = mraidWebViewWrapper;
        this.progressBar = progressBar;
        this.publisherId = publisherId;
    }

    /**
     * Reloads whatever the WebView currently shows for every status, logged in or out. The status
     * value itself is used only for the null check.
     */
    public void onUserLoggedInStatusChanged(@NotNull LoginStateProvider.LoginState status) {
        Intrinsics.checkNotNullParameter(status, "status");
        getWebView().reload();
    }

    /**
     * Throws on null, unlike the article, base URL and load-flag setters, which accept null or any
     * value.
     */
    public final void setPublisherId(@NotNull String publisherId) {
        Intrinsics.checkNotNullParameter(publisherId, "<set-?>");
        this.publisherId = publisherId;
    }

    public final NewsArticleFeedArticle getArticle() {
        return this.article;
    }

    public final String getBaseUrl() {
        return this.baseUrl;
    }

    public final ViewGroup getContainerView() {
        return this.containerView;
    }

    public final boolean getInitialUrlLoaded() {
        return this.initialUrlLoaded;
    }

    public final MraidWebViewWrapper getMraidWebViewWrapper() {
        return this.mraidWebViewWrapper;
    }

    public final ProgressBar getProgressBar() {
        return this.progressBar;
    }

    public final String getPublisherId() {
        return this.publisherId;
    }

    public final WebView getWebView() {
        return this.webView;
    }

    /**
     * Accepts null, after which getArticle returns null. setBaseUrl behaves the same way.
     */
    public final void setArticle(NewsArticleFeedArticle newsArticleFeedArticle) {
        this.article = newsArticleFeedArticle;
    }

    public final void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public final void setInitialUrlLoaded(boolean initialUrlLoaded) {
        this.initialUrlLoaded = initialUrlLoaded;
    }
}
