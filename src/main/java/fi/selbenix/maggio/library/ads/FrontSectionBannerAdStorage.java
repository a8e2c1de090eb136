/*
 * Holds banner ad views in a map keyed by ad UUID, preserving insertion order. Each operation
 * takes the instance lock.
 */
package fi.selbenix.maggio.library.ads;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public final class FrontSectionBannerAdStorage {
    private final Map<UUID, BannerAdView> bannerAdViews = new LinkedHashMap<>();

    public final void clear() {
        synchronized (this) {
            this.bannerAdViews.clear();
        }
    }

    public final BannerAdView get(UUID adID) {
        BannerAdView bannerAdView;
        synchronized (this) {
            bannerAdView = this.bannerAdViews.get(adID);
        }
        return bannerAdView;
    }

    public final Collection<BannerAdView> getValues() {
        Collection<BannerAdView> collection;
        synchronized (this) {
            // values() returns a view backed by the map, not a copy, so later set and clear calls
            // show through in the returned collection.
            collection = this.bannerAdViews.values();
        }
        return collection;
    }

    public final void set(UUID adID, BannerAdView ad) {
        synchronized (this) {
            // put replaces any view already stored under the same id.
            this.bannerAdViews.put(adID, ad);
        }
    }
}
