package fi.selbenix.ads;

import fi.selbenix.ads.interfaces.EventStore;
import fi.selbenix.ads.interfaces.IAnalyticsUserTokenDownloader;

import org.json.JSONObject;

public final /* synthetic */ class StoreTaskRunnable implements Runnable {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ Object f$0;
    public final /* synthetic */ Object f$1;

    public /* synthetic */ StoreTaskRunnable(int classId, Object target, Object argument) {
        this.$r8$classId = classId;
        this.f$0 = target;
        this.f$1 = argument;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.$r8$classId) {
            case 0:
                ((KeyValueStore) this.f$0).saveToDisk((JSONObject) this.f$1);
                return;
            case 1:
                ((AnalyticsEventStore) this.f$0).getEventsInBackground((AnalyticsEventStore.EventsResultListener) this.f$1);
                return;
            case 2:
                ((AnalyticsEventStore) this.f$0).getUserToken((IAnalyticsUserTokenDownloader.TokenListener) this.f$1);
                return;
            case 3:
                ((AnalyticsEventStore) this.f$0).clearEventStoreInBackground((AnalyticsEventStore.CompletionListener) this.f$1);
                return;
            case 4:
                ((AnalyticsEventStore) this.f$0).addEventFromBackground((Event) this.f$1);
                return;
            case 5:
                AnalyticsEventStore.deliverEventsResult((AnalyticsEventStore.EventsResultListener) this.f$0, (AnalyticsEventStore.EventsResult) this.f$1);
                return;
            default:
                ((AnalyticsEventStore) this.f$0).runOnDatabase((EventStore.AsyncDatabaseRunnable) this.f$1);
                return;
        }
    }
}
