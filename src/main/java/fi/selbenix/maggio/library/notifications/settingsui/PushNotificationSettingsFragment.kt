/*
 * Shows a push-notification settings screen: a master switch, a description and a list of
 * per-topic switches. onCreate builds a PushNotificationSettingsInteractor from the user profile
 * and push config, then registers the fragment as its listener. From then on, every toggle goes to
 * the interactor. The interactor stores the change, updates the notification registration and
 * calls back onViewModelUpdate, which redraws the views. Tapping the dark background or the close
 * button asks the navigation coordinator to close the screen.
 */
package fi.selbenix.maggio.library.notifications.settingsui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Switch
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.editions.internal.util.LocaleContextHolder
import fi.selbenix.maggio.library.PushNotificationConfigProviderHolder
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.notifications.NotificationsManagerHolder
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.NavigationCoordinatorHolder

class PushNotificationSettingsFragment : Fragment(), PushNotificationSettingsInteractor.Listener {
    private lateinit var interactor: PushNotificationSettingsInteractor

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    private val navigationCoordinator = NavigationCoordinatorHolder.navigationCoordinator

    /**
     * Sets up the data for all the Views.
     */
    private fun updateViews(viewModel: PushNotificationSettingsInteractor.ViewModel) {
        // The view is null when addListener posts its first update during onCreate, before
        // onCreateView has run, so that update is dropped and onStart draws the screen instead.
        val view = view ?: return
        val masterSwitch = view.findViewById<Switch>(R.id.push_notifications_ui_master_switch) ?: return
        val topicsList = view.findViewById<RecyclerView>(R.id.push_notifications_ui_topics_list) ?: return

        masterSwitch.isChecked = viewModel.masterSwitchOn

        val topicsDescription = view.findViewById<TextView>(R.id.push_notifications_ui_topics_description)
        topicsDescription.text = viewModel.topicsDescription

        val inflater = this.layoutInflater
        // A new adapter is built on every update, so the whole list is rebound from the topics of
        // this one view model rather than being diffed against the old list.
        topicsList.adapter = object : RecyclerView.Adapter<ViewHolder>() {
            override fun onBindViewHolder(holder: ViewHolder, position: Int) {
                val view = holder.itemView
                val checkBox = view.findViewById<Switch>(R.id.push_notification_topic_switch) ?: return
                val description = view.findViewById<TextView>(R.id.push_notification_topic_description) ?: return

                val topic = viewModel.topics[position]
                // A recycled view still carries the previous topic's listener.
                checkBox.setOnCheckedChangeListener(null)
                checkBox.text = topic.name
                // The interactor sets each topic's enabled flag to the master switch value, so
                // turning the master switch off greys out every topic switch while keeping its
                // checked state.
                checkBox.isEnabled = topic.enabled
                checkBox.isChecked = topic.checked
                description.text = topic.description
                // A toggle makes the interactor post a fresh view model, which replaces this
                // adapter through onViewModelUpdate.
                checkBox.setOnCheckedChangeListener { _, isChecked ->
                    interactor.setTopicEnabled(topic.id, isChecked)
                }
            }

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
                val view = inflater.inflate(R.layout.m_push_notification_topic_setting, parent, false)
                return ViewHolder(view)
            }

            override fun getItemCount() = viewModel.topics.size
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // If any of the required parameters are missing, fail gracefully.
        val context = context ?: return
        val notificationsManager = NotificationsManagerHolder.notificationsManager
        val settings = UserProfile.newInstance(context) ?: return
        val pushNotificationConfig = PushNotificationConfigProviderHolder.pushNotificationConfigProvider.pushNotificationConfig ?: return

        val pushSettings = PushNotificationSettings(
            settings,
            pushNotificationConfig
        )
        interactor = PushNotificationSettingsInteractor(notificationsManager, pushSettings, pushNotificationConfig)
        interactor.addListener(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.m_fragment_push_notification_settings_ui, container, false)

        val topicsList = view.findViewById<RecyclerView>(R.id.push_notifications_ui_topics_list) ?: return null
        val backgroundView = view.findViewById<View>(R.id.m_push_notification_settings_ui_dark_background) ?: return null

        topicsList.layoutManager = object : LinearLayoutManager(context) {}
        // The guard is needed because onCreate may have returned before creating the interactor,
        // and accessing an unset lateinit property would throw.
        view.findViewById<Switch>(R.id.push_notifications_ui_master_switch).setOnCheckedChangeListener { _, isChecked ->
            if (::interactor.isInitialized) interactor.setMasterSwitchEnabled(isChecked)
        }

        // The dark background behaves like the close button, so a tap outside the panel also
        // dismisses the screen.
        backgroundView.setOnClickListener { dismissFragment() }

        setupCloseButton(view)
        localizeViews(view)

        return view
    }

    override fun onStart() {
        super.onStart()
        // This draws the first real content and redraws from the current settings each time the
        // fragment becomes visible again.
        if (::interactor.isInitialized) updateViews(interactor.viewModel())
    }

    override fun onViewModelUpdate(viewModel: PushNotificationSettingsInteractor.ViewModel) {
        updateViews(viewModel)
    }

    private fun setupCloseButton(view: View) =
        view.findViewById<Button>(R.id.m_push_notification_settings_close_button).setOnClickListener { dismissFragment() }

    private fun localizeViews(view: View) {
        val localeContext = LocaleContextHolder.INSTANCE.localeContext
        val masterSwitch = view.findViewById<Switch>(R.id.push_notifications_ui_master_switch)
        // The label comes from the locale context rather than from the fragment's own resources,
        // so it follows that context's language.
        masterSwitch.setText(localeContext.getString(R.string.ui_enable_push_notifications))
    }

    private fun dismissFragment() {
        // If no navigation coordinator is set, neither the close button nor a background tap has
        // any effect.
        navigationCoordinator?.closePushNotificationSettingsUI()
    }

    /**
     * @return a new instance of [PushNotificationSettingsFragment] with an empty arguments bundle.
     */
    companion object {
        fun newInstance(): Fragment {
            val args = Bundle()

            val fragment = PushNotificationSettingsFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
