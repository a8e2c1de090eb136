/*
 * A named, labelled login form field; the constants give the names used for username, password and
 * email fields.
 */
package fi.selbenix.maggio.library.login.model;

public class LoginViewItemField {
    public static final String FIELD_USERNAME = "username";
    public static final String FIELD_PASSWORD = "password";
    public static final String FIELD_EMAIL = "email";
    public String name;
    public String label;

    @Override
    public String toString() {
        return "LoginViewItemField{name='" + this.name + '\'' + ", label='" + this.label + '\'' + '}';
    }
}
