/*
 * Describes the items of a login screen, with gson mapping the snake_case information fields.
 * createBasicLoginConfiguration builds one sign-in item with a single sign-in button and username
 * and password fields, labelled from localized strings. getItem finds an item by type, and
 * isPaywallSignInConfiguration checks the first item.
 */
package fi.selbenix.maggio.library.login.model;

import com.google.gson.annotations.SerializedName;

import fi.selbenix.editions.internal.util.LocaleContext;
import fi.selbenix.maggio.library.standalone.R;

import java.util.Arrays;

public class LoginViewConfiguration {
    public LoginViewItem[] items;
    public boolean legacy;
    @SerializedName(value="generic_information")
    public String genericInformation;
    @SerializedName(value="generic_information_title")
    public String genericInformationTitle;

    /**
     * legacy stays false and both generic information fields stay null in this built
     * configuration.
     */
    public static LoginViewConfiguration createBasicLoginConfiguration(LocaleContext localeContext) {
        LoginViewConfiguration loginViewConfiguration = new LoginViewConfiguration();
        LoginViewItem loginViewItem = new LoginViewItem();
        loginViewItem.title = localeContext.getString(R.string.ui_action_sign_in);
        loginViewItem.type = "sign_in";
        loginViewItem.buttons = new LoginViewItemButton[1];
        loginViewItem.buttons[0] = new LoginViewItemButton();
        loginViewItem.buttons[0].action = "sign_in";
        loginViewItem.buttons[0].name = "sign_in";
        loginViewItem.buttons[0].label = localeContext.getString(R.string.ui_action_sign_in);
        loginViewItem.fields = new LoginViewItemField[2];
        loginViewItem.fields[0] = new LoginViewItemField();
        loginViewItem.fields[0].name = LoginViewItemField.FIELD_USERNAME;
        loginViewItem.fields[0].label = localeContext.getString(R.string.ui_login_prompt_email);
        loginViewItem.fields[1] = new LoginViewItemField();
        loginViewItem.fields[1].name = LoginViewItemField.FIELD_PASSWORD;
        loginViewItem.fields[1].label = localeContext.getString(R.string.ui_login_prompt_password);
        loginViewConfiguration.items = new LoginViewItem[1];
        loginViewConfiguration.items[0] = loginViewItem;
        return loginViewConfiguration;
    }

    /**
     * Linear scan that returns the first match in array order, or null when none matches. Types
     * are derived from each item's string, so unrecognised strings match INVALID.
     */
    public LoginViewItem getItem(LoginViewItem.Type type) {
        LoginViewItem[] loginViewItemArray = this.items;
        int n = loginViewItemArray.length;
        int n2 = 0;
        while (n2 < n) {
            LoginViewItem loginViewItem = loginViewItemArray[n2];
            if (loginViewItem.getType() == type) {
                return loginViewItem;
            }
            ++n2;
        }
        return null;
    }

    public boolean isPaywallSignInConfiguration() {
        // The length check guards the index when items is empty; only the first item decides.
        return this.items.length >= 1 && this.items[0].getType() == LoginViewItem.Type.PAYWALL_SIGN_IN;
    }

    @Override
    public String toString() {
        // The generic information fields are left out of this text.
        return "LoginViewConfiguration{legacy=" + this.legacy + ", items=" + Arrays.toString(this.items) + '}';
    }
}
