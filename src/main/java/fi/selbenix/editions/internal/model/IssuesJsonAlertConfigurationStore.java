/*
 * Keeps one AlertConfiguration in SharedPreferences as a Gson JSON string under a fixed key. The
 * setter serializes the value and saves it with apply, which writes asynchronously. The getter
 * reads the string back and deserializes it, returning null when nothing has been stored.
 */
package fi.selbenix.editions.internal.model;

import android.content.SharedPreferences;

import com.google.gson.Gson;

import kotlin.jvm.internal.Intrinsics;

public final class IssuesJsonAlertConfigurationStore {

    private final SharedPreferences sharedPreferences;

    public IssuesJsonAlertConfigurationStore(SharedPreferences sharedPreferences) {
        // Rejects a null preferences object at construction rather than on first use.
        Intrinsics.checkNotNullParameter(sharedPreferences, "sharedPreferences");
        this.sharedPreferences = sharedPreferences;
    }

    public final AlertConfiguration getAlertConfiguration() {
        String valueOf = sharedPreferences.getString("lastIssuesJsonAlertKey", null);
        if (valueOf == null) {
            return null;
        }
        return new Gson().fromJson(valueOf, AlertConfiguration.class);
    }

    public final void setAlertConfiguration(AlertConfiguration alertConfiguration) {
        // Gson turns a null configuration into the text null, which the getter later parses back
        // to null.
        String valueOf = new Gson().toJson(alertConfiguration);
        sharedPreferences.edit().putString("lastIssuesJsonAlertKey", valueOf).apply();
    }

}
