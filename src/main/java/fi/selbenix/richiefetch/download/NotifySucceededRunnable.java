/*
 * A queued task that calls notifySucceeded on a MultilistenerDownload with a string argument and
 * an index. run() ignores classId, because its switch has only a default branch, and casts the
 * stored fields back.
 */
package fi.selbenix.richiefetch.download;

import java.io.Serializable;

public final class NotifySucceededRunnable implements Runnable {
    public final int classId;
    public final Serializable argument;
    public final FileDownloadListener listener;
    public final int index;
    public final void run() {
        switch (this.classId) {
            default: 
                ((MultilistenerDownload)this.listener).notifySucceeded((String)this.argument, this.index);
                return;
        }
    }

    public NotifySucceededRunnable(MultilistenerDownload MultilistenerDownload2, String string2, int n) {
        this.classId = 1;
        this.listener = MultilistenerDownload2;
        this.argument = string2;
        this.index = n;
    }
}
