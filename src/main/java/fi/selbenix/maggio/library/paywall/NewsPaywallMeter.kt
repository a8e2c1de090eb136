/*
 * Meters free articles per calendar month. The publisher ids that were given free access are kept
 * under one key in the meter data store, together with the time of the last use. Each read drops
 * the whole record once that time falls outside the current month by the clock. useFreeArticle
 * appends an id while any articles remain, and the used and remaining counts are worked out from
 * the stored id list on every call. Construction schedules a timer for the first instant of the
 * next month; when it fires it reschedules itself and then calls periodChangeListener.
 */
package fi.selbenix.maggio.library.paywall

import fi.selbenix.ads.interfaces.Clock

import java.util.Date
import java.util.GregorianCalendar

class NewsPaywallMeter(
    val meterConfig: NewsPaywallMeterConfig,
    private val meterDataStore: MeterDataStore,
    private val clock: Clock,
    private val timerFactory: (Date, () -> Unit) -> Unit
) {
    /**
     * Read only when the timer fires, so it can be set after construction; null means the month
     * change is not reported.
     */
    var periodChangeListener: (() -> Unit)? = null

    init {
        // Runs during construction, so a timer is already pending before any caller can set the
        // listener.
        scheduleTimerToNotifyWhenPeriodChanges()
    }

    fun debug_resetMeter() {
        meterDataStore.set("RichieNewsPaywall", mutableMapOf())
    }

    /**
     * Returns a mutable copy of the stored record only if its CalendarPeriod timestamp (epoch
     * millis, stored as Long) is in the current year and month. A missing record, a missing
     * timestamp or an older timestamp makes it overwrite the store with an empty map and return
     * that, so every read also expires stale data.
     */
    private fun checkedPersistedValues(): MutableMap<String, Any?> {
        val persisted = meterDataStore.get("RichieNewsPaywall") ?: mutableMapOf()

        return if(isDateInCurrentPeriod(persisted["CalendarPeriod"]?.let { Date(it as Long) })) {
            persisted.toMutableMap()
        }else {
            mutableMapOf<String, Any?>().apply {
                meterDataStore.set("RichieNewsPaywall", this)
            }
        }
    }

    /**
     * Compares the YEAR and MONTH fields in the default calendar and time zone, so 31 January and
     * 1 February of the same year give false; null gives false.
     */
    private fun isDateInCurrentPeriod(date: Date?): Boolean {
        date ?: return false

        val dateCal = GregorianCalendar().also {
            it.time = date
        }

        val nowCal = GregorianCalendar().also {
            it.time = clock.currentDate
        }

        return (nowCal.get(GregorianCalendar.YEAR) == dateCal.get(GregorianCalendar.YEAR)) &&
            (nowCal.get(GregorianCalendar.MONTH) == dateCal.get(GregorianCalendar.MONTH))
    }

    private fun idsWithAccess(): List<String> {
        // A missing UsedIds entry gives an empty list, which counts as zero used articles.
        return (checkedPersistedValues()["UsedIds"] as Array<String>?)?.toList() ?: listOf()
    }

    fun getRemainingFreeArticlesStateText() =
        meterConfig.freeArticlesFormatString
            .formattedForCount(numberOfRemainingFreeArticles())

    fun hasAccessTo(publisherId: String) =
        idsWithAccess().contains(publisherId)

    fun useFreeArticle(publisherId: String) {
        // Once the quota is spent, the store is left untouched and the id is not recorded.
        if(areAllFreeArticlesUsed)
            return

        checkedPersistedValues().let {
            val updatedSet = (it["UsedIds"] as Array<String>?) ?: arrayOf()
            val updatedCount = updatedSet.size + 1

            // Copies the array one element longer and puts publisherId in the new last slot, e.g.
            // two stored ids become three with this one at index 2.
            it["UsedIds"] = updatedSet.copyOf(updatedCount).also { copy -> copy[updatedSet.size] = publisherId }
            // Stamping the current time keeps the record inside the current month, so the next
            // checkedPersistedValues call does not wipe it.
            it["CalendarPeriod"] = clock.currentDate.time

            meterDataStore.set("RichieNewsPaywall", it)
        }
    }

    val areAllFreeArticlesUsed
        get() = numberOfRemainingFreeArticles() == 0
    val freeArticlesPerPeriod
        get() = meterConfig.freeArticlesPerPeriod
    val getAccessText
        get() = meterConfig.getAccessString

    /**
     * Clamped at zero, e.g. 3 allowed and 5 used gives 0 rather than -2, which keeps
     * areAllFreeArticlesUsed true after the allowance is lowered.
     */
    fun numberOfRemainingFreeArticles() =
        (meterConfig.freeArticlesPerPeriod - numberOfUsedFreeArticles())
            .let { if (it < 0) 0 else it }

    fun numberOfUsedFreeArticles() =
        idsWithAccess().size

    private fun scheduleTimerToNotifyWhenPeriodChanges() {
        val startOfChangeDate = startOfNextPeriod()

        timerFactory(startOfChangeDate) {
            // Rescheduling comes before the listener call, so the next month's timer is already
            // requested even if the listener throws.
            scheduleTimerToNotifyWhenPeriodChanges()
            periodChangeListener?.invoke()
        }
    }

    /**
     * Sets the day to 1, adds one to MONTH and clears hours, minutes and seconds.
     * GregorianCalendar is lenient by default, so a date of 15 December at 14:30 rolls over to 1
     * January of the next year at 00:00:00.
     */
    private fun startOfNextPeriod(): Date {
        return GregorianCalendar().let {
            it.time = clock.currentDate

            it.set(GregorianCalendar.DAY_OF_MONTH, 1)
            it.set(GregorianCalendar.MONTH, it.get(GregorianCalendar.MONTH) + 1)
            it.set(GregorianCalendar.HOUR_OF_DAY, 0)
            it.set(GregorianCalendar.MINUTE, 0)
            it.set(GregorianCalendar.SECOND, 0)

            it.time
        }
    }
}
