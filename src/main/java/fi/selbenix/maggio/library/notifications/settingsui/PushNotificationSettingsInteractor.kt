package fi.selbenix.maggio.library.notifications.settingsui

import fi.selbenix.common.notifications.PushNotificationsConfiguration
import fi.selbenix.maggio.library.analytics.onMasterSwitchChange
import fi.selbenix.maggio.library.analytics.onTopicDidChangeSelection
import fi.selbenix.maggio.library.notifications.NotificationsManager

/**
 * This class provides a simple interactor for the push notification settings UI.
 * The interactor is in charge of passing user profile changes to the model, and sending updates to
 * the view, making sure that the data propagates through the correct layers.
 */
class PushNotificationSettingsInteractor(
    private val notificationsManager: NotificationsManager,
    private val pushSettings: PushNotificationSettings,
    private val pushNotificationConfig: PushNotificationsConfiguration
) {
    /**
     * This is a listener interface that gets called by the interactor when the view model is updated.
     */
    interface Listener {
        fun onViewModelUpdate(viewModel: ViewModel)
    }

    /**
     * This is a view model - a simple container class for all the data required by the view to draw itself.
     */
    data class ViewModel(val masterSwitchOn: Boolean, val topicsDescription: String, val topics: List<Topic>)

    /**
     * View model for a single push notification topic.
     */
    data class Topic(val id: String, val name: String, val description: String?, val checked: Boolean, val enabled: Boolean)

    private var listener: Listener? = null

    /**
     * Registers the provided listener to receive updates.
     *
     * @param listener A listener to register.
     */
    fun addListener(listener: Listener) {
        // Only one listener is kept; a second call replaces the first.
        this.listener = listener
        // The new listener receives the current state straight away, without waiting for a user
        // change.
        postViewModelUpdate()
    }

    /**
     * Called when the push notification master switch is changed by the user.
     */
    fun setMasterSwitchEnabled(masterSwitchOn: Boolean) {
        onMasterSwitchChange(masterSwitchOn)
        // The analytics event is sent first, then the setting is stored, then the registration is
        // refreshed so the manager reads the new value.
        pushSettings.areUserVisiblePushNotificationsEnabled = masterSwitchOn
        updateRegistration()
        postViewModelUpdate()
    }

    /**
     * Called when a push notification topic is enabled/disabled by the user.
     */
    fun setTopicEnabled(identifier: String, enabled: Boolean) {
        onTopicDidChangeSelection(identifier, enabled)
        // Registration is updated after the topic choice is stored, so the change reaches the
        // notification manager in the same call.
        pushSettings.setTopicEnabled(identifier, enabled)
        updateRegistration()
        postViewModelUpdate()
    }

    /**
     * Builds a view model from the model.
     * The view model represents only the subset of the model data that needs to be displayed.
     *
     * @return a view model ready to be passed to the view for display.
     */
    fun viewModel(): ViewModel {
        // This one value drives both the master switch state and every topic's enabled flag.
        val masterSwitch = pushSettings.areUserVisiblePushNotificationsEnabled
        val topics = pushNotificationConfig.topics
        // Topics with a null or empty name are left out of the list, so the !! below never sees
        // null. For example, of three configured topics with names "News", "" and null, only
        // "News" is shown.
        val topicViewModels = topics
            .filter { !it.name.isNullOrEmpty() }
            .map { Topic(it.id, it.name!!, it.description, pushSettings.isTopicEnabled(it.id), masterSwitch) }

        return ViewModel(masterSwitch, pushNotificationConfig.topicsDescription, topicViewModels)
    }

    private fun postViewModelUpdate() {
        listener?.onViewModelUpdate(viewModel())
    }

    private fun updateRegistration() {
        notificationsManager.updateRegistration()
    }
}
