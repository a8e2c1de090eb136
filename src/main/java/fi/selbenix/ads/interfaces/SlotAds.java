package fi.selbenix.ads.interfaces;

import fi.selbenix.ads.SlotAdFlight;

public interface SlotAds {
    /** The next ad to show in the slot, or null when the selector has none for it. */
    SlotAdFlight nextFlightForSlot(String slotName);
}
