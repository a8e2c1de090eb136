package fi.selbenix.ads.interfaces;

import fi.selbenix.common.interfaces.IUrlDownloadQueue;
import fi.selbenix.common.interfaces.UrlDownloadFactory;

/**
 * The shared networking of the app: a download queue that also makes the downloads it runs.
 */
public interface IAppdataNetworking extends IUrlDownloadQueue, UrlDownloadFactory {
    /**
     * When on, every finished request is recorded as a network event for the ad backend.
     */
    void setSendNetworkAnalytics(boolean sendNetworkAnalytics);
}
