/*
 * Picks sign-in titles, preferring text from the app config and falling back to bundled localized
 * strings. An empty configured title counts as absent.
 */
package fi.selbenix.maggio.library.util;

import android.text.TextUtils;

import fi.selbenix.editions.internal.util.LocaleContext;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.io.model.AppConfig;
import fi.selbenix.maggio.library.login.model.LoginViewItem;
import fi.selbenix.maggio.library.standalone.R;

public class UiStringHelper {
    public static String getSignInFormTitle(UiStringMapper mapper, UserProfile userProfile, LoginViewItem loginItem) {
        AppConfig appConfig = userProfile.getAppConfig();
        // A title set to "" in the config still falls through to the login item's title, because
        // of the isEmpty check below.
        String signInFormTitle = (appConfig == null || appConfig.signInFormTitle == null) ? null : appConfig.signInFormTitle;
        String titleKey = loginItem != null ? loginItem.title : null;
        // The login item's title is used as a lookup key for the mapper. A null key makes the
        // mapper return null.
        return (TextUtils.isEmpty(signInFormTitle)) ? mapper.getResourceString(titleKey) : signInFormTitle;
    }

    public static String getSignInTitle(LocaleContext localeContext, UserProfile userProfile) {
        AppConfig appConfig = userProfile.getAppConfig();
        String titleKey = (appConfig == null || appConfig.signInTitle == null) ? null : appConfig.signInTitle;
        // Falls back to the localized sign-in card title when the config has no title or an empty
        // one.
        return (TextUtils.isEmpty(titleKey)) ? localeContext.getString(R.string.ui_sign_in_card_title) : titleKey;
    }
}
