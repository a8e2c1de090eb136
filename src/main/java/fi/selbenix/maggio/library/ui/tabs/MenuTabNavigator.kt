/*
 * A drawer layout that acts as the tab navigator: its toolbar shows the current tab's title and
 * its drawer lists all tabs. Child views are bound in onFinishInflate, and page selections on the
 * attached pager switch the toolbar between the app logo (position 0) and the provider's text
 * title. Call setViewPager before setOnPageChangeListener and setTabTitleProvider, since both read
 * the pager and quietly do nothing or fall back to position 0 without it. Call setAppLogo before
 * setTheme and before the first title is shown, because both only read the stored logo state.
 */
package fi.selbenix.maggio.library.ui.tabs

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.view.TapToScrollToTopListener

class MenuTabNavigator @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : DrawerLayout(context, attrs, defStyleAttr), TabNavigator {
    private lateinit var toolbar: View
    private lateinit var menuButton: ImageButton
    private lateinit var tabTitleView: TextView
    private lateinit var tabTitleImageView: ImageView
    private lateinit var tabsListView: RecyclerView
    private lateinit var tabListManager: TabListManager
    /**
     * Stays null until setViewPager, so every pager call before then is skipped through the safe
     * call.
     */
    private var viewPager: ViewPager? = null
    private var topScrollListener: TapToScrollToTopListener? = null
    private var tabTitleProvider: TabTitleProvider? = null
    /**
     * Stored by setAppLogo and read only when setTheme runs, to decide whether the logo is tinted.
     */
    private var colorizeAppLogo: Boolean = false
    private var appLogo: Drawable? = null

    override fun onFinishInflate() {
        super.onFinishInflate()
        toolbar = findViewById(R.id.m_tabs_menu_toolbar)
        menuButton = findViewById(R.id.m_tabs_toc_button)
        tabsListView = findViewById(R.id.m_tabs_toc_list_view)
        tabTitleView = findViewById(R.id.m_tab_title_view)
        tabTitleImageView = findViewById(R.id.m_tab_title_image_view)
        // Both title views share one tap action, so the logo and the text title scroll to top
        // alike; with no listener set, taps do nothing.
        tabTitleView.setOnClickListener { topScrollListener?.onTapToScrollToTop() }
        tabTitleImageView.setOnClickListener { topScrollListener?.onTapToScrollToTop() }
        tabsListView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
    }

    /**
     * Only stores the values and redraws nothing; the logo appears at the next showTitle(0) and
     * the tint at the next setTheme.
     */
    fun setAppLogo(appLogo: Drawable, colorizeAppLogo: Boolean) {
        this.colorizeAppLogo = colorizeAppLogo
        this.appLogo = appLogo
    }

    override fun setOnPageChangeListener(onPageChangeListener: ViewPager.OnPageChangeListener) {
        // Adds to the pager rather than replacing, so repeated calls stack listeners; before
        // setViewPager the listener is dropped.
        viewPager?.addOnPageChangeListener(onPageChangeListener)
    }

    override fun setTapToScrollToTopListener(listener: TapToScrollToTopListener) {
        topScrollListener = listener
    }

    override fun setTabTitleProvider(tabTitleProvider: TabTitleProvider) {
        this.tabTitleProvider = tabTitleProvider
        val layoutInflater = LayoutInflater.from(context)
        // Each call builds a new manager around the same list view; a tapped tab moves the pager
        // there with smooth scrolling, or nothing moves if no pager is set.
        tabListManager = TabListManager(tabsListView, this, tabTitleProvider, layoutInflater) { position ->
            viewPager?.setCurrentItem(position, true)
        }
        // Opens the drawer scrolled to the pager's current item, or to 0 without a pager.
        menuButton.setOnClickListener { tabListManager.openDrawer(viewPager?.currentItem ?: 0) }
        // Shows the starting title: with the pager on item 3 the text view shows
        // provider.getTitle(3).
        showTitle(viewPager?.currentItem ?: 0)
    }

    // The first tab shows the app logo, the others their text title.
    private fun showTitle(position: Int) {
        if (position == 0) {
            tabTitleImageView.visibility = View.VISIBLE
            tabTitleView.visibility = View.GONE
            tabTitleImageView.setImageDrawable(appLogo)
        } else {
            // Without a provider the views keep whatever they showed before.
            tabTitleProvider?.let { provider ->
                tabTitleImageView.visibility = View.GONE
                tabTitleView.visibility = View.VISIBLE
                tabTitleView.text = provider.getTitle(position)
            }
        }
    }

    override fun setViewPager(viewPager: ViewPager) {
        // The identity check stops the same pager from getting a second title listener when it is
        // passed again.
        if (viewPager !== this.viewPager) {
            viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) = Unit

                // Keeps the toolbar title in step with swipes as well as drawer selections.
                override fun onPageSelected(position: Int) {
                    showTitle(position)
                }

                override fun onPageScrollStateChanged(state: Int) = Unit

            })
            this.viewPager = viewPager
        }
    }

    override fun setTheme(theme: TabNavigatorTheme) {
        toolbar.setBackgroundColor(theme.backgroundColor)
        menuButton.setColorFilter(theme.selectedIndicatorColor)
        // The resolved title color is also used as the logo tint below, so text and logo match.
        tabTitleView.setTextColor(theme.selectedItemTitleStyle.color.colorForCurrentTheme(context))
        tabTitleView.typeface = theme.selectedItemTitleStyle.typeface
        tabTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, theme.selectedItemTitleStyle.textSizeSP)

        // Reads the flag as it is now, so a later setAppLogo has no effect on tint until setTheme
        // runs again.
        if (colorizeAppLogo) {
            tabTitleImageView.setColorFilter(theme.selectedItemTitleStyle.color.colorForCurrentTheme(context))
        } else {
            tabTitleImageView.clearColorFilter()
        }
    }

}
