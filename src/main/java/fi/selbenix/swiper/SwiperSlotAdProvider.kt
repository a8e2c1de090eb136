package fi.selbenix.swiper

import fi.selbenix.ads.AdView
import fi.selbenix.ads.SlotAdFlight

/** Where the swiper's ad pages come from. */
interface SwiperSlotAdProvider {
    /**
     * Null when no ad flight is available.
     */
    fun nextFlight(): SlotAdFlight?

    fun viewForAdFlight(slotAdFlight: SlotAdFlight): AdView
}
