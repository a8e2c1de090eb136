/*
 * Handles the settings screen's actions for one Activity: navigation, sign-in and sign-out,
 * account deletion, opening links, restoring purchases, sending debug info and moving data
 * storage. Its collaborators are read once, at construction, from holder objects and Provider.
 * When navigationCoordinator or iapRestorer is null, the actions that use them do nothing. A
 * storage change first asks for confirmation in a dialog. The dialog's positive button calls the
 * companion's setStorageLocation, which deletes the issue cache under the current location, saves
 * the new location and restarts the app.
 */
package fi.selbenix.maggio.library.ui

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.util.Base64
import androidx.appcompat.app.AlertDialog
import fi.selbenix.common.CommonIntentLauncher
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.StorageOption
import fi.selbenix.editions.internal.util.DataStorage
import fi.selbenix.editions.internal.util.LocaleContext
import fi.selbenix.editions.internal.util.LocaleContextHolder
import fi.selbenix.maggio.library.AppUtils
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.billing.operations.IapRestorerHolder
import fi.selbenix.maggio.library.event.UIEventHelperKt.onSettingsExternalLinkTapped
import fi.selbenix.maggio.library.login.ui.WebViewActivity
import fi.selbenix.maggio.library.news.SelectionItemAction
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.util.DebugInfoSender
import fi.selbenix.maggio.library.util.IUniversalLinkOpener

class SettingsPageInteractor(private val activity: Activity) {

    private val logOutInteractor = LogOutInteractor(activity)
    private val localeContext: LocaleContext = LocaleContextHolder.INSTANCE.localeContext
    private val navigationCoordinator = NavigationCoordinatorHolder.navigationCoordinator
    private val debugInfoSender = DebugInfoSender(activity)
    private val screenTracker = ScreenTrackerHolder.screenTracker
    private val iapRestorer = IapRestorerHolder.iapRestorer

    /**
     * Creates a new UserProfile on every call. A null profile, config or login configuration makes
     * the result false, so sign-in then takes the non-paywall path.
     */
    private fun firstLoginViewItemIsPaywallSignIn(): Boolean {
        val appConfig = UserProfile.newInstance(activity)?.appConfig
        return appConfig?.loginViewConfiguration?.isPaywallSignInConfiguration() == true
    }

    private fun startLogoutActivityIfNeeded(profile: UserProfile) {
        // Without a logoutUrl no web sign-out page opens. doSignOut still runs the local logout
        // either way.
        val logoutUrl = profile.appConfig?.logoutUrl ?: return
        val intent = WebViewActivity.intent(
            activity,
            logoutUrl,
            localeContext.getString(R.string.ui_sign_out_button_title)
        )
        activity.startActivity(intent)
    }

    /**
     * Returns without any feedback if the config has no deletion template or the profile has no
     * user name. The user name's bytes, Base64-encoded, are what goes into the URL.
     */
    fun doDeleteAccount(userProfile: UserProfile) {
        val template = userProfile.appConfig?.deleteAccountUrlTemplate ?: return
        val userName = userProfile.userName ?: return
        val base64Encoded = Base64.encode(userName.toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP)
        // Every "{base64}" in the template is replaced. URL_SAFE uses '-' and '_' instead of '+'
        // and '/', and NO_WRAP keeps a newline off the end; the output may keep '='
        // padding, which lands in the URL.
        val accountDeletionUrl = template.replace("{base64}", String(base64Encoded))
        CommonIntentLauncher.openUrl(accountDeletionUrl, activity)
    }

    fun doShowPrivacyPolicy() {
        navigationCoordinator?.showPrivacyPolicyFragment()
        SettingsPageAnalyticsHelper.onPrivacyPolicyConsentButtonTapped()
    }

    fun doSignIn() {
        SettingsPageAnalyticsHelper.onUserTouchedLoginButton()
        // A paywall-style login configuration opens the modal sign-in with no parameters.
        // Otherwise the screen change is recorded first, and then sign-in starts for a result.
        if (showPaywallLoginView()) {
            navigationCoordinator?.showModalSignInView(emptyMap())
        } else {
            screenTracker.currentScreenChanged("UserWantsToSignIn")
            startSignInForResult(activity)
        }
    }

    fun doSignOut(userProfile: UserProfile) {
        SettingsPageAnalyticsHelper.onUserTouchedLogoutButton()
        // The web logout page is launched before the local logout begins. The empty lambda means
        // nothing extra runs when the logout completes.
        startLogoutActivityIfNeeded(userProfile)
        logOutInteractor.logOut {}
    }

    fun openAsset(asset: String) {
        navigationCoordinator?.showViewFromAsset(asset)
    }

    /**
     * The universal link opener gets the first try. Any result other than null or NOT_HANDLED
     * counts as opened. Otherwise, including when no opener is provided, the URL goes to the
     * generic launcher. The tap event is reported in every case.
     */
    fun openExternalUrl(url: String, context: Context) {
        var opened = false
        val universalLinkOpener = getUniversalLinkOpener()
        if (universalLinkOpener != null) {
            val action = universalLinkOpener.tryToOpenUniversalLink(url) { }
            if (action != null && action != SelectionItemAction.NOT_HANDLED) {
                opened = true
            }
        }
        if (!opened) {
            CommonIntentLauncher.openUrl(url, context)
        }
        onSettingsExternalLinkTapped(url)
    }

    private fun getUniversalLinkOpener(): IUniversalLinkOpener? {
        return Provider.universalLinkOpener.value
    }

    fun openLegalInformationActivity() {
        val intent = Intent(activity, LegalInformationActivity::class.java)
        activity.startActivity(intent)
    }

    /**
     * Picking the location already in use returns at once: no dialog appears and cancelCallback is
     * not called. The negative button and a cancel (back press or tap outside) both call
     * cancelCallback, so the caller can restore its previous selection.
     */
    fun setStorageLocation(userProfile: UserProfile, storageLocation: StorageOption, cancelCallback: () -> Unit) {
        if (storageLocation == userProfile.storageLocation())
            return
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(localeContext.getString(R.string.ui_data_storage_alert_title))
        builder.setMessage(localeContext.getString(R.string.ui_data_storage_alert_message))
        // Only this path changes anything. The data deletion and app restart happen inside the
        // companion call.
        builder.setPositiveButton(localeContext.getString(R.string.ui_data_storage_alert_positive)) { _: DialogInterface?, _: Int ->
            Companion.setStorageLocation(userProfile, storageLocation, activity)
        }
        builder.setNegativeButton(localeContext.getString(R.string.ui_data_storage_alert_negative)) { _: DialogInterface?, _: Int ->
            cancelCallback.invoke()
        }
        builder.setOnCancelListener { cancelCallback.invoke() }

        // If creating or showing the dialog throws, the exception is only logged, and neither
        // callback runs.
        try {
            val alert = builder.create()
            alert.show()
        } catch (e: Exception) {
            Log.error(e)
        }
    }

    /**
     * Only delegates, so the sign-in decision follows the profile's config at tap time.
     */
    private fun showPaywallLoginView(): Boolean = firstLoginViewItemIsPaywallSignIn()

    fun doRestorePurchases() {
        iapRestorer?.restorePurchases()
    }

    fun doSendDebugInfo() {
        debugInfoSender.sendDebugInfo()
    }

    fun doShowPushNotificationSettings() {
        navigationCoordinator?.showPushNotificationSettingsUI()
    }

    fun onDestroy() {}

    companion object {

        private fun clearAndDeleteAppData(profile: UserProfile, activity: Activity) {
            // A missing cache directory is only logged. The ETags are cleared whether or not the
            // directory was found and deleted.
            val issuesCacheDir = DataStorage.issuesCacheDir(activity, profile.storageLocation())
            if (issuesCacheDir != null)
                Helpers.deleteDirectory(issuesCacheDir)
            else
                Log.error("issues cache dir is null for some reason")

            profile.clearETags()
        }

        @JvmStatic
        fun setStorageLocation(userProfile: UserProfile, storageLocation: StorageOption, activity: Activity) {
            // Order matters: the data is cleared before the new location is saved, so
            // clearAndDeleteAppData's storageLocation() lookup resolves to the previous location's
            // cache dir, and the app then restarts to pick up the new one.
            clearAndDeleteAppData(userProfile, activity)
            userProfile.setStorageLocation(storageLocation)
            AppUtils.restartApp(activity)
        }
    }
}
