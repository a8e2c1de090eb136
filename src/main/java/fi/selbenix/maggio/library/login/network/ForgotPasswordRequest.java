package fi.selbenix.maggio.library.login.network;

import com.google.gson.annotations.SerializedName;

/**
 * Body of a forgot-password request, sent as {"email": ...}.
 */
public class ForgotPasswordRequest {
    /**
     * The JSON key stays "email" whatever the field is called.
     */
    @SerializedName("email")
    final String mEmail;

    public ForgotPasswordRequest(String email) {
        mEmail = email;
    }
}
