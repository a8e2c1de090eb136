/*
 * Fetches the app configuration from one URL as an ETag-conditional download, keeping the body in
 * AppconfigStore and the ETag in SharedPreferences under "richieappconfigetag". The constructor
 * builds a single in-memory download wrapped in EtagDownload, and each call to download reuses it.
 * An offline device gets FAILED at once, with no request made. The delegate offers the stored
 * ETag, persists whatever ETag it is handed, and removes the ETag after any failure.
 */
package fi.selbenix.common.appconfig;

import android.content.SharedPreferences;

import fi.selbenix.common.Log;
import fi.selbenix.common.interfaces.IUrlDownloadQueue;
import fi.selbenix.common.interfaces.UrlDownloadFactory;
import fi.selbenix.common.networking.EtagDownload;
import fi.selbenix.common.networking.NetworkStateProvider;
import fi.selbenix.common.urldownload.URLDownload;

import java.net.URL;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class AppconfigDownload {

    private final AppconfigStore appconfigStore;
    private final EtagDownload download;
    private final SharedPreferences preferences;
    private final NetworkStateProvider networkStateProvider;

    public AppconfigDownload(URL url,
                             UrlDownloadFactory downloadFactory,
                             IUrlDownloadQueue downloadQueue,
                             AppconfigStore appconfigStore,
                             SharedPreferences preferences,
                             NetworkStateProvider networkStateProvider) {
        this.appconfigStore = appconfigStore;
        this.preferences = preferences;
        this.networkStateProvider = networkStateProvider;

        URLDownload downloadOperation = downloadFactory.downloadToMemory(url);
        this.download = new EtagDownload(downloadOperation, downloadQueue);
    }

    public final void download(Function1<? super EtagDownload.Result, Unit> completion) {
        if (!networkStateProvider.isInternetConnectionAvailable()) {
            Log.debug(AppconfigDownload::internetNotAvailableMessage);
            completion.invoke(EtagDownload.Result.FAILED);
            return;
        }

        this.download.download(new EtagDownload.Delegate() {
            @Override
            public String getEtag() {
                // The ETag is offered only when the store already holds a config. Without a stored
                // body there is nothing to reuse, so no ETag is offered.
                return appconfigStore.getAppconfig() != null ?
                        preferences.getString("richieappconfigetag", null) : null;
            }

            @Override
            public void setEtag(String etag) {
                preferences.edit()
                        .putString("richieappconfigetag", etag)
                        .apply();
            }

            @Override
            public void onDownloadCompleted(URLDownload download, EtagDownload.Result result) {
                if (result == EtagDownload.Result.SUCCESS) {
                    String data = download.getResponseAsUTF8String();
                    // A SUCCESS whose body cannot be read as UTF-8 text, or is rejected by
                    // setAppConfig, becomes FAILED. The caller therefore sees SUCCESS only when
                    // the store accepted the data, and any other result passes through unchanged.
                    if (data == null || !appconfigStore.setAppConfig(data)) {
                        result = EtagDownload.Result.FAILED;
                    }
                }

                // Removing the ETag makes getString return null afterwards, so the next attempt
                // offers no ETag at all.
                if (result == EtagDownload.Result.FAILED) {
                    preferences.edit()
                            .remove("richieappconfigetag")
                            .apply();
                }

                completion.invoke(result);
            }
        });
    }

    private static String internetNotAvailableMessage() {
        return "Internet connection not available.";
    }
}
