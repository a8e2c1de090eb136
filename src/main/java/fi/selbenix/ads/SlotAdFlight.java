package fi.selbenix.ads;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * One showing of an ad in a slot, as the selector chose it. The selector hears whether it was shown:
 * the first appearance of its view counts as shown; a flight invalidated before that, as not shown.
 */
public class SlotAdFlight {
    private final Ad mAd;
    private final String mSlotId;
    /**
     * Non-null until the flight is shown or invalidated; clearing it lets only one of the two
     * outcomes happen, and only once.
     */
    @Nullable
    private Runnable mOnNotDisplayed;

    SlotAdFlight(@NonNull Ad ad, @NonNull String slotId, @NonNull Runnable onNotDisplayed) {
        mAd = ad;
        mSlotId = slotId;
        mOnNotDisplayed = onNotDisplayed;
    }

    @NonNull
    public Ad getAd() {
        return mAd;
    }

    @NonNull
    String getSlotId() {
        return mSlotId;
    }

    /** True only on the first call, when neither shown nor invalidated yet. */
    boolean didDisplay() {
        final boolean first = mOnNotDisplayed != null;
        mOnNotDisplayed = null;
        return first;
    }

    /** Reports the flight as not shown, unless it was shown or reported already. */
    void invalidate() {
        // Cleared before running, so a callback that reaches back into this flight cannot report
        // it twice.
        final Runnable onNotDisplayed = mOnNotDisplayed;
        mOnNotDisplayed = null;
        if (onNotDisplayed != null) {
            onNotDisplayed.run();
        }
    }

    @NonNull
    @Override
    public String toString() {
        return "SlotAdFlight{ad=" + mAd.getIdentifier() + ", slot=" + mSlotId + "}";
    }
}
