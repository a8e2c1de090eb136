/*
 * Describes, as a Gson-populated template, one HTTP request to send for an analytics event:
 * method, URL, headers, an optional consent key that gates sending, and the body in one of three
 * forms.
 */
package fi.selbenix.common.analytics.http;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

public class HttpAnalyticsEvent {
    private String body;
    @SerializedName("body_json")
    private String bodyJson;
    @SerializedName("body_parameters")
    private HashMap<String, String> bodyParameters;
    private HashMap<String, String> headers;
    private String method;
    @SerializedName("required_privacy_policy_consent_key")

    private String requiredPrivacyPolicyConsentKey;
    private String url;

    public enum OutputMode {
        TEXT,
        JSON,
        FORM
    }

    /**
     * The first non-null body form decides the mode: body gives TEXT, then body_json gives JSON,
     * then body_parameters gives FORM. With none set, it falls back to TEXT. For example, a
     * template with both body_json and body_parameters is JSON.
     */
    public OutputMode getOutputMode() {
        if (getBody() != null) {
            return OutputMode.TEXT;
        } else if (getBodyJson() != null) {
            return OutputMode.JSON;
        } else if (getBodyParameters() != null) {
            return OutputMode.FORM;
        } else {
            return OutputMode.TEXT;
        }
    }

    @Override
    public String toString() {
        // Body fields and the consent key are left out of this text.
        return "HttpAnalyticsEvent{" +
                "bodyParameters=" + getBodyParameters() +
                ", method='" + getMethod() + '\'' +
                ", url='" + getUrl() + '\'' +
                ", headers=" + getHeaders() +
                '}';
    }

    public String getBody() {
        return body;
    }

    public String getBodyJson() {
        return bodyJson;
    }

    public HashMap<String, String> getBodyParameters() {
        return bodyParameters;
    }

    public HashMap<String, String> getHeaders() {
        return headers;
    }

    public String getMethod() {
        return method;
    }

    public String getRequiredPrivacyPolicyConsentKey() {
        return requiredPrivacyPolicyConsentKey;
    }

    public String getUrl() {
        return url;
    }
}
