package fi.selbenix.maggio.reader;

import com.google.android.datatransport.cct.CctTransportBackend;
import com.google.android.datatransport.runtime.AutoValue_EventInternal;
import com.google.android.datatransport.runtime.AutoValue_TransportContext;
import com.google.android.datatransport.runtime.backends.TransportBackend;
import com.google.android.datatransport.runtime.scheduling.DefaultScheduler;
import com.google.android.datatransport.runtime.scheduling.persistence.SQLiteEventStore;
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;

import fi.selbenix.editions.Edition;
import fi.selbenix.editions.internal.io.AllIssuesLoader;
import fi.selbenix.editions.internal.io.AllIssuesLoader$loadIssues$parser$1;
import fi.selbenix.maggio.library.editions.EditionDownloadInformation;
import fi.selbenix.maggio.library.news.asset.BlockingFileInputStream;
import fi.selbenix.maggio.library.news.asset.NewsLocalFileResponse;
import fi.selbenix.maggio.library.paywall.PaywallJavascriptInterface;
import fi.selbenix.maggio.library.ui.editions.downloads.DownloadedEditionsAdapter;

import io.sentry.OutboxSender$$ExternalSyntheticLambda0;
import io.sentry.SentryClient$$ExternalSyntheticLambda0;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;
import java.util.logging.Logger;

import kotlin.jvm.functions.Function2;

/**
 * A single Runnable that dispatches on classId to one of several background tasks. The slots are
 * untyped, so each branch casts them to its own expected types.
 */
public final class MaggioBackgroundRunnable implements Runnable {
    public final int classId;
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;

    public MaggioBackgroundRunnable(Object obj, Object obj2, Object obj3, Object obj4, int i) {
        this.classId = i;
        this.first = obj;
        this.second = obj2;
        this.third = obj3;
        this.fourth = obj4;
    }

    public MaggioBackgroundRunnable(String str, BlockingFileInputStream stream, ScheduledExecutorService service, Executor executor) {
        // For classId 3 the stream goes in first and the string in second, swapped compared with
        // their order in the parameter list.
        this.classId = 3;
        this.second = str;
        this.first = stream;
        this.third = service;
        this.fourth = executor;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.classId) {
            case 1: {
                DefaultScheduler scheduler = (DefaultScheduler) this.first;
                AutoValue_TransportContext transportContext = (AutoValue_TransportContext) this.second;
                OutboxSender$$ExternalSyntheticLambda0 callback = (OutboxSender$$ExternalSyntheticLambda0) this.third;
                AutoValue_EventInternal event = (AutoValue_EventInternal) this.fourth;
                Logger logger = DefaultScheduler.LOGGER;
                try {
                    // An unregistered backend name is logged as a warning and the event is
                    // dropped.
                    TransportBackend backend = scheduler.backendRegistry.get(transportContext.backendName);
                    if (backend == null) {
                        String message = String.format("Transport backend '%s' is not registered", transportContext.backendName);
                        logger.warning(message);
                        new IllegalArgumentException(message);
                        callback.getClass();
                    } else {
                        // The event is decorated by the backend before it is persisted, and the
                        // write runs inside the store's critical section.
                        AutoValue_EventInternal decoratedEvent = ((CctTransportBackend) backend).decorate(event);
                        SynchronizationGuard guard = scheduler.guard;
                        SentryClient$$ExternalSyntheticLambda0 persistTask = new SentryClient$$ExternalSyntheticLambda0(scheduler, transportContext, decoratedEvent, 1);
                        ((SQLiteEventStore) guard).runCriticalSection(persistTask);
                        callback.getClass();
                    }
                } catch (Exception e) {
                    logger.warning("Error scheduling event " + e.getMessage());
                    callback.getClass();
                }
                return;
            }
            case 2:
                AllIssuesLoader.$r8$lambda$r_AorgiaLF4K8p67ioR9GaTyEj4((AllIssuesLoader) this.first, (AllIssuesLoader$loadIssues$parser$1) this.second, (List) this.third, (Function2) this.fourth);
                return;
            case 3:
                ((NewsLocalFileResponse.Factory) null).$r8$lambda$kB1CPfo_58CZCvOmLnVCrMhLUO4((String) this.second, (BlockingFileInputStream) this.first, (ScheduledExecutorService) this.third, (Executor) this.fourth);
                return;
            case 4:
                PaywallJavascriptInterface.$r8$lambda$qYFL0CwoDMste5vSE4ASkzV9Hfg((PaywallJavascriptInterface) this.first, (String) this.second, (String) this.third, (String) this.fourth);
                return;
            default:
                // Any classId not listed, including 0, runs this adapter task.
                DownloadedEditionsAdapter.EditionViewHolder.$r8$lambda$sNgZgcyQ91BJGKO27_WpAk8c_Ds((Edition) this.first, (DownloadedEditionsAdapter.EditionViewHolder) this.second, (DownloadedEditionsAdapter) this.third, (EditionDownloadInformation) this.fourth);
                return;
        }
    }
}
