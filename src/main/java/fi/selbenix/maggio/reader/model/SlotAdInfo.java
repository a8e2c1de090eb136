package fi.selbenix.maggio.reader.model;

import fi.selbenix.ads.SlotAdFlight;

/**
 * A slot ad flight and the spread index (counted before any insertion) where its spread goes.
 */
public class SlotAdInfo {
    /**
     * Both fields are final; the spread index is not updated as spreads are inserted.
     */
    private final SlotAdFlight mSlotAdFlight;
    private final int mSpreadIndex;

    public SlotAdInfo(SlotAdFlight slotAdFlight, int spreadIndex) {
        mSlotAdFlight = slotAdFlight;
        mSpreadIndex = spreadIndex;
    }

    public SlotAdFlight getSlotAdFlight() {
        return mSlotAdFlight;
    }

    public int getSpreadIndex() {
        return mSpreadIndex;
    }

    @Override
    public String toString() {
        return "SlotAdInfo{flight=" + mSlotAdFlight + ", spreadIndex=" + mSpreadIndex + "}";
    }
}
