/*
 * A login screen item whose raw string type is mapped to a Type constant by getType; any unknown
 * string gives INVALID. getResourceId turns the sign-in, register and forgot-password types into
 * button title string resources.
 */
package fi.selbenix.maggio.library.login.model;

import fi.selbenix.maggio.library.standalone.R;

import java.util.Arrays;

public class LoginViewItem {
    public String title;
    public String subtitle;
    public String description;
    public LoginViewItemButton[] buttons;
    public LoginViewItemField[] fields;
    public String url;
    /**
     * Package-private raw value; other code reads it through getType.
     */
    String type;

    public int getResourceId() {
        if (this.getType() == Type.SIGN_IN) {
            return R.string.ui_button_title_sign_in;
        }
        if (this.getType() == Type.REGISTER) {
            return R.string.ui_button_title_register;
        }
        if (this.getType() == Type.FORGOT_PASSWORD) {
            return R.string.ui_button_title_forgot_password;
        }
        // Every other type, INVALID included, gives -1.
        return -1;
    }

    /**
     * Uses exact, case-sensitive string comparison.
     */
    public Type getType() {
        if (this.type.equals("register")) {
            return Type.REGISTER;
        }
        if (this.type.equals("forgot_password")) {
            return Type.FORGOT_PASSWORD;
        }
        if (this.type.equals("sign_in")) {
            return Type.SIGN_IN;
        }
        if (this.type.equals("sign_in_external")) {
            return Type.SIGN_IN_EXTERNAL;
        }
        // Both "external_url" and "external_browser" map to EXTERNAL_BROWSER.
        if (this.type.equals("external_url")) {
            return Type.EXTERNAL_BROWSER;
        }
        if (this.type.equals("external_browser")) {
            return Type.EXTERNAL_BROWSER;
        }
        if (this.type.equals("in_app_browser")) {
            return Type.IN_APP_BROWSER;
        }
        if (this.type.equals("paywall_sign_in")) {
            return Type.PAYWALL_SIGN_IN;
        }
        return Type.INVALID;
    }

    @Override
    public String toString() {
        return "LoginViewItem{title='" + this.title + '\'' + ", subtitle='" + this.subtitle + '\'' + ", buttons=" + Arrays.toString(this.buttons) + ", fields=" + Arrays.toString(this.fields) + ", url='" + this.url + '\'' + ", type='" + this.type + '\'' + '}';
    }

    public static enum Type {
        REGISTER,
        FORGOT_PASSWORD,
        SIGN_IN,
        INVALID,
        SIGN_IN_EXTERNAL,
        EXTERNAL_BROWSER,
        IN_APP_BROWSER,
        PAYWALL_SIGN_IN;

    }
}
