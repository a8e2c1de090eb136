/*
 * Gson model of a registration reply that holds a credentials object and a result object. The
 * top-level getters delegate to those nested objects, so each getter needs its object to be
 * present in the JSON, or it throws NullPointerException.
 */
package fi.selbenix.maggio.library.login.network;

import com.google.gson.annotations.SerializedName;

public class RegistrationResponse {

    public static class Credentials {

        @SerializedName("password")
        String mPassword;
        @SerializedName("username")
        String mUsername;

        public String getPassword() {
            return mPassword;
        }

        public String getUsername() {
            return mUsername;
        }
    }

    public static class Result {

        @SerializedName("error")
        String mError;
        /**
         * If "success" is absent from the JSON, this field keeps its default of false.
         */
        @SerializedName("success")
        boolean mSuccess;

        public String getError() {
            return mError;
        }

        public boolean isSuccess() {
            return mSuccess;
        }
    }

    @SerializedName("credentials")
    Credentials mCredentials;
    @SerializedName("result")
    Result mResult;

    public String getError() {
        return mResult.getError();
    }

    public String getPassword() {
        return mCredentials.getPassword();
    }

    public String getUsername() {
        return mCredentials.getUsername();
    }

    public boolean isSuccess() {
        return mResult.isSuccess();
    }
}
