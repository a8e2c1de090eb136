/*
 * Single Runnable type that dispatches one of five deferred notification tasks chosen by an
 * integer kind. It carries a payload and a receiver, which are cast back to the expected types at
 * run time.
 */
package fi.selbenix.maggio.library.notifications;

import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import fi.selbenix.rxjava.subjects.SingleSubject;

import java.net.URL;

public final /* synthetic */ class NotificationTaskRunnable implements Runnable {
    public final /* synthetic */ int kind;
    public final /* synthetic */ Object payload;
    public final /* synthetic */ Object receiver;

    @Override // java.lang.Runnable
    public final void run() {
        // Kind 0 calls showNotificationBodyToast, 1 calls queueDownloadOnMainThread, 2 calls
        // onFetchTimeout, and 3 calls processRemoteMessage. Any other value calls
        // processBundleMessage; NotificationsManager uses 4 for that.
        int i = this.kind;
        Object obj = this.receiver;
        Object obj2 = this.payload;
        // A payload or receiver of the wrong type for its kind fails with ClassCastException when
        // the task runs, not when it is created.
        switch (i) {
            case 0:
                NotificationsManager.showNotificationBodyToast((RemoteMessage.Notification) obj2, (NotificationsManager) obj);
                return;
            case 1:
                NotificationRequestHandler.INSTANCE.queueDownloadOnMainThread((URL) obj2, (NotificationRequestHandler.Request) obj);
                return;
            case 2:
                ((FirebaseTokenUpdateListener) obj).onFetchTimeout((SingleSubject) obj2);
                return;
            case 3:
                NotificationsManager.processRemoteMessage((RemoteMessage) obj2, (NotificationsManager) obj);
                return;
            default:
                NotificationsManager.processBundleMessage((Bundle) obj2, (NotificationsManager) obj);
                return;
        }
    }

    /**
     * The first object becomes payload and is passed first; the second becomes receiver.
     */
    public /* synthetic */ NotificationTaskRunnable(int i, Object obj, Object obj2) {
        this.kind = i;
        this.payload = obj;
        this.receiver = obj2;
    }
}
