/*
 * Packs a deferred call into one Runnable: kind selects the operation, target is the receiver or
 * first argument, and argument is the parameter. run casts both to the types the chosen case
 * expects and calls it; kind 0 writes a KeyValueStore snapshot to disk, kinds 1 to 5 call into
 * AnalyticsEventStore, and any other value runs the AnalyticsEventStore database task.
 */
package fi.selbenix.ads;

import fi.selbenix.ads.interfaces.EventStore;
import fi.selbenix.ads.interfaces.IAnalyticsUserTokenDownloader;

import org.json.JSONObject;

public final /* synthetic */ class StoreTaskRunnable implements Runnable {
    public final /* synthetic */ int kind;
    public final /* synthetic */ Object target;
    public final /* synthetic */ Object argument;

    /**
     * The caller must pair kind with matching target and argument types, or the casts in run throw
     * ClassCastException.
     */
    public /* synthetic */ StoreTaskRunnable(int classId, Object target, Object argument) {
        this.kind = classId;
        this.target = target;
        this.argument = argument;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                ((KeyValueStore) this.target).saveToDisk((JSONObject) this.argument);
                return;
            case 1:
                ((AnalyticsEventStore) this.target).getEventsInBackground((AnalyticsEventStore.EventsResultListener) this.argument);
                return;
            case 2:
                ((AnalyticsEventStore) this.target).getUserToken((IAnalyticsUserTokenDownloader.TokenListener) this.argument);
                return;
            case 3:
                ((AnalyticsEventStore) this.target).clearEventStoreInBackground((AnalyticsEventStore.CompletionListener) this.argument);
                return;
            case 4:
                ((AnalyticsEventStore) this.target).addEventFromBackground((Event) this.argument);
                return;
            case 5:
                // Here target is the listener and argument the result, passed to a static method
                // rather than an instance.
                AnalyticsEventStore.deliverEventsResult((AnalyticsEventStore.EventsResultListener) this.target, (AnalyticsEventStore.EventsResult) this.argument);
                return;
            default:
                ((AnalyticsEventStore) this.target).runOnDatabase((EventStore.AsyncDatabaseRunnable) this.argument);
                return;
        }
    }
}
