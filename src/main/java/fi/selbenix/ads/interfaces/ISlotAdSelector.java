package fi.selbenix.ads.interfaces;

/**
 * Chooses which ad goes into a slot. Ads, ad lists and state are JSON texts.
 */
public interface ISlotAdSelector {
    void adDidDisplay(String adIdentifier, String slotName);

    void adDidNotDisplay(String adIdentifier, String slotName);

    void enableAd(String identifier);

    String getAd(String slot);

    String getAdList();

    String getState();

    void release();

    void setState(String state);
}
