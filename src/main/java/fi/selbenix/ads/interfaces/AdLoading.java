package fi.selbenix.ads.interfaces;

import fi.selbenix.ads.Ad;

import java.io.File;

/**
 * Ad files on disk: an ad lives in its own directory, named by its id, in a container directory.
 */
public interface AdLoading {
    /** The ad when its files are in the container, otherwise null. */
    Ad loadedAd(String adId, File container);

    /** Downloads the ad's files into the container; persistent listeners hear how it went. */
    void loadAd(String adId, String url, File container);
}
