/*
 * Shows the editions for one set of product tags as a tab page. The product tags and tab position
 * come in through the arguments that newInstance sets, and onCreate reads them back. Once the view
 * exists, a coroutine tied to the view lifecycle fetches the editions standalone from Provider and
 * builds an EditionsProductController over the binding. Scroll-to-issue requests go to that
 * controller. When the view is destroyed, both the binding and the controller are cleared, so any
 * call made before the next onViewCreated finishes does nothing.
 */
package fi.selbenix.maggio.library.ui.editions.product

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope

import fi.selbenix.common.rx.valueResult
import fi.selbenix.editions.internal.util.LocaleContext
import fi.selbenix.editions.internal.util.LocaleContextHolder
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.standalone.databinding.MFragmentEditionsProductBinding
import fi.selbenix.maggio.library.ui.IssueViewDisplayer
import fi.selbenix.maggio.library.ui.ScrollableFragment
import fi.selbenix.maggio.library.ui.TabConfigEquality
import fi.selbenix.maggio.library.util.UIUtils

import kotlinx.coroutines.launch

class EditionsProductFragment : Fragment(), TabConfigEquality, IssueViewDisplayer, ScrollableFragment {
    private var userProfile: UserProfile? = null

    private var productTags: List<String> = listOf()
    private var position: Int = -1
    private var binding: MFragmentEditionsProductBinding? = null
    private var controller: EditionsProductController? = null
    private var localeContext: LocaleContext = LocaleContextHolder.INSTANCE.localeContext

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no context this returns early, leaving userProfile null and the tags and position
        // at their defaults, so onViewCreated later bails out without building a controller.
        userProfile = context?.let { UserProfile.newInstance(it) } ?: return
        productTags = arguments?.getStringArray(KEY_PRODUCT_TAG)?.toList() ?: listOf()
        // Bundle.getInt yields 0 for a missing key, so position stays -1 only when there are no
        // arguments at all.
        position = arguments?.getInt(KEY_POSITION) ?: -1
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = MFragmentEditionsProductBinding.inflate(inflater, container, false)
        // The non-null assertion holds because binding was assigned on the line above.
        return binding!!.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
        // The controller holds this view's binding, so it is dropped along with it.
        controller = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Each guard below stops setup silently, and the controller then stays null.
        val context = context ?: return
        val binding = binding ?: return
        val userProfile = userProfile ?: return
        val uiConfiguration = userProfile.uiConfiguration ?: return
        val libraryEditionsDisplayConfig = userProfile.appConfig?.libraryEditionsDisplayConfig
        viewLifecycleOwner.lifecycleScope.launch {
            // When the result carries no value, no controller is created.
            Provider.editionsStandalone.single.valueResult().getOrNull()?.value?.let { editionsStandalone ->
                controller = EditionsProductController(
                        context = context,
                        editionsStandalone = editionsStandalone,
                        lifecycleScope = viewLifecycleOwner.lifecycleScope,
                        productTags = productTags,
                        localeContext = localeContext,
                        binding = binding,
                        uiConfiguration = uiConfiguration,
                        libraryEditionsDisplayConfig = libraryEditionsDisplayConfig,
                )
            }
        }
    }

    override fun scrollToDisplayIssue(uuid: String) {
        // This is a no-op until the controller has been built, and again after the view is
        // destroyed.
        controller?.scrollToId(uuid)
    }

    override fun getPosition(): Int {
        return position
    }

    override fun matches(tabConfiguration: TabConfiguration): Boolean {
        // This matches only when the tab has tags and they equal this fragment's list element by
        // element, in order. For example, ["a","b"] does not match ["b","a"], and null tags never
        // match.
        return tabConfiguration.productTags?.let { productTags == it.toList() } ?: false
    }

    override fun resetScroll() {
        UIUtils.scrollRecyclerViewToTopWithCollapsibleSections(binding?.mRecyclerView)
    }

    companion object {
        private const val KEY_PRODUCT_TAG = "productTag"
        private const val KEY_POSITION = "position"

        /**
         * The arguments are attached before the fragment is added, which is what lets onCreate
         * read them.
         */
        fun newInstance(productTags: Array<String>, position: Int): EditionsProductFragment {
            val args = Bundle()
            args.putStringArray(KEY_PRODUCT_TAG, productTags)
            args.putInt(KEY_POSITION, position)
            val fragment = EditionsProductFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
