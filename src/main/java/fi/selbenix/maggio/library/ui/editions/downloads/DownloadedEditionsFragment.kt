/*
 * Hosts the downloaded-editions screen: the binding is inflated in onCreateView, and onViewCreated
 * then obtains the editions standalone in a coroutine and builds the controller from it. If no
 * standalone value is produced, no controller is created and the view stays as inflated.
 * onDestroyView drops both binding and controller so they do not outlive the view.
 */
package fi.selbenix.maggio.library.ui.editions.downloads

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import fi.selbenix.common.rx.valueResult
import fi.selbenix.editions.internal.util.LocaleContextHolder
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.standalone.databinding.FragmentDownloadedEditionsBinding
import fi.selbenix.maggio.library.ui.ScrollableFragment
import fi.selbenix.maggio.library.util.UIUtils
import kotlinx.coroutines.launch

class DownloadedEditionsFragment : Fragment(), ScrollableFragment {

    /**
     * Non-null only between onCreateView and onDestroyView.
     */
    private var binding: FragmentDownloadedEditionsBinding? = null
    private var controller: DownloadedEditionsController? = null

    /**
     * Read once when the fragment is constructed and reused for every controller it creates.
     */
    private var localeContext = LocaleContextHolder.localeContext


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        binding = FragmentDownloadedEditionsBinding.inflate(inflater, container, false)
        // The assertion holds because binding was assigned on the previous line.
        return binding!!.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
        controller = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A valid scoped context is not available before the Fragment is added
        val context = context ?: return
        // if binding was cleared when the view was destroyed
        val binding = this.binding ?: return

        // Coroutines launched here use the view lifecycle scope, so they end when the view is
        // destroyed.
        val viewScope = viewLifecycleOwner.lifecycleScope
        // The controller is assigned inside this coroutine, so it can still be null after
        // onViewCreated returns; passing viewScope ties its collectors to the view's lifetime
        // rather than the fragment's.
        viewScope.launch {
            Provider.editionsStandalone
                .single
                .valueResult()
                .getOrNull()
                ?.value
                ?.let { editionsStandalone ->
                    controller = DownloadedEditionsController(
                        context = context,
                        binding = binding,
                        editionsStandalone = editionsStandalone,
                        lifecycleScope = viewScope,
                        localeContext = localeContext,
                    )
                }
        }
    }

    override fun resetScroll() {
        // Passes null when the view has been destroyed.
        UIUtils.scrollRecyclerViewToTop(binding?.recyclerView)
    }
}
