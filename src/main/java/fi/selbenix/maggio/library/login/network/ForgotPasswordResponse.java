package fi.selbenix.maggio.library.login.network;

import com.google.gson.annotations.SerializedName;

/**
 * Gson fills this from the forgot-password reply, {"result": {"success": ..., "error": ...}}, the
 * same result object the registration reply carries. A reply without "result" reads as failed.
 */
public class ForgotPasswordResponse {
    @SerializedName("result")
    RegistrationResponse.Result mResult;

    /**
     * A missing result gives a null error, so a failure can come without a message.
     */
    public String getError() {
        return mResult != null ? mResult.getError() : null;
    }

    public boolean isSuccess() {
        return mResult != null && mResult.isSuccess();
    }
}
