/*
 * Hosts the latest-editions screen for one tab. onCreate reads its config and position from the
 * arguments that newInstance sets. onCreateView inflates the binding, and onViewCreated
 * asynchronously fetches the editions standalone and the color configuration before building the
 * controller. The binding and the controller exist only between onCreateView and onDestroyView. If
 * the context, config, binding, standalone or colors are missing, no controller is created and the
 * cards stay as inflated.
 */
package fi.selbenix.maggio.library.ui.editions.latesteditions

import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import fi.selbenix.common.rx.valueResult
import fi.selbenix.editions.internal.util.LocaleContext
import fi.selbenix.editions.internal.util.LocaleContextHolder
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.standalone.databinding.FragmentLatestEditionsBinding
import fi.selbenix.maggio.library.ui.ScrollableFragment
import fi.selbenix.maggio.library.ui.TabConfigEquality
import kotlinx.coroutines.launch

public class LatestEditionsFragment : Fragment(), ScrollableFragment, TabConfigEquality {
    private var position: Int = 0
    private var config: LatestEditionsFragmentConfig? = null

    private var binding: FragmentLatestEditionsBinding? = null
    private var controller: LatestEditionsController? = null
    internal var localeContext: LocaleContext = LocaleContextHolder.INSTANCE.localeContext

    /**
     * Any tab configuration with a non-null mainProductTags matches, whatever those tags are.
     */
    override fun matches(tabConfiguration: TabConfiguration): Boolean =
        tabConfiguration.mainProductTags != null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val arguments = requireArguments()
        // Defaults to -1 when the key is absent. Fragments built through newInstance always carry
        // it.
        position = arguments.getInt(KEY_POSITION, -1)

        // From API 33 the typed getParcelable is used. Older versions use the deprecated untyped
        // call plus a safe cast, so a value of another type leaves config null and onViewCreated
        // returns early.
        config = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arguments.getParcelable(KEY_CONFIG, LatestEditionsFragmentConfig::class.java)
        } else {
            @Suppress("DEPRECATION")
            arguments.getParcelable<Parcelable>(KEY_CONFIG) as? LatestEditionsFragmentConfig
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflated with attachToRoot false because the fragment manager attaches the returned root
        // itself.
        val binding = FragmentLatestEditionsBinding.inflate(inflater, container, false).also { this.binding = it }
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Both are cleared so the fragment holds no reference to the destroyed view hierarchy.
        // Later resetScroll calls then do nothing.
        binding = null
        controller = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val context = this.context ?: return
        val config = this.config ?: return
        val binding = this.binding ?: return

        // The view lifecycle's scope is passed as the controller's scope, so its flows live
        // only until the view is destroyed and cannot write to an old binding.
        viewLifecycleOwner.lifecycleScope.launch {
            // If either lookup fails or yields no value, the coroutine returns and no controller
            // is created for this view.
            val standalone = Provider.getEditionsStandalone().single.valueResult().getOrNull()
                ?.value ?: return@launch
            val colors = Provider.getUserProfile().single.valueResult().getOrNull()
                ?.uiConfiguration?.colorsConfiguration ?: return@launch

            // The controller receives this coroutine's scope, which is tied to the view lifecycle,
            // so its collectors are cancelled in step with onDestroyView.
            controller = LatestEditionsController(
                context = context,
                colorsConfig = colors,
                binding = binding,
                config = config,
                editionsStandalone = standalone,
                localeContext = localeContext,
                scope = this,
            )
        }
    }

    override fun resetScroll() {
        binding?.mLatestIssuesScrollView?.let {
            // Scrolls by the negative of the current offset so the view ends at the top-left; at
            // scrollY 400 it scrolls by -400.
            it.smoothScrollBy(0 - it.scrollX, 0 - it.scrollY)
        }
    }

    override fun getPosition(): Int = position

    public companion object {
        private const val KEY_CONFIG = "config"
        private const val KEY_POSITION = "position"

        @JvmStatic
        public fun newInstance(
            config: LatestEditionsFragmentConfig,
            position: Int,
        ): LatestEditionsFragment = LatestEditionsFragment().apply {
            // Arguments are kept when the fragment is recreated, so onCreate can restore config
            // and position from them.
            val bundle = Bundle()
            bundle.putParcelable(KEY_CONFIG, config)
            bundle.putInt(KEY_POSITION, position)
            arguments = bundle
        }
    }
}
