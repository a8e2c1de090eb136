/*
 * A queued task that calls startAttempt on the RetryingFileDownload passed as its argument; run()
 * ignores classId, so an argument of any other type fails the cast.
 */
package fi.selbenix.richiefetch.download;

public final class StartAttemptRunnable implements Runnable {
    public final int classId;
    public final Object argument;
    public final void run() {
        switch (this.classId) {
            default: 
                ((RetryingFileDownload)this.argument).startAttempt();
                return;
        }
    }

    public StartAttemptRunnable(int n, Object obj) {
        this.classId = n;
        this.argument = obj;
    }
}
