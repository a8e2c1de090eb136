package fi.selbenix.ads.interfaces;

/**
 * Downloads the slot ad selector script and reports it to the listener that was set.
 */
public interface ISlotAdSelectorDownloader {
    void download();

    void setEtag(String etag);

    void setListener(SlotAdSelectorDownloaderListener listener);
}
