/*
 * Keeps one PublisherData object in SharedPreferences as Gson JSON under a fixed key. The setter
 * serializes the value and saves it asynchronously with apply. The getter returns null when
 * nothing is stored, and otherwise deserializes the saved string.
 */
package fi.selbenix.editions.internal.model;

import android.content.SharedPreferences;

import com.google.gson.Gson;

import kotlin.jvm.internal.Intrinsics;

public final class PublisherDataStore {

    private final SharedPreferences sharedPreferences;

    public PublisherDataStore(SharedPreferences sharedPreferences) {
        Intrinsics.checkNotNullParameter(sharedPreferences, "sharedPreferences");
        this.sharedPreferences = sharedPreferences;
    }

    public final PublisherData getPublisherData() {
        // The setter uses the same key, so both must change together or saved data is no longer
        // found.
        String valueOf = sharedPreferences.getString("fi.selbenix.maggio.library.UserProfile.publisherData", null);
        if (valueOf == null) {
            return null;
        }
        return new Gson().fromJson(valueOf, PublisherData.class);
    }

    public final void setPublisherData(PublisherData publisherData) {
        String valueOf = new Gson().toJson(publisherData);
        sharedPreferences.edit().putString("fi.selbenix.maggio.library.UserProfile.publisherData", valueOf).apply();
    }

}
