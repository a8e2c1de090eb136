/*
 * Creates, migrates and recreates the SQLite file that holds analytics events, network events, ad
 * inventory events and the stored user token. The filename comes from a FilenameProvider, which by
 * default is the app identifier followed by a fixed suffix. A fresh file gets all tables through
 * onCreate. An older file gets, in onUpgrade, only the tables added after its version. Each event
 * table carries a trigger that trims old rows after every insert, and the nested BaseColumns
 * classes name the tables and columns that callers use in queries.
 */
package fi.selbenix.ads;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import fi.selbenix.common.Assertions;
import fi.selbenix.common.Log;

import java.io.File;

class AnalyticsEventDatabaseHelper extends SQLiteOpenHelper {
    static final String BASE_DATABASE_FILENAME = "richie-events.db";

    /**
     * Schema versions in order. CURRENT is the version the helper opens with, so a new version
     * means raising CURRENT and adding its table step to both onCreate and onUpgrade.
     */
    public interface Versions {
        int LAUNCH = 1;
        int NETWORK_EVENTS = 2;
        int AD_INVENTORY = 3;
        int CURRENT = AD_INVENTORY;
    }

    /**
     * For identifier "news" this gives "news.richie-events.db", so each app identifier gets its
     * own file.
     */
    private static String toDefaultFilename(final String richieAppIdentifier) {
        return richieAppIdentifier + "." + BASE_DATABASE_FILENAME;
    }

    public interface FilenameProvider {
        String getFilename();
    }

    public static FilenameProvider getDefaultFilenameProvider(final String richieAppIdentifier) {
        return () -> toDefaultFilename(richieAppIdentifier);
    }

    /**
     * Deletes only the file named by the default provider, so a helper built with another
     * FilenameProvider uses a file this does not touch. Returns the result of
     * Context.deleteDatabase.
     */
    public static boolean deleteDatabase(final Context context, final String richieAppIdentifier) {
        return context.deleteDatabase(getDefaultFilenameProvider(richieAppIdentifier).getFilename());
    }

    public AnalyticsEventDatabaseHelper(final Context context, final FilenameProvider filenameProvider) {
        super(context, filenameProvider.getFilename(), null, Versions.CURRENT);
    }

    @Override
    public void onCreate(final SQLiteDatabase database) {
        createBaseTables(database);
        createNetworkEventsTable(database);
        createAdInventoryEventsTable(database);
    }

    @Override
    public void onUpgrade(final SQLiteDatabase database, final int oldVersion, final int newVersion) {
        Log.debug("upgrading event database from: " + oldVersion + " to " + newVersion);
        // The steps are separate ifs, not else-if, so they add up: a version 1 file gets both
        // tables, and a version 2 file gets only the ad inventory table.
        if (oldVersion < Versions.NETWORK_EVENTS) {
            createNetworkEventsTable(database);
        }
        if (oldVersion < Versions.AD_INVENTORY) {
            createAdInventoryEventsTable(database);
        }
    }

    @Override
    public void onDowngrade(final SQLiteDatabase database, final int oldVersion, final int newVersion) {
        throw new IllegalStateException("Downgrades are not supported. Use AdManager.reset() if you need to downgrade.");
    }

    public SQLiteDatabase recreateDatabase(final SQLiteDatabase currentDatabase) {
        // The connection is closed before its file is deleted. getWritableDatabase then finds no
        // file and runs onCreate, which gives empty tables at the CURRENT version.
        currentDatabase.close();
        SQLiteDatabase.deleteDatabase(new File(currentDatabase.getPath()));
        final SQLiteDatabase newDatabase = getWritableDatabase();
        Assertions.assertTrue(currentDatabase != newDatabase); // getWritableDatabase should return the newly created database after delete
        return newDatabase;
    }

    private static void createBaseTables(final SQLiteDatabase database) {
        database.execSQL("CREATE TABLE " + Event.TABLE_NAME + " ("
                + Event._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + Event.COLUMN_NAME + " TEXT NOT NULL," + Event.COLUMN_DATE + " TIMESTAMP NOT NULL,"
                + Event.COLUMN_PARAMETERS + " TEXT," + Event.COLUMN_TOKEN + " TEXT)");
        database.execSQL("CREATE TABLE " + Token.TABLE_NAME + " (" + Token.COLUMN_TOKEN + " TEXT PRIMARY KEY NOT NULL)");
        createEventLimitTrigger(database, "events_limit", Event.TABLE_NAME, Event._ID);
    }

    private static void createNetworkEventsTable(final SQLiteDatabase database) {
        database.execSQL("CREATE TABLE " + NetworkEvent.TABLE_NAME + " ("
                + NetworkEvent._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + NetworkEvent.COLUMN_NAME + " TEXT NOT NULL," + NetworkEvent.COLUMN_DATE + " TIMESTAMP NOT NULL,"
                + NetworkEvent.COLUMN_PARAMETERS + " TEXT)");
        createEventLimitTrigger(database, "network_events_limit", NetworkEvent.TABLE_NAME, NetworkEvent._ID);
    }

    private static void createAdInventoryEventsTable(final SQLiteDatabase database) {
        database.execSQL("CREATE TABLE " + AdInventoryEvent.TABLE_NAME + " ("
                + AdInventoryEvent._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + AdInventoryEvent.COLUMN_EVENT_TYPE + " TEXT NOT NULL,"
                + AdInventoryEvent.COLUMN_DATE + " TIMESTAMP NOT NULL," + AdInventoryEvent.COLUMN_PARAMETERS + " TEXT NOT NULL)");
        createEventLimitTrigger(database, "ad_inventory_events_limit", AdInventoryEvent.TABLE_NAME, AdInventoryEvent._ID);
    }

    /**
     * After each insert, deletes rows whose id is at least 10000 below the highest id, which keeps
     * at most 10000 rows. With a highest id of 10500, ids up to 500 go and ids 501 to 10500 stay.
     * AUTOINCREMENT keeps ids rising, so the lowest ids are the oldest rows.
     */
    private static void createEventLimitTrigger(final SQLiteDatabase database, final String name, final String tableName, final String idColumnName) {
       database.execSQL("create trigger " + name + " after insert on "
                + tableName + " begin delete from " + tableName + " where " + idColumnName
                + " <= (select max(" + idColumnName + ") from " + tableName + ") - 10000; end;");
    }

    /**
     * Column names for the main events table. TOKEN may be null for a row inserted before a user
     * token was known.
     */
    public static class Event implements BaseColumns {
        static final String COLUMN_NAME = "NAME";
        static final String COLUMN_DATE = "DATE";
        static final String COLUMN_PARAMETERS = "PARAMETERS";
        static final String COLUMN_TOKEN = "TOKEN";
        static final String TABLE_NAME = "EVENTS";
    }

    public static class NetworkEvent implements BaseColumns {
        static final String COLUMN_NAME = "NAME";
        static final String COLUMN_DATE = "DATE";
        static final String COLUMN_PARAMETERS = "PARAMETERS";
        static final String TABLE_NAME = "NETWORKEVENT";
    }

    public static class AdInventoryEvent implements BaseColumns {
        static final String COLUMN_EVENT_TYPE = "EVENTTYPE";
        static final String COLUMN_DATE = "DATE";
        static final String COLUMN_PARAMETERS = "PARAMETERS";
        static final String TABLE_NAME = "ADINVENTORYEVENT";
    }

    /**
     * Holds the user token as its single text primary key.
     */
    public static class Token implements BaseColumns {
        static final String COLUMN_TOKEN = "TOKEN";
        static final String TABLE_NAME = "TOKENSTORE";
    }
}
