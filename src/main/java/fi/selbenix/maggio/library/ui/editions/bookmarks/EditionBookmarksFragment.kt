/*
 * Hosts the bookmarks screen: the view binding is inflated in `onCreateView`, and in
 * `onViewCreated` a coroutine obtains the bookmarks gateway and only then builds the controller.
 * Configuration changes, resumes and scroll resets are forwarded to the controller or the recycler
 * view. When the view is destroyed, the binding and the controller are both dropped.
 */
package fi.selbenix.maggio.library.ui.editions.bookmarks

import android.content.res.Configuration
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
import fi.selbenix.maggio.library.editions.EditionsInteractiveOpener
import fi.selbenix.maggio.library.standalone.databinding.FragmentEditionBookmarksBinding
import fi.selbenix.maggio.library.ui.ScrollableFragment
import fi.selbenix.maggio.library.util.UIUtils

import kotlinx.coroutines.launch

class EditionBookmarksFragment : Fragment(), ScrollableFragment {
    /**
     * Taken from the global holder once, when the fragment is constructed.
     */
    private var localeContext: LocaleContext = LocaleContextHolder.INSTANCE.localeContext

    /**
     * Null until the gateway has been obtained and again after `onDestroyView`, so every use goes
     * through `?.`.
     */
    private var controller: EditionBookmarksController? = null
    private var binding: FragmentEditionBookmarksBinding? = null

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        controller?.onConfigurationChanged()
    }

    /**
     * The controller is built only once a view and a context exist. It uses the view lifecycle scope,
     * so its collectors stop when the view is destroyed.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val context = this.context ?: return
        // `binding` is set in `onCreateView`, which runs before this callback.
        val binding = binding ?: return

        viewLifecycleOwner.lifecycleScope.launch {
            // If the result fails or holds no value, no controller is built and the screen stays
            // as inflated. The one object is passed as both the gateway and the provider.
            val bookmarksGateway = Provider.bookmarksProvider.single.valueResult().getOrNull()?.value ?: return@launch
            this@EditionBookmarksFragment.controller =
                EditionBookmarksController(
                    context,
                    binding,
                    bookmarksGateway,
                    bookmarksGateway,
                    localeContext,
                    EditionsInteractiveOpener(),
                    viewLifecycleOwner.lifecycleScope,
                )
        }
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val binding = FragmentEditionBookmarksBinding.inflate(inflater, container, false).also { binding = it }
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Both are cleared, so the fragment keeps no views, or collectors' owner, past the view's
        // lifetime.
        binding = null
        controller = null
    }

    override fun onResume() {
        super.onResume()
        // Reloads on every resume, but on the first resume the controller may not exist yet, so
        // the initial list comes from the controller's own load in `setup()`.
        controller?.load()
    }

    override fun resetScroll() {
        val binding = binding
        // `binding` is null once the view has been destroyed, and it is passed on as it is.
        UIUtils.scrollRecyclerViewToTop(binding?.recyclerView)
    }
}
