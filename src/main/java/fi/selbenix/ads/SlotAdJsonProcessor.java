package fi.selbenix.ads;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.ads.interfaces.AdLoading;
import fi.selbenix.common.Log;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Reads what the selector script answers. Its ad list is a JSON array of {"id": ..., "url": ...},
 * the URL naming the manifest of the ad's files. Its answer for a slot is null or {"id": ...},
 * optionally with a "state" member that the selector wants stored.
 */
final class SlotAdJsonProcessor {
    private SlotAdJsonProcessor() {
    }

    /**
     * Both fields stay null when the answer is null, not an object, or not valid JSON.
     */
    static final class AdProcessingResult {
        @Nullable String state;
        @Nullable Ad ad;
    }

    /**
     * onDownloadAd is heard before the download starts.
     */
    interface ProcessAdListCallback {
        void onDownloadAd(String adId);

        void onEnableAd(String adId);
    }

    /** The ad comes back only when its files are complete in the container. */
    @NonNull
    static AdProcessingResult processAd(@NonNull String json, @NonNull AdLoading adLoading, @NonNull File container) {
        final AdProcessingResult result = new AdProcessingResult();
        try {
            // JSONTokener rather than new JSONObject, so a bare null answer parses to
            // JSONObject.NULL instead of failing.
            final Object value = new JSONTokener(json).nextValue();
            if (!(value instanceof JSONObject)) {
                return result;
            }
            final JSONObject adJson = (JSONObject) value;
            final Object state = adJson.opt("state");
            // A JSON null state stays unset; any other value is kept as its JSON text, so
            // {"state":{"a":1}} gives "{"a":1}".
            if (state != null && state != JSONObject.NULL) {
                result.state = state.toString();
            }
            final String adId = adJson.optString("id");
            // Without an id, only the state is returned.
            if (!adId.isEmpty()) {
                // Null while the ad's files are not in the container.
                result.ad = adLoading.loadedAd(adId, container);
            }
        } catch (JSONException e) {
            Log.error(e);
        }
        return result;
    }

    /**
     * Ads already on disk are enabled at once; the others are downloaded and enabled when loaded.
     * A list that is not valid JSON is reported as an error event.
     */
    static void processAdList(@NonNull String json,
                              @NonNull AdManagerInternal adManagerInternal,
                              @NonNull AdLoading adLoading,
                              @NonNull File container,
                              @NonNull ProcessAdListCallback callback) {
        final JSONArray ads;
        try {
            ads = new JSONArray(json);
        } catch (JSONException e) {
            Log.error(e);
            // Reported under the name ["ad_list_invalid"] with empty parameters.
            adManagerInternal.addErrorAnalyticsEvent(new JSONArray().put("ad_list_invalid"), new JSONObject());
            return;
        }
        for (int i = 0; i < ads.length(); i++) {
            final JSONObject ad = ads.optJSONObject(i);
            // Entries that are not objects, or that have no id, are skipped without notice.
            if (ad == null) {
                continue;
            }
            final String adId = ad.optString("id");
            final String url = ad.optString("url");
            if (adId.isEmpty()) {
                continue;
            }
            // An ad not on disk that has no url is skipped.
            if (adLoading.loadedAd(adId, container) != null) {
                callback.onEnableAd(adId);
            } else if (!url.isEmpty()) {
                // Reported before loadAd, so the caller already knows of the download when it
                // finishes.
                callback.onDownloadAd(adId);
                adLoading.loadAd(adId, url, container);
            }
        }
    }
}
