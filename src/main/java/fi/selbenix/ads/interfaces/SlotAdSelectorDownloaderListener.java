package fi.selbenix.ads.interfaces;

/**
 * Receives a downloaded selector script together with the etag that came with it.
 */
public interface SlotAdSelectorDownloaderListener {
    void onAdSelectorDownloaded(String contents, String etag);
}
