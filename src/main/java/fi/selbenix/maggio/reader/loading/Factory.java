package fi.selbenix.maggio.reader.loading;

import fi.selbenix.ads.AdManager;
import fi.selbenix.common.Log;
import fi.selbenix.common.extraction.Extractor;
import fi.selbenix.common.extraction.Untar;
import fi.selbenix.common.extraction.Unzip;
import fi.selbenix.common.urldownload.URLDownload;
import fi.selbenix.common.urldownload.URLDownloadQueue;
import fi.selbenix.maggio.reader.model.AdInfo;
import fi.selbenix.maggio.reader.model.Issue;
import fi.selbenix.maggio.reader.rendering.RuleEngine;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.Executor;

/**
 * Makes the parts that load issues: downloads on the reader's download queue, archive
 * extraction on the file system executor, preplaced ads through the AdManager, and access to the
 * rendering RuleEngine.
 */
public class Factory {
    public interface ExtractionListener {
        /**
         * Called on the file system executor.
         */
        void onArchiveExtracted(boolean success);
    }

    private final RuleEngine mRuleEngine;
    private final AdManager mAdManager;
    private final URLDownloadQueue mDownloadQueue;
    private final Executor mFileSystemExecutor;

    public Factory(RuleEngine ruleEngine, AdManager adManager, URLDownloadQueue downloadQueue, Executor fileSystemExecutor) {
        mRuleEngine = ruleEngine;
        mAdManager = adManager;
        mDownloadQueue = downloadQueue;
        mFileSystemExecutor = fileSystemExecutor;
    }

    /**
     * Queues a download of the URL into the file; an existing partial file is resumed. The
     * listener is called on the main thread.
     */
    public URLDownload queueFileDownload(URL url, File destination, String username, String password,
                                         URLDownload.Listener listener) {
        URLDownload download = mDownloadQueue.getUrlDownloadFactory().downloadToFile(url, destination);
        // Basic authentication is set only when both username and password are given; if either is
        // null, none is sent.
        if (username != null && password != null) {
            download.setBasicAuthentication(username, password);
        }
        // The listener is set before queueing, so the download never runs without it.
        download.setListener(listener);
        mDownloadQueue.queueDownload(download);
        return download;
    }

    public void cancelDownload(URLDownload download) {
        download.cancel();
        mDownloadQueue.cancelDownload(download);
    }

    /**
     * Extracts the archive into the destination, each file passed whole through the processor
     * (for example decrypted) before it is written. A .zip archive is unzipped, anything else is
     * read as tar.
     */
    public void extractArchive(File archive, URL archiveURL, File destination, DataProcessor processor,
                               ExtractionListener listener) {
        mFileSystemExecutor.execute(() -> {
            // The format comes from the URL path, not the local file name; Locale.US keeps the
            // lower-casing the same in every locale, so .ZIP also unzips.
            Extractor extractor = archiveURL.getPath().toLowerCase(Locale.US).endsWith(".zip") ? new Unzip() : new Untar();
            boolean success;
            try {
                success = extractor.extract(new FileInputStream(archive),
                        new ProcessingFileReceiver(new Extractor.FileSystemFileReceiver(destination), processor));
            } catch (IOException e) {
                Log.error(e);
                success = false;
            }
            // Called on this executor, with false when an IOException was thrown.
            listener.onArchiveExtracted(success);
        });
    }

    /**
     * Downloads the issue's preplaced ads that are not yet in its ads container.
     */
    public void loadPreplacedAds(Issue issue) {
        File container = issue.getAdsContainerPath();
        // Ads are looked up by identifier in the issue's ads container; ones already loaded there
        // are skipped.
        for (AdInfo adInfo : issue.getAdInfos().values()) {
            if (mAdManager.loadedAd(adInfo.getIdentifier(), container) == null) {
                mAdManager.loadAd(adInfo.getIdentifier(), adInfo.getPackageURL().toString(), container);
            }
        }
    }

    /**
     * Removes the issue's ads container (its "ads" folder) from the ad manager.
     */
    public void deleteAdsContainer(File issueBasePath) {
        // Same folder as Issue.getAdsContainerPath; keep the two in step.
        mAdManager.deleteContainer(new File(issueBasePath, "ads"));
    }

    public RuleEngine getRuleEngine() {
        return mRuleEngine;
    }

    /**
     * Collects each file and hands the processed bytes to the receiver that writes it.
     */
    static final class ProcessingFileReceiver implements Extractor.FileReceiver {
        private final Extractor.FileReceiver mReceiver;
        private final DataProcessor mProcessor;
        /**
         * The current file's bytes. The processor needs the whole file at once, so nothing reaches
         * mReceiver before endReceivingFile.
         */
        private ByteArrayOutputStream mFileData;

        ProcessingFileReceiver(Extractor.FileReceiver receiver, DataProcessor processor) {
            mReceiver = receiver;
            mProcessor = processor;
        }

        @Override
        public boolean prepareReceiving() {
            return mReceiver.prepareReceiving();
        }

        @Override
        public boolean foundDirectory(String path) {
            return mReceiver.foundDirectory(path);
        }

        @Override
        public boolean beginReceivingFile(String path) {
            // A fresh buffer for each file; the previous one was released at its end.
            mFileData = new ByteArrayOutputStream();
            return mReceiver.beginReceivingFile(path);
        }

        @Override
        public boolean takeEphemeralFileData(byte[] data, int offset, int length) {
            // The bytes are copied into the buffer, so the extractor may reuse its array after the
            // call.
            mFileData.write(data, offset, length);
            return true;
        }

        @Override
        public boolean endReceivingFile() {
            byte[] processed = mProcessor.processData(mFileData.toByteArray());
            // Released at once, so the buffered bytes can be collected while the processed ones
            // are written.
            mFileData = null;
            if (processed == null) {
                Log.error("Processing extracted file failed");
                return false;
            }
            // The processed file goes to the receiver in one piece; a false from either step fails
            // the file.
            return mReceiver.takeEphemeralFileData(processed, 0, processed.length) && mReceiver.endReceivingFile();
        }
    }
}
