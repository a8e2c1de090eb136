package fi.selbenix.ads;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONObject;

/** What ads, their views and their event processors need of the ad manager. */
interface AdManagerInternal {
    /** Copies the MRAID script into the ad's directory as mraid.js; runs on the calling thread. */
    void copyMraid(@NonNull String adId, @NonNull File containerDir);

    /** The executor for disk work. */
    @NonNull
    Executor getExecutor();

    /**
     * Recorded as ["error"] with the fields of extra plus errorCodes.
     */
    void addErrorAnalyticsEvent(@NonNull JSONArray errorCodes, @NonNull JSONObject extra);

    /** Records an event an ad posts, such as {"notificationType":"impression","duration":2.5}. */
    void addAdAnalyticsEvent(@NonNull String adId, @Nullable String eventJson);

    /**
     * Recorded as ["ad","click"] with adID and url.
     */
    void addAdClickEvent(@NonNull String adId, @Nullable String url);

    /** A new processor for the events of one ad view. */
    @NonNull
    RichieMraidEventProcessor getEventProcessor();

    /**
     * A display is reported when the view appears; a flight whose view never appears is
     * invalidated.
     */
    void registerAdViewWithSlotAd(@NonNull AdView adView, @NonNull SlotAdFlight flight);
}
