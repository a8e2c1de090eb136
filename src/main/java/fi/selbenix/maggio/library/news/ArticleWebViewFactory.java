/*
 * Builds article views around an MRAID web view wrapper. The constructor fetches the global
 * key-value store and the native request queue once. Each createWebViewWrapper call uses them to
 * create a new wrapper and configure its WebView. The WebView is stacked with a hidden progress
 * spinner in a full-size FrameLayout. The call returns these views, the wrapper and the publisher
 * id together in a WebViewHolder.
 */
package fi.selbenix.maggio.library.news;

import kotlin.jvm.internal.Intrinsics;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.core.graphics.drawable.DrawableCompat;

import fi.selbenix.ads.KeyValueStore;
import fi.selbenix.ads.MraidWebViewWrapper;
import fi.selbenix.common.Helpers;
import fi.selbenix.common.interfaces.IUrlDownloadQueue;
import fi.selbenix.googleads.GoogleAdViewProviderKt;
import fi.selbenix.maggio.library.Dependencies;
import fi.selbenix.maggio.library.NativeRequestQueueProvider;
import fi.selbenix.maggio.library.R;
import fi.selbenix.maggio.reader.Maggio;


public final class ArticleWebViewFactory {
    /**
     * Turns on both zoom support and the built-in zoom handling of every WebView this factory
     * creates; the on-screen zoom buttons stay hidden either way.
     */
    private final boolean allowWebViewUserZoom;
    private final KeyValueStore globalKeyValueStore;
    private final IUrlDownloadQueue nativeRequestQueue;
    private final Context context;

    public ArticleWebViewFactory(Context context, boolean allowWebViewUserZoom) {
        Intrinsics.checkNotNullParameter(context, "context");
        this.context = context;
        this.allowWebViewUserZoom = allowWebViewUserZoom;
        KeyValueStore globalKeyValueStore = Maggio.getGlobalKeyValueStore(context);
        Intrinsics.checkNotNullExpressionValue(globalKeyValueStore, "getGlobalKeyValueStore(this.context)");
        this.globalKeyValueStore = globalKeyValueStore;
        this.nativeRequestQueue = NativeRequestQueueProvider.INSTANCE.getNativeRequestQueue();
    }

    /**
     * Every call produces a new view tree, so the caller owns the returned holder and its views;
     * nothing is cached between calls.
     */
    public final WebViewHolder createWebViewWrapper(String publisherId) {
        Intrinsics.checkNotNullParameter(publisherId, "publisherId");
        MraidWebViewWrapper mraidWebViewWrapper = new MraidWebViewWrapper(this.context, this.globalKeyValueStore, this.nativeRequestQueue, true);
        WebView webView = mraidWebViewWrapper.getWebView();
        Intrinsics.checkNotNullExpressionValue(webView, "mraidWebViewWrapper.webView");
        webView.setVerticalScrollBarEnabled(false);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setSupportZoom(this.allowWebViewUserZoom);
        webView.getSettings().setBuiltInZoomControls(this.allowWebViewUserZoom);
        // Hiding the display controls keeps pinch zoom, when it is allowed, without laying zoom
        // buttons over the article.
        webView.getSettings().setDisplayZoomControls(false);
        webView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        FrameLayout frameLayout = new FrameLayout(this.context);
        // The container's tag is the ad_container_view resource id stored as an Integer object, so
        // any lookup has to compare against that value.
        frameLayout.setTag(Integer.valueOf(R.id.ad_container_view));
        frameLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        frameLayout.addView(webView);
        ProgressBar progressBar = new ProgressBar(this.context);
        // A 40dp spinner, centered, tinted light grey and added invisible but still taking layout
        // space.
        int convertDpToPixels = (int) Helpers.convertDpToPixels(this.context, 40.0f);
        FrameLayout.LayoutParams progressBarParams = new FrameLayout.LayoutParams(convertDpToPixels, convertDpToPixels);
        progressBarParams.gravity = Gravity.CENTER;
        DrawableCompat.setTint(progressBar.getIndeterminateDrawable(), Color.LTGRAY);
        progressBar.setVisibility(View.INVISIBLE);
        // The spinner is added after the WebView, so the FrameLayout draws it above the page,
        // centred by the gravity set above. Callers reveal it by changing its visibility.
        frameLayout.addView(progressBar, progressBarParams);
        // The WebView is registered for Google ads only when that dependency is present.
        if (Dependencies.INSTANCE.getHasGoogleAds()) {
            GoogleAdViewProviderKt.registerWebViewForGoogleAds(webView);
        }
        return new WebViewHolder(webView, frameLayout, mraidWebViewWrapper, progressBar, publisherId);
    }
}
