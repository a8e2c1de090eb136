/*
 * Enum singleton that turns fixed English UI labels into localized string resources. The locale
 * context is captured once, when the single instance is created, and all later lookups use it.
 * Labels that are not in the table are handed back unchanged. This lets server-supplied text pass
 * through as it is.
 */
package fi.selbenix.maggio.library.util;

import fi.selbenix.editions.internal.util.LocaleContext;
import fi.selbenix.editions.internal.util.LocaleContextHolder;
import fi.selbenix.maggio.library.standalone.R;

import java.util.HashMap;
import java.util.Map;

public enum UiStringMapper {

    INSTANCE;

    /**
     * Captured once at construction, so a locale context replaced in the holder later is not
     * picked up.
     */
    private final LocaleContext mLocaleContext;
    private final Map<String, Integer> mStringMap;

    UiStringMapper() {
        mLocaleContext = LocaleContextHolder.INSTANCE.getLocaleContext();
        mStringMap = new HashMap<>();
        // Both capitalizations of the sign-in label map to the same resource. Keys are matched
        // exactly, including case and punctuation.
        mStringMap.put("Sign In", R.string.ui_login_sign_in);
        mStringMap.put("Sign in", R.string.ui_login_sign_in);
        mStringMap.put("Email", R.string.ui_login_email);
        mStringMap.put("Username", R.string.ui_login_username);
        mStringMap.put("Password", R.string.ui_login_password);
        mStringMap.put("Reset password", R.string.ui_login_reset_password);
        mStringMap.put("Activate", R.string.ui_login_activate);
        mStringMap.put("Subscriber number", R.string.ui_login_subscriber_number);
        mStringMap.put("Postal code", R.string.ui_login_postal_code);
        mStringMap.put("Continue", R.string.ui_login_continue);
        mStringMap.put("Forgot email", R.string.ui_login_forgot_email);
        mStringMap.put("To download the issue below", R.string.ui_login_download_issue);
        mStringMap.put("Activate your subscriber account", R.string.ui_login_activate_account);
        mStringMap.put("Did you forget your password?", R.string.ui_login_forget_password);
        mStringMap.put("Fill in your email in the field below", R.string.ui_login_fill_in_email);
        mStringMap.put("Type in your subscriber details below", R.string.ui_login_subscriber_details);
    }

    public String getResourceString(String key) {
        if (key == null) {
            return null;
        }

        // An unknown key makes the map return null. Unboxing that null into an int throws, and the
        // catch returns the key itself. Example: "Sign In" yields the localized text, while "Log
        // on" comes back as "Log on".
        try {
            int id = mStringMap.get(key);
            return mLocaleContext.getString(id);
        } catch (Exception e) {
            return key;
        }
    }
}
