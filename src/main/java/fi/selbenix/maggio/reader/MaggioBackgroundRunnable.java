/*
 * Packs one of five deferred calls into a single Runnable: an int classId picks the call, and up
 * to four Object slots carry its arguments, which run casts back to the types that call expects.
 * The slot values must match the chosen id, or the cast throws ClassCastException when the task
 * runs rather than when it is built.
 */
package fi.selbenix.maggio.reader;

import com.google.android.datatransport.TransportScheduleCallback;
import com.google.android.datatransport.runtime.EventInternal;
import com.google.android.datatransport.runtime.TransportContext;
import com.google.android.datatransport.runtime.scheduling.DefaultScheduler;

import fi.selbenix.editions.Edition;
import fi.selbenix.editions.internal.io.AllIssuesLoader;
import fi.selbenix.maggio.library.editions.EditionDownloadInformation;
import fi.selbenix.maggio.library.news.asset.BlockingFileInputStream;
import fi.selbenix.maggio.library.news.asset.NewsLocalFileResponse;
import fi.selbenix.maggio.library.paywall.PaywallJavascriptInterface;
import fi.selbenix.maggio.library.ui.editions.downloads.DownloadedEditionsAdapter;

import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;

import kotlin.jvm.functions.Function2;

public final class MaggioBackgroundRunnable implements Runnable {
    public final int classId;
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;

    /**
     * General form: the slots are passed in order and the id comes last. For id 1 the third slot
     * is the callback and the fourth the event; for any id outside 1 to 4, the first slot is the
     * Edition and the second the view holder.
     */
    public MaggioBackgroundRunnable(Object obj, Object obj2, Object obj3, Object obj4, int i) {
        this.classId = i;
        this.first = obj;
        this.second = obj2;
        this.third = obj3;
        this.fourth = obj4;
    }

    public MaggioBackgroundRunnable(String str, BlockingFileInputStream stream, ScheduledExecutorService service, Executor executor) {
        // Dedicated form for id 3: the stream goes into the first slot and the path string into
        // the second, the reverse of the parameter order.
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
                // DefaultScheduler.schedule runs this task on its executor: the event's backend
                // decorates it, the event store persists it in its critical section, and the
                // callback is told; an unregistered backend only logs a warning.
                ((DefaultScheduler) this.first).schedule((TransportContext) this.second, (EventInternal) this.fourth, (TransportScheduleCallback) this.third);
                return;
            }
            // Hands the issue loader the callback held in the fourth slot; the second and third
            // slots are not read.
            case 2:
                ((AllIssuesLoader) this.first).loadIssues((Function2) this.fourth);
                return;
            case 3:
                NewsLocalFileResponse.Factory.loadFromDisk((String) this.second, (BlockingFileInputStream) this.first, (ScheduledExecutorService) this.third, (Executor) this.fourth);
                return;
            case 4:
                PaywallJavascriptInterface.postMessage$lambda$0((PaywallJavascriptInterface) this.first, (String) this.second, (String) this.third, (String) this.fourth);
                return;
            // Every other id, including 0, binds the edition view holder with the edition and its
            // download information.
            default:
                ((DownloadedEditionsAdapter.EditionViewHolder) this.second).bindViews((Edition) this.first, (EditionDownloadInformation) this.fourth);
                return;
        }
    }
}
