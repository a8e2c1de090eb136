/*
 * Builds the data for the settings screen from a user profile. createSettingsViewModel calls a
 * series of item builders, and each returns null when its feature is off or its data is missing,
 * so only applicable rows reach the list. Styling is resolved up front into a UiConfig of
 * defaults, taken from the settings display configuration and the app's accent color. Toggles get
 * a copy of those defaults only when a per-toggle entry exists, and buttons take a per-button
 * entry or fall back to theme button colors. The storage builder reads free disk space on the
 * filesystem executor, which is why the entry point suspends.
 */
package fi.selbenix.maggio.library.ui

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.util.TypedValue
import fi.selbenix.common.AlphaBuildSettings
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.StorageOption
import fi.selbenix.common.appconfig.ColorGroup
import fi.selbenix.common.coroutines.withExecutorContext
import fi.selbenix.common.extensions.ifNotNullOrBlank
import fi.selbenix.common.notifications.PushNotificationsConfiguration
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.common.utils.richieSdkGitCommitHash
import fi.selbenix.editions.internal.util.LocaleContext
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.assetpacks.typeface
import fi.selbenix.maggio.library.io.model.SettingsViewButton
import fi.selbenix.maggio.library.io.model.SettingsViewConfiguration
import fi.selbenix.maggio.library.model.PrivacyPolicyChangeConsentUIConfig
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.UiConfig.Font
import fi.selbenix.maggio.library.ui.config.ButtonDisplayConfig
import fi.selbenix.maggio.library.ui.config.UiConfiguration
import fi.selbenix.maggio.library.util.UiStringHelper
import java.io.File
import java.util.Locale

@Suppress("LargeClass")
internal const val ZOOM_LEVEL_DEFAULT = 0

/**
 * These are the same numbers as the indexes zoomToggleItem selects for the default, large and
 * double zoom entries, although that function writes the literals directly.
 */
internal const val ZOOM_LEVEL_LARGE = 1
internal const val ZOOM_LEVEL_DOUBLE = 2

/**
 * The order of the builder calls fixes the order of items in the list. Extra groups are spliced in
 * as several items, between the privacy consent group and the alpha build group. The background
 * color is passed on as an unresolved ColorGroup, while the other styling is already resolved for
 * the current theme.
 */
suspend fun createSettingsViewModel(
    context: Context,
    localeContext: LocaleContext,
    userProfile: UserProfile
): SettingsViewModel {
    // This is null when the profile has no settings configuration; the defaults below then hold
    // nulls, except the accent-based selection color.
    val displayConfig = userProfile.settingsViewConfiguration?.displayConfig
    val defaultUiConfig = defaultUiConfig(
        context,
        displayConfig,
        userProfile.uiConfiguration
    )
    return SettingsViewModel(
        items = buildList {
            purchasesItem(context, userProfile, localeContext)?.let { add(it) }
            signInOrOutItem(context, userProfile, localeContext)?.let { add(it) }
            zoomToggleItem(context, userProfile, localeContext, defaultUiConfig)?.let { add(it) }
            offlineDownloadModeItem(context, userProfile, localeContext, defaultUiConfig)?.let { add(it) } // ktlint-disable max-line-length
            dataStorageToggleItem(context, userProfile, localeContext, defaultUiConfig)?.let { add(it) }
            pushNotificationsItem(context, userProfile, localeContext)?.let { add(it) }
            privacyPolicyConsentItem(context, userProfile)?.let { add(it) }
            extraGroups(context, userProfile)?.let { addAll(it) }
            alphaBuildItem(context, localeContext, userProfile)?.let { add(it) }
            appVersionItem(context, localeContext)?.let { add(it) }
        },
        backgroundColor = displayConfig?.colors?.background,
        uiDefaults = defaultUiConfig
    )
}

/**
 * Builds the shared base styling for section cards. A field is null when its source config is
 * missing. toggleFont is always null here and is only set per toggle in toggleUiConfig.
 */
private fun defaultUiConfig(
    context: Context,
    displayConfig: SettingsViewConfiguration.DisplayConfig?,
    uiConfiguration: UiConfiguration?
): UiConfig {
    val displayConfigFont = displayConfig?.groupsTitleFont?.let {
        Font(
            typeface(it.name), it.size
        )
    }
    val sectionTitleColor = displayConfig?.colors?.groupsTitle?.colorForCurrentTheme(context)
    val helpTextColor = displayConfig?.colors?.helpText?.colorForCurrentTheme(context)
    // The card background exists only when the display config has colors. The corner radius of 10f
    // is passed as is, while the 2dp stroke width is converted to pixels.
    val groupsBackground = displayConfig?.colors?.let {
        createRoundBorderBackground(
            10f,
            it.groupsBackground.colorForCurrentTheme(context),
            Helpers.convertDpToPixels(context, 2f),
            it.groupsBorder.colorForCurrentTheme(context)
        )
    }
    // The accent color becomes the default toggle selection color.
    val defaultColor = uiConfiguration?.colorsConfiguration?.colorAccent?.colorForCurrentTheme(context)

    return UiConfig(
        titleFont = displayConfigFont,
        titleColor = sectionTitleColor,
        descriptionColor = helpTextColor,
        cardBackground = groupsBackground,
        toggleFont = null,
        toggleSelectionColor = defaultColor
    )
}

/**
 * The group is hidden only when login is disabled and no login view configuration exists; either
 * one is enough to show it. Authenticated users get sign-out, plus delete-account when a URL
 * template is set; everyone else gets a single sign-in button.
 */
private fun signInOrOutItem(
    context: Context,
    userProfile: UserProfile,
    localeContext: LocaleContext
): SettingsViewModelItem.ButtonGroup? =
    if (!userProfile.isUserLoginEnabled && userProfile.getLoginViewConfiguration(localeContext) == null) {
        null // Display the group only when SignIn feature is enabled
    } else if (userProfile.isAuthenticated) {
        val publisherData = userProfile.publisherDataStore.getPublisherData()
        // The title prefers the publisher display name and falls back to the user name.
        SettingsViewModelItem.ButtonGroup(
            title = publisherData?.publisherDisplayName ?: userProfile.userName,
            buttons = buildList {
                // The sign-out, delete-account and sign-in buttons all look up the same "sign_in"
                // style key, so they share one look.
                add(
                    SettingsButton.SignOut(
                        title = localeContext.getString(R.string.ui_sign_out_button_title),
                        uiConfig = buttonUiConfig(
                            toggleId = "sign_in",
                            context = context,
                            userProfile = userProfile
                        )
                    )
                )
                if (userProfile.appConfig?.deleteAccountUrlTemplate != null) {
                    add(
                        SettingsButton.DeleteAccount(
                            title = localeContext.getString(R.string.ui_delete_account_button_title),
                            uiConfig = buttonUiConfig(
                                toggleId = "sign_in",
                                context = context,
                                userProfile = userProfile
                            )
                        )
                    )
                }
            }
        )
    } else {
        SettingsViewModelItem.ButtonGroup(
            title = UiStringHelper.getSignInTitle(localeContext, userProfile),
            buttons = listOf(
                SettingsButton.SignIn(
                    title = localeContext.getString(R.string.ui_sign_in_button_title),
                    uiConfig = buttonUiConfig(
                        toggleId = "sign_in",
                        context = context,
                        userProfile = userProfile
                    )
                )
            )
        )
    }

/**
 * The group is shown only if at least one push topic has a name; a null configuration counts as
 * having no topics.
 */
private fun pushNotificationsItem(
    context: Context,
    userProfile: UserProfile,
    localeContext: LocaleContext
): SettingsViewModelItem.ButtonGroup? =
    if (userProfile.pushNotificationsConfiguration.hasUserVisibleTopics()) {
        SettingsViewModelItem.ButtonGroup(
            title = localeContext.getString(R.string.ui_push_notifications_title),
            buttons = listOf(
                SettingsButton.ManagePushNotifications(
                    title = localeContext.getString(R.string.ui_manage_push_notifications),
                    uiConfig = buttonUiConfig(
                        "push_notification_settings",
                        context,
                        userProfile
                    )
                )
            )
        )
    } else {
        null
    }

/**
 * A null receiver or a null topics list becomes an empty list, so any() returns false.
 */
private fun PushNotificationsConfiguration?.hasUserVisibleTopics(): Boolean =
    this?.topics.orEmpty().any { it.name != null }

/**
 * This is false when appConfig is null, because each null-safe comparison with true fails. Zoom
 * adjusting must be on, and either isMaggioEnabled or isEditionsSdkEnabled must be true.
 */
private fun showZoomAdjustToggle(userProfile: UserProfile): Boolean =
    userProfile.appConfig?.isUserZoomAdjustEnabled == true &&
        (
            userProfile.appConfig?.isMaggioEnabled == true ||
                userProfile.appConfig?.isEditionsSdkEnabled == true
            )

private fun zoomToggleItem(
    context: Context,
    userProfile: UserProfile,
    localeContext: LocaleContext,
    defaultUiConfig: UiConfig
): SettingsViewModelItem.Toggle? {
    return if (showZoomAdjustToggle(userProfile)) {
        val values = listOf(
            localeContext.getString(R.string.ui_zoom_level_default),
            localeContext.getString(R.string.ui_zoom_level_large),
            localeContext.getString(R.string.ui_zoom_level_double)
        )
        // Maps the stored zoom factor to a toggle index using cut points at 1.25 and 1.75. For
        // example, 1.0 or 1.25 gives 0, 1.5 gives 1, and 2.0 gives 2.
        val selectedValue = when {
            userProfile.zoomFactor <= 1.25f -> 0
            userProfile.zoomFactor <= 1.75f -> 1
            else -> 2
        }
        SettingsViewModelItem.Toggle(
            title = localeContext.getString(R.string.ui_zoom_level),
            description = localeContext.getString(R.string.ui_zoom_level_description),
            toggleStrings = values,
            selectedIndex = selectedValue,
            toggleType = ToggleType.ZOOM_ADJUST,
            uiConfig = toggleUiConfig(
                toggleId = "zoom_level",
                context = context,
                userProfile = userProfile,
                defaultUiConfig = defaultUiConfig
            )
        )
    } else {
        null
    }
}

private fun showNewsDownloadSettings(userProfile: UserProfile): Boolean =
    userProfile.appConfig?.shouldShowNewsDownloadSettings == true

private fun offlineDownloadModeItem(
    context: Context,
    userProfile: UserProfile,
    localeContext: LocaleContext,
    defaultUiConfig: UiConfig
): SettingsViewModelItem.Toggle? {
    return if (showNewsDownloadSettings(userProfile)) {
        // selectedIndex is the enum ordinal of the download mode, so the never, Wi-Fi and always
        // strings must stay in that enum's declaration order.
        SettingsViewModelItem.Toggle(
            title = localeContext.getString(R.string.ui_offline_download_mode),
            description = localeContext.getString(R.string.ui_offline_download_mode_description),
            toggleStrings = listOf(
                localeContext.getString(R.string.ui_offline_download_mode_never),
                localeContext.getString(R.string.ui_offline_download_mode_wifi),
                localeContext.getString(R.string.ui_offline_download_mode_always)
            ),
            selectedIndex = userProfile.newsOfflineDownloadMode().ordinal,
            toggleType = ToggleType.OFFLINE_DOWNLOAD_MODE,
            uiConfig = toggleUiConfig(
                toggleId = "offline_download_mode",
                context = context,
                userProfile = userProfile,
                defaultUiConfig = defaultUiConfig
            )
        )
    } else {
        null
    }
}

/**
 * The toggle is offered only when an SD card files directory exists; otherwise this returns null
 * and the row is omitted. Its description shows the free space of both locations in gigabytes.
 */
private suspend fun dataStorageToggleItem(
    context: Context,
    userProfile: UserProfile,
    localeContext: LocaleContext,
    defaultUiConfig: UiConfig
): SettingsViewModelItem.Toggle? {
    // Divides by 1024 three times and formats the result with two decimals; Locale.US keeps the
    // decimal separator a dot. For 5,368,709,120 free bytes: 5,242,880 KB, then 5,120 MB, then 5.0
    // GB, shown as "5.00".
    fun formattedFreeSpaceInGigabytes(file: File): String {
        val bytes: Long = file.freeSpace
        val kilobytes: Double = bytes / 1024.0
        val megabytes: Double = kilobytes / 1024.0
        val gigabytes: Double = megabytes / 1024.0
        return "%.2f".format(Locale.US, gigabytes)
    }

    // The free-space queries touch the filesystem, so they run on the filesystem executor. A null
    // result from the block exits the whole function through the elvis return.
    val (internalStorageFormattedSpace, externalStorageFormattedSpace) = withExecutorContext(
        ExecutorPool.fsExecutor
    ) {
        val sdCardFileDir = StorageOption.sdCardFilesDir(context)
        if (sdCardFileDir == null) {
            null
        } else {
            formattedFreeSpaceInGigabytes(context.filesDir) to
                formattedFreeSpaceInGigabytes(sdCardFileDir)
        }
    } ?: return null

    // selectedIndex is the storage location's ordinal, matched by position to the internal string
    // and then the external string.
    return SettingsViewModelItem.Toggle(
        title = localeContext.getString(R.string.ui_data_storage_title),
        description = localeContext.getString(
            R.string.ui_data_storage_description,
            internalStorageFormattedSpace,
            externalStorageFormattedSpace
        ),
        toggleStrings = listOf(
            localeContext.getString(R.string.ui_data_storage_internal),
            localeContext.getString(R.string.ui_data_storage_external)
        ),
        selectedIndex = userProfile.storageLocation().ordinal,
        toggleType = ToggleType.STORAGE_SELECTION,
        uiConfig = toggleUiConfig(
            toggleId = "data_storage",
            context = context,
            userProfile = userProfile,
            defaultUiConfig = defaultUiConfig
        )
    )
}

/**
 * Looks up a per-button style by key in the settings display config. When the config, its buttons
 * map or the key is missing, the style is built from the app's theme button colors instead. Keys
 * are shared across buttons, for example "store" serves both restore purchases and the debug info
 * button.
 */
private fun buttonUiConfig(
    toggleId: String,
    context: Context,
    userProfile: UserProfile
): ButtonUiConfig {
    val fromConfiguration: ButtonUiConfig? = (
        userProfile.settingsViewConfiguration
        ?.displayConfig
        ?.buttons
        ?.get(toggleId)
        ?.let {
            buttonUiConfigFromDisplayConfig(
                context = context,
                buttonDisplayConfig = it
            )
        }
        )

    return fromConfiguration ?: buttonUiConfigFromUiConfiguration(
        context = context,
        userProfile = userProfile
    )
}

/**
 * The font, the caps flag and all three colors come from the display entry, with colors resolved
 * for the current theme. Corner radius and stroke width come from dimension resources, so the
 * entry cannot change them.
 */
private fun buttonUiConfigFromDisplayConfig(
    context: Context,
    buttonDisplayConfig: ButtonDisplayConfig
): ButtonUiConfig =
    ButtonUiConfig(
        font = Font(
            typeface(buttonDisplayConfig.font.name),
            buttonDisplayConfig.font.size
        ),
        textColor = buttonDisplayConfig.textColor.colorForCurrentTheme(context),
        background = createRoundBorderBackground(
            cornerRadius = context.resources.getDimension(R.dimen.m_button_corner_radius),
            backgroundColor = buttonDisplayConfig.backgroundColor.colorForCurrentTheme(context),
            strokeWidth = context.resources.getDimension(R.dimen.m_button_stroke_width),
            strokeColor = buttonDisplayConfig.borderColor.colorForCurrentTheme(context)
        ),
        isAllCaps = buttonDisplayConfig.allCaps
    )

/**
 * This is the theme fallback: the font is the default typeface at the size of the
 * button_default_text_size resource, and caps are off.
 */
private fun buttonUiConfigFromUiConfiguration(
    context: Context,
    userProfile: UserProfile
): ButtonUiConfig {
    val colorsConfiguration = userProfile.uiConfiguration.colorsConfiguration
    val uiConfiguration = userProfile.uiConfiguration

    val textColor = colorsConfiguration.primaryButtonTextColor.colorForCurrentTheme(context)
    val tintColor = colorsConfiguration.primaryButtonTintColor.colorForCurrentTheme(context)
    val backgroundColor =
        colorsConfiguration.primaryButtonBackgroundColor.colorForCurrentTheme(context)

    // Calling getValue with resolveRefs set to true follows references to the final dimension.
    // complexToFloat returns the number in its declared unit, not in pixels, so 14sp yields 14f.
    val typefaceTextSize = TypedValue()
    context.resources.getValue(
        R.dimen.button_default_text_size,
        typefaceTextSize,
        true
    )
    val font = Font(Typeface.DEFAULT, size = TypedValue.complexToFloat(typefaceTextSize.data))

    // Any style other than 0 gives a filled background in the primary button color with no border.
    // The tint color is used only by the outlined style.
    val drawable = when (
        uiConfiguration
            .getButtonStyle(false)
    ) {
        // Outlined style: transparent fill with a tinted border
        0 -> createRoundBorderBackground(
            cornerRadius = context.resources.getDimension(R.dimen.m_button_corner_radius),
            backgroundColor = Color.TRANSPARENT,
            strokeWidth = context.resources.getDimension(R.dimen.m_button_stroke_width),
            strokeColor = tintColor
        )
        else -> createRoundBorderBackground(
            cornerRadius = context.resources.getDimension(R.dimen.m_button_corner_radius),
            backgroundColor = backgroundColor,
            strokeWidth = 0f,
            strokeColor = Color.TRANSPARENT
        )
    }
    return ButtonUiConfig(font, textColor, drawable, false)
}

/**
 * Returns null, not the defaults, when the toggle has no entry in the display config, so a
 * Toggle's uiConfig stays null unless it is customised. With an entry, the defaults are copied and
 * only the toggle font and selection color are replaced, which keeps the title, description and
 * card styling.
 */
private fun toggleUiConfig(
    toggleId: String,
    context: Context,
    userProfile: UserProfile,
    defaultUiConfig: UiConfig
): UiConfig? {
    val displayConfig = userProfile.settingsViewConfiguration?.displayConfig
    val toggleConfig = displayConfig?.toggles?.get(toggleId)
    val overrideDefaultProperties = if (toggleConfig != null) {
        defaultUiConfig.copy(
            toggleFont = Font(
                typeface(toggleConfig.font.name),
                toggleConfig.font.size
            ),
            toggleSelectionColor = toggleConfig.selectionColor.colorForCurrentTheme(context)
        )
    } else {
        null
    }
    return overrideDefaultProperties
}

private fun purchasesItem(
    context: Context,
    userProfile: UserProfile,
    localeContext: LocaleContext
): SettingsViewModelItem.ButtonGroup? {
    // Shown only when in-app purchases are enabled.
    return if (userProfile.isIapEnabled) {
        SettingsViewModelItem.ButtonGroup(
            title = localeContext.getString(R.string.ui_purchases_card_title),
            buttons = listOf(
                SettingsButton.RestorePurchases(
                    title = localeContext.getString(R.string.ui_restore_button_title),
                    uiConfig = buttonUiConfig(
                        toggleId = "store",
                        context = context,
                        userProfile = userProfile
                    )
                )
            )
        )
    } else {
        null
    }
}

private fun privacyPolicyConsentItem(
    context: Context,
    userProfile: UserProfile
): SettingsViewModelItem.ButtonGroup? {
    // The title and the button label come from the consent config itself, not from localized
    // resources.
    return if (userProfile.appConfig?.consentUIConfig != null) {
        with(userProfile.appConfig?.consentUIConfig as PrivacyPolicyChangeConsentUIConfig) {
            SettingsViewModelItem.ButtonGroup(
                title = title,
                buttons = listOf(
                    SettingsButton.ManagePrivacyPolicyConsent(
                        title = changeButtonTitle,
                        uiConfig = buttonUiConfig(
                            "privacy_policy_consent",
                            context,
                            userProfile
                        )
                    )
                )
            )
        }
    } else {
        null
    }
}

private fun alphaBuildItem(
    context: Context,
    localeContext: LocaleContext,
    userProfile: UserProfile
): SettingsViewModelItem.ButtonGroup? {
    // Shown only in alpha builds.
    return if (AlphaBuildSettings.isAlphaBuild()) {
        SettingsViewModelItem.ButtonGroup(
            title = localeContext.getString(R.string.ui_alpha_build_settings),
            buttons = listOf(
                SettingsButton.SendDebugInfo(
                    title = localeContext.getString(R.string.ui_send_debug_info_button),
                    uiConfig = buttonUiConfig(
                        toggleId = "store",
                        context = context,
                        userProfile = userProfile
                    )
                )
            )
        )
    } else {
        null
    }
}

private fun appVersionItem(
    context: Context,
    localeContext: LocaleContext
): SettingsViewModelItem.AppVersion? {
    // The packageInfo lookup can throw NameNotFoundException; in that case the error is logged and
    // no version item is produced.
    return try {
        val version = @Suppress("DEPRECATION") AndroidVersionUtils.packageInfo(context).versionName
        // The SDK commit hash is shown in parentheses when it is non-blank. Otherwise the empty
        // string leaves a trailing space before the newline.
        val sdkVersion = richieSdkGitCommitHash().ifNotNullOrBlank()?.let { "($it)" } ?: ""
        val legalString = localeContext.getString(R.string.ui_legal_notices)
        val displayInfo = SpannableString(
            "Version $version $sdkVersion" + "\n" + legalString
        )
        // The underline starts one character before the legal text, so it covers the newline and
        // the whole legal string. For example, "Version 1.2 \nLegal" has length 18 and the legal
        // text has length 5, so the span runs from 12 (the newline) to 18.
        displayInfo.setSpan(
            UnderlineSpan(),
            displayInfo.length - legalString.length - 1,
            displayInfo.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        SettingsViewModelItem.AppVersion(displayInfo)
    } catch (e: PackageManager.NameNotFoundException) {
        Log.error(e)
        null
    }
}

@Suppress("LongMethod", "LongParameterList")
private fun extraGroups(
    context: Context,
    userProfile: UserProfile
): List<SettingsViewModelItem.ButtonGroup>? {
    // Returns null when there is no settings configuration or no extra groups, and then nothing is
    // added. Each configured group becomes one button group, even when all its buttons are dropped
    // and its list ends up empty.
    return userProfile.settingsViewConfiguration?.extraGroups?.map { group ->
        SettingsViewModelItem.ButtonGroup(
            title = group.title,
            buttons = group.buttons.mapNotNull {
                when (it.type) {
                    SettingsViewButton.Type.HTML_ASSET -> {
                        SettingsButton.Asset(
                            title = it.title,
                            uiConfig = (
                                group.buttonDisplayConfig?.let { converter ->
                                    buttonUiConfigFromDisplayConfig(
                                        context = context,
                                        buttonDisplayConfig = converter
                                    )
                                }
                                ) ?: buttonUiConfigFromUiConfiguration(context, userProfile),
                            asset = it.asset ?: return@mapNotNull null
                        )
                    }
                    SettingsViewButton.Type.EXTERNAL_URL -> {
                        SettingsButton.ExternalUrl(
                            title = it.title,
                            uiConfig = (
                                group.buttonDisplayConfig?.let { converter ->
                                    buttonUiConfigFromDisplayConfig(
                                        context = context,
                                        buttonDisplayConfig = converter
                                    )
                                }
                                ) ?: buttonUiConfigFromUiConfiguration(context, userProfile),
                            url = it.url ?: return@mapNotNull null
                        )
                    }
                    SettingsViewButton.Type.UNKNOWN -> null
                }
            }
        )
    }
}

/**
 * UI view model for settings
 */
data class SettingsViewModel(
    val items: List<SettingsViewModelItem>,
    val backgroundColor: ColorGroup?,
    val uiDefaults: UiConfig
)
