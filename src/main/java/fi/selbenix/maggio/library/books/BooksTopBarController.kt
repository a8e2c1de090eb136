/*
 * Builds the top bar for each tab of the book library and reports its button presses. actionBar
 * decides per tab whether the back button and downloads are shown. setTopBar fills the bar and
 * returns a Single that configures the miniplayer and offers it as the bar's center view. Presses
 * of back or downloads are pushed into buttonClickSubject, which callers observe through
 * onButtonClicked. Context, inflater, profile and logo provider are nullable so onDestroyView can
 * drop them, after which setTopBar returns null.
 */
package fi.selbenix.maggio.library.books

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import fi.selbenix.booklibraryui.ActionBarProvider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.TopBarButtonIds
import fi.selbenix.maggio.library.ui.adjustAppLogo
import fi.selbenix.maggio.library.ui.configureMiniplayerView
import fi.selbenix.maggio.library.ui.miniplayerView
import fi.selbenix.maggio.library.ui.setupTopBarInView
import fi.selbenix.maggio.library.ui.config.AppLogoPosition
import fi.selbenix.maggio.library.ui.config.NavigationMode
import fi.selbenix.maggio.library.ui.libraryswiper.AppLogoProvider
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.subjects.PublishSubject

class BooksTopBarController(
    context: Context,
    userProfile: UserProfile,
) : ActionBarProvider {

    private var context: Context? = context
    private var layoutInflater: LayoutInflater? = LayoutInflater.from(context)
    private var userProfile: UserProfile? = userProfile
    private var appLogoProvider: AppLogoProvider? = AppLogoProvider()
    private val buttonClickSubject = PublishSubject.create<ActionBarProvider.ButtonClick>()

    override val onButtonClicked: Observable<ActionBarProvider.ButtonClick> = buttonClickSubject

    override fun actionBar(
        tabIndex: Int?,
        tabIdentifier: String?,
        actionBarContainerView: ViewGroup,
        actionBarView: ViewGroup,
    ): Single<ActionBarProvider.ExtraContents>? {
        val showBackButton = true
        // Example: the featured tab gets neither back nor downloads; any other tabIndex gets back
        // only; with tabIndex and tabIdentifier both null, both are shown.
        return when (tabIndex) {
            fi.selbenix.booklibraryui.R.id.booklibraryui_navigation_featured -> setTopBar(actionBarView, showBackButton = false, showDownloads = false)
            else -> setTopBar(actionBarView, showBackButton, showDownloads = tabIndex == null && tabIdentifier == null)
        }
    }

    private fun setTopBar(actionBar: ViewGroup, showBackButton: Boolean, showDownloads: Boolean): Single<ActionBarProvider.ExtraContents>? {
        val layoutInflater = layoutInflater ?: return null
        val userProfile = userProfile ?: return null
        val context = context ?: return null
        val appLogoProvider = appLogoProvider ?: return null

        // With attachToRoot true, inflate returns actionBar itself, so container is then the whole
        // bar; the logo and miniplayer lookups still search its descendants.
        val container = actionBar.findViewById<View>(R.id.m_tabbar_content) ?: layoutInflater.inflate(R.layout.m_buttons_tabbar_content, actionBar, true)
        val topBarConfig = userProfile.appConfig?.topBarConfig
        val appLogoView: ImageView = container.findViewById(R.id.m_app_logo)

        val navigationMode = userProfile.appConfig?.getNavigationMode() ?: NavigationMode.AUTO
        // WITH_BUTTONS always forces a left logo; other modes use the configured position,
        // defaulting to LEFT when it is absent.
        val logoPosition: AppLogoPosition = if (navigationMode == NavigationMode.WITH_BUTTONS) AppLogoPosition.LEFT else userProfile.appConfig?.appLogoPosition ?: AppLogoPosition.LEFT

        val navigationButtons = mutableListOf<String>()
        // Callbacks are keyed by button identifier; only Downloads gets one here.
        val iconDescriptions = mutableMapOf<String, () -> Unit>()

        if (showDownloads) {
            navigationButtons.add("Downloads")
            iconDescriptions["Downloads"] = {
                buttonClickSubject.onNext(ActionBarProvider.ButtonClick.BookActions)
            }
        }
        // Downloads, when present, comes before the default buttons in the list.
        navigationButtons.addAll(TopBarButtonIds.DEFAULT_BUTTONS)

        setupTopBarInView(
            view = actionBar,
            config = topBarConfig,
            buttons = navigationButtons,
            callbacks = iconDescriptions,
            onBackButtonClick = if (showBackButton) {
                {
                    buttonClickSubject.onNext(ActionBarProvider.ButtonClick.Back)
                }
            } else {
                null
            },
        )

        // The logo is adjusted only when there is no back button, which actionBar chooses just for
        // the featured tab.
        if (!showBackButton) {
            adjustAppLogo(context, appLogoView, appLogoProvider, navigationMode, logoPosition)
        }

        // The miniplayer is configured each time the Single emits, then wrapped as the center
        // view.
        return miniplayerView(container as ViewGroup)
            .map { miniplayerView ->
                configureMiniplayerView(miniplayerView, userProfile.appConfig?.miniplayerConfig)
                ActionBarProvider.ExtraContents(
                    centerView = miniplayerView,
                )
            }
    }

    /**
     * Releases the held Context and collaborators; later actionBar calls then return null instead
     * of building a bar.
     */
    fun onDestroyView() {
        context = null
        layoutInflater = null
        userProfile = null
        appLogoProvider = null
    }
}
