/*
 * Wraps one URLDownloadQueue, passing queue calls straight through, and builds each download as
 * RecordedDownload so its completion can become a network analytics event. The event is built just
 * before the download's own listener is notified, and only when analytics are switched on and a
 * listener is set. Both settings are volatile, so completions see values set from another thread.
 */
package fi.selbenix.ads;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.ads.interfaces.IAppdataNetworking;
import fi.selbenix.common.interfaces.UrlDownloadFactory;
import fi.selbenix.common.urldownload.URLDownload;
import fi.selbenix.common.urldownload.URLDownloadQueue;

import java.io.File;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's networking: one download queue whose downloads, when network analytics are on, are
 * each recorded as a ["network","request"] event once they finish. The app builds it by
 * reflection from a Context.
 */
class AppdataNetworking implements IAppdataNetworking {
    interface NetworkEventListener {
        void onNetworkEvent(@NonNull Event event);
    }

    private final URLDownloadQueue mQueue;
    private volatile boolean mSendNetworkAnalytics;
    /**
     * Read once into a local in recordNetworkEvent, so a concurrent change to null cannot fall
     * between the check and the call.
     */
    @Nullable private volatile NetworkEventListener mNetworkEventListener;

    AppdataNetworking(Context context) {
        // The application context is passed on, not the given one, so an activity passed in is not
        // kept by the queue.
        mQueue = new URLDownloadQueue("fi.selbenix.ads.AppdataNetworking", context.getApplicationContext(), this);
    }

    void setNetworkEventListener(@Nullable NetworkEventListener networkEventListener) {
        mNetworkEventListener = networkEventListener;
    }

    @Override
    public void setSendNetworkAnalytics(boolean sendNetworkAnalytics) {
        mSendNetworkAnalytics = sendNetworkAnalytics;
    }

    @Override
    public URLDownload downloadToFile(URL url, File destinationFile) {
        return new RecordedDownload(url, destinationFile);
    }

    @Override
    public URLDownload downloadToMemory(URL url) {
        // A null destination is how downloadToMemory differs from downloadToFile; both are
        // recorded on completion.
        return new RecordedDownload(url, null);
    }

    @Override
    public UrlDownloadFactory getUrlDownloadFactory() {
        return this;
    }

    @Override
    public void cancelAllDownloads() {
        mQueue.cancelAllDownloads();
    }

    @Override
    public void prioritizeDownloadWithCancellationOfPreviousInstances(URLDownload download) {
        mQueue.prioritizeDownloadWithCancellationOfPreviousInstances(download);
    }

    @Override
    public void queueDownload(URLDownload download) {
        mQueue.queueDownload(download);
    }

    @Override
    public void queueDownload(URLDownload download, boolean prioritized) {
        mQueue.queueDownload(download, prioritized);
    }

    @Override
    public void setMaxConcurrentDownloads(int maxConcurrentDownloads) {
        mQueue.setMaxConcurrentDownloads(maxConcurrentDownloads);
    }

    private void recordNetworkEvent(URLDownload download, boolean isSuccessful) {
        final NetworkEventListener listener = mNetworkEventListener;
        // Off until setSendNetworkAnalytics(true), since the flag starts false.
        if (!mSendNetworkAnalytics || listener == null) {
            return;
        }
        try {
            // Example: a finished request with status 200 and 512 bytes received gives statusCode
            // 200, successful true and receivedBytes 512, with the URL and the method as
            // requestMethodString gives it.
            final JSONObject parameters = new JSONObject()
                .put("url", download.getURL().toString())
                .put("method", download.requestMethodString())
                .put("statusCode", download.getHttpStatusCode())
                .put("successful", isSuccessful)
                .put("receivedBytes", download.getReceivedTotalLength());
            // The listener runs on the completing thread; AdManager's listener moves the event to
            // its main executor.
            listener.onNetworkEvent(new Event(new JSONArray().put("network").put("request"), parameters,
                System.currentTimeMillis() / 1000));
        } catch (JSONException e) {
            fi.selbenix.common.Log.error(e);
        }
    }

    private final class RecordedDownload extends URLDownload {
        RecordedDownload(URL url, @Nullable File destinationFile) {
            super(url, destinationFile);
        }

        @Override
        public void notifyListenerOnDownloadComplete(boolean isSuccessful, @Nullable Exception e) {
            // Recorded first, so the event is built before the download's own listener runs.
            recordNetworkEvent(this, isSuccessful);
            super.notifyListenerOnDownloadComplete(isSuccessful, e);
        }
    }
}
