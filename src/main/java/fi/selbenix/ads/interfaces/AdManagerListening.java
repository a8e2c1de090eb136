package fi.selbenix.ads.interfaces;

import fi.selbenix.ads.AdManager;

public interface AdManagerListening {
    /** The listener hears about every ad load of the manager for as long as the manager lives. */
    void addPersistentListener(AdManager.PersistentListener listener);

    /**
     * The listener hears once, when the slot ads being downloaded have all finished, and is then
     * dropped.
     */
    void addSlotListener(AdManager.SlotListener listener);
}
