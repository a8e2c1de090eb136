/*
 * Hosts the springboard as a tab page. newInstance packs the config, tabs and position into
 * arguments, and onCreate reads the config and tabs back using the deserialization call that suits
 * the API level. onViewCreated fetches EditionsStandalone asynchronously and only then builds the
 * controller in the view lifecycle scope. Binding and controller are cleared in onDestroyView,
 * while configuration changes and scroll resets are forwarded to them when present.
 */
package fi.selbenix.maggio.library.ui.editions.springboard

import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import fi.selbenix.common.rx.valueResult
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.model.SpringboardConfig
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.standalone.databinding.FragmentEditionsSpringboardBinding
import fi.selbenix.maggio.library.ui.ScrollableFragment
import fi.selbenix.maggio.library.ui.SpringboardTab
import fi.selbenix.maggio.library.ui.SpringboardTabsInfo
import fi.selbenix.maggio.library.ui.TabConfigEquality
import fi.selbenix.maggio.library.util.UIUtils
import kotlinx.coroutines.launch

/**
 * The empty constructor lets the framework recreate the fragment; all state travels in arguments.
 */
class EditionsSpringboardFragment() : Fragment(), TabConfigEquality, ScrollableFragment {

    companion object {
        @JvmStatic
        fun newInstance(
            config: SpringboardConfig,
            products: List<SpringboardTab>,
            position: Int,
        ): EditionsSpringboardFragment {
            val args = Bundle()
            // These keys must match the ones read in onCreate.
            args.putSerializable("config", config)
            // The tab list is wrapped in SpringboardTabsInfo for serialization and read back
            // through its productTags property.
            args.putSerializable("springboard_tabs", SpringboardTabsInfo(products))
            args.putInt("position", position)
            val fragment = EditionsSpringboardFragment()
            fragment.arguments = args
            return fragment
        }
    }

    private var _position: Int = 0
    override fun getPosition(): Int = _position

    private var binding: FragmentEditionsSpringboardBinding? = null
    private var springboardConfig: SpringboardConfig? = null
    private var springboardTabs: List<SpringboardTab>? = null
    private var controller: EditionsSpringboardController? = null

    /**
     * Compares this fragment's tab identifiers with the configuration's product tags as lists, so
     * order and duplicates count. Returns false when the tabs are not loaded or the configuration
     * has no springboardConfig.
     */
    override fun matches(tabConfiguration: TabConfiguration): Boolean {
        return springboardTabs?.map { it.identifier }?.let {
            tabConfiguration.springboardConfig?.productTags == it
        } ?: false
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // No-op while the controller is not yet built or after the view is destroyed.
        controller?.onConfigurationChanged()
    }

    @Suppress("DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // API 33 and later use the typed getSerializable; older versions use the deprecated call
        // with a safe cast, so a wrong type yields null.
        springboardConfig = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arguments?.getSerializable("config", SpringboardConfig::class.java)
        } else {
            arguments?.getSerializable("config") as? SpringboardConfig
        }
        springboardTabs = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arguments?.getSerializable("springboard_tabs", SpringboardTabsInfo::class.java)?.productTags
        } else {
            (arguments?.getSerializable("springboard_tabs") as? SpringboardTabsInfo)?.productTags
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentEditionsSpringboardBinding.inflate(
            inflater,
            container,
            false
        )
        // The binding was just assigned, so the assertion holds here.
        return binding?.root!!
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops view references once the view is gone; the controller's collectors ran in the view
        // lifecycle scope, which ends with the view.
        binding = null
        controller = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Any missing piece returns early and leaves the inflated view empty.
        val context = this.context ?: return
        val springboardConfig = this.springboardConfig ?: return
        val springboardTabs = this.springboardTabs ?: return
        val binding = this.binding ?: return

        viewLifecycleOwner.lifecycleScope.launch {
            // If the standalone is unavailable or fails, no controller is built and the list stays
            // empty. Until this coroutine assigns the controller, configuration changes do
            // nothing.
            Provider.editionsStandalone.single.valueResult().getOrNull()?.value?.let {
                controller = EditionsSpringboardController(
                    context = context,
                    springboardConfig = springboardConfig,
                    springboardTabs = springboardTabs,
                    editionsStandalone = it,
                    binding = binding,
                    scope = viewLifecycleOwner.lifecycleScope
                )
            }
        }
    }

    override fun resetScroll() {
        // The binding may be null here and is passed on as is.
        UIUtils.scrollRecyclerViewToTop(binding?.recyclerView)
    }
}
