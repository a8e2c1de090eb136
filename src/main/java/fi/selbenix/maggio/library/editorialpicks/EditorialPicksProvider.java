/*
 * Fetches the editorial picks JSON from a fixed URL through the shared download queue and keeps
 * the most recently parsed group. Each load sends the last stored ETag as If-None-Match. It then
 * parses the body only on status 200 or 206 and stores the new ETag only after a successful parse.
 * It then hands the completion whatever group is cached, which may be an older one or null. The
 * listener reads and writes the provider's fields, so loads share the ETag and the cached group.
 */
package fi.selbenix.maggio.library.editorialpicks;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import fi.selbenix.common.Log;
import fi.selbenix.common.interfaces.IUrlDownloadQueue;
import fi.selbenix.common.urldownload.URLDownload;

import java.lang.reflect.Type;
import java.net.URL;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class EditorialPicksProvider {
    private final URL url;

    private final IUrlDownloadQueue downloadQueue;

    /**
     * Stays null until the first successful parse, so the first request is always unconditional.
     */
    private String eTag;

    /**
     * When above zero, finished downloads are dropped without calling the completion.
     */
    private int editRequestsCount;

    /**
     * Survives failed and unmodified responses, so callers still get the previous picks when the
     * server returns 304 or an error.
     */
    private EditorialPicksGroup lastEditorialPicksGroup;

    public EditorialPicksProvider(URL url, IUrlDownloadQueue downloadQueue) {
        Intrinsics.checkNotNullParameter(url, "url");
        Intrinsics.checkNotNullParameter(downloadQueue, "downloadQueue");
        this.url = url;
        this.downloadQueue = downloadQueue;
    }

    public final void load(Function1<? super EditorialPicksGroup, Unit> completion) {
        Intrinsics.checkNotNullParameter(completion, "completion");
        URLDownload download = this.downloadQueue.getUrlDownloadFactory().downloadToMemory(this.url);
        Intrinsics.checkNotNullExpressionValue(download, "this.downloadQueue.urlDo…ory.downloadToMemory(url)");
        // Read once when the request is built, so a later successful load does not change the
        // header of this one.
        String eTagForCurrentLoad = eTag;
        if (eTagForCurrentLoad != null)
            download.setRequestHeader("If-None-Match", eTagForCurrentLoad);
        download.setListener(new URLDownload.Listener() {
            @Override
            public void onCompletion(URLDownload download, boolean succeeded, Exception exception) {
                EditorialPicksGroup group = null;
                Intrinsics.checkNotNullParameter(download, "download");
                // Returning here skips the completion entirely; callers waiting on it get no
                // callback.
                if (EditorialPicksProvider.this.editRequestsCount > 0)
                    return;
                // A 304 Not Modified or any other status skips parsing and falls through to
                // deliver the cached group.
                if (succeeded && (download.getHttpStatusCode() == 200 || download.getHttpStatusCode() == 206)) {
                    try {
                        Type type = new TypeToken<EditorialPicksGroup>() {
                        }.getType();
                        group = new Gson().fromJson(download.getResponseAsUTF8String(), type);
                        // Recorded only after fromJson succeeds, so a malformed body never
                        // advances the ETag and the next load refetches in full.
                        EditorialPicksProvider.this.eTag = download.getEtag();
                    } catch (Exception e) {
                        // A parse failure is logged and leaves group null, which keeps the
                        // previous cached value.
                        Log.error(e);
                    }
                }
                if (group != null)
                    EditorialPicksProvider.this.setLastEditorialPicksGroup(group);
                // Called on success, failure and unmodified responses alike; the argument is null
                // only if no load has ever parsed a group.
                completion.invoke(EditorialPicksProvider.this.getLastEditorialPicksGroup());
            }
        });
        this.downloadQueue.queueDownload(download);
    }

    public final EditorialPicksGroup getLastEditorialPicksGroup() {
        return this.lastEditorialPicksGroup;
    }

    public final void setLastEditorialPicksGroup(EditorialPicksGroup editorialPicksGroup) {
        this.lastEditorialPicksGroup = editorialPicksGroup;
    }
}
