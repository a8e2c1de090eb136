package fi.selbenix.ads;

/**
 * The object pages reach as window.RichieAndroidJSI; they post each message as three strings.
 */
interface WebViewJavascriptInterface {
    void messageReceived(String JSONString, String baseURL, String HTML);
}
