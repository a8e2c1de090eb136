/*
 * Builds a swiper whose caller-supplied source and delegate are wrapped by an
 * AdDisplayingDataSource, and the SwiperView it creates talks only to that wrapper. The controller
 * passes itself to SwiperSlotAdViewPolicy as the SwiperSlotAdProvider. nextFlight yields a flight
 * only once configureSlotAds has set both manager and slot name, and viewForAdFlight wraps a
 * flight in a black AdView. Caller events map onto quiet insert and remove calls plus a final
 * update notification.
 */
package fi.selbenix.swiper

import android.content.Context
import android.graphics.Color

import fi.selbenix.ads.AdManager
import fi.selbenix.ads.AdView
import fi.selbenix.ads.SlotAdFlight
import fi.selbenix.swiper.Swiper.DataSource
import fi.selbenix.swiper.Swiper.Delegate

import kotlin.ranges.IntRange

import kotlinx.coroutines.flow.SharedFlow

public class SwiperViewController(
    context: Context,
    dataSource: DataSource,
    delegate: Delegate
) : SwiperSlotAdProvider {

    private val context: Context
    private var adManager: AdManager? = null
    private var slotName: String? = null
    private val adDisplayingDataSource: AdDisplayingDataSource
    public val swiperView: SwiperView

    init {
        this.context = context
        // The wrapper is built first, and the view receives it as both data source and delegate;
        // setSwiper then lets the wrapper drive the view it feeds.
        adDisplayingDataSource = AdDisplayingDataSource(policy = SwiperSlotAdViewPolicy(this))
        adDisplayingDataSource.setOriginDataSource(dataSource)
        adDisplayingDataSource.setOriginDelegate(delegate)
        swiperView = SwiperView(context, adDisplayingDataSource, adDisplayingDataSource)
        adDisplayingDataSource.setSwiper(swiperView)
    }

    /**
     * Swiper operations go through the wrapper, not directly to swiperView.
     */
    public val swiper: Swiper
        get() = adDisplayingDataSource

    public fun configureSlotAds(adManager: AdManager, slotName: String) {
        this.adManager = adManager
        this.slotName = slotName
    }

    /**
     * EntriesAdded and EntryRemoved only shift pages without refreshing the pager. A later
     * StateUpdated performs the refresh, so it should follow each batch.
     */
    public fun handleEvent(event: Event) {
        when (event) {
            is Event.EntriesAdded -> {
                swiperView.insertPagesQuietly(event.indexes)
            }
            is Event.EntryRemoved -> {
                swiperView.removePageQuietly(event.index)
            }
            is Event.StateUpdated -> {
                swiperView.notifyOfUpdateCompletion()
            }
        }
    }

    public fun reloadData() {
        adDisplayingDataSource.reloadData()
    }

    public fun setSwipeEnabled(enabled: Boolean) {
        swiperView.setSwipeEnabled(enabled)
    }

    // SwiperSlotAdProvider

    override fun nextFlight(): SlotAdFlight? {
        // Copied to locals so the null checks hold for the call; the result is null until
        // configureSlotAds has run.
        val adManager = adManager
        val slotName = slotName
        return if (adManager != null && slotName != null) adManager.nextFlightForSlot(slotName) else null
    }

    override fun viewForAdFlight(slotAdFlight: SlotAdFlight): AdView {
        return AdView(context).apply {
            setBackgroundColor(Color.BLACK)
            configure(slotAdFlight, null)
        }
    }

    public sealed class Event {
        public object StateUpdated : Event()

        public data class EntriesAdded(val indexes: IntRange) : Event()

        public data class EntryRemoved(val index: Int) : Event()
    }

    val currentPageFlow: SharedFlow<Int>
        get() = swiperView.currentPageFlow
}
