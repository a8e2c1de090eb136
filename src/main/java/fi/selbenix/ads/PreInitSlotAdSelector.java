package fi.selbenix.ads;

import fi.selbenix.ads.interfaces.ISlotAdSelector;

/** The selector before a real one is loaded: it knows no ads and keeps no state. */
class PreInitSlotAdSelector implements ISlotAdSelector {
    @Override
    public void adDidDisplay(String adIdentifier, String slotName) { }

    @Override
    public void adDidNotDisplay(String adIdentifier, String slotName) { }

    @Override
    public void enableAd(String identifier) { }

    /**
     * Null here means no ad, no list and no state, so callers must accept null before a real
     * selector exists.
     */
    @Override
    public String getAd(String slot) {
        return null;
    }

    @Override
    public String getAdList() {
        return null;
    }

    @Override
    public String getState() {
        return null;
    }

    @Override
    public void release() { }

    @Override
    public void setState(String state) { }
}
