/*
 * Shows a grid of catalog issues for one set of product tags, with a latest-issue view above the
 * rest. MultiProductLoader reports results to onIssuesLoaded, which stores them and passes them to
 * displayIssues. That method sets the grid's maximum column width and hands the list to
 * IssuesAdapter. Taps on grid cells and every action from the latest-issue view end in
 * issueSelectedCallback, which passes the entry, a cover ImageView and the page index to the host
 * activity. onCreate builds the adapter and loader that onViewCreated then uses, and onPause and
 * onResume pair off the receiver registration and the loader's pause and resume.
 */
package fi.selbenix.maggio.library.ui

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.common.CommonIntentLauncher
import fi.selbenix.common.IntSize
import fi.selbenix.common.ui.runIfInternet
import fi.selbenix.editions.internal.catalog.CatalogEntry
import fi.selbenix.editions.internal.service.LibrarySyncHolder
import fi.selbenix.editions.internal.util.LocaleContext
import fi.selbenix.editions.internal.util.LocaleContextHolder
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.loader.IssueLoader
import fi.selbenix.maggio.library.loader.MultiProductLoader
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.standalone.databinding.MFragmentIssuesRecyclerGridBinding
import fi.selbenix.maggio.library.ui.view.DynamicColumnsGridLayoutManager
import fi.selbenix.maggio.library.ui.view.IssueViewHolderProvider
import fi.selbenix.maggio.library.ui.view.LatestIssueView
import fi.selbenix.maggio.library.ui.view.LatestIssueViewContainer
import fi.selbenix.maggio.library.ui.view.LatestIssueViewInteractor
import fi.selbenix.maggio.library.ui.view.SingleProductGridMarginDecoration
import fi.selbenix.maggio.library.util.ProgressChangeHandler
import fi.selbenix.maggio.library.util.UIUtils
import java.util.UUID
import kotlin.math.min

/**
 * The host activity must implement IssueCallbacks and SignInCallbacks, because onAttach throws
 * IllegalStateException otherwise.
 */
class ProductsFragment : Fragment(), IssueLoader.IssueLoaderListener, IssueViewHolderProvider,
    LatestIssueViewInteractor.LatestIssueViewInteractionListener, TabConfigEquality,
    IssueViewDisplayer, ScrollableFragment {

    private var broadcastManager: LocalBroadcastManager? = null
    /**
     * Gets progress broadcasts only between onResume and onPause, and onCreate routes them to the
     * latest-issue interactor.
     */
    private val progressChangeReceiver = ProgressChangeHandler(this)

    private lateinit var userProfile: UserProfile
    private var issueCallbacks: IssueCallbacks? = null
    private var signInCallbacks: SignInCallbacks? = null
    /**
     * Read from the arguments, or -1 when absent. It is sent with every issue selection and
     * returned by getPosition.
     */
    private var pageIndex = 0

    private var recyclerGridView: RecyclerView? = null
    private var emptyText: TextView? = null

    private var layoutManager: DynamicColumnsGridLayoutManager? = null

    private lateinit var issuesLoader: MultiProductLoader
    /**
     * Stays null until the first load and is kept apart from an empty list. displayIssues and
     * scrollToDisplayIssue both return early on null.
     */
    private var issues: List<CatalogEntry>? = null
    private var lambdaRefreshController: LambdaRefreshController? = null

    private lateinit var productTags: Array<String>
    private var organizationTag: String? = null

    private lateinit var latestIssueView: LatestIssueView
    private var latestIssueViewContainer: LatestIssueViewContainer? = null

    private lateinit var issuesAdapter: IssuesAdapter

    private val localeContext: LocaleContext = LocaleContextHolder.localeContext

    private var binding: MFragmentIssuesRecyclerGridBinding? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        val arguments = requireArguments()
        val context = requireContext()
        val activity = requireActivity()

        // Fails fast, since the fragment cannot work without a profile.
        userProfile = UserProfile.newInstance(context) ?: throw IllegalStateException("UserProfile returned null")
        // newInstance always stores this key. If the arguments came from elsewhere without it, the
        // !! throws here.
        productTags = arguments.getStringArray(KEY_PRODUCT_TAG)!!
        organizationTag = arguments.getString(KEY_ORGANIZATION_TAG)
        pageIndex = arguments.getInt(KEY_POSITION, -1)

        val latestIssueViewInteractor = LatestIssueViewInteractor(context)
        latestIssueViewInteractor.setInteractionListener(this)

        latestIssueView = LatestIssueView(context, latestIssueViewInteractor)

        // The separator is inflated without a parent and is owned by the container built below.
        // Its title comes from localeContext rather than the plain resources.
        val groupSeparatorView = View.inflate(context, R.layout.m_recycler_grid_group_separator, null)
        groupSeparatorView.findViewById<TextView>(R.id.m_group_separator_text).text = localeContext.getString(R.string.ui_previous_issues_title)
        val container = LatestIssueViewContainer(context, latestIssueView, groupSeparatorView)
        latestIssueViewContainer = container

        progressChangeReceiver.simpleListener = latestIssueViewInteractor

        issuesAdapter = IssuesAdapter(context, container, false, ::onIssueClicked)
        issuesLoader = MultiProductLoader(productTags, organizationTag)
        issuesLoader.setListener(this)

        broadcastManager = LocalBroadcastManager.getInstance(activity)

        // super.onCreate runs only after every field above is set.
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = MFragmentIssuesRecyclerGridBinding.inflate(inflater, container, false)

        return binding!!.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val context = getContext() ?: return
        val binding = binding ?: return

        val mRecyclerGrid = binding.mRecyclerGrid
        val mIssuesRefreshContainer = binding.mIssuesRefreshContainer

        // On pull-to-refresh, a sync starts only when there is a connection. Offline, the spinner
        // is stopped at once, since no sync will end it.
        lambdaRefreshController = LambdaRefreshController(mIssuesRefreshContainer, {
            getContext().runIfInternet(run = {
                LibrarySyncHolder.librarySync()?.syncIssues()
            }, runElse = {
                binding.mIssuesRefreshContainer.setRefreshing(false)
            })
        })

        mRecyclerGrid.addItemDecoration(SingleProductGridMarginDecoration(context))
        mRecyclerGrid.adapter = issuesAdapter
        recyclerGridView = mRecyclerGrid

        emptyText = binding.mEmpty
        emptyText?.text = localeContext.getString(R.string.ui_issues_empty_text)

        layoutManager = DynamicColumnsGridLayoutManager(context)
        // A position the adapter reports as the latest-issue view takes the whole row. With 3
        // columns it uses 3 spans and every other cell uses 1. If the layout manager is already
        // null, it falls back to 1.
        layoutManager!!.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(i: Int): Int {
                return if (issuesAdapter.isLatestIssueView(i)) layoutManager?.spanCount ?: 1 else 1
            }
        }
        recyclerGridView!!.layoutManager = layoutManager

        // This is the first load for this view. onResume also refreshes, so the loader is normally
        // asked twice on first display.
        issuesLoader.refresh()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Both interfaces are checked on the activity, not on the passed context.
        val activity = activity
        if (activity is IssueCallbacks) {
            issueCallbacks = activity
        } else {
            throw IllegalStateException("$activity does not implement ${IssueCallbacks::class.java}")
        }

        if (activity is SignInCallbacks) {
            signInCallbacks = activity
        } else {
            throw IllegalStateException("$activity does not implement ${SignInCallbacks::class.java}")
        }
    }

    override fun onDetach() {
        super.onDetach()
        issueCallbacks = null
        signInCallbacks = null
    }

    override fun onPause() {
        super.onPause()
        // Unregistering here matches the register call in onResume, so progress is not delivered
        // while paused.
        broadcastManager?.unregisterReceiver(progressChangeReceiver)
        issuesLoader.pause()
    }

    override fun onResume() {
        super.onResume()

        broadcastManager?.registerReceiver(progressChangeReceiver, ProgressChangeHandler.progressFilter)
        issuesLoader.resume()
        // Refreshing on every resume picks up catalog changes made while the fragment was paused.
        issuesLoader.refresh()
    }

    /**
     * Called by the adapter for a grid cell. The cover ImageView inside the tapped cell is found
     * by id and handed on with the entry.
     */
    fun onIssueClicked(view: View, issue: CatalogEntry) {
        val view1 = view.findViewById<ImageView>(R.id.m_image)
        issueSelectedCallback(issue, view1)
    }

    /**
     * The latest-issue actions here and below all pass the cover image of the single latest-issue
     * view.
     */
    override fun onCoverClick(entry: CatalogEntry?) {
        val view = latestIssueView.findViewById<ImageView>(R.id.m_image)
        issueSelectedCallback(entry, view)
    }

    override fun onOpenUrl(url: String) {
        val context = getContext() ?: return
        CommonIntentLauncher.openUrl(url, context)
    }

    override fun onShowDetail(entry: CatalogEntry?) {
        val view = latestIssueView.findViewById<ImageView>(R.id.m_image)
        issueSelectedCallback(entry, view)
    }

    override fun onReadOrDownloadIssue(entry: CatalogEntry?) {
        val view = latestIssueView.findViewById<ImageView>(R.id.m_image)
        issueSelectedCallback(entry, view)
    }

    override fun onIssuesLoaded(loader: IssueLoader, issues: List<CatalogEntry>) {
        this.issues = issues

        displayIssues()
    }

    /**
     * The empty text shows for a null or empty list. For example, an empty list shows the text and
     * still reaches setIssues, while null or a detached fragment stops before the adapter is
     * touched.
     */
    private fun displayIssues() {
        val issues = issues
        if (issues != null && !issues.isEmpty()) {
            emptyText?.visibility = View.GONE
        } else {
            emptyText?.visibility = View.VISIBLE
        }

        if (issues == null) {
            // cannot do anything anymore, we're not ready yet
            return
        }

        val context = getContext()
        if (context == null) {
            // cannot do anything anymore, we're not ready yet
            return
        }

        val maximumColumnWidth = calculateMaximumColumnWidth(context, issues)

        layoutManager?.setMaxColumnWidth(maximumColumnWidth)
        issuesAdapter.setIssues(issues)
    }

    /**
     * Looks only at children the RecyclerView has attached, so an issue scrolled off screen yields
     * null. Each attached child's holder is cast to IssueViewHolder, and the first holder with a
     * matching issueId wins.
     */
    override fun getIssueViewHolder(issueId: UUID): IssueViewHolder? {
        val recyclerGridView = recyclerGridView ?: return null

        val childViews = ArrayList<View?>()
        val childCount = recyclerGridView.childCount
        for (i in 0 until childCount) {
            val view: View = recyclerGridView.getChildAt(i)
            childViews.add(view)
        }

        val viewHolders: MutableList<IssueViewHolder> = ArrayList()
        for (view in childViews) {
            val viewHolder = recyclerGridView.getChildViewHolder(view!!) as IssueViewHolder
            viewHolders.add(viewHolder)
        }

        for (viewHolder in viewHolders) {
            if (issueId == viewHolder.issueId) {
                return viewHolder
            }
        }

        return null
    }

    /**
     * The callbacks are null after onDetach, so a selection made then is dropped.
     */
    private fun issueSelectedCallback(selectedIssue: CatalogEntry?, coverImage: ImageView) {
        issueCallbacks?.onIssueSelected(selectedIssue, coverImage, pageIndex)
    }

    override fun getPosition(): Int {
        return pageIndex
    }

    /**
     * The tag arrays are compared element by element in order. ["a","b"] does not match ["b","a"],
     * and organizationTag is not part of the check.
     */
    override fun matches(tabConfiguration: TabConfiguration): Boolean {
        return tabConfiguration.productTags.contentEquals(productTags)
    }

    /**
     * Null entries are ignored before reaching the host's sign-in handling.
     */
    override fun onSignIn(entry: CatalogEntry?) {
        if (entry == null) {
            return
        }
        signInCallbacks?.onSignIn(entry)
    }

    override fun resetScroll() {
        UIUtils.scrollRecyclerViewToTop(recyclerGridView)
    }

    /**
     * Uses the index in issues as the adapter position. Each entry whose guid matches calls
     * scrollToPosition, so with duplicate guids the last match is requested last.
     */
    override fun scrollToDisplayIssue(uuid: String) {

        if (issues == null) {
            return
        }

        issues?.forEachIndexed { index, issue ->
            if(issue.getGuid() == uuid) {
                recyclerGridView?.scrollToPosition(index)
            }
        }
    }

    companion object {
        private const val KEY_PRODUCT_TAG = "productTag"
        private const val KEY_ORGANIZATION_TAG = "organizationTag"
        private const val KEY_POSITION = "position"

        /**
         * Packs the three values that onCreate reads back from the arguments.
         */
        @JvmStatic
        fun newInstance(
            productTags: Array<String>,
            organizationTag: String?,
            position: Int
        ): ProductsFragment {
            val extras = Bundle()
            extras.putStringArray(KEY_PRODUCT_TAG, productTags)
            extras.putString(KEY_ORGANIZATION_TAG, organizationTag)
            extras.putInt(KEY_POSITION, position)

            val fragment = ProductsFragment()
            fragment.setArguments(extras)
            return fragment
        }

        /**
         * Caps how many covers are sampled when computing the column width.
         */
        private const val MAX_NUM_ISSUES = 24

        @JvmStatic
        fun calculateMaximumColumnWidth(context: Context, issues: List<CatalogEntry>): Int {
            var totalWidth = 0
            var i = 0

            while (i < MAX_NUM_ISSUES && i < issues.size) {
                val issue = issues[i]
                val size = (issue.coverImageSize ?: IntSize(0, 0))
                val imageSize = maximumSizeForCoverThumbnail(context, size)
                totalWidth += imageSize.width
                i++
            }

            // The division is done in Float and then truncated, so 301 / 2 = 150.5 becomes 150.
            // For an empty list it is 0f / 0, which is NaN, and toInt turns that into 0.
            return min(MAX_NUM_ISSUES, issues.size).let {
                totalWidth.toFloat() / it
            }.toInt()
        }
    }
}
