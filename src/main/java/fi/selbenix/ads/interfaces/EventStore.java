package fi.selbenix.ads.interfaces;

import android.database.sqlite.SQLiteDatabase;

import fi.selbenix.ads.Event;

public interface EventStore {
    /** Work run on the store's own database thread. */
    interface AsyncDatabaseRunnable {
        void run(SQLiteDatabase database);
    }

    void addEvent(Event event);

    void execute(AsyncDatabaseRunnable databaseRunnable);
}
