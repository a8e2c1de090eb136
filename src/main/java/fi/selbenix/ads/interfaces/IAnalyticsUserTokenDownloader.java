package fi.selbenix.ads.interfaces;

/**
 * Fetches the analytics user token from the ad backend and hands it to the token listener.
 */
public interface IAnalyticsUserTokenDownloader {
    interface TokenListener {
        void onReceivedToken(String token);

        void onFailedTokenDownload();
    }

    void setTokenListener(TokenListener tokenListener);

    void fetchUserToken();
}
