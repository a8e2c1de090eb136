/*
 * Drives the settings page list, acting as its adapter and also listening for app config changes
 * and preference changes. Each trigger (construction, a config update, a username preference
 * change or a toggle selection) calls refresh(), which builds a new SettingsViewModel in the
 * coroutine scope and swaps it in only when it differs from the current one. getItemViewType packs
 * a button group's button count into its view type, and onCreateViewHolder unpacks it to inflate
 * that many button views. The owner must call onDestroy when done, so the interactor is released
 * and the preference listener is removed.
 */
package fi.selbenix.maggio.library.ui

import android.app.Activity
import android.content.SharedPreferences
import android.content.SharedPreferences.OnSharedPreferenceChangeListener
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.common.Log
import fi.selbenix.common.StorageOption
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.editions.internal.util.LocaleContext
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.UserProfile.AppConfigListener
import fi.selbenix.maggio.library.news.NewsFeedProviderFactory
import fi.selbenix.maggio.library.news.NewsFeedProviderFactoryHolder
import fi.selbenix.maggio.library.news.model.NewsOfflineDownloadMode
import fi.selbenix.maggio.library.standalone.databinding.MFragmentSettingsPageBinding
import fi.selbenix.maggio.library.standalone.databinding.MViewExtraSettingsCardBinding
import fi.selbenix.maggio.library.standalone.databinding.SettingsItemAppVersionBinding
import fi.selbenix.maggio.library.standalone.databinding.SettingsItemButtonBinding
import fi.selbenix.maggio.library.standalone.databinding.SettingsItemToggleBinding
import fi.selbenix.maggio.library.ui.config.configureButtonStyle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SettingsViewController(
    private val binding: MFragmentSettingsPageBinding,
    private val context: Activity,
    private val localeContext: LocaleContext,
    private val userProfile: UserProfile,
    private val inflater: LayoutInflater,
    private val coroutineScope: CoroutineScope
) : RecyclerView.Adapter<SettingsItemHolder>(), AppConfigListener, OnSharedPreferenceChangeListener {
    /**
     * Built from the hosting activity and released in onDestroy; every button tap and storage
     * change goes through it.
     */
    private val interactor = SettingsPageInteractor(context)
    /**
     * Stays null until the first refresh completes, so the list reports zero items and the busy
     * view stays up until then.
     */
    private var viewModel: SettingsViewModel? = null
    /**
     * Kept so that onDestroy can unregister from the same instance it registered with.
     */
    private var prefs: SharedPreferences? = null

    init {
        // Runs while viewModel is still null, so the busy view is shown at once and the list is
        // hidden until the first view model arrives.
        refresh()

        userProfile.addAppConfigListener(this)

        prefs = AndroidVersionUtils.legacyPreferences(context)

        prefs?.registerOnSharedPreferenceChangeListener(this)
    }

    // Button groups encode their button count in the view type so that each holder is inflated with enough buttons.
    override fun getItemViewType(position: Int): Int = viewModel?.items?.get(position)?.let {
        when (it) {
            is SettingsViewModelItem.ButtonGroup -> {
                // A group with three buttons gets the BUTTON_GROUP ordinal plus 3. The -1 fallback
                // only occurs without a view model, when the item count is 0 and no view type is
                // requested.
                it.itemType.ordinal + it.buttons.size
            }
            else -> it.itemType.ordinal
        }
    } ?: -1

    /**
     * Sends the tapped button to the matching interactor action; sign-out and delete-account also
     * receive the user profile.
     */
    private fun onButtonClick(button: SettingsButton) {
        when (button) {
            is SettingsButton.AppVersion -> interactor.openLegalInformationActivity()
            is SettingsButton.DeleteAccount -> interactor.doDeleteAccount(userProfile)
            is SettingsButton.ExternalUrl -> interactor.openExternalUrl(url = button.url, context = context)
            is SettingsButton.SignOut -> interactor.doSignOut(userProfile)
            is SettingsButton.RestorePurchases -> interactor.doRestorePurchases()
            is SettingsButton.SignIn -> interactor.doSignIn()
            is SettingsButton.ManagePushNotifications -> interactor.doShowPushNotificationSettings()
            is SettingsButton.ManagePrivacyPolicyConsent -> interactor.doShowPrivacyPolicy()
            is SettingsButton.SendDebugInfo -> interactor.doSendDebugInfo()
            is SettingsButton.Asset -> interactor.openAsset(button.asset)
        }
    }

    private fun onZoomLevelSelection(index: Int) {
        // Index 0, 1 and 2 give zoom factors 1.0, 1.5 and 2.0; any other index leaves the factor
        // unchanged but still refreshes.
        when (index) {
            0 -> userProfile.setZoomFactor(1.0f)
            1 -> userProfile.setZoomFactor(1.5f)
            2 -> userProfile.setZoomFactor(2.0f)
        }

        refresh()
    }

    private fun onStorageSelection(index: Int) {
        when (index) {
            0 -> {
                // Here refresh runs inside the callback passed to the interactor, so the list only
                // updates once the interactor invokes it; indices other than 0 and 1 do nothing.
                interactor.setStorageLocation(userProfile, StorageOption.INTERNAL) {
                    refresh()
                }
            }
            1 -> {
                interactor.setStorageLocation(userProfile, StorageOption.EXTERNAL) {
                    refresh()
                }
            }
        }
    }

    private fun onOfflineDownloadSelection(index: Int) {
        // Preloading happens for every nonzero index, even one the when below rejects with an
        // early return; with no factory set, nothing is preloaded.
        if (index != 0) {
            getFactory()?.preloadCurrentFeeds()
        }
        val mode: NewsOfflineDownloadMode = when (index) {
            0 -> NewsOfflineDownloadMode.NEVER
            1 -> NewsOfflineDownloadMode.WIFI
            2 -> NewsOfflineDownloadMode.ALWAYS
            else -> return
        }

        // The analytics event is sent before the mode is stored and before the list is rebuilt.
        SettingsPageAnalyticsHelper.onOfflineDownloadSettingChanged(mode)
        userProfile.setNewsOfflineDownloadMode(mode)

        refresh()
    }

    private fun getFactory(): NewsFeedProviderFactory? = NewsFeedProviderFactoryHolder.factory

    private fun refresh() {
        // Only the first load shows the busy view; later refreshes keep the current list visible
        // until the new model is ready.
        if (viewModel == null) {
            binding.settingsBusyView.visibility = VISIBLE
            binding.settingsRecyclerView.visibility = GONE
        }

        coroutineScope.launch {
            val newViewModel = createSettingsViewModel(context, localeContext, userProfile)
            // An equal model skips the swap and notifyDataSetChanged, so an unchanged refresh
            // causes no redraw.
            if (newViewModel != viewModel) {
                binding.settingsBusyView.visibility = GONE
                binding.settingsRecyclerView.visibility = VISIBLE
                viewModel = newViewModel
                // Without a background colour in the new model, the root keeps whatever background
                // it already had.
                newViewModel.backgroundColor?.let {
                    binding.root.setBackgroundColor(it.colorForCurrentTheme(context))
                }
                notifyDataSetChanged()
            }
        }
    }

    override fun getItemCount(): Int {
        return viewModel?.items?.size ?: 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SettingsItemHolder {
        // getOrNull gives null for the packed button-group types that run past the enum's size,
        // sending them to the else branch.
        val simpleType = SettingsItemType.values().getOrNull(viewType)

        return when (simpleType) {
            SettingsItemType.TOGGLE -> {
                val binding = SettingsItemToggleBinding.inflate(inflater, parent, false)
                SettingsItemHolder.Toggle(binding)
            }
            SettingsItemType.APP_VERSION -> {
                val binding = SettingsItemAppVersionBinding.inflate(inflater, parent, false)
                SettingsItemHolder.AppVersion(binding)
            }

            else -> {
                // A viewType of -1 fails this check. So does a button group with zero buttons,
                // whose type equals the BUTTON_GROUP ordinal itself.
                check(viewType > SettingsItemType.BUTTON_GROUP.ordinal) { "unknown item type: $viewType" }
                // With a view type of the BUTTON_GROUP ordinal plus 3, three button views are
                // inflated into the container.
                val buttonCount = viewType - SettingsItemType.BUTTON_GROUP.ordinal
                val binding = MViewExtraSettingsCardBinding.inflate(inflater, parent, false)
                for (i in 0 until buttonCount) {
                    // Inflated without attaching so that each view can be added explicitly to the
                    // container.
                    SettingsItemButtonBinding.inflate(inflater, binding.extraSettingsButtonContainer, false).also {
                        binding.extraSettingsButtonContainer.addView(it.root)
                    }
                }
                SettingsItemHolder.ButtonGroup(binding)
            }
        }
    }

    override fun onBindViewHolder(holder: SettingsItemHolder, position: Int) {
        // The field is copied to a local so it stays non-null for the rest of the method.
        val viewModel = viewModel
        if (viewModel == null) {
            Log.warn { "No view model available" }
            return
        }

        val item = viewModel.items.getOrNull(position)
        if (item == null) {
            Log.warn { "No view model item found for position: $position, view model: ${this.viewModel}" }
            return
        }

        val uiDefaults = viewModel.uiDefaults

        when (item) {
            is SettingsViewModelItem.AppVersion -> {
                // The app version row drops the card background that the toggle and button group
                // rows use.
                holder.itemView.background = null
                (holder as SettingsItemHolder.AppVersion).binding.appVersionTextView.let {
                    it.text = item.text
                    it.setOnClickListener {
                        onButtonClick(item.button)
                    }
                }
            }

            is SettingsViewModelItem.Toggle -> {
                // The card background is only assigned when the defaults supply one.
                uiDefaults.cardBackground?.let { holder.itemView.background = it }

                (holder as SettingsItemHolder.Toggle).binding.let {
                    it.settingsItemToggleDescription.text = item.description

                    it.settingsItemToggleToggle.setToggleButtons(item.toggleStrings)
                    // The selection listener reads the toggle type captured from this item, so a
                    // recycled holder dispatches to the handler of whatever item it was last bound
                    // to.
                    it.settingsItemToggleToggle.setSelectionListener { index ->
                        when (item.toggleType) {
                            ToggleType.ZOOM_ADJUST -> onZoomLevelSelection(index)
                            ToggleType.OFFLINE_DOWNLOAD_MODE -> onOfflineDownloadSelection(index)
                            ToggleType.STORAGE_SELECTION -> onStorageSelection(index)
                        }
                    }

                    it.settingsItemToggleToggle.setSelected(item.selectedIndex)

                    it.settingsItemToggleTitle.let { title ->
                        title.text = item.title

                        uiDefaults.titleFont?.let { uiFont ->
                            title.typeface = uiFont.typeface
                            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, uiFont.size)
                        }
                        uiDefaults.titleColor?.let(title::setTextColor)
                    }
                    // Per-item config adjusts only the toggle control's font and selection colour;
                    // the title still uses the page defaults.
                    item.uiConfig?.let { uiConfig ->
                        uiConfig.toggleFont?.let { uiFont ->
                            it.settingsItemToggleToggle.setTypeFace(uiFont.typeface, uiFont.size)
                        }
                        uiConfig.toggleSelectionColor?.let { color ->
                            it.settingsItemToggleToggle.setSelectedIndicatorColor(color)
                        }
                    }
                }
            }

            is SettingsViewModelItem.ButtonGroup -> {
                uiDefaults.cardBackground?.let { holder.itemView.background = it }

                (holder as SettingsItemHolder.ButtonGroup).binding.let {
                    // The title view is made visible only when the item has a title; a null title
                    // leaves its visibility untouched.
                    item.title?.let { title ->
                        it.extraSettingsTitle.let { view ->
                            view.text = title
                            view.visibility = VISIBLE

                            (item.uiConfig ?: uiDefaults).titleFont?.let { uiFont ->
                                view.typeface = uiFont.typeface
                                view.setTextSize(TypedValue.COMPLEX_UNIT_SP, uiFont.size)
                            }
                            (item.uiConfig ?: uiDefaults).titleColor?.let(view::setTextColor)
                        }
                    }

                    // Child i corresponds to button i because the holder was inflated with the
                    // button count carried in the view type; missing or non-Button children are
                    // skipped.
                    for ((i, button) in item.buttons.withIndex()) {
                        it.extraSettingsButtonContainer.getChildAt(i)?.let {
                            it as? Button
                        }?.let { buttonView ->
                            buttonView.text = button.title
                            buttonView.setOnClickListener {
                                onButtonClick(button)
                            }

                            button.uiConfig?.let { uiConfig ->
                                configureButtonStyle(buttonView, uiConfig)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Only a change to the username key triggers a rebuild; other preference changes are ignored.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String) {
        if ("fi.selbenix.maggio.library.UserProfile.USERNAME" == key) {
            refresh()
        }
    }

    /**
     * Must be called by the owner; after it, prefs is null, so a second call does not unregister
     * again.
     */
    fun onDestroy() {
        interactor.onDestroy()
        prefs?.unregisterOnSharedPreferenceChangeListener(this)
        prefs = null
    }

    /**
     * Any app config update rebuilds the view model, which redraws only if the result differs.
     */
    override fun onAppConfigUpdated() {
        refresh()
    }
}
