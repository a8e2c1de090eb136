/*
 * Keeps the local news feed ids as a JSON string array in shared preferences and announces each
 * save to subscribers. getIds reads and decodes the stored value. save encodes and writes it with
 * apply, then emits the ids as a list on a publish subject. That subject is exposed only as an
 * observable.
 */
package fi.selbenix.maggio.library.localnews;

import kotlin.jvm.internal.Intrinsics;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import fi.selbenix.rxjava.Observable;
import fi.selbenix.rxjava.subjects.PublishSubject;

import java.lang.reflect.Type;
import java.util.List;

import kotlin.collections.ArraysKt;

public final class LocalNewsFeedIdListManager {
    private final Gson gson;
    private final SharedPreferences preferences;
    private final PublishSubject<List<String>> updatedIds;
    /**
     * The same subject, typed as an observable so callers can subscribe but cannot emit.
     */
    private final Observable<List<String>> updatedIdsObservable;

    public LocalNewsFeedIdListManager(SharedPreferences sharedPreferences) {
        Intrinsics.checkNotNullParameter(sharedPreferences, "preferences");
        this.preferences = sharedPreferences;
        PublishSubject<List<String>> publishSubject = PublishSubject.create();
        Intrinsics.checkNotNullExpressionValue(publishSubject, "create()");
        this.updatedIds = publishSubject;
        this.updatedIdsObservable = this.updatedIds;
        this.gson = new Gson();
    }

    public final String[] getIds() {
        // Before the first save the key is absent, and an empty array is returned.
        String string = this.preferences.getString("richie.local_feed_id_list", null);
        if (string == null) {
            return new String[0];
        }
        Type type = new TypeToken<String[]>(){}.getType();
        Object ids = this.gson.fromJson(string, type);
        Intrinsics.checkNotNullExpressionValue(ids, "this.gson.fromJson(json, type)");
        return (String[])ids;
    }

    public final Observable<List<String>> getUpdatedIdsObservable() {
        return this.updatedIdsObservable;
    }

    public final void save(String[] stringArray) {
        Intrinsics.checkNotNullParameter(stringArray, "ids");
        String json = this.gson.toJson(stringArray);
        // apply writes to disk in the background, but the in-memory preferences already hold the
        // new value, so an immediate getIds sees it.
        this.preferences.edit().putString("richie.local_feed_id_list", json).apply();
        this.updatedIds.onNext(ArraysKt.toList(stringArray));
    }
}
