/*
 * Keeps a locally cached MRAID script current. Construction builds one in-memory download for
 * baseUrl + "android/mraid/" + type + ".mraid.js" and starts a check: on the executor, old MRAID
 * files are removed and the current file's modification time is read, then the download is queued,
 * with an If-Modified-Since header when a local copy exists. A 200 or 206 response with a
 * non-empty body is written over the local file on the executor; any other outcome leaves the
 * existing file in use. refresh repeats the check with the same download object.
 */
package fi.selbenix.ads;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.common.Log;
import fi.selbenix.common.interfaces.IUrlDownloadQueue;
import fi.selbenix.common.urldownload.URLDownload;
import fi.selbenix.common.utils.LegacyAsyncTask;

import java.io.File;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Executor;

class MraidManager {

    @NonNull
    private final SimpleDateFormat mHttpDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);

    @NonNull
    private final Executor mExecutor;
    @NonNull
    private final IUrlDownloadQueue mDownloadQueue;
    @Nullable
    private final URLDownload mMraidDownload;
    @NonNull
    final MraidFiles mMraidFiles;

    /**
     * At this point most of the activity takes place in callbacks.
     */
    public MraidManager(@NonNull String baseUrl, @NonNull String androidMraidType, @NonNull File baseDirectory, @NonNull Executor executor, @NonNull IUrlDownloadQueue downloadQueue, @NonNull MraidFiles mraidFiles) {
        super();

        mExecutor = executor;

        mDownloadQueue = downloadQueue;
        mMraidDownload = configureMraidDownload(baseUrl + "android/mraid/" + androidMraidType + ".mraid.js");
        mMraidFiles = mraidFiles;
        // Set before the check starts, so the header date is formatted in UTC rather than the
        // device zone.
        mHttpDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Runs last because the background step uses mMraidFiles and the formatter configured
        // above.
        checkLocalMraidAndStartDownload();
    }

    @Nullable
    private URLDownload configureMraidDownload(@Nullable String urlString) {
        URL url = URLDownload.getUrlFromString(urlString);
        // With no parsable URL no download exists, and the later check skips queueing.
        if (url == null) {
            Log.error("Invalid URL.");
            return null;
        }

        URLDownload mraidDownload = mDownloadQueue.getUrlDownloadFactory().downloadToMemory(url);
        mraidDownload.setCanTryResume(false);
        mraidDownload.setListener(new URLDownload.Listener() {
            @Override
            public void onCompletion(@NonNull URLDownload completeDownload, boolean wasSuccessful, @Nullable Exception error) {
                // A 304 Not Modified reply to the If-Modified-Since header matches neither code,
                // so the cached file stays untouched.
                if (wasSuccessful && (completeDownload.getHttpStatusCode() == 200 || completeDownload.getHttpStatusCode() == 206)) { //TODO: create static variables that are visible
                    mraidDownloaded(completeDownload.getResponseAsUTF8String());
                }
            }
        });
        return mraidDownload;
    }

    private void mraidDownloaded(@Nullable String receivedMraidString) {
        Log.debug("");

        if (receivedMraidString == null || receivedMraidString.length() == 0) {
            Log.error("Invalid MRAID value.");
            // We will continue to use the last-known MRAID file.
            return;
        }

        LegacyAsyncTask.voidAsyncTask(() -> {
            mMraidFiles.saveMraid(receivedMraidString);
            return null;
        }, mExecutor);
    }

    /**
     * Start the asynchronous MRAID download process, which starts possible MRAID-specific downloads.
     */
    private void checkLocalMraidAndStartDownload() {
        LegacyAsyncTask.asyncTask(() -> {
            mMraidFiles.removeOldMraidFiles();
            File mraidFile = mMraidFiles.getMraidFile();
            if (!mraidFile.exists()) {
                Log.warn("MRAID file not found from " + mraidFile.getPath());
                return null;
            }
            // lastModified is in epoch milliseconds, the unit the Date constructor takes.
            long dateAsUnixTimestamp = mraidFile.lastModified();
            return new Date(dateAsUnixTimestamp);
        }, date -> {
            Log.debug("Starting MRAID download...");
            if (mMraidDownload == null) {
                return null; // We will have to work with whatever MRAID file (if any) we have locally.
            }
            if (date != null) {
                // Only fetch the file again if the server has a newer one than the local copy.
                String dateString = mHttpDateFormat.format(date);
                mMraidDownload.setRequestHeader("If-Modified-Since", dateString);
            }
            mDownloadQueue.queueDownload(mMraidDownload);
            return null;
        }, mExecutor);
    }

    public void refresh() {
        checkLocalMraidAndStartDownload();
    }
}
