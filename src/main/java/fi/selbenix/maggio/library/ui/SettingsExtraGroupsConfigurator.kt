/*
 * Builds card views for extra settings groups and inserts them into a container at a given
 * position. Each button's click is wired into one shared PublishSubject. For each group,
 * configureExtraGroups decides whether to show it, inflates a card through configureCardView,
 * fills the optional title through configureTitle and adds buttons through configureButtons. The
 * caller gets back the holders together with the subject, which it subscribes to for clicks. Cards
 * go in one after another starting at extraGroupIndex, so the container must already hold at least
 * that many children.
 */
@file:JvmName("SettingsExtraGroupsConfigurator")

package fi.selbenix.maggio.library.ui

import android.annotation.SuppressLint
import android.content.res.Resources
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.view.ContextThemeWrapper

import fi.selbenix.common.appconfig.FontConfig
import fi.selbenix.maggio.library.assetpacks.typeface
import fi.selbenix.maggio.library.io.model.SettingsViewButton
import fi.selbenix.maggio.library.io.model.SettingsViewConfiguration
import fi.selbenix.maggio.library.io.model.SettingsViewGroup
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.config.configureButtonStyle
import fi.selbenix.maggio.library.ui.config.ButtonDisplayConfig
import fi.selbenix.rxjava.subjects.PublishSubject

/**
 * Returns one ExtraGroupHolder per shown group in display order; an empty group list yields an
 * empty list and a subject that never emits.
 */
fun configureExtraGroups(
    extraGroups: List<SettingsViewGroup>,
    configs: SettingsViewConfiguration.DisplayConfig?,
    container: ViewGroup,
    extraGroupIndex: Int,
    inflater: LayoutInflater,
    isUserLoggedIn: Boolean
): Pair<List<ExtraGroupHolder>, PublishSubject<SettingsButtonClick>> {
    val cardViews = mutableListOf<ExtraGroupHolder>()
    val resources = container.resources

    val buttonClickSubject: PublishSubject<SettingsButtonClick> = PublishSubject.create()
    // Counts cards added so far, so each shown group lands right after the previous one; e.g.
    // extraGroupIndex 3 puts the first card at 3 and the second at 4, while skipped groups take no
    // slot.
    var indexToInject = 0

    extraGroups.forEach { group ->
        // A group made up only of logged-in buttons is shown to logged-in users only
        val isNeededToShowGroup = !group.buttons.all { it.loggedInOnly }

        // A group with no buttons also counts as logged-in only, because all() is true on an empty
        // list, so it too appears only for logged-in users.
        if (isNeededToShowGroup || isUserLoggedIn) {
            val cardView = configureCardView(inflater, resources)
            // ViewGroup.addView throws if the index exceeds the container's current child count.
            container.addView(cardView, extraGroupIndex + indexToInject++)

            val titleView = configureTitle(group.title, cardView, configs?.groupsTitleFont)
            configureButtons(
                cardView,
                group.buttons,
                container,
                resources,
                group.buttonDisplayConfig,
                buttonClickSubject,
                isUserLoggedIn
            )
            // The holder keeps the title view, which is null when the group has no title.
            cardViews.add(ExtraGroupHolder(group, cardView, titleView))
        }
    }
    return cardViews to buttonClickSubject
}

@SuppressLint("InflateParams")
private fun configureCardView(inflater: LayoutInflater, resources: Resources): View {
    // Inflated with a null parent, so the layout's root params are not applied and are replaced
    // below, which is why the lint warning is suppressed.
    val cardView = inflater.inflate(R.layout.m_view_extra_settings_card, null)

    val cardLayoutParams = LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT
    )
    // Margins go on the left, top and right only; stacked cards are spaced by each card's top
    // margin.
    cardLayoutParams.setMargins(
        resources.getDimension(R.dimen.m_activity_horizontal_margin).toInt(),
        resources.getDimension(R.dimen.m_activity_vertical_margin).toInt(),
        resources.getDimension(R.dimen.m_activity_horizontal_margin).toInt(),
        0
    )
    cardView.layoutParams = cardLayoutParams
    return cardView
}

/**
 * Returns null and leaves the title view in its layout default when title is null; otherwise shows
 * it and applies the font config, if any, with size in sp.
 */
private fun configureTitle(title: String?, cardView: View, config: FontConfig?): TextView? {
    return if (title != null) {
        val titleView = cardView.findViewById<TextView>(R.id.extra_settings_title)
        titleView.text = title
        titleView.visibility = View.VISIBLE
        config?.let {
            titleView.typeface = typeface(config.name)
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, config.size)
        }
        titleView
    } else {
        null
    }
}

private fun configureButtons(
    cardView: View,
    settingsButtons: List<SettingsViewButton>,
    parent: ViewGroup,
    resources: Resources,
    buttonDisplayConfig: ButtonDisplayConfig?,
    buttonClickSubject: PublishSubject<SettingsButtonClick>,
    isUserLoggedIn: Boolean
) {
    // Buttons go into the card's inner container, not into the card root; parent only supplies the
    // context.
    val buttonContainer = cardView.findViewById<ViewGroup>(R.id.extra_settings_button_container)

    settingsButtons.forEach { settingsButton ->
        if (settingsButton.loggedInOnly && !isUserLoggedIn) return@forEach

        // Wrapping the context with the Maggio_Button style themes a button created in code rather
        // than inflated.
        val button = Button(ContextThemeWrapper(parent.context, R.style.Maggio_Button))
        button.text = settingsButton.title

        when (settingsButton.type) {
            SettingsViewButton.Type.HTML_ASSET -> {
                // A button missing its asset or URL, or of unknown type, is dropped here before
                // layout and is never added.
                val uuid = settingsButton.asset ?: return@forEach
                // Every click emits on the shared subject; subscribers tell the actions apart by
                // the SettingsButtonClick subtype.
                button.setOnClickListener { buttonClickSubject.onNext(SettingsButtonClick.Asset(uuid)) }
            }

            SettingsViewButton.Type.EXTERNAL_URL -> {
                val url = settingsButton.url ?: return@forEach
                button.setOnClickListener { buttonClickSubject.onNext(SettingsButtonClick.ExternalUrl(url)) }
            }

            SettingsViewButton.Type.UNKNOWN -> return@forEach
        }

        val buttonLayoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        buttonLayoutParams.setMargins(
            resources.getDimension(R.dimen.m_card_button_horizontal_margin).toInt(),
            resources.getDimension(R.dimen.m_card_button_vertical_margin).toInt(),
            resources.getDimension(R.dimen.m_card_button_horizontal_margin).toInt(),
            0
        )
        button.layoutParams = buttonLayoutParams
        // The optional per-group style is applied after the layout params are set.
        buttonDisplayConfig?.let { configureButtonStyle(button, it) }

        buttonContainer.addView(button)
    }
}
