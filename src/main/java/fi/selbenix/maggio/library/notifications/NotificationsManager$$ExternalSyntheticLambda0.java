package fi.selbenix.maggio.library.notifications;

import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import fi.selbenix.rxjava.subjects.SingleSubject;

import java.net.URL;

/**
 * One Runnable class serving several callers; the id chooses the target and how the two stored
 * objects are cast.
 */
public final /* synthetic */ class NotificationsManager$$ExternalSyntheticLambda0 implements Runnable {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ Object f$0;
    public final /* synthetic */ Object f$1;

    @Override // java.lang.Runnable
    public final void run() {
        int i = this.$r8$classId;
        Object obj = this.f$1;
        Object obj2 = this.f$0;
        // Ids 0 and 3 and any unlisted id go to NotificationsManager; 1 and 2 go to other classes.
        // A wrong id and object pair fails with ClassCastException when run.
        switch (i) {
            case 0:
                NotificationsManager.$r8$lambda$GGJXoauzaZ3wB6ye26T0NRhFctY((RemoteMessage.Notification) obj2, (NotificationsManager) obj);
                return;
            case 1:
                NotificationRequestHandler.INSTANCE.queueDownloadOnMainThread((URL) obj2, (NotificationRequestHandler.Request) obj);
                return;
            case 2:
                ((FirebaseTokenUpdateListener) obj).onFetchTimeout((SingleSubject) obj2);
                return;
            case 3:
                NotificationsManager.$r8$lambda$15xO4_C3prFy_2RI0ik9lDgjKas((RemoteMessage) obj2, (NotificationsManager) obj);
                return;
            default:
                NotificationsManager.$r8$lambda$J7BFpLNRyb15FzAjT_s5XMzn5Go((Bundle) obj2, (NotificationsManager) obj);
                return;
        }
    }

    /**
     * The first object becomes f$0 and is passed first; the second becomes f$1.
     */
    public /* synthetic */ NotificationsManager$$ExternalSyntheticLambda0(int i, Object obj, Object obj2) {
        this.$r8$classId = i;
        this.f$0 = obj;
        this.f$1 = obj2;
    }
}
