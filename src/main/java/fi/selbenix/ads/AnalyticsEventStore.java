/*
 * Stores analytics events and the user token in the database from AnalyticsEventDatabaseHelper and
 * hands batches of events to callers as JSON. Public entry points expect the main thread and push
 * database work onto the background executor, and results and callbacks come back through the main
 * executor. mUserToken is touched only off the main thread, while mTokenListeners is touched only
 * in work run by the main executor. The token is read from the database on construction and
 * downloaded when absent. Once received it is saved, stamped onto events stored without one, and
 * passed to waiting listeners. A caller reads up to 500 of the oldest events with getEvents, then
 * removes them with deleteEvents using the returned highest event number.
 */
package fi.selbenix.ads;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import fi.selbenix.ads.interfaces.EventStore;
import fi.selbenix.ads.interfaces.IAnalyticsUserTokenDownloader;
import fi.selbenix.common.Assertions;
import fi.selbenix.common.Helpers;
import fi.selbenix.common.Log;
import fi.selbenix.common.utils.RichieErrorReporting;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class AnalyticsEventStore implements EventStore, IAnalyticsUserTokenDownloader.TokenListener {

    /**
     * Sentinel for highestEventNumber when no events were collected. AUTOINCREMENT ids start at 1,
     * so deleteEvents(NO_EVENTS) matches no row.
     */
    static final int NO_EVENTS = -1;
    private static final String EVENT_NUMBER_KEY = "eventNumber";
    /**
     * Maximum number of events createEvents reads into one batch.
     */
    private static final int EVENT_LIMIT = 500;
    private final Executor mMainExecutor;
    private final Executor mBackgroundExecutor;
    private SQLiteDatabase mDatabase;
    private final AnalyticsEventDatabaseHelper mDatabaseHelper;
    private String mUserToken;
    private final String mRichieAppIdentifier;
    private final IAnalyticsUserTokenDownloader mUserTokenDownloader;
    private final String mClientVersionName;
    private final String mClientIdentifier;
    private final String mClientVersionNumber;
    /**
     * Listeners waiting for a token download. They are added and cleared only in work run by the
     * main executor, and the set is emptied after each notification.
     */
    private final Set<IAnalyticsUserTokenDownloader.TokenListener> mTokenListeners = new HashSet<>();

    public interface CompletionListener {
        void onComplete();
    }

    public static class EventsResult {
        final JSONObject events;
        /**
         * The _ID of the last event in events, to be passed to deleteEvents. It is NO_EVENTS when
         * no events were read or the result could not be built.
         */
        final long highestEventNumber;

        public EventsResult(final JSONObject events, final long highestEventNumber) {
            this.events = events;
            this.highestEventNumber = highestEventNumber;
        }
    }

    public interface EventsResultListener {
        void onResult(EventsResult result);
    }

    public AnalyticsEventStore(
            final Context context,
            final Executor mainExecutor,
            final Executor backgroundExecutor,
            final String richieAppIdentifier,
            final IAnalyticsUserTokenDownloader tokenDownloader)
    {
        // Opening the database and reading the stored token are disk work, so construction must
        // happen off the main thread.
        Assertions.assertNotMainThread();
        mDatabaseHelper = new AnalyticsEventDatabaseHelper(context, AnalyticsEventDatabaseHelper.getDefaultFilenameProvider(richieAppIdentifier));
        mDatabase = mDatabaseHelper.getWritableDatabase();
        mMainExecutor = mainExecutor;
        mBackgroundExecutor = backgroundExecutor;
        mRichieAppIdentifier = richieAppIdentifier;
        mUserTokenDownloader = tokenDownloader;
        // Registers this store as the downloader's token listener, so download results arrive at
        // onReceivedToken or onFailedTokenDownload.
        mUserTokenDownloader.setTokenListener(this);
        try {
            final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            mClientIdentifier = packageInfo.packageName;
            mClientVersionName = packageInfo.versionName;
            mClientVersionNumber = packageInfo.versionCode + "";
        } catch (final Exception exception) {
            Log.error("Could not get package information!");
            // The package name, version name and version code go into every event JSON, so the
            // store is not built without them.
            throw new IllegalStateException(exception);
        }
        // A missing token is fetched through the main executor, so the constructor does not wait
        // for the download.
        mUserToken = getUserTokenFromDatabase();
        if (mUserToken == null) {
            fetchUserToken();
        }
    }

    @Override
    public void addEvent(final Event event) {
        Assertions.assertNotMainThread();
        Log.debug("Event: " + event);
        final ContentValues values = new ContentValues();
        values.put(AnalyticsEventDatabaseHelper.Event.COLUMN_NAME, event.nameJSON);
        values.put(AnalyticsEventDatabaseHelper.Event.COLUMN_PARAMETERS, event.parametersJSON);
        values.put(AnalyticsEventDatabaseHelper.Event.COLUMN_DATE, event.timestamp);
        // The token may still be null here. saveUserToken later fills the TOKEN column of such
        // rows.
        values.put(AnalyticsEventDatabaseHelper.Event.COLUMN_TOKEN, getUserToken());
        final long result = mDatabase.insert(AnalyticsEventDatabaseHelper.Event.TABLE_NAME, null, values);
        // SQLiteDatabase.insert returns -1 on failure, and the event is then lost and only
        // reported.
        if (result == -1) {
            final Map<String, Object> context = new HashMap<>();
            context.put("Event", event.toString());
            RichieErrorReporting.INSTANCE.sendErrorReport("Could not add event", "Extra info", context);
        }
    }

    public void addEventInBackground(final Event event) {
        Assertions.assertMainThread();
        mBackgroundExecutor.execute(() -> addEventFromBackground(event));
    }

    void addEventFromBackground(final Event event) {
        addEvent(event);
    }

    public void clearEventStore() {
        clearEventStore(null);
    }

    public void closeDatabase() {
        if (mDatabase.isOpen()) {
            mDatabase.close();
        }
    }

    public void deleteEvents(final long upToAndIncludingEventNumber) {
        Assertions.assertMainThread();
        mBackgroundExecutor.execute(() -> {
            // Deletes every event with _ID up to the given number. Batches are read in _ID order
            // from the lowest, so passing EventsResult.highestEventNumber removes the batch that
            // was read.
            final int deletedCount = mDatabase.delete(
                AnalyticsEventDatabaseHelper.Event.TABLE_NAME,
                AnalyticsEventDatabaseHelper.Event._ID + "<= ?",
                new String[] { upToAndIncludingEventNumber + "" });
            Log.debug("Deleted row count: " + deletedCount);
            // VACUUM rebuilds the file so that space freed by the delete is given back.
            mDatabase.execSQL("VACUUM");
            Log.debug("Database cleanup done.");
        });
    }

    public void getEvents(final EventsResultListener resultListener) {
        Assertions.assertMainThread();
        mBackgroundExecutor.execute(() -> getEventsInBackground(resultListener));
    }

    void getEventsInBackground(final EventsResultListener resultListener) {
        final String token = getUserToken();
        // Without a token the listener still gets a result, with null events and NO_EVENTS, so it
        // can tell that nothing was collected.
        if (token == null) {
            postEventsResult(new EventsResult(null, NO_EVENTS), resultListener);
            RichieErrorReporting.INSTANCE.sendErrorReport("No token available when attempting to collect events.");
            return;
        }

        JSONArray eventsArray;
        try {
            eventsArray = createEvents();
        } catch (final Exception e ) {
            // A failed read is treated as an empty batch instead of failing the whole request.
            eventsArray = new JSONArray();
        }

        long highestEventNumber = NO_EVENTS;
        JSONObject jsonObject = null;
        try {
            if (eventsArray.length() > 0) {
                // createEvents orders rows by _ID ascending, so the last element holds the highest
                // event number; for ids 3, 4 and 9 this is 9.
                highestEventNumber = eventsArray.getJSONObject(eventsArray.length() - 1).getLong(EVENT_NUMBER_KEY);
            }
            jsonObject = new JSONObject();
            jsonObject.put("events", eventsArray);
        } catch (final JSONException e) {
            Log.error(e);
            RichieErrorReporting.INSTANCE.sendErrorReport(e);
        }
        // Posted even after a JSONException, in which case events may be null.
        postEventsResult(new EventsResult(jsonObject, highestEventNumber), resultListener);
    }

    static void deliverEventsResult(final EventsResultListener resultListener, final EventsResult eventsResult) {
        resultListener.onResult(eventsResult);
    }

    private void postEventsResult(final EventsResult eventsResult, final EventsResultListener resultListener) {
        mMainExecutor.execute(() -> deliverEventsResult(resultListener, eventsResult));
    }

    public void getUserToken(final IAnalyticsUserTokenDownloader.TokenListener tokenListener) {
        Assertions.assertMainThread();
        mBackgroundExecutor.execute(() -> {
            // The token is read on the background executor because getUserToken asserts it is off
            // the main thread; the answer is then handed back on the main executor.
            final String existingToken = getUserToken();
            mMainExecutor.execute(() -> receiveUserToken(existingToken, tokenListener));
        });
    }

    private void receiveUserToken(final String existingToken, final IAnalyticsUserTokenDownloader.TokenListener listener) {
        // A known token is answered at once. Otherwise the listener waits in mTokenListeners and
        // the downloader's fetchUserToken is called, once for each such call.
        if (existingToken != null) {
            listener.onReceivedToken(existingToken);
        } else {
            mTokenListeners.add(listener);
            mUserTokenDownloader.fetchUserToken();
        }
    }

    private void fetchUserToken() {
        mMainExecutor.execute(mUserTokenDownloader::fetchUserToken);
    }

    @Override
    public void onFailedTokenDownload() {
        mMainExecutor.execute(() -> notifyTokenListeners(null));
    }

    @Override
    public void onReceivedToken(final String token) {
        // Saving writes to the database, so it runs on the background executor, and listeners are
        // told afterwards on the main executor.
        mBackgroundExecutor.execute(() -> saveReceivedToken(token));
    }

    private void saveReceivedToken(final String token) {
        saveUserToken(token);
        mMainExecutor.execute(() -> notifyTokenListeners(token));
    }

    private void notifyTokenListeners(final String token) {
        // A null token means the download failed, so every waiting listener gets
        // onFailedTokenDownload. The set is then emptied so that each listener is told only once.
        for (final IAnalyticsUserTokenDownloader.TokenListener tokenListener : mTokenListeners) {
            if (token != null) {
                tokenListener.onReceivedToken(token);
            } else {
                tokenListener.onFailedTokenDownload();
            }
        }
        mTokenListeners.clear();
    }

    void clearEventStoreInBackground(final CompletionListener completionListener) {
        // The token is cleared before the tables are dropped, so events added afterwards are
        // stored without a token until a new one is saved.
        setUserToken(null);
        // recreateDatabase closes the old connection and returns a new one, so mDatabase must be
        // replaced with it.
        mDatabase = mDatabaseHelper.recreateDatabase(mDatabase);
        if (completionListener != null) {
            mMainExecutor.execute(completionListener::onComplete);
        }
    }

    public void clearEventStore(final CompletionListener completionListener) {
        Assertions.assertMainThread();
        mBackgroundExecutor.execute(() -> clearEventStoreInBackground(completionListener));
    }

    /**
     * mUserToken is read and written only off the main thread, from the constructor and from
     * background work, and these assertions check that.
     */
    private String getUserToken() {
        Assertions.assertNotMainThread();
        return mUserToken;
    }

    private void setUserToken(final String newToken) {
        Assertions.assertNotMainThread();
        mUserToken = newToken;
    }

    private JSONArray createEvents() {
        // Rows come oldest first by _ID, capped at EVENT_LIMIT rows.
        final Cursor cursor = mDatabase.query(
            AnalyticsEventDatabaseHelper.Event.TABLE_NAME,
            null,
            null,
            null,
            null,
            null,
            AnalyticsEventDatabaseHelper.Event._ID,
            EVENT_LIMIT + "");
        final JSONArray events = new JSONArray();
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                final JSONObject eventJSON = getEventFromDatabase(cursor);
                // Rows whose stored JSON fails to parse come back null and are left out of the
                // batch.
                if (eventJSON != null) {
                    events.put(eventJSON);
                }
                cursor.moveToNext();
            }
        }
        cursor.close();
        return events;
    }

    private JSONObject getEventFromDatabase(final Cursor cursor) {
        // _ID becomes eventNumber, which deleteEvents later uses as its upper bound.
        final long eventNumber = cursor.getLong(cursor.getColumnIndexOrThrow(AnalyticsEventDatabaseHelper.Event._ID));
        final String nameJSONString = cursor.getString(cursor.getColumnIndexOrThrow(AnalyticsEventDatabaseHelper.Event.COLUMN_NAME));
        final long timestamp = cursor.getLong(cursor.getColumnIndexOrThrow(AnalyticsEventDatabaseHelper.Event.COLUMN_DATE));
        final String parametersJSONString = cursor.getString(cursor.getColumnIndexOrThrow(AnalyticsEventDatabaseHelper.Event.COLUMN_PARAMETERS));
        final String token = cursor.getString(cursor.getColumnIndexOrThrow(AnalyticsEventDatabaseHelper.Event.COLUMN_TOKEN));
        Assertions.assertTrue(nameJSONString != null);
        Assertions.assertTrue(token != null);
        final JSONObject event = new JSONObject();
        try {
            event.put("clientVersionName", mClientVersionName);
            event.put("clientVersionNumber", mClientVersionNumber);
            event.put("clientIdentifier", mClientIdentifier);
            // Client metadata is added when the event is read, so clientUploadTimestamp is the
            // time of this read, not the time of the event.
            event.put("clientTimeZoneOffset", getTimeZoneOffset());
            event.put("clientUploadTimestamp", Helpers.getDateAsSeconds());
            event.put("richieAppIdentifier", mRichieAppIdentifier);
            event.put("richieUserToken", token);
            event.put(EVENT_NUMBER_KEY, eventNumber);
            event.put("richieSDKVersion", "202305055");
            event.put("richieSDKPlatform", "android");
            event.put("timestamp", timestamp);
            // NAME holds a JSON array string and PARAMETERS holds a JSON object string. PARAMETERS
            // may be null, and the key is then left out.
            event.put("name", new JSONArray(nameJSONString));
            if (parametersJSONString != null) {
                event.put("parameters", new JSONObject(parametersJSONString));
            }
            return event;
        } catch (final JSONException e) {
            Log.error(e);
            RichieErrorReporting.INSTANCE.sendErrorReport(e);
            return null;
        }
    }

    private static int getTimeZoneOffset() {
        // Offset of the default time zone at the current moment, including daylight saving, in
        // seconds; UTC+2 gives 7200000 ms, which becomes 7200.
        return TimeZone.getDefault().getOffset(new Date().getTime()) / 1000;
    }

    private String getUserTokenFromDatabase() {
        // Reads one row. saveUserToken deletes before it inserts, so the table holds at most one
        // token.
        final Cursor cursor = mDatabase.query(
            AnalyticsEventDatabaseHelper.Token.TABLE_NAME,
            null,
            null,
            null,
            null,
            null,
            null,
            "1" /* limit */);
        String token = null;
        if (cursor.moveToFirst()) {
            token = cursor.getString(cursor.getColumnIndexOrThrow(AnalyticsEventDatabaseHelper.Token.COLUMN_TOKEN));
        }
        cursor.close();
        return token;
    }

    private void saveUserToken(final String token) {
        Assertions.assertNotMainThread();
        // A token that is already known is kept, and a second received token is not written,
        // though listeners are still notified with it.
        if (getUserToken() != null) {
            return;
        }
        // Replacing the stored token and back-filling events that have a null token happen in one
        // transaction, so both writes are kept or both are rolled back.
        mDatabase.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put(AnalyticsEventDatabaseHelper.Token.COLUMN_TOKEN, token);
            mDatabase.delete(AnalyticsEventDatabaseHelper.Token.TABLE_NAME, null, null);
            mDatabase.insert(AnalyticsEventDatabaseHelper.Token.TABLE_NAME, null, values);
            values = new ContentValues();
            values.put(AnalyticsEventDatabaseHelper.Event.COLUMN_TOKEN, token);
            final int rows = mDatabase.update(
                AnalyticsEventDatabaseHelper.Event.TABLE_NAME,
                values,
                AnalyticsEventDatabaseHelper.Event.COLUMN_TOKEN + " IS NULL",
                null);
            Log.debug("Updated row count: " + rows);
            mDatabase.setTransactionSuccessful();
        } catch (final Exception e) {
            Log.error(e);
            RichieErrorReporting.INSTANCE.sendErrorReport(e);
        } finally {
            mDatabase.endTransaction();
            // mUserToken is set in finally, so it takes the new token even when the writes were
            // rolled back.
            setUserToken(token);
        }
    }

    @Override
    public void execute(final AsyncDatabaseRunnable databaseRunnable) {
        // The runnable gets the connection that is current when it runs, which may differ from an
        // earlier one after clearEventStore.
        mBackgroundExecutor.execute(() -> runOnDatabase(databaseRunnable));
    }

    void runOnDatabase(final AsyncDatabaseRunnable databaseRunnable) {
        databaseRunnable.run(mDatabase);
    }

    /**
     * clearEventStore closes and replaces this connection, so a reference held across that call
     * points to a closed database.
     */
    public SQLiteDatabase getDatabase() {
        return mDatabase;
    }
}
