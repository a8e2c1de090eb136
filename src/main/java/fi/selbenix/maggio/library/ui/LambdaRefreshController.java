/*
 * Connects a SwipeRefreshLayout to a refresh callback: a pull runs the callback, and the spinner
 * stops when an issue sync-end broadcast arrives. The broadcast receiver's registration follows
 * the layout's window attachment, so it is active only while the layout is attached.
 */
package fi.selbenix.maggio.library.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import fi.selbenix.editions.internal.service.SyncBroadcaster;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class LambdaRefreshController implements SwipeRefreshLayout.OnRefreshListener
{

    private Function0<Unit> onRefreshCallback;
    private SwipeRefreshLayout refreshContainer;
    private BroadcastReceiver broadcastReceiver;

    public LambdaRefreshController(
            @NonNull SwipeRefreshLayout refreshContainer,
            @NonNull Function0<Unit> onRefreshCallback)
    {
        this.refreshContainer = refreshContainer;
        this.onRefreshCallback = onRefreshCallback;

        listenToLibraryUpdates();

        this.refreshContainer.setOnRefreshListener(this);
    }

    /**
     * Without a context no receiver is registered, so the spinner is never stopped by a sync
     * broadcast. The receiver is registered only while the layout is attached to a window.
     */
    private void listenToLibraryUpdates()
    {
        Context context = refreshContainer.getContext();
        if (context == null) return;

        IntentFilter intentFilter = new IntentFilter("fi.selbenix.maggio.library.intent.action.SYNC_END");

        broadcastReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                boolean syncIntent = "fi.selbenix.maggio.library.intent.action.SYNC_END".equals(intent.getAction());
                boolean managedContentSync = intent.getIntExtra("fi.selbenix.maggio.library.intent.extra.SYNC_TYPE", 0)
                        == SyncBroadcaster.SYNC_TYPE_ISSUES;

                // Both the action and the sync type must match; a missing type extra reads as 0
                // and stops the spinner only if 0 equals SYNC_TYPE_ISSUES.
                if (!syncIntent || !managedContentSync) return;

                refreshContainer.setRefreshing(false);
            }
        };

        final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);

        // The attach listener below fires only on later attachments, so a layout that is already
        // attached must be registered here.
        if (ViewCompat.isAttachedToWindow(refreshContainer))
            broadcastManager.registerReceiver(broadcastReceiver, intentFilter);

        // Each detach unregisters the receiver and each later attach registers the same receiver
        // again.
        refreshContainer.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener()
        {
            @Override
            public void onViewAttachedToWindow(View v)
            {
                broadcastManager.registerReceiver(broadcastReceiver, intentFilter);
            }

            @Override
            public void onViewDetachedFromWindow(View v)
            {
                broadcastManager.unregisterReceiver(broadcastReceiver);
            }
        });
    }

    /**
     * Only starts the work; the spinner keeps turning until the matching sync broadcast calls
     * setRefreshing(false).
     */
    @Override
    public void onRefresh()
    {
        onRefreshCallback.invoke();
    }
}
