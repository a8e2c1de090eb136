/*
 * Keeps a user's privacy consent in SharedPreferences from two sources. One is a per-version
 * boolean written by setHasConsent; the other is an IAB string, a US string and comma-joined
 * accepted keys written by setConsentData. Reads try the boolean first, then the stored keys, then
 * the constructor's default keys when no choice exists. The boolean and the ask counter are keyed
 * by privacyPolicyVersion, so a new version makes the user undecided again, while the external
 * strings carry no version. Weakly held listeners are called on every setConsentData and on
 * setHasConsent only when getHasConsent changes.
 */
package fi.selbenix.maggio.library.model

import android.content.SharedPreferences

import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentListener

import java.lang.ref.WeakReference

class PrivacyPolicyConsent(
    private val sharedPreferences: SharedPreferences,
    private val privacyPolicyVersion: Int,
    private val acceptedKeysByDefault: List<String>,
    private val skipConsentModalOnLaunch: Boolean
) : PrivacyPolicyConsentInterface {

    val IAB_KEY: String = "MaggioPrivacyPolicyConsent-Iab"
    val US_KEY: String = "MaggioPrivacyPolicyConsent-Us"
    val KEYS_KEY: String = "MaggioPrivacyPolicyConsent-Keys"

    /**
     * Registering a listener here does not keep it alive, and references that have been cleared
     * are skipped when notifying.
     */
    private var listeners: MutableList<WeakReference<PrivacyPolicyConsentListener>> = mutableListOf()

    /**
     * Whether the user still has to be asked for a consent choice.
     */
    fun getNeedsConsentChoice(): Boolean {
        // The skip flag or a complete external set suppresses asking even when this version has no
        // stored boolean.
        return (userConsentValue() == null) && !skipConsentModalOnLaunch && !externalSettingsReceived()
    }

    fun getUserMadeAChoice(): Boolean {
        return userConsentValue() != null || externalSettingsReceived()
    }

    private fun externalSettingsReceived(): Boolean {
        // All three strings must be stored; a partial set counts as no external choice.
        return sharedPreferences.getString(IAB_KEY, null) != null &&
            sharedPreferences.getString(US_KEY, null) != null &&
            sharedPreferences.getString(KEYS_KEY, null) != null
    }

    fun getHasConsent(): Boolean {
        val consentValue = userConsentValue()
        if (!getUserMadeAChoice()) {
            // With no choice made, any default key implies consent, so defaults ["a"] give true
            // and an empty default list gives false.
            return acceptedKeysByDefault.isNotEmpty()
        } else if (consentValue != null) {
            return consentValue
        } else {
            val consentValueList = sharedPreferences.getString(KEYS_KEY, null)
            if (!consentValueList.isNullOrBlank()) {
                // Splitting a nonblank string always yields at least one element, so any nonblank
                // stored keys string counts as consent.
                return consentValueList.split(",").isNotEmpty()
            }
        }
        return false
    }

    override fun addListener(listener: PrivacyPolicyConsentListener) {
        // A listener that equals one already held is not added a second time.
        if (!listeners.any { it.get() == listener }) {
            listeners.add(WeakReference(listener))
        }
    }

    fun didAskForConsent() {
        val count = timesAsked()
        sharedPreferences.edit().putInt(timesAskedKey(), count + 1).apply()
    }

    override fun getAcceptedKeys(): List<String> {
        val keysString = sharedPreferences.getString(KEYS_KEY, null)
        return if (keysString != null) {
            // A choice with no keys is stored as "", which holds no key.
            keysString.split(",").filter { it.isNotEmpty() }
        } else if (getUserMadeAChoice()) {
            // Reaching here means the choice came from the boolean alone, which maps to the single
            // key "richie" when true.
            if (getHasConsent()) listOf("richie") else listOf()
        } else {
            acceptedKeysByDefault
        }
    }

    override fun getAnalyticsPrivacyPolicyConsentString(): String {
        // A stored keys string is returned as is, even when empty.
        return sharedPreferences.getString(KEYS_KEY, null)
            ?: if (getHasConsent()) "richie" else ""
    }

    override fun hasPrivacyConsentForKey(key: String): Boolean {
        if (getUserMadeAChoice()) {
            // "richie" follows overall consent, so either a true boolean or any stored keys grant
            // it.
            return if (key == "richie") {
                getHasConsent()
            } else {
                // Only an exact element match counts, so with only a boolean stored, every other
                // key is false.
                sharedPreferences.getString(KEYS_KEY, null)?.split(",")?.contains(key) == true
            }
        } else {
            return acceptedKeysByDefault.contains(key)
        }
    }

    override fun getIabString(): String {
        return sharedPreferences.getString(IAB_KEY, null) ?: ""
    }

    override fun getUsString(): String {
        return sharedPreferences.getString(US_KEY, null) ?: ""
    }

    fun setHasConsent(consent: Boolean) {
        setHasConsentValue(consent)
    }

    fun setConsentData(iabString: String, usString: String, acceptedKeys: List<String>) {
        // Reads split on commas, so a key that contains a comma comes back as two keys; an empty
        // list is stored as "".
        val keysString = acceptedKeys.joinToString(",")
        sharedPreferences
            .edit()
            .putString(IAB_KEY, iabString)
            .putString(US_KEY, usString)
            .putString(KEYS_KEY, keysString)
            .apply()
        // apply updates the in-memory preferences at once, so listeners read the new values.
        notifyListeners()
    }

    private fun userConsentValue(): Boolean? {
        // contains separates "never answered" (null) from false, so the false default passed to
        // getBoolean is never returned.
        return if (sharedPreferences.contains(consentKey())) {
            sharedPreferences.getBoolean(consentKey(), false)
        } else {
            null
        }
    }

    private fun notifyListeners() {
        listeners.forEach { it.get()?.onPrivacyPolicyChanged(getIabString(), getUsString(), getAcceptedKeys()) }
    }

    private fun timesAsked(): Int {
        return sharedPreferences.getInt(timesAskedKey(), 0)
    }

    private fun setHasConsentValue(hasConsent: Boolean) {
        // No one is notified when the stored answer matches the earlier result, for example
        // setting false while no choice and no defaults already gave false.
        val prevVal = getHasConsent()
        sharedPreferences.edit().putBoolean(consentKey(), hasConsent).apply()
        if (prevVal != getHasConsent()) {
            notifyListeners()
        }
    }

    private fun consentKey(): String {
        return consentKey(privacyPolicyVersion)
    }

    private fun timesAskedKey(): String {
        return timesAskedKey(privacyPolicyVersion)
    }

    private fun consentKey(privacyPolicyVersion: Int): String {
        // Version 3 gives "MaggioPrivacyPolicyConsent-3", so answers stored under older versions
        // are no longer read.
        return "MaggioPrivacyPolicyConsent-$privacyPolicyVersion"
    }

    private fun timesAskedKey(privacyPolicyVersion: Int): String {
        return "MaggioPrivacyPolicyConsentAskCount-$privacyPolicyVersion"
    }
}
