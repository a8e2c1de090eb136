/*
 * A login item button whose action maps to REGISTER, FORGOT_PASSWORD or SIGN_IN by exact match.
 * Every other action gives INVALID, even the external and paywall values an item's type accepts.
 */
package fi.selbenix.maggio.library.login.model;

public class LoginViewItemButton {
    public String action;
    public String name;
    public String label;

    public LoginViewItem.Type getType() {
        if (this.action.equals("register")) {
            return LoginViewItem.Type.REGISTER;
        }
        if (this.action.equals("forgot_password")) {
            return LoginViewItem.Type.FORGOT_PASSWORD;
        }
        if (this.action.equals("sign_in")) {
            return LoginViewItem.Type.SIGN_IN;
        }
        return LoginViewItem.Type.INVALID;
    }

    @Override
    public String toString() {
        return "LoginViewItemButton{action='" + this.action + '\'' + ", name='" + this.name + '\'' + ", label='" + this.label + '\'' + '}';
    }
}
