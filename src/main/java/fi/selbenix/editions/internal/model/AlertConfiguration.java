package fi.selbenix.editions.internal.model;

import com.google.gson.annotations.SerializedName;

/**
 * Gson-mapped alert sent by the server (in the app config or an authorization response). An alert
 * with nag type "always" is shown on every launch; any other is shown once per identifier.
 */
public class AlertConfiguration {

    public static class Button {
        public String title;

        @SerializedName("actionURL")
        public String actionUrl;
    }

    public String identifier;
    public String title;
    public Button[] buttons;

    @SerializedName("nag_type")
    public String nagType;

    /**
     * 0 for an alert shown every time, 1 for one shown once.
     */
    public int getNagType() {
        // A missing or unknown nag type counts as show-once (1); only the exact lowercase "always"
        // gives 0.
        return "always".equals(nagType) ? 0 : 1;
    }
}
