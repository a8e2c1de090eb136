/*
 * Shows a scrolling screen with two card sections of latest issues: a main list fed by a
 * LatestIssuesLoader and a secondary list fed by a MultiProductLoader. The arguments bundle built
 * by newInstance carries all configuration, and onCreate reads it to build both loaders, each with
 * this fragment as its listener. Results arrive in onIssuesLoaded, which caches each list for
 * later views and also pushes it to views that already exist. Loaders are resumed and refreshed in
 * onResume and paused in onPause, together with the progress broadcast receiver. Issue taps are
 * forwarded to the hosting activity, which must implement IssueCallbacks and SignInCallbacks.
 */
package fi.selbenix.maggio.library.ui

import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import fi.selbenix.common.ui.runIfInternet
import fi.selbenix.editions.internal.catalog.CatalogEntry
import fi.selbenix.editions.internal.service.LibrarySyncHolder
import fi.selbenix.editions.internal.util.LocaleContext
import fi.selbenix.editions.internal.util.LocaleContextHolder
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.loader.CatalogEntryUtils
import fi.selbenix.maggio.library.loader.IssueLoader
import fi.selbenix.maggio.library.loader.LatestIssuesLoader
import fi.selbenix.maggio.library.loader.MultiProductLoader
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.standalone.databinding.MFragmentLatestIssuesBinding
import fi.selbenix.maggio.library.ui.view.IssueViewHolderProvider
import fi.selbenix.maggio.library.ui.view.LatestIssuesView
import fi.selbenix.maggio.library.util.ProgressChangeHandler
import java.util.Date
import java.util.UUID

class LatestIssuesFragment : Fragment(),
    IssueLoader.IssueLoaderListener,
    LatestIssuesView.Listener,
    IssueViewHolderProvider,
    TabConfigEquality,
    ScrollableFragment {

    private lateinit var mainProducts: Array<String>
    private var secondaryProducts: Array<String>? = null
    /**
     * Tab index taken from the arguments, or -1 when the key is absent; it is passed along with
     * every issue selection and returned by getPosition.
     */
    private var position: Int = 0

    /**
     * Last main result, null until the first load; it outlives the view, so onViewCreated can hand
     * it to a newly inflated view.
     */
    private var mainIssues: List<CatalogEntry>? = null
    private var mainProductsCardView: View? = null
    private var mainIssuesView: LatestIssuesView? = null

    /**
     * Holds the secondary result after any publish-date filtering, not the raw loader output.
     */
    private var secondaryIssues: List<CatalogEntry>? = null
    private var secondaryProductsCardView: View? = null
    private var secondaryIssuesView: LatestIssuesView? = null

    private var binding: MFragmentLatestIssuesBinding? = null
    private var scrollView: NestedScrollView? = null

    private var lambdaRefreshController: LambdaRefreshController? = null

    private lateinit var broadcastManager: LocalBroadcastManager
    /**
     * Registered only between onResume and onPause.
     */
    private val progressChangeReceiver = ProgressChangeHandler(this)

    private lateinit var latestIssuesLoader: LatestIssuesLoader
    private lateinit var secondaryIssuesLoader: MultiProductLoader
    private lateinit var userProfile: UserProfile
    private var callbacks: IssueCallbacks? = null
    private var signInCallbacks: SignInCallbacks? = null
    private var publishDateAdditionalSecondaryProducts: Array<String>? = null
    private var publishDateTimezone: String? = null

    private val localeContext: LocaleContext = LocaleContextHolder.INSTANCE.localeContext

    /**
     * Looks in the main view first and asks the secondary view only when the main view has no
     * holder for the id; returns null before onViewCreated has set either view.
     */
    override fun getIssueViewHolder(issueId: UUID): IssueViewHolder? {
        var viewHolder: IssueViewHolder? = null
        if (mainIssuesView != null) {
            viewHolder = mainIssuesView!!.getIssueViewHolder(issueId)
        }

        if (viewHolder == null && secondaryIssuesView != null) {
            return secondaryIssuesView!!.getIssueViewHolder(issueId)
        }

        return viewHolder
    }

    /**
     * Any configuration with non-null main product tags matches, whatever the tag values are.
     */
    override fun matches(tabConfiguration: TabConfiguration): Boolean {
        return tabConfiguration.mainProductTags != null
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        val activity = activity
        // Throws IllegalStateException at attach time when the host lacks an interface, so the
        // failure shows up on attach rather than at the first tap.
        check(activity is IssueCallbacks) { "$activity does not implement ${IssueCallbacks::class.java}" }
        check(activity is SignInCallbacks) { "$activity does not implement ${SignInCallbacks::class.java}" }

        callbacks = activity
        signInCallbacks = activity
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val args = requireArguments()
        val context = requireContext()
        // A null profile is turned into an IllegalStateException, so the lateinit field is always
        // set after onCreate.
        userProfile = UserProfile.newInstance(context) ?: throw IllegalStateException("UserProfile returned null")

        // The main tags are required: newInstance always stores them, but a fragment created
        // without it throws NullPointerException here.
        mainProducts = args.getStringArray(MAIN_PRODUCTS_TAGS_PARAM)!!
        secondaryProducts = args.getStringArray(SECONDARY_PRODUCTS_TAGS_PARAM)
        publishDateAdditionalSecondaryProducts =
            args.getStringArray(PUBLISH_DATE_ADDITIONAL_SECONDARY_PRODUCTS_PARAM)
        publishDateTimezone = args.getString(PUBLISH_DATE_TIMEZONE_PARAM)
        val organizationTag = args.getString(ORGANIZATION_TAG_PARAM)
        position = args.getInt(POSITION_PARAM, -1)

        latestIssuesLoader = LatestIssuesLoader(mainProducts, organizationTag)
        latestIssuesLoader.setListener(this)

        // The secondary loader covers both the secondary products and the publish-date products
        val secondaryProducts = secondaryProducts.orEmpty()
        val publishDateAdditionalSecondaryProducts = publishDateAdditionalSecondaryProducts.orEmpty()
        // Secondary tags come first, then publish-date tags, e.g. ["a"] and ["b"] give ["a","b"];
        // when both are absent the loader still gets an empty array.
        val allSecondaryProducts = ArrayList<String>(2).apply {
            if (secondaryProducts.isNotEmpty()) addAll(secondaryProducts)
            if (publishDateAdditionalSecondaryProducts.isNotEmpty()) {
                addAll(publishDateAdditionalSecondaryProducts)
            }
        }.toTypedArray()

        secondaryIssuesLoader = MultiProductLoader(
            allSecondaryProducts, organizationTag
        )
        secondaryIssuesLoader.setListener(this)

        // requireActivity throws if the fragment is not attached, which holds during onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(requireActivity())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = MFragmentLatestIssuesBinding.inflate(inflater, container, false)

        // Safe because binding was assigned on the line above.
        return binding!!.root
    }

    override fun onDestroyView() {
        // Dropping the binding releases the view hierarchy while the fragment itself lives on;
        // onViewCreated returns early when it is null.
        binding = null

        super.onDestroyView()
    }

    override fun onDetach() {
        super.onDetach()

        // After detach the safe call in onIssueClicked turns taps into no-ops.
        callbacks = null
    }

    override fun onIssueClicked(issue: CatalogEntry, coverView: View) {
        callbacks?.onIssueSelected(issue, coverView, position)
    }

    override fun onIssuesLoaded(loader: IssueLoader, issues: List<CatalogEntry>) {
        // Compared by identity, so any loader other than latestIssuesLoader is treated as the
        // secondary one.
        if (loader === latestIssuesLoader)
        {
            mainIssues = issues
            // The view may still be null when results arrive early; the cached list is applied in
            // onViewCreated instead.
            mainIssuesView?.setIssues(mainIssues)
        }
        else
        {
            // Local copies of the mutable properties let the compiler smart-cast them to non-null
            // in the condition below.
            val publishDateAdditionalSecondaryProducts = publishDateAdditionalSecondaryProducts
            val publishDateTimezone = publishDateTimezone
            // Filtering runs only when both publish-date tags and a timezone were given, and it is
            // evaluated against the current time; otherwise the list is used as delivered.
            secondaryIssues =
                if (publishDateAdditionalSecondaryProducts != null && publishDateTimezone != null) {
                    CatalogEntryUtils.filterIssuesByTagOrDate(
                        issues,
                        publishDateAdditionalSecondaryProducts,
                        publishDateTimezone,
                        Date()
                    )
                } else {
                    issues
                }
            // The card is hidden for a null or empty result and shown otherwise, which can make
            // visible a card that onViewCreated hid.
            if (secondaryIssues.isNullOrEmpty()) {
                secondaryProductsCardView?.visibility = View.GONE
            } else {
                secondaryProductsCardView?.visibility = View.VISIBLE
            }
            secondaryIssuesView?.setIssues(secondaryIssues)
        }
    }

    override fun onPause() {
        super.onPause()

        // The receiver is unregistered before the loaders pause, mirroring the registration order
        // in onResume.
        broadcastManager.unregisterReceiver(progressChangeReceiver)
        latestIssuesLoader.pause()
        secondaryIssuesLoader.pause()
    }

    override fun onResume() {
        super.onResume()

        broadcastManager.registerReceiver(progressChangeReceiver, ProgressChangeHandler.progressFilter)
        latestIssuesLoader.resume()
        secondaryIssuesLoader.resume()
        // Refreshing on every resume reloads both lists each time the screen comes back to the
        // foreground.
        latestIssuesLoader.refresh()
        secondaryIssuesLoader.refresh()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Without a binding there is nothing to set up, so the whole method is skipped.
        val binding =
            binding ?: return
        scrollView = binding.mLatestIssuesScrollView

        with(binding.mIssuesRefreshContainer) {
            setScrollView(binding.mLatestIssuesScrollView)
            // Pull to refresh syncs the library when online, then stops the refresh indicator
            lambdaRefreshController = LambdaRefreshController(this) {
                // The fragment's context is nullable here because the block runs later, when a
                // pull gesture fires.
                this@LatestIssuesFragment.context.runIfInternet(
                    run = {
                        LibrarySyncHolder.librarySync()?.syncIssues()
                    }
                ) {
                    this.isRefreshing = false
                }
            }
        }

        val colorsConfiguration = userProfile.uiConfiguration.colorsConfiguration

        mainProductsCardView = binding.mainIssuesCardView
        secondaryProductsCardView = binding.secondaryIssuesCardView

        // With no secondary or publish-date tags the secondary card starts hidden; onIssuesLoaded
        // can still change its visibility later.
        if (!secondaryProductsAvailable()) {
            secondaryProductsCardView?.visibility = View.GONE
        }

        mainProductsCardView?.background = colorsConfiguration.mainLatestIssuesBackground
        // Passes the nullable context to the color configuration as it stands.
        secondaryProductsCardView?.background = colorsConfiguration.getSecondaryLatestIssuesBackground(context)

        binding.secondaryIssuesTitle.text = localeContext.getString(R.string.ui_latest_issues_supplements_title)
        binding.secondaryIssuesTitle.setTextColor(
            colorsConfiguration.secondaryLatestIssuesTitleColor.colorForCurrentTheme(context)
        )

        mainIssuesView = binding.mainIssuesView
        mainIssuesView?.setGravity(Gravity.CENTER_HORIZONTAL)
        // Applies the cached list, or null when no load has finished yet.
        mainIssuesView?.setIssues(mainIssues)
        mainIssuesView?.setListener(this)
        mainIssuesView?.setIssuesTitleColor(
            colorsConfiguration.mainLatestIssuesIssueTitleColor.colorForCurrentTheme(context)
        )

        secondaryIssuesView = binding.secondaryIssuesView
        secondaryIssuesView?.setGravity(Gravity.START)
        secondaryIssuesView?.setIssues(secondaryIssues)
        secondaryIssuesView?.setListener(this)
        secondaryIssuesView?.setIssuesTitleColor(
            colorsConfiguration.secondaryLatestIssuesIssueTitleColor.colorForCurrentTheme(context)
        )

        mainIssuesView?.setLayoutPriority(2)
        secondaryIssuesView?.setLayoutPriority(3)

        // On first display both loaders refresh here and again in onResume.
        latestIssuesLoader.refresh()
        secondaryIssuesLoader.refresh()
    }

    override fun resetScroll() {
        val scrollView = scrollView ?: return
        // Scrolls by the negative of the current offset to return to the top-left corner, e.g.
        // scrollY 480 gives smoothScrollBy(0, -480).
        scrollView.smoothScrollBy(0 - scrollView.scrollX, 0 - scrollView.scrollY)
    }

    private fun secondaryProductsAvailable(): Boolean {
        // True when either array has an entry, e.g. secondary null with publish-date ["x"] gives
        // true.
        return !secondaryProducts.isNullOrEmpty() ||
            !publishDateAdditionalSecondaryProducts.isNullOrEmpty()
    }

    override fun getPosition(): Int {
        return position
    }

    companion object {
        private const val MAIN_PRODUCTS_TAGS_PARAM = "main_product_ids"
        private const val SECONDARY_PRODUCTS_TAGS_PARAM = "secondary_product_ids"
        private const val ORGANIZATION_TAG_PARAM = "organization_tag"
        private const val PUBLISH_DATE_ADDITIONAL_SECONDARY_PRODUCTS_PARAM =
            "publish_date_additional_secondary_product_tags"
        private const val PUBLISH_DATE_TIMEZONE_PARAM = "publish_date_timezone"
        private const val POSITION_PARAM = "position"

        /**
         * Nullable values are stored as null and read back as null in onCreate, while the main
         * tags must be present for onCreate to succeed.
         */
        @JvmStatic
        fun newInstance(
            mainProducts: Array<String>,
            secondaryProducts: Array<String>?,
            organizationTag: String?,
            publishDateAdditionalSecondaryProducts: Array<String>?,
            publishDateTimezone: String?,
            position: Int
        ): LatestIssuesFragment {
            val fragment = LatestIssuesFragment()
            val args = Bundle()
            args.putStringArray(MAIN_PRODUCTS_TAGS_PARAM, mainProducts)
            args.putStringArray(SECONDARY_PRODUCTS_TAGS_PARAM, secondaryProducts)
            args.putStringArray(
                PUBLISH_DATE_ADDITIONAL_SECONDARY_PRODUCTS_PARAM,
                publishDateAdditionalSecondaryProducts
            )
            args.putString(ORGANIZATION_TAG_PARAM, organizationTag)
            args.putString(PUBLISH_DATE_TIMEZONE_PARAM, publishDateTimezone)
            args.putInt(POSITION_PARAM, position)
            fragment.arguments = args
            return fragment
        }
    }
}
