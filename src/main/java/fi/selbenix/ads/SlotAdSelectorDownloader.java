/*
 * Fetches the slot ad selector through a download queue, one request at a time, and passes the
 * body and its etag to a listener. The last delivered etag, or one set from outside, is sent as
 * If-None-Match on the next request. A listener must be set before any download completes.
 */
package fi.selbenix.ads;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.ads.interfaces.ISlotAdSelectorDownloader;
import fi.selbenix.ads.interfaces.SlotAdSelectorDownloaderListener;
import fi.selbenix.common.interfaces.IUrlDownloadQueue;
import fi.selbenix.common.urldownload.URLDownload;

class SlotAdSelectorDownloader extends URLDownload.Listener
    implements ISlotAdSelectorDownloader {

  @NonNull final private URLDownload mAdSelectorDownload;
  @NonNull final private IUrlDownloadQueue mDownloadQueue;
  /**
   * Stops the single reused download object from being queued twice; cleared on every completion,
   * successful or not.
   */
  private boolean mIsDownloading = false;
  private String mEtag;
  private SlotAdSelectorDownloaderListener mListener;


  public SlotAdSelectorDownloader(@NonNull IUrlDownloadQueue download_queue,
                                  @NonNull URLDownload new_download) {
    mDownloadQueue = download_queue;
    mAdSelectorDownload = new_download;

    mAdSelectorDownload.setCanTryResume(false);
    mAdSelectorDownload.setListener(this);
    // Sent with every request made with this download object.
    mAdSelectorDownload.setRequestHeader("Richie-SDK-Version", "202305055");
  }


  @Override
  public void download() {
    if (!mIsDownloading) {
      // The conditional header is only added once an etag is known.
      if (mEtag != null) {
        mAdSelectorDownload.setRequestHeader("If-None-Match", mEtag);
      }
      mDownloadQueue.queueDownload(mAdSelectorDownload);
      mIsDownloading = true;
    }
  }


  @Override
  public void onCompletion(@NonNull final URLDownload download,
                           final boolean success,
                           @Nullable final Exception exception) {
    if (mListener == null) {
      throw new IllegalStateException("Listener has not been set");
    }
    mIsDownloading = false;
    // Only 200 and 206 deliver contents; any other status, including 304 for unchanged content,
    // delivers nothing, so the listener keeps its current selector.
    final boolean isHttpStatusCodeOk = download.getHttpStatusCode() == 200;
    final boolean isPartialContent = download.getHttpStatusCode() == 206;
    if (success && (isHttpStatusCodeOk || isPartialContent)) {
      final String contents = download.getResponseAsUTF8String();

      if (contents != null) {
        final String etag = download.getEtag();
        mListener.onAdSelectorDownloaded(contents, etag);
        // The etag is recorded only after the listener has handled the contents.
        setEtag(etag);
      }
    }
  }


  @Override
  public void setEtag(String etag) {
    mEtag = etag;
  }


  @Override
  public void setListener(SlotAdSelectorDownloaderListener listener) {
    mListener = listener;
  }
}
