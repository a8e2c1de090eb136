/*
 * Wraps a platform WebView. It builds either a nested-scrolling view or a plain view, each feeding
 * touches to a double-tap detector. It enables JavaScript and file access, turns off zoom and the
 * horizontal scrollbar, and applies forced dark rendering when the app is in dark mode. Callers
 * supply their own callback interface through configureWebViewClients, which adapts the platform
 * client and chrome-client callbacks onto it, and they can expose a message bridge to page
 * scripts. Console messages are passed on with the source path shortened.
 */
package fi.selbenix.ads;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import fi.selbenix.common.utils.DarkModeKt;

@MainThread
public class WebViewWrapper {
  /**
   * Receives messages that page scripts send through the bridge registered by
   * configureJavascriptInterface.
   */
  public interface JavascriptInterface {
    void messageReceived(String JSONString, String baseURL, String HTML);
  }


  /**
   * Callbacks that let callers avoid subclassing the platform clients; most of them take a View
   * instead of a WebView.
   */
  public interface WebViewClient {
    void onPageFinished(View webView, String url);

    void onPageStarted(View webView, String url);

    void onProgressChanged(View webView, int progress);

    void onConsoleMessage(View webView, String message);

    boolean onShowFileChooser(ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams);

    WebResourceResponse shouldInterceptRequest(WebView webView, String url);

    void onReceivedError(View webView, int errorCode, String description, String failingUrl);

    boolean shouldOverrideUrlLoading(View webView, String url);

    void onPageCommitVisible(@NonNull WebView webView, @Nullable String url);

    void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback);

    void onHideCustomView();
  }

  /**
   * Read on every touch; while it is null the gesture detector is not fed at all, and dispose sets
   * it to null.
   */
  private DoubleTapListener mDoubleTapListener;
  /**
   * Despite the annotation, the three-argument constructor accepts null, in which case
   * postConsoleMessage splits source ids on "/" alone.
   */
  @NonNull private final String mBasePath;
  @NonNull private final WebView mWebView;

  public WebViewWrapper(@NonNull final Context context, @NonNull String basePath) {
    this(context, basePath, false);
  }


  @SuppressLint("SetJavaScriptEnabled")
  public WebViewWrapper(@NonNull final Context context, @Nullable String basePath, boolean isNestedScrolling) {
    mBasePath = basePath;
    if (isNestedScrolling) {
      // Both branches build anonymous subclasses with identical touch handling; only the base
      // class differs.
      mWebView = new NestedScrollWebView(context) {

        private GestureDetector mGestureDetector;

        {
          // DoubleTapGestureListener is an inner class, so it reads the wrapper's current listener
          // at the moment of the tap.
          final DoubleTapGestureListener gestureListener = new DoubleTapGestureListener();
          mGestureDetector = new GestureDetector(context, gestureListener);
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouchEvent(MotionEvent event) {
          // The detector's result is ignored and super is always called, so scrolling and clicks
          // work normally whether or not a double tap is seen.
          if (mDoubleTapListener != null) {
            mGestureDetector.onTouchEvent(event);
          }
          return super.onTouchEvent(event);
        }
      };
    }
    else {
      mWebView = new WebView(context) {

        private GestureDetector mGestureDetector;

        {
          final DoubleTapGestureListener gestureListener = new DoubleTapGestureListener();
          mGestureDetector = new GestureDetector(context, gestureListener);
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouchEvent(MotionEvent event) {
          if (mDoubleTapListener != null) {
            mGestureDetector.onTouchEvent(event);
          }
          return super.onTouchEvent(event);
        }
      };
    }

    mWebView.getSettings().setJavaScriptEnabled(true);
    mWebView.getSettings().setSupportZoom(false);
    mWebView.getSettings().setAllowFileAccess(true);

    // make sure we're able to get key events
    mWebView.setFocusable(true);
    mWebView.setFocusableInTouchMode(true);

    mWebView.setHorizontalScrollBarEnabled(false);

    configureDarkModeSupport(context);
    // Installs a default chrome client so one exists before configureWebViewClients replaces it.
    configureWebChromeClient();
  }


  private void configureDarkModeSupport(@NonNull final Context context) {
    // Without the app's dark mode, the dark settings are left untouched.
    if (!DarkModeKt.isDarkModeEnabled(context)) {
      return;
    }

    // force dark rendering through the WebView support library boundary interface
    if (WebViewFeature.isFeatureSupported("FORCE_DARK")) {
      WebSettings webkitSetting = mWebView.getSettings();
      WebSettingsCompat.setForceDark(webkitSetting, 2);
    }

    if (WebViewFeature.isFeatureSupported("FORCE_DARK_STRATEGY")) {
      WebSettings webkitSetting = mWebView.getSettings();
      WebSettingsCompat.setForceDarkStrategy(webkitSetting, 1);
    }
  }


  @SuppressLint({"AddJavascriptInterface", "JavascriptInterface"})
  public void addJavascriptInterface(final Object javascriptInterface, final String interfaceName) {
    // Exposes the caller's object under the given name, with no adapter in between.
    mWebView.addJavascriptInterface(javascriptInterface, interfaceName);
  }


  @SuppressLint("AddJavascriptInterface")
  public void configureJavascriptInterface(final JavascriptInterface javascriptInterface) {
    // The adapter forwards the three strings unchanged under a fixed global name; the
    // JavascriptInterface annotation on its method is what lets page script call it.
    mWebView.addJavascriptInterface(new WebViewJavascriptInterface() {
      @Override
      @android.webkit.JavascriptInterface
      public void messageReceived(String JSONString, String baseURL, String HTML) {
        javascriptInterface.messageReceived(JSONString, baseURL, HTML);
      }
    }, "RichieAndroidJSI");
  }


  private void configureWebChromeClient() {
    mWebView.setWebChromeClient(new WebChromeClient());
  }

  public void configureWebViewClients(@NonNull final WebViewClient webViewClient) {
    // Replaces the default chrome client set in the constructor, so call this after construction
    // to receive progress, console and custom-view callbacks.
    mWebView.setWebViewClient(new android.webkit.WebViewClient() {

      @Override
      public void onPageFinished(WebView webView, String url) {
        webViewClient.onPageFinished(webView, url);
      }


      @Override
      public void onPageStarted(WebView webView, String url, Bitmap favicon) {
        webViewClient.onPageStarted(webView, url);
      }


      @Override
      public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
        webViewClient.onReceivedError(webView, errorCode, description, failingUrl);
      }


      @Override
      public void onPageCommitVisible(@NonNull final WebView view, @Nullable final String url) {
        webViewClient.onPageCommitVisible(view, url);
      }


      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return webViewClient.shouldOverrideUrlLoading(view, url);
      }


      @Override
      public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        // A null url returns null at once, which lets the WebView load the request itself; the
        // caller's method never receives null.
        return url == null ? null : webViewClient.shouldInterceptRequest(view, url);
      }
    });

    mWebView.setWebChromeClient(new WebChromeClient() {
      @Override
      public void onProgressChanged(WebView webView, int newProgress) {
        webViewClient.onProgressChanged(webView, newProgress);
      }


      @Override
      public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        return webViewClient.onShowFileChooser(filePathCallback, fileChooserParams);
      }


      // Returning true marks the message as handled, so the platform does not log it as well.
      public boolean onConsoleMessage(ConsoleMessage cm) {
        postConsoleMessage(mWebView, cm.message(), cm.lineNumber(), cm.sourceId(), webViewClient);
        return true;
      }


      public void onShowCustomView(View view, CustomViewCallback callback) {
        webViewClient.onShowCustomView(view, callback);
      }


      public void onHideCustomView() {
        webViewClient.onHideCustomView();
      }
    });
  }


  public void dispose() {
    // Stops touches from reaching the detector and halts loading; the view itself is kept.
    mDoubleTapListener = null;
    mWebView.stopLoading();
  }


  public void evaluateJavascript(@NonNull final String javascript) {
    // Runs the script through a javascript: URL with no result; use the overload below to get a
    // value back.
    mWebView.loadUrl("javascript:" + javascript);
  }


  public void evaluateJavascript(@NonNull final String javascript, @NonNull final ValueCallback<String> callback) {
    mWebView.evaluateJavascript(javascript, callback);
  }


  public WebView getView() {
    return mWebView;
  }


  public void loadUrl(@NonNull final String url) {
    mWebView.loadUrl(url);
  }


  private void postConsoleMessage(View webView, String message, int lineNumber, String sourceID, @NonNull final WebViewClient webViewClient) {
    String source;
    // A null or empty source id is reported as UNKNOWN.
    if (TextUtils.isEmpty(sourceID)) {
      source = "UNKNOWN";
    }
    else {
      try {
        if (mBasePath != null) {
          final String[] split = sourceID.split(mBasePath + "/");
          source = split[split.length - 1];
        }
        else {
          final String[] split = sourceID.split("/");
          source = split[split.length - 1];
        }
      }
      catch (Exception e) {
        // If splitting throws, the full source id is used instead.
        source = sourceID;
      }
    }
    // Produces, for example, "[js/a.js:12] message".
    webViewClient.onConsoleMessage(webView, "[" + source + ":" + lineNumber + "] " + message);
  }


  public void refresh() {
    mWebView.reload();
  }


  public void setDoubleTapListener(@Nullable DoubleTapListener doubleTapListener) {
    mDoubleTapListener = doubleTapListener;
  }

  public class DoubleTapGestureListener extends GestureDetector.SimpleOnGestureListener {

    @Override
    public boolean onDoubleTap(MotionEvent e) {
      // The double tap is consumed only when a listener is present to receive it.
      if (mDoubleTapListener != null) {
        mDoubleTapListener.onDoubleTap(e);
        return true;
      }
      return false;
    }
  }
}
