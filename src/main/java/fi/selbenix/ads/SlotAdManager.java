/*
 * Coordinates slot ads around one current ad selector. It starts with a placeholder selector and
 * replaces it with one parsed from stored selector text or from a fresh download. It then restores
 * saved selector state and processes the selector's ad list. Page views and direct requests ask
 * the selector for an ad for a slot, turn its JSON into a flight and, for page views, pass it to
 * the listener. Display outcomes go back to the selector. Ad downloads started from the ad list
 * are tracked by id until load callbacks for this manager's container clear them all, which fires
 * onAllAdsComplete.
 */
package fi.selbenix.ads;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.ads.interfaces.AdLoading;
import fi.selbenix.ads.interfaces.AdManagerListening;
import fi.selbenix.ads.interfaces.ISlotAdSelector;
import fi.selbenix.ads.interfaces.ISlotAdSelectorDownloader;
import fi.selbenix.ads.interfaces.ReadWriteKeyValueStore;
import fi.selbenix.ads.interfaces.SlotAdSelectorDownloaderListener;
import fi.selbenix.common.Log;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

class SlotAdManager implements SlotAdSelectorDownloaderListener {

  /**
   * Callbacks to the owner; onAdAvailable can get a null flight carrying only a custom payload, as
   * pageViewDidOccur shows.
   */
  public interface Listener {
    void onAdAvailable(@Nullable SlotAdFlight adFlight, @Nullable String customPayload);

    void onAdSelectorInjected();

    void onAllAdsComplete();
  }

  /**
   * Set when ad-list processing reports a download and cleared only when the tracked id set drains
   * to empty.
   */
  private boolean mIsDownloadingAds;
  private final File mSlotAdContainer;
  private final AdManagerInternal mAdManagerInternal;
  private final AdLoading mAdLoading;
  private final ISlotAdSelectorDownloader mAdSelectorDownloader;
  private final ReadWriteKeyValueStore mGlobalParameters;
  private final Listener mListener;
  /**
   * Ids of ads whose download was started by ad-list processing; being a set, an id reported twice
   * is counted once.
   */
  private final Set<String> mDownloadingSlotAds = new HashSet<>();
  private final SlotAdFiles mSlotAdFiles;
  /**
   * Not final because a newly parsed selector replaces it; every selector call reads this field,
   * so each call reaches whichever selector is current.
   */
  private ISlotAdSelector mSlotAdSelector;



  public SlotAdManager(@NonNull SlotAdFiles slotAdFiles,
                       @NonNull ISlotAdSelectorDownloader adSelectorDownloader,
                       @NonNull File slotAdContainer,
                       @NonNull AdManagerInternal adManagerInternal,
                       @NonNull AdLoading adLoading,
                       @NonNull AdManagerListening adManagerListening,
                       @NonNull ReadWriteKeyValueStore globalParameters,
                       @NonNull Listener listener) {
    mAdManagerInternal = adManagerInternal;
    mAdLoading = adLoading;
    mSlotAdContainer = slotAdContainer;
    mGlobalParameters = globalParameters;
    mListener = listener;
    mSlotAdFiles = slotAdFiles;
    // A placeholder, so calls arriving before the stored selector has loaded still have a selector
    // to talk to.
    mSlotAdSelector = new PreInitSlotAdSelector();
    mAdSelectorDownloader = adSelectorDownloader;
    // Registered before loadAdSelector runs, because a missing stored selector leads to refresh(),
    // and the downloader throws on completion if no listener is set.
    adSelectorDownloader.setListener(this);
    addPersistentListener(slotAdContainer, adManagerListening);
    loadAdSelector();
  }


  private SlotAdFlight createSlotAdFlight(@Nullable Ad ad, @Nullable String slotId) {
    if (ad != null && slotId != null) {
      // The flight keeps a callback that reports non-display of this ad in this slot back to the
      // selector.
      return new SlotAdFlight(ad, slotId, () -> onAdDidNotDisplay(ad, slotId));
    }
    // Either a missing ad or a missing slot id yields no flight.
    return null;
  }


  @Override
  public void onAdSelectorDownloaded(@Nullable String contents, @Nullable String etag) {
    // The contents and etag are saved before parsing, so they are stored even when parsing fails
    // below.
    mSlotAdFiles.saveAdSelector(contents, etag);
    ISlotAdSelector adSelector;
    try {
      adSelector = new SlotAdSelector(contents, mGlobalParameters);
    }
    catch (Exception e) {
      Log.error(e);
      adSelector = null;
    }
    // On a parse failure the current selector stays in use; the old one is released only when a
    // new one replaces it.
    if (adSelector != null) {
      mSlotAdSelector.release();
      mSlotAdSelector = adSelector;
    }
    // Reapplies saved state to the possibly new selector and processes its ad list, with nothing
    // to run afterwards.
    loadState(null);
  }


  private void loadAdSelector() {
    mSlotAdFiles.loadAdSelector(this::onAdSelectorLoaded);
  }


  private void loadState(@Nullable final Runnable completionCallback) {
    // State is applied before the ad list is read, so the list reflects the restored state.
    mSlotAdFiles.loadState(state -> {
      if (state != null) {
        mSlotAdSelector.setState(state);
      }
      final String adListJson = mSlotAdSelector.getAdList();
      if (adListJson != null) {
        // processAdList itself calls injectAdSelector, so when a list exists and the completion
        // callback is injectAdSelector, onAdSelectorInjected fires twice.
        processAdList(adListJson);
      }
      if (completionCallback != null) {
        completionCallback.run();
      }
    });
  }


  public void pageViewDidOccur(@NonNull final String slotId,
                               @Nullable final String customPayload,
                               final boolean isReady) {
    final String adJson = mSlotAdSelector.getAd(slotId);
    if (adJson != null) {
      final SlotAdFlight adFlight = processAdJson(adJson, slotId);
      // processAdJson can still return null here, so the listener may receive a null flight even
      // though the selector returned ad JSON.
      postAdToListener(adFlight, customPayload, mListener);
    }
    else if (customPayload != null || isReady) {
      postAdToListener(null, customPayload, mListener);
    }
  }


  @Nullable
  public SlotAdFlight nextFlightForSlot(@NonNull final String slotId) {
    final String adJson = mSlotAdSelector.getAd(slotId);
    if (adJson != null) {
      return processAdJson(adJson, slotId);
    }
    return null;
  }


  public void onAdDidDisplay(@NonNull final Ad ad, @NonNull String slotId) {
    mSlotAdSelector.adDidDisplay(ad.getIdentifier(), slotId);
    // A display persists the selector state; a non-display, below, does not.
    saveState();
  }


  public void onAdDidNotDisplay(@NonNull final Ad ad, @NonNull final String slotId) {
    mSlotAdSelector.adDidNotDisplay(ad.getIdentifier(), slotId);
  }


  private static void postAdToListener(final SlotAdFlight adFlight,
                                       @Nullable final String customPayload,
                                       @NonNull final Listener listener) {
    listener.onAdAvailable(adFlight, customPayload);
  }


  public void refresh() {
    // The downloader ignores this while a download is already in flight.
    mAdSelectorDownloader.download();
  }


  public boolean isDownloadingAds() {
    return mIsDownloadingAds;
  }


  private void onAdSelectorLoaded(@Nullable final String contents, @Nullable final String etag) {
    // Null contents means no selector is stored yet, so one is fetched instead.
    if (contents != null) {
      try {
        mSlotAdSelector = new SlotAdSelector(contents, mGlobalParameters);
      }
      catch (Exception e) {
        // On failure mSlotAdSelector keeps its previous value, which on first load is the
        // placeholder.
        Log.error(e);
      }
      loadState(this::injectAdSelector);
      // Passing on the stored etag lets the next download be a conditional request.
      mAdSelectorDownloader.setEtag(etag);
    }
    else {
      refresh();
    }
  }


  private SlotAdFlight processAdJson(final String json, final String slotId) {
    final SlotAdJsonProcessor.AdProcessingResult results =
        SlotAdJsonProcessor.processAd(json, mAdLoading, mSlotAdContainer);
    if (results.state != null) {
      // Any state produced by processing is saved, even when no ad results.
      mSlotAdFiles.saveState(results.state);
    }
    if (results.ad != null) {
      return createSlotAdFlight(results.ad, slotId);
    }
    return null;
  }


  private void processAdList(final String json) {
    SlotAdJsonProcessor.processAdList(json,
        mAdManagerInternal,
        mAdLoading,
        mSlotAdContainer,
        new SlotAdJsonProcessor.ProcessAdListCallback() {
          @Override
          public void onDownloadAd(String adId) {
            // Tracks the id until a load or failure callback for the slot container removes it.
            mDownloadingSlotAds.add(adId);
            mIsDownloadingAds = true;
          }


          @Override
          public void onEnableAd(String adId) {
            // The ad is already usable, so it is enabled at once instead of waiting for a load
            // callback.
            mSlotAdSelector.enableAd(adId);
          }
        });
    injectAdSelector();
  }


  private void injectAdSelector() {
    mListener.onAdSelectorInjected();
  }


  private void saveState() {
    final String state = mSlotAdSelector.getState();
    if (state != null) {
      mSlotAdFiles.saveState(state);
    }
  }


  private void updateDownloadingSlotAds(@NonNull String adId) {
    // Ids that were never tracked are ignored. Example: with a and b tracked, loading a leaves one
    // id, and a failure for b empties the set, which fires onAllAdsComplete once.
    if (mDownloadingSlotAds.contains(adId)) {
      mDownloadingSlotAds.remove(adId);
      if (mDownloadingSlotAds.size() == 0) {
        mIsDownloadingAds = false;
        mListener.onAllAdsComplete();
      }
    }
  }


  private void addPersistentListener(@NonNull File slotAdsContainer,
                                     @NonNull AdManagerListening adManagerListening) {
    adManagerListening.addPersistentListener(new AdManager.PersistentListener() {
      @Override
      public void onLoadFailed(@NonNull String adId, @NonNull File container) {
        // The listener is persistent and receives every load; only loads into this manager's
        // container count.
        if (slotAdsContainer.equals(container)) {
          updateDownloadingSlotAds(adId);
        }
      }


      @Override
      public void onLoaded(@NonNull String adId, @NonNull File container) {
        if (slotAdsContainer.equals(container)) {
          // A successful load enables the ad before tracking is updated; a failed load only
          // updates tracking.
          mSlotAdSelector.enableAd(adId);
          updateDownloadingSlotAds(adId);
        }
      }
    });
  }
}
