package fi.selbenix.ads;

import fi.selbenix.ads.interfaces.EventStore;
import fi.selbenix.ads.interfaces.IAnalyticsUserTokenDownloader;

import org.json.JSONObject;

public final /* synthetic */ class KeyValueStore$$ExternalSyntheticLambda0 implements Runnable {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ Object f$0;
    public final /* synthetic */ Object f$1;

    public /* synthetic */ KeyValueStore$$ExternalSyntheticLambda0(int classId, Object target, Object argument) {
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
                AnalyticsEventStore.$r8$lambda$k7_FT3wYE48Sou4gt8MPZ4j_Fkw((AnalyticsEventStore) this.f$0, (AnalyticsEventStore.EventsResultListener) this.f$1);
                return;
            case 2:
                AnalyticsEventStore.$r8$lambda$_zjXWkmeT5t6TSqLc7KXf9sHCvE((AnalyticsEventStore) this.f$0, (IAnalyticsUserTokenDownloader.TokenListener) this.f$1);
                return;
            case 3:
                AnalyticsEventStore.$r8$lambda$wKmeL6RXdHKi47DTixsEk2Z1WBs((AnalyticsEventStore) this.f$0, (AnalyticsEventStore.CompletionListener) this.f$1);
                return;
            case 4:
                AnalyticsEventStore.$r8$lambda$FfYwv6Mch_ij7xbnUiyEmlEz8zE((AnalyticsEventStore) this.f$0, (Event) this.f$1);
                return;
            case 5:
                AnalyticsEventStore.$r8$lambda$BABtshFI4LX3vqOCyuAXHarUp_o((AnalyticsEventStore.EventsResultListener) this.f$0, (AnalyticsEventStore.EventsResult) this.f$1);
                return;
            default:
                AnalyticsEventStore.$r8$lambda$aLN0RmgrOF7h9NMmF8_xgRMgcXY((AnalyticsEventStore) this.f$0, (EventStore.AsyncDatabaseRunnable) this.f$1);
                return;
        }
    }
}
