/*
 * Shows the settings page as a fragment whose list is driven by a SettingsViewController acting as
 * the RecyclerView adapter. onCreateView inflates the binding and styles the close button and
 * optional toolbar from the fragment arguments. It then builds the controller with the activity,
 * localized strings, user profile and the view lifecycle's coroutine scope. onDestroyView releases
 * the controller and then the binding, so neither outlives the destroyed view. newInstance writes
 * the three argument keys that onCreateView reads back.
 */
package fi.selbenix.maggio.library.ui

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout

import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import fi.selbenix.editions.internal.util.LocaleContext
import fi.selbenix.editions.internal.util.LocaleContextHolder
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.standalone.databinding.MFragmentSettingsPageBinding

class SettingsPageFragment : Fragment(), ScrollableFragment {

    private var binding: MFragmentSettingsPageBinding? = null

    private var controller: SettingsViewController? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = MFragmentSettingsPageBinding.inflate(inflater, container, false)

        // A local non-null copy shadows the field so the rest of the method needs no further null
        // checks.
        val binding = binding!!
        val context = requireContext()
        val settingsCloseButton = binding.settingsCloseButton
        val settingsToolbar = binding.settingsToolbar
        val localizationProvider = localeContext

        binding.root.setBackgroundColor(ActivityCompat.getColor(context, R.color.m_library_background))

        settingsCloseButton.text = localizationProvider.getString(R.string.ui_close_button)
        // Close delegates to the library presenter's popFragment rather than to this fragment's
        // own manager.
        settingsCloseButton.setOnClickListener { Provider.libraryFragmentPresenter.last { it.popFragment() } }

        // Without arguments the toolbar keeps its layout default and the colors stay untouched;
        // with arguments from the no-arg newInstance both colors are set to 0, which as an ARGB
        // int is fully transparent.
        arguments?.let { args ->
            if (args.getBoolean(SHOW_TOOLBAR_KEY)) {
                settingsToolbar.visibility = View.VISIBLE
            }
            settingsToolbar.setBackgroundColor(args.getInt(TOOLBAR_COLOR_KEY))
            settingsCloseButton.setTextColor(args.getInt(TOOLBAR_TINT_COLOR_KEY))
        }

        // The controller gets the viewLifecycleOwner's scope, so its coroutines are tied to the
        // view rather than to the fragment.
        controller = SettingsViewController(
            binding,
            requireActivity(),
            localizationProvider,
            UserProfile.nonNullInstance(requireContext()),
            inflater,
            viewLifecycleOwner.lifecycleScope
        )
        binding.settingsRecyclerView.apply {
            layoutManager = LinearLayoutManager(context)
            adapter = controller
        }
        return binding.root
    }

    override fun onDestroyView() {
        // The controller is released before the binding is cleared, since it was built around that
        // binding.
        controller?.onDestroy()
        controller = null
        binding = null
        super.onDestroyView()
    }

    private val localeContext: LocaleContext
        get() = LocaleContextHolder.INSTANCE.localeContext

    override fun resetScroll() {
        // Does nothing when the view has not been created or is already destroyed.
        binding?.settingsRecyclerView?.scrollTo(0, 0)
    }

    @Deprecated("Deprecated in Java")
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        // Fires the settings-opened analytics event each time the page is reported visible to the
        // user.
        if (isVisibleToUser) {
            SettingsPageAnalyticsHelper.onUserOpenedSettings()
        }
    }

    companion object {
        const val SHOW_TOOLBAR_KEY = "SHOW_TOOLBAR_KEY"
        const val TOOLBAR_COLOR_KEY = "TOOLBAR_COLOR_KEY"
        const val TOOLBAR_TINT_COLOR_KEY = "TOOLBAR_TINT_COLOR_KEY"

        /**
         * Defaults to a hidden toolbar with both colors 0.
         */
        fun newInstance(): SettingsPageFragment = newInstance(false, 0, 0)

        fun newInstance(
            showToolBar: Boolean,
            toolbarColor: Int,
            toolbarTintColor: Int
        ): SettingsPageFragment {
            return SettingsPageFragment().apply {
                arguments = Bundle().apply {
                    putBoolean(SHOW_TOOLBAR_KEY, showToolBar)
                    putInt(TOOLBAR_COLOR_KEY, toolbarColor)
                    putInt(TOOLBAR_TINT_COLOR_KEY, toolbarTintColor)
                }
            }
        }
    }
}
