/*
 * Shows a news section front for one section URL inside the library screen. onCreate loads the
 * user profile. onCreateView inflates the layout, applies the background, top bar and miniplayer,
 * then builds a News3000Fragment from the profile's news config and places it in the child
 * container. The URL comes from the arguments written by newInstance, and if it or the feed config
 * is missing the layout is returned without a feed. Miniplayer subscriptions go into disposeBag,
 * which is cleared with the view and disposed with the fragment.
 */
package fi.selbenix.maggio.library.news

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.commit
import fi.selbenix.common.appconfig.ColorGroup
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.manageMiniplayer
import fi.selbenix.maggio.library.ui.setupTopBarInView
import fi.selbenix.rxjava.disposables.CompositeDisposable

public class NewsSectionFragment : Fragment() {
  private var userProfile: UserProfile? = null

  private val disposeBag = CompositeDisposable()

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    userProfile = UserProfile.newInstance(requireContext())
  }

  override fun onCreateView(
      inflater: LayoutInflater,
      container: ViewGroup?,
      savedInstanceState: Bundle?
  ): View {
    val view = inflater.inflate(R.layout.m_news_section_fragment, container, false)

    view.setBackgroundColor(ColorGroup.defaultBackground.colorForCurrentTheme(context))

    // The back button pops this fragment through the last library fragment presenter.
    val topBarGroup = setupTopBarInView(view, userProfile?.appConfig?.topBarConfig, onBackButtonClick = {
      Provider.libraryFragmentPresenter.last { it.popFragment() }
    })

    val miniplayerConfig = userProfile?.appConfig?.miniplayerConfig
    manageMiniplayer(topBarGroup, miniplayerConfig).disposeIn(disposeBag)

    // Without a URL argument the view still has its top bar and miniplayer but shows no feed.
    val url = requireArguments().getString(URL_KEY) ?: return view

    val n3kConfig = userProfile?.appConfig?.newsConfig?.newsFeedClientConfiguration(url) ?: return view

    // Only a Version1 access config supplies entitlement tags, and any other or null config gives
    // an empty array.
    val accessEntitlements: Array<String?> =
      when (val n3kAccessConfiguration = userProfile?.appConfig?.newsConfig?.accessConfig) {
        is NewsAccessConfig.Version1 -> n3kAccessConfiguration.accessEntitlements.toTypedArray()
        else -> emptyArray()
      }


    // The feed config's URL is used as both the group id and the section.
    val n3kFragment = News3000Fragment.newInstance(
        position = -1,
        newsFeedClientConfiguration = n3kConfig,
        globalAdSlotIdentifier = userProfile?.appConfig?.newsConfig?.feedConfig?.adSlotIdentifier,
        allAccessEntitlementTags = accessEntitlements,
        groupId = n3kConfig.url,
        section = n3kConfig.url,
        isDynamicContent = true
    )

    childFragmentManager.commit {
      replace(R.id.m_n3k_fragment_container, n3kFragment)
    }

    return view
  }

  override fun onDestroy() {
    disposeBag.dispose()
    super.onDestroy()
  }

  override fun onDestroyView() {
    // Clearing keeps the bag usable for a recreated view, while onDestroy disposes it for good.
    disposeBag.clear()
    super.onDestroyView()
  }

  public companion object {
    public const val URL_KEY: String = "url"

    public fun newInstance(
        sectionUrl: String
    ): NewsSectionFragment {
      val arguments = Bundle().apply {
        putString(URL_KEY, sectionUrl)
      }
      return NewsSectionFragment().also { it.arguments = arguments }
    }
  }
}
