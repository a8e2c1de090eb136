/*
 * Keeps string values under string keys, each with a creation time and a maximum age, and mirrors
 * them in a JSON file. Construction loads the file and keeps only well-formed, unexpired entries
 * in the map, which then serves every read. Each change rebuilds a JSON snapshot of the whole map
 * on the calling thread and hands the file write to the executor. Expiry is checked against the
 * injected clock at load time and again lazily on each get.
 */
package fi.selbenix.ads;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.ads.interfaces.Clock;
import fi.selbenix.ads.interfaces.ReadWriteKeyValueStore;
import fi.selbenix.common.Helpers;
import fi.selbenix.common.Log;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

public class KeyValueStore implements ReadWriteKeyValueStore {

    /**
     * Immutable record of one value; the max age is in milliseconds, measured from the creation
     * date.
     */
    public static class Entry {

        static final String VALUE_KEY = "value";
        static final String CREATION_DATE_KEY = "creation_date";
        static final String MAX_AGE_KEY = "max_age";

        private final String mValue;
        private final Date mCreationDate;
        private final long mMaxAge;

        public Entry(@NonNull String value, @NonNull Date creationDate, long maxAge) {
            mValue = value;
            mCreationDate = creationDate;
            mMaxAge = maxAge;
        }

        /**
         * Creation time is written as epoch milliseconds; a JSON failure is logged and yields
         * null.
         */
        @Nullable
        public JSONObject getJsonObject() {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put(VALUE_KEY, mValue);
                jsonObject.put(CREATION_DATE_KEY, mCreationDate.getTime());
                jsonObject.put(MAX_AGE_KEY, mMaxAge);
                return jsonObject;
            } catch (JSONException e) {
                Log.error(e);
                return null;
            }
        }

        // Entries in the older format store a "date" key and get a fixed six month max age.
        private final static long SIX_MONTHS_MILLISECONDS = 6L * 30L * 24L * 60L * 60L * 1000L;

        /**
         * A "date" key takes precedence, so creation_date and max_age are not read even if
         * present. Missing or non-numeric fields throw JSONException to the caller.
         */
        public Entry(@NonNull JSONObject jsonObject) throws JSONException {
            mValue = jsonObject.getString(VALUE_KEY);
            if (jsonObject.has("date")) {
                mCreationDate = new Date(jsonObject.getLong("date"));
                mMaxAge = SIX_MONTHS_MILLISECONDS;
            } else {
                mCreationDate = new Date(jsonObject.getLong(CREATION_DATE_KEY));
                mMaxAge = jsonObject.getLong(MAX_AGE_KEY);
            }
        }

        @NonNull
        public Date getCreationDate() {
            return mCreationDate;
        }

        public long getMaxAge() {
            return mMaxAge;
        }

        @NonNull
        public String getValue() {
            return mValue;
        }
    }

    /**
     * 6 × 30 × 24 × 60 × 60 × 1000 = 15,552,000,000 ms, beyond the int range, so every factor is a
     * long literal.
     */
    private static final long SIX_MONTHS_MILLISECONDS = 6L * 30L * 24L * 60L * 60L * 1000L;
    @NonNull
    private final File mEntriesFile;
    @NonNull
    private final Executor mExecutor;
    @NonNull
    private final Map<String, Entry> mEntries = new HashMap<>();
    @NonNull
    private final Clock mClock;

    public KeyValueStore(@NonNull File entriesFile, @NonNull Executor executor, @NonNull Clock clock) {
        mEntriesFile = entriesFile;
        mExecutor = executor;
        mClock = clock;
        // Loads synchronously on the constructing thread, so the map is filled before any get or
        // set.
        readPersistedValues();
    }

    private Map<String, Entry> getPrunedEntries(Map<String, Entry> map) {
        Map<String, Entry> prunedEntries = new HashMap<>();
        for (String key : map.keySet()) {
            Entry entry = map.get(key);
            if (isEntryValid(entry)) {
                prunedEntries.put(key, entry);
            }
        }
        return prunedEntries;
    }

    @NonNull
    private static Map<String, Entry> getValidatedEntries(@NonNull JSONObject jsonObject) {
        Map<String, Entry> validatedEntries = new HashMap<>();
        Iterator<String> keysIterator = jsonObject.keys();
        while (keysIterator.hasNext()) {
            String key = keysIterator.next();
            Entry entry;
            try {
                JSONObject entryJson = jsonObject.getJSONObject(key);
                entry = new Entry(entryJson);
            } catch (JSONException e) {
                Log.error(e);
                validatedEntries.clear();
                break;
            }
            validatedEntries.put(key, entry);
        }
        return validatedEntries;
    }

    private boolean isEntryValid(@NonNull Entry entry) {
        // Inclusive bound: an entry created at 1,000 ms with max age 500 is valid at 1,500 and
        // expired at 1,501. A clock earlier than the creation date gives a negative age, which
        // stays valid for any non-negative max age.
        return mClock.getCurrentDate().getTime() - entry.getCreationDate().getTime() <= entry.getMaxAge();
    }

    private void persistValues() {
        // Built here rather than in the background task, so later map changes cannot alter a write
        // already queued.
        JSONObject jsonObject = new JSONObject();
        for (String key : mEntries.keySet()) {
            Entry entry = mEntries.get(key);
            try {
                jsonObject.put(key, entry.getJsonObject());
            } catch (JSONException e) {
                Log.error(e);
                // A failed put abandons this save; the file keeps its previous contents until the
                // next successful persist.
                return;
            }
        }
        mExecutor.execute(() -> saveToDisk(jsonObject));
    }

    void saveToDisk(JSONObject jsonObject) {
        Helpers.saveStringToDisk(mEntriesFile, jsonObject.toString());
    }

    private void readPersistedValues() {
        JSONObject jsonObject = Helpers.loadJsonObject(mEntriesFile);
        // With nothing loaded the map is left as it is, which is empty during construction.
        if (jsonObject == null) {
            return;
        }

        Map<String, Entry> entries = getValidatedEntries(jsonObject);
        entries = getPrunedEntries(entries);
        mEntries.clear();
        mEntries.putAll(entries);
    }

    public void clear() {
        mEntries.clear();
        persistValues();
    }

    @Override
    @Nullable
    public String get(@Nullable String key) {
        Entry entry = mEntries.get(key);
        if (entry == null) {
            return null;
        }
        // The stale entry is removed and the smaller map persisted before absence is reported.
        if (!isEntryValid(entry)) {
            mEntries.remove(key);
            persistValues();
            return null;
        }
        return entry.getValue();
    }

    @Override
    public void set(@Nullable String key, @Nullable String value) {
        // The max age is given in seconds.
        set(key, value, SIX_MONTHS_MILLISECONDS / 1000.0);
    }

    @Override
    public void set(@Nullable String key, @Nullable String value, double maxAge) {
        // A null value deletes the key instead of storing it; either way the change is persisted.
        if (value != null) {
            // The cast truncates toward zero, so 1.5 s becomes 1500 ms and 0.0004 s becomes 0 ms.
            Entry entry = new Entry(value, mClock.getCurrentDate(), (long) (maxAge * 1000));
            mEntries.put(key, entry);
        } else {
            mEntries.remove(key);
        }
        persistValues();
    }
}
