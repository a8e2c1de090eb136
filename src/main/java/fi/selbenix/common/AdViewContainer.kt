package fi.selbenix.common

import android.view.View

/**
 * One ad from an ad provider, shown in a banner slot of a feed.
 */
interface AdViewContainer {
    /**
     * The ad's view, or null until the ad has loaded.
     */
    val view: View?

    /**
     * Loads the ad to be shown now; the callback runs once the view is available.
     */
    fun load(callback: () -> Unit)

    /**
     * Loads the ad ahead of showing it; the callback runs once the view is available.
     */
    fun preload(callback: () -> Unit)

    fun didAppear()

    fun didDisappear()

    fun dispose()
}
