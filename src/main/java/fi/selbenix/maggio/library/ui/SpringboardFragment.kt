/*
 * Shows a grid with one catalog issue per springboard tab, optionally split into an accessible and
 * an inaccessible section, with an optional editorial picks footer. newInstance packs the
 * configuration into the fragment arguments, and onCreate unpacks them and builds the adapter,
 * loader and picks provider before onCreateView wires the RecyclerView and starts the first
 * refresh. The MultiProductLoader reports back through onIssuesLoaded, which picks one issue per
 * tab, groups the picks and hands the sections to the adapter. Issue and pick taps go to the
 * hosting activity, which onAttach requires to implement SpringboardCallbacks, and onPause and
 * onResume pause, resume and refresh the loader.
 */
package fi.selbenix.maggio.library.ui

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.ads.interfaces.IAppdataNetworking
import fi.selbenix.common.Log
import fi.selbenix.editions.EditionsStaticProvider
import fi.selbenix.editions.internal.catalog.CatalogEntry
import fi.selbenix.editions.internal.entitlements.IssueAccess
import fi.selbenix.editions.internal.entitlements.IssueAccessInformationProvider
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.editorialpicks.EditorialPick
import fi.selbenix.maggio.library.editorialpicks.EditorialPicksConfiguration
import fi.selbenix.maggio.library.editorialpicks.EditorialPicksProvider
import fi.selbenix.maggio.library.loader.IssueLoader
import fi.selbenix.maggio.library.loader.MultiProductLoader
import fi.selbenix.maggio.library.model.ProductAccessGroupDisplay
import fi.selbenix.maggio.library.model.SpringboardConfig
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.view.DynamicColumnsGridLayoutManager
import fi.selbenix.maggio.library.ui.view.EditorialPicksGroupView
import fi.selbenix.maggio.library.ui.view.SingleProductGridMarginDecoration
import fi.selbenix.maggio.library.util.UIUtils

class SpringboardFragment : Fragment(), TabConfigEquality, IssueLoader.IssueLoaderListener, ScrollableFragment {
    private lateinit var springboardConfig: SpringboardConfig
    private lateinit var gridView: RecyclerView
    private lateinit var adapter: SpringboardAdapter
    private lateinit var layoutManager: GridLayoutManager
    private lateinit var issuesLoader: MultiProductLoader
    /**
     * Tab order here decides the order of issues in the grid and which tab a tapped issue maps
     * back to.
     */
    private lateinit var springboardTabs: List<SpringboardTab>
    private var springboardCallbacks: SpringboardCallbacks? = null
    private var productAccessGroupDisplay: ProductAccessGroupDisplay? = null
    /**
     * Holds the last per-tab issue list from onIssuesLoaded and is only written in the code shown.
     */
    private var issues: List<CatalogEntry>? = null
    private var editorialPicksProvider: EditorialPicksProvider? = null
    private var editorialPicksGroupView: EditorialPicksGroupView? = null
    private var editorialPicksConfiguration: EditorialPicksConfiguration? = null

    private var _position = 0

    /**
     * Flattens the tags of every tab in tab order and keeps duplicates, so tabs {a, b} and {c}
     * give [a, b, c] for the loader to fetch.
     */
    private fun allProductTagsFromSpringboardTabs(tabs: List<SpringboardTab>): Array<String> {
        val list = mutableListOf<String>()
        tabs.forEach { tab ->
            list.addAll(tab.productTags.asList())
        }
        return list.toTypedArray()
    }

    /**
     * Maps the device_size resource string to a configured column count; any other value gives
     * null, which onCreateView takes as a request for the dynamic-width layout manager.
     */
    private fun fixedColumnCountForCurrentOrientation(): Int? {
        return when (resources.getString(R.string.device_size)) {
            "compact" -> springboardConfig.columnsCompactPortrait
            "large_portrait" -> springboardConfig.columnsLargePortrait
            "large_landscape" -> springboardConfig.columnsLargeLandscape
            else -> null
        }
    }

    /**
     * Builds at most two sections; an empty list becomes a null group, so an empty input gives two
     * nulls. Any grouping other than ACCESS puts every issue into the first group with an empty
     * title, and the second group stays null.
     */
    private fun groupedIssues(allIssues: List<CatalogEntry>): GroupedIssues {
        val group: CatalogEntryGroup?
        var secondGroup: CatalogEntryGroup? = null

        val hasAccess = mutableListOf<CatalogEntry>()
        val doesNotHaveAccess = mutableListOf<CatalogEntry>()
        if (springboardConfig.grouping == SpringboardConfig.Grouping.ACCESS) {
            for (issue in allIssues) {
                // A failing lookup is logged and counted like a null access, so one bad entry
                // cannot abort the grouping.
                val access: IssueAccess? = try {
                    getIssueAccessProvider()?.accessToIssue(issue)
                } catch (t: Throwable) {
                    Log.warn(t)
                    null
                }
                // Only an explicit HAS_ACCESS counts; a null provider, a null answer or any other
                // access value sends the issue to the second group.
                if (IssueAccess.HAS_ACCESS == access) {
                    hasAccess.add(issue)
                } else {
                    doesNotHaveAccess.add(issue)
                }
            }
        } else {
            hasAccess.addAll(allIssues)
        }

        if (hasAccess.isNotEmpty()) {
            val firstGroupTitleText: String = when (springboardConfig.grouping) {
                // A missing ProductAccessGroupDisplay leaves the section title empty instead of
                // failing.
                SpringboardConfig.Grouping.ACCESS -> productAccessGroupDisplay?.accessibleGroupName.orEmpty()
                else -> ""
            }
            group = CatalogEntryGroup(firstGroupTitleText, hasAccess)
        } else {
            group = null
        }

        if (doesNotHaveAccess.isNotEmpty()) {
            val secondGroupTitleText: String = when (springboardConfig.grouping) {
                SpringboardConfig.Grouping.ACCESS -> productAccessGroupDisplay?.inaccessibleGroupName.orEmpty()
                else -> ""
            }
            secondGroup = CatalogEntryGroup(secondGroupTitleText, doesNotHaveAccess)
        }

        return GroupedIssues(group, secondGroup)
    }

    /**
     * Reports the identifier of the first tab whose tags contain the issue's product tag, not the
     * issue itself; first throws NoSuchElementException if no tab matches.
     */
    private fun onIssueClick(entry: CatalogEntry) {
        val productTag = entry.productTag
        val id = springboardTabs.first { it.productTags.any { tag -> tag == productTag } }.identifier
        springboardCallbacks?.onSpringboardIssueSelected(id)
    }

    companion object {
        @JvmStatic
        fun newInstance(
            config: SpringboardConfig,
            products: List<SpringboardTab>,
            position: Int,
            editorialPicksConfiguration: EditorialPicksConfiguration?,
            productAccessGroupDisplay: ProductAccessGroupDisplay?,
        ): SpringboardFragment {
            // These keys must match the ones read back in onCreate.
            val b = Bundle().also {
                with(it) {
                    putSerializable("config", config)
                    putSerializable("products", SpringboardTabsInfo(products))
                    putInt("position", position)
                    putParcelable("editorial_picks", editorialPicksConfiguration)
                    putParcelable("product_access_group_display", productAccessGroupDisplay)
                }
            }
            return SpringboardFragment().apply {
                arguments = b
            }
        }
    }

    /**
     * List equality, so tab identifiers must equal the configured product tags in the same order
     * and count; a null springboardConfig on the tab configuration never matches.
     */
    override fun matches(tabConfiguration: TabConfiguration): Boolean {
        val tags: List<String> = springboardTabs.map { it.identifier }
        return tabConfiguration.springboardConfig?.productTags == tags
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Fails fast with IllegalStateException when the host activity cannot receive selection
        // callbacks.
        if (activity is SpringboardCallbacks) {
            springboardCallbacks = activity as SpringboardCallbacks
        } else {
            error("$this.activity does not implement ${SpringboardCallbacks::class}")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Every argument is read before super.onCreate; requireArguments throws without arguments,
        // and the !! below throws if config or products are missing or of the wrong type.
        val args = requireArguments()
        // From API 33 the typed getters are used; older versions read the value untyped and cast
        // it, which gives null on a type mismatch.
        val config = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            args.getSerializable("config", SpringboardConfig::class.java)
        } else {
            args.getSerializable("config") as? SpringboardConfig
        }
        springboardConfig = config!!
        val tabsInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            args.getSerializable("products", SpringboardTabsInfo::class.java)
        } else {
            args.getSerializable("products") as? SpringboardTabsInfo
        }
        springboardTabs = tabsInfo!!.productTags
        _position = args.getInt("position")
        editorialPicksConfiguration = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            args.getParcelable("editorial_picks", EditorialPicksConfiguration::class.java)
        } else {
            args.getParcelable<Parcelable>("editorial_picks") as? EditorialPicksConfiguration
        }
        productAccessGroupDisplay = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            args.getParcelable("product_access_group_display", ProductAccessGroupDisplay::class.java)
        } else {
            args.getParcelable<Parcelable>("product_access_group_display") as? ProductAccessGroupDisplay
        }

        // A picks provider exists only when the configuration has a URL, and the !! makes a
        // missing networking service throw here; with no provider there is never a footer.
        editorialPicksConfiguration?.url?.let { url ->
            editorialPicksProvider = EditorialPicksProvider(url, getAppdataNetworking()!!)
        }

        // Built in onCreate, so the same adapter and loader are reused if the view is created
        // again.
        adapter = SpringboardAdapter(requireContext(), springboardConfig.issueTitle, fixedColumnCountForCurrentOrientation()) { issue ->
            onIssueClick(issue)
        }
        issuesLoader = MultiProductLoader(products = allProductTagsFromSpringboardTabs(springboardTabs))
        issuesLoader.setListener(this)

        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        val view = inflater.inflate(R.layout.m_fragment_springboard_tabs, container, false) ?: return null

        // With a provider, the footer view is inflated and shows the last cached group at once,
        // before updateEditorialPicksGroup loads a fresh one.
        if (editorialPicksProvider != null) {
            editorialPicksGroupView = inflater.inflate(R.layout.m_editorial_picks_group, container, false) as EditorialPicksGroupView
            editorialPicksProvider?.lastEditorialPicksGroup?.let { editorialPicksGroupView?.setEditorialPickGroup(it) }
            editorialPicksGroupView?.clickItemListener = { pick -> onEditorialClick(pick) }
        }
        // A null footer clears any footer when there is no provider.
        adapter.setFooter(editorialPicksGroupView)

        val context = requireContext()

        gridView = view.findViewById(R.id.m_springboard_grid)
        gridView.addItemDecoration(SingleProductGridMarginDecoration(context))
        gridView.adapter = adapter

        val fixedColumnCount = fixedColumnCountForCurrentOrientation()
        layoutManager = if (fixedColumnCount != null) {
            GridLayoutManager(context, fixedColumnCount)
        } else {
            DynamicColumnsGridLayoutManager(context)
        }

        // spanCount is read on each call, so full-width rows follow the dynamic manager's column
        // count; with 3 columns a type 0 or 2 item spans 3.
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // View types 2 and 0 take the whole row, all others a single column
                return if (adapter.getItemViewType(position) == 2 ||
                    adapter.getItemViewType(position) == 0
                ) {
                    layoutManager.spanCount
                } else {
                    1
                }
            }
        }

        gridView.layoutManager = layoutManager

        // Starts the initial load; onResume runs after this and refreshes the loader again.
        issuesLoader.refresh()

        updateEditorialPicksGroup()

        return view
    }

    override fun onDetach() {
        super.onDetach()
        springboardCallbacks = null
    }

    override fun onIssuesLoaded(loader: IssueLoader, issues: List<CatalogEntry>) {
        // Results that arrive after the fragment is detached are dropped.
        val context = context ?: return
        if (layoutManager is DynamicColumnsGridLayoutManager) {
            (layoutManager as DynamicColumnsGridLayoutManager).setMaxColumnWidth(
                ProductsFragment.calculateMaximumColumnWidth(context, issues))
        }
        // Keeps, for each tab in order, the first loaded issue whose tag belongs to that tab and
        // drops tabs with no match; tabs {x} and {y, z} with issues [z1, x1, y1] give [x1, z1].
        val sortedIssues = springboardTabs.mapNotNull { tab ->
            issues.find { it.productTag in tab.productTags }
        }
        val grouped = groupedIssues(sortedIssues)
        // The adapter receives the sections, either of which may be null.
        adapter.setIssuesSections(
            grouped.firstGroup,
            grouped.secondGroup,
        )
        this.issues = sortedIssues
    }

    override fun onPause() {
        super.onPause()
        // Paused here and resumed in onResume, where it is refreshed right away to pick up changes
        // made while paused.
        issuesLoader.pause()
    }

    override fun onResume() {
        super.onResume()
        issuesLoader.resume()
        issuesLoader.refresh()

        updateEditorialPicksGroup()
    }

    private fun getAppdataNetworking(): IAppdataNetworking? {
        return EditionsStaticProvider.getAppdataNetworking().get()
    }

    private fun getIssueAccessProvider(): IssueAccessInformationProvider? {
        return Provider.getIssueAccessInformationProvider().get() as IssueAccessInformationProvider?
    }

    private fun onEditorialClick(pick: EditorialPick) {
        springboardCallbacks?.onSpringboardEditorialPickSelected(pick)
    }

    /**
     * Reloads picks on each call; a null or empty group removes the footer, otherwise the view
     * gets the new group and is set as the footer again.
     */
    private fun updateEditorialPicksGroup() {
        editorialPicksProvider?.load { group ->
            if (group != null && group.items.isNotEmpty()) {
                editorialPicksGroupView?.setEditorialPickGroup(group)
                adapter.setFooter(editorialPicksGroupView)
            } else {
                adapter.setFooter(null)
            }
        }
    }

    /**
     * Returns the index given to newInstance.
     */
    override fun getPosition(): Int = _position

    override fun resetScroll() {
        // gridView is set in onCreateView, so calling this before the view exists throws
        // UninitializedPropertyAccessException.
        UIUtils.scrollRecyclerViewToTop(gridView)
    }
}
