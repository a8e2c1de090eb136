/*
 * Hosts a book library inside a fragment that can be shown or hidden as a tab. Tab identifiers
 * given to create travel through the fragment arguments and are resolved lazily into tabs.
 * onCreate builds the user profile and onCreateView stores the binding; onViewCreated needs both
 * before it fetches the controller, builds a BooksTopBarController and asks the library to render
 * into the binding root. Back clicks from the top bar go to the activity, and their subscriptions
 * sit in disposeBag, which is cleared per view and disposed with the fragment.
 */
package fi.selbenix.maggio.library.books

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import fi.selbenix.booklibraryui.ActionBarProvider
import fi.selbenix.booklibraryui.BookLibraryController
import fi.selbenix.booklibraryui.Tab
import fi.selbenix.common.Optional
import fi.selbenix.common.promise.ProviderSingleWrapper
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.ui.tabbar.TabVisibility
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.standalone.databinding.MFragmentBooksBinding
import fi.selbenix.rxjava.disposables.CompositeDisposable

class BooksContainerFragment : Fragment(), TabVisibility {
    private var userProfile: UserProfile? = null
    /**
     * Fetched once per fragment instance; every lifecycle hook reads the controller through get,
     * and an empty Optional makes each hook do nothing.
     */
    private val bookLibraryController: ProviderSingleWrapper<Optional<BookLibraryController>> = Provider.getBookLibraryController()
    private val disposeBag = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        userProfile = UserProfile.newInstance(requireContext())
    }

    /**
     * Identifiers that tabFromIdentifier maps to null are dropped, and missing arguments give an
     * empty list.
     */
    internal val tabs: List<Tab> by lazy {
        arguments
            ?.getStringArrayList(KEY_TABS)
            ?.mapNotNull { BooksConfigKt.tabFromIdentifier(it) }
            .orEmpty()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View = MFragmentBooksBinding.inflate(inflater, container, false).apply { binding = this }.root

    override fun onDestroy() {
        disposeBag.dispose()
        super.onDestroy()
    }

    override fun onDestroyView() {
        val activity = context as? Activity ?: return
        // Lets the library release what it built for this activity before the subscriptions are
        // cleared.
        bookLibraryController.get {
            it.value?.onDestroyView(activity)
        }
        // clear, unlike dispose in onDestroy, leaves the bag usable for subscriptions made when
        // the view is created again.
        disposeBag.clear()
        super.onDestroyView()
    }

    private var binding: MFragmentBooksBinding? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val activity: Activity = (context as? Activity) ?: return
        val binding = this.binding ?: return
        val userProfile = this.userProfile ?: return
        bookLibraryController.get bookLibraryControllerGet@{ bookLibraryController ->

            val bookLibrary = bookLibraryController.value ?: return@bookLibraryControllerGet

            val topBarController = BooksTopBarController(
                activity,
                userProfile,
            )

            topBarController.onButtonClicked
                .filter { it is ActionBarProvider.ButtonClick.Back }
                .subscribeBy(onNext = { activity.onBackPressed() })
                .disposeIn(disposeBag)

            // tabs.first() throws on an empty list, so create must receive at least one identifier
            // that resolves to a tab.
            bookLibrary.showLibraryInView(
                activity = activity,
                parentView = binding.root,
                fragmentManager = childFragmentManager,
                tabs = tabs,
                initialTab = tabs.first(),
                actionBarProvider = topBarController,
            )

        }
    }

    override fun onTabVisibilityChanged(isVisible: Boolean) {
        bookLibraryController.get {
            it.value?.setLibraryVisible(isVisible)
        }
    }

    companion object {
        private const val KEY_TABS = "tabs"
        fun create(tabs: List<String>): BooksContainerFragment {
            val fragment = BooksContainerFragment()
            val bundle = Bundle()
            // Stored in arguments so the tab list is restored when the framework recreates the
            // fragment.
            bundle.putStringArrayList(KEY_TABS, ArrayList(tabs))
            fragment.arguments = bundle
            return fragment
        }
    }
}
