package fi.selbenix.maggio.library.ui

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatImageButton

import fi.selbenix.booklibraryui.AudioPlayerGateway
import fi.selbenix.booklibraryui.MiniplayerController
import fi.selbenix.booklibraryui.ResourceIds
import fi.selbenix.booklibraryui.configureMiniplayerView as configureBooklibraryMiniplayerView
import fi.selbenix.booklibraryui.databinding.BooklibraryuiMiniplayerBinding
import fi.selbenix.common.appconfig.ColorGroup
import fi.selbenix.common.extensions.setTintColorFromInt
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.books.BooksGateway
import fi.selbenix.maggio.library.io.model.MiniplayerConfig
import fi.selbenix.maggio.library.news.SearchNewsFragment
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.config.AppLogoPosition
import fi.selbenix.maggio.library.ui.config.NavigationMode
import fi.selbenix.maggio.library.ui.config.TopBarConfig
import fi.selbenix.maggio.library.ui.libraryswiper.AppLogoProvider
import fi.selbenix.maggio.library.ui.libraryswiper.TabBarButtonImagesProvider
import fi.selbenix.maggio.library.ui.view.LibraryPageScroller
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.disposables.Disposable

internal fun adjustAppLogo(context: Context, 
                           appLogoView: ImageView?, 
                           appLogoProvider: AppLogoProvider, 
                           navigationMode: NavigationMode?,
                           appLogoPosition: AppLogoPosition,
                           libraryPageScroller: LibraryPageScroller? = null) {
    // In button mode only alignment and margin change; the drawable and visibility are left as
    // they are.
    if (navigationMode == NavigationMode.WITH_BUTTONS && appLogoView != null) {
        val linearLayoutViewLayoutParams = (appLogoView.layoutParams as LinearLayout.LayoutParams)
        appLogoView.scaleType = ImageView.ScaleType.FIT_START
        linearLayoutViewLayoutParams.leftMargin = context.resources.getDimension(R.dimen.m_applogo_left_margin_when_aligned_to_the_left_with_buttons).toInt()
    } else if (appLogoProvider.appLogoDrawable != null && appLogoView != null) {
        appLogoView.setImageDrawable(appLogoProvider.appLogoDrawable)
        appLogoView.visibility = View.VISIBLE
        appLogoView.setOnClickListener {
            libraryPageScroller?.scrollCurrentPageToTop()
        }

        (appLogoView.layoutParams as LinearLayout.LayoutParams).apply {
            if (appLogoPosition == AppLogoPosition.LEFT) {
                appLogoView.scaleType = ImageView.ScaleType.FIT_START
                leftMargin = context.resources.getDimension(R.dimen.m_applogo_left_margin_when_aligned_to_the_left).toInt()
            } else {
                appLogoView.scaleType = ImageView.ScaleType.FIT_CENTER
                leftMargin = context.resources.getDimension(R.dimen.m_applogo_left_margin_when_aligned_to_the_center).toInt()
            }
            // Reassigning layoutParams makes the view pick up the new margin.
            appLogoView.layoutParams = this
        }
    } else if (appLogoView != null) {
        // Hidden when there is no logo drawable, whatever the navigation mode.
        appLogoView.visibility = View.GONE
    }
}

/**
 * The progress bar is always placed on top; a null config passes null for every color.
 */
fun configureMiniplayerView(binding: BooklibraryuiMiniplayerBinding, config: MiniplayerConfig?) {
    val booklibraryMiniplayerConfig = MiniplayerController.Config(
        MiniplayerController.Config.ProgressBarPosition.TOP,
        config?.backgroundColor,
        config?.tintColor,
        config?.progressColor,
        config?.progressBarColor
    )
    configureBooklibraryMiniplayerView(binding, booklibraryMiniplayerConfig)
}

private fun ViewGroup.configureTopBar(
    config: TopBarConfig?,
    showBackButton: Boolean = false,
    showButtons: Boolean = true,
    buttonIds: List<String>,
    toggledButtonIds: Map<String, Boolean>,
    appLogoButtonPosition: AppLogoPosition = AppLogoPosition.LEFT
) {
    val context = this.context
    val appBarBackButton: AppCompatImageButton = this.findViewById(R.id.m_appbar_back_button)
    val appLogoView: ImageView = this.findViewById(R.id.m_app_logo)
    val centeredAppLogoView: ImageView = this.findViewById(R.id.m_centered_app_logo)

    appBarBackButton.visibility = if (showBackButton) View.VISIBLE else View.GONE
    config?.backButtonColor?.let { appBarBackButton.setTintColorFromInt(it.colorForCurrentTheme(context)) }

    // Exactly one of the two logo views is visible; the chosen one receives the drawable below.
    val visibleAppLogoView = if (appLogoButtonPosition == AppLogoPosition.LEFT) {
        appLogoView.visibility = View.VISIBLE
        centeredAppLogoView.visibility = View.GONE
        appLogoView
    } else {
        appLogoView.visibility = View.GONE
        centeredAppLogoView.visibility = View.VISIBLE
        centeredAppLogoView
    }

    val buttonImagesProvider = TabBarButtonImagesProvider(config)
    // Only buttons present in the layout are visited; an id in buttonIds with no matching view is
    // ignored.
    toolButtonsFromView(this).forEach { (buttonId, button) ->
        if (showButtons && buttonIds.contains(buttonId)) {
            button.visibility = View.VISIBLE
            button.isEnabled = true

            if (TopBarButtonIds.isToggleButton(buttonId)) {
                // A toggle button missing from toggledButtonIds is drawn unselected.
                val isSelected = toggledButtonIds[buttonId] ?: false
                button.setImageDrawable(buttonImagesProvider.drawableForToggleButtonId(buttonId, isSelected))
            } else {
                button.setImageDrawable(buttonImagesProvider.drawableForButtonId(buttonId))
            }

            // Without a config, icons are set but tint is left as the layout defines it.
            config?.let {
                val tintColor: Int? = when (buttonId) {
                    "Search" ->
                        it.searchConfig.searchColorGroup.colorForCurrentTheme(context)
                    "Downloads" ->
                        it.downloadsConfig?.colorGroup?.colorForCurrentTheme(context)
                    "Share" ->
                        it.shareArticleConfig.colorGroup.colorForCurrentTheme(context)
                    "Settings" ->
                        it.settingsConfig.colorGroup.colorForCurrentTheme(context)
                    "Bookmark" -> {
                        val isSelected = toggledButtonIds[buttonId] ?: false
                        if (isSelected) {
                            it.bookmarkConfig.selected.colorGroup.colorForCurrentTheme(context)
                        } else {
                            it.bookmarkConfig.unselected.colorGroup.colorForCurrentTheme(context)
                        }
                    }
                    "Notifications" -> it.notificationsConfig.colorGroup.colorForCurrentTheme(context)
                    else -> null
                }
                // Ids with no color entry pass null, as does Downloads when it has no config.
                button.setTintColorFromInt(tintColor)
            }
        } else {
            // Hidden buttons are also disabled so they cannot receive clicks.
            button.visibility = View.GONE
            button.isEnabled = false
        }
    }

    val appLogoProvider = AppLogoProvider(config)
    visibleAppLogoView.setImageDrawable(appLogoProvider.appLogoDrawableForTopBarWithButtons)

    config?.backgroundColor?.let {
        // Only the light variant is used here, unlike the button tints, which follow the current
        // theme.
        this.setBackgroundColor(it.light)
    }

    // Hide the miniplayer if one is available; errors are ignored
    miniplayerView(this).subscribeBy({ }, { it.root.visibility = View.GONE })
}

fun configureTopBarButtonsActions(
    bar: View,
    config: TopBarConfig?,
    callbacks: Map<String, () -> Unit>,
    onBackButtonClick: (() -> Unit)? = null
) {
    val appLogoView: ImageView = bar.findViewById(R.id.m_app_logo)
    val backButtonView: AppCompatImageButton = bar.findViewById(R.id.m_appbar_back_button)

    backButtonView.setOnClickListener { onBackButtonClick?.invoke() }
    // The logo shares the back action, so with no onBackButtonClick both clicks do nothing.
    appLogoView.setOnClickListener { onBackButtonClick?.invoke() }

    val settingsCallback: () -> Unit = {
        val foregroundColor = config?.settingsConfig?.colorGroup?.light ?: Color.WHITE
        val backgroundColor = config?.backgroundColor?.light ?: Color.BLACK
        val fragment = SettingsPageFragment.newInstance(true, foregroundColor, backgroundColor)
        Provider.libraryFragmentPresenter.last {
            it.presentFragment(fragment, "Settings")
        }
    }

    val notificationsCallback: () -> Unit = { }

    val searchCallback: () -> Unit = {
        val searchConfig = config?.searchConfig
        val searchBaseUrlTemplate = searchConfig?.searchBaseUrlTemplate ?: ""
        val colorGroup = searchConfig?.searchColorGroup ?: ColorGroup.defaultBackground
        val logoForegroundColor = config?.backgroundColor ?: ColorGroup.defaultForeground
        val fragment = SearchNewsFragment.create(
                searchBaseUrlTemplate,
                "Search",
                colorGroup,
                true,
                logoForegroundColor
        )
        Provider.libraryFragmentPresenter.last {
            it.presentFragment(fragment, "Search")
        }
    }

    // Built-in actions for Settings, Notifications and Search; the loop below lets caller
    // callbacks replace them by key. Notifications does nothing unless a caller supplies an
    // action.
    val buttonCallbacks: MutableMap<String, () -> Unit> = mutableMapOf("Settings" to settingsCallback, "Notifications" to notificationsCallback, "Search" to searchCallback)

    // Caller entries win on duplicate keys, since they are written after the defaults.
    for (callback in callbacks) {
        buttonCallbacks[callback.key] = callback.value
    }

    configureTopBarButtonsActions(bar, buttonCallbacks)
}

/**
 * Binds the miniplayer once, then forwards every audio player state to it until the returned
 * Disposable is disposed; the caller owns that disposal. If books are not configured or the
 * container is missing, the Single errors and no state is ever forwarded.
 */
fun manageMiniplayer(topBarView: ViewGroup, config: MiniplayerConfig?): Disposable {
    return miniplayerView(topBarView)
            .map {
                configureMiniplayerView(it, config)
                MiniplayerController(it)
            }
            .toObservable()
            .flatMap { miniplayerController ->
                AudioPlayerGateway.state.map {
                    miniplayerController to it
                }
            }.subscribeBy(
                    // Without books or a container there is no miniplayer to forward states to.
                    onError = { },
                    onNext = {
                        val miniplayerController = it.first
                        val container = it.second
                        miniplayerController.onPlaybackStateChanged(container)
                    }
            )
}

/**
 * Fails with an error when books are not configured or the bar has no miniplayer container.
 * Calling it repeatedly reuses the miniplayer already added to the container, so only one is ever
 * attached.
 */
fun miniplayerView(topBarView: ViewGroup): Single<BooklibraryuiMiniplayerBinding> {
    return BooksGateway.hasBookLibraryControllerSingle()
            .map { hasBooks ->
                if (!hasBooks) {
                    // Throwing inside map turns this into an error of the Single, which callers
                    // treat as "no miniplayer".
                    throw Exception("Books is not configured")
                }
                val container = topBarView.findViewById<ViewGroup>(R.id.m_top_bar_miniplayer_container)
                        ?: throw Exception("Miniplayer container not found")
                // Reuse an already added miniplayer, otherwise inflate a new one
                container.findViewById<View>(ResourceIds.miniplayerId)
                        ?: LayoutInflater.from(container.context)
                                .inflate(ResourceIds.miniplayerLayout, container, false)
                                .also { container.addView(it) }
            }
            .map { BooklibraryuiMiniplayerBinding.bind(it) }
}

fun setupTopBarInView(
    view: View,
    config: TopBarConfig?,
    buttons: List<String> = TopBarButtonIds.DEFAULT_BUTTONS,
    logoPosition: AppLogoPosition = AppLogoPosition.LEFT,
    toggleState: Map<String, Boolean> = emptyMap(),
    callbacks: Map<String, () -> Unit> = emptyMap(),
    onBackButtonClick: (() -> Unit)? = null
): ViewGroup {
    val bar: ViewGroup = view.findViewById(R.id.m_tabbar_content)
    // The back button is shown only when a back action was given, and all buttons listed in
    // buttons are eligible to show.
    bar.configureTopBar(config, onBackButtonClick != null, true, buttons, toggleState, logoPosition)
    // Runs after configureTopBar so the listeners attach to the same button views that were just
    // made visible or hidden.
    configureTopBarButtonsActions(bar, config, callbacks, onBackButtonClick)
    return bar
}

/**
 * Keys are the same ids used in buttonIds, toggle state and callbacks; a button absent from the
 * layout is left out of the map.
 */
fun toolButtonsFromView(view: View): Map<String, ImageButton> {
    val buttons = mutableMapOf<String, ImageButton>()
    topBarButtonForId(view, "Search")?.let { buttons["Search"] = it }
    topBarButtonForId(view, "Notifications")?.let { buttons["Notifications"] = it }
    topBarButtonForId(view, "Settings")?.let { buttons["Settings"] = it }
    topBarButtonForId(view, "Share")?.let { buttons["Share"] = it }
    topBarButtonForId(view, "Bookmark")?.let { buttons["Bookmark"] = it }
    topBarButtonForId(view, "Downloads")?.let { buttons["Downloads"] = it }
    return buttons
}

fun topBarButtonForId(topBarView: View, buttonId: String): ImageButton? {
    val buttonViewId = when (buttonId) {
        "Search" -> R.id.m_appbar_search_button
        "Downloads" -> R.id.m_appbar_downloads_button
        "Share" -> R.id.m_appbar_share_button
        "Settings" -> R.id.m_appbar_settings_button
        "Bookmark" -> R.id.m_appbar_bookmark_button
        "Notifications" -> R.id.m_appbar_notifications_button
        else -> null
    }
    // Unknown ids give null rather than a lookup with an invalid view id.
    return buttonViewId?.let { topBarView.findViewById<ImageButton>(it) }
}

/**
 * A button with no entry in buttonActions still gets a listener that does nothing when clicked.
 */
private fun configureTopBarButtonsActions(view: View, buttonActions: Map<String, () -> Unit>) {
    toolButtonsFromView(view).forEach { (id, button) ->
        button.setOnClickListener { buttonActions[id]?.invoke() }
    }
}
