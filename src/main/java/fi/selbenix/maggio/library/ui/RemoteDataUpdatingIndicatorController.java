/*
 * Shows a SwipeRefreshLayout spinner while the shared remote-data coordinator reports an update in
 * progress, and hides the view otherwise. It registers itself with the coordinator and syncs once
 * on construction. On each start or finish callback it re-reads isUpdating instead of relying on
 * which callback arrived.
 */
package fi.selbenix.maggio.library.ui;

import android.content.Context;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import fi.selbenix.maggio.library.standalone.R;

import kotlin.jvm.internal.Intrinsics;

public final class RemoteDataUpdatingIndicatorController implements RemoteDataUpdateCoordinator.RemoteDataUpdateCoordinatorListener {
    private final SwipeRefreshLayout remoteDataLoadingIndicatorView;
    private final RemoteDataUpdateCoordinator remoteDataUpdateCoordinator;

    public RemoteDataUpdatingIndicatorController(SwipeRefreshLayout swipeRefreshLayout, Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        this.remoteDataLoadingIndicatorView = swipeRefreshLayout;
        // Taken from the shared holder, so every controller watches the same update state.
        RemoteDataUpdateCoordinator remoteDataUpdateCoordinator = RemoteDataUpdateCoordinatorHolder.INSTANCE.getRemoteDataUpdateCoordinator();
        this.remoteDataUpdateCoordinator = remoteDataUpdateCoordinator;
        // The indicator's start and end offsets are both set to this dimension, so it appears at a
        // fixed vertical position.
        int dimensionPixelSize = context.getResources().getDimensionPixelSize(R.dimen.m_remote_data_loading_indicator_start_position);
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setProgressViewOffset(false, dimensionPixelSize, dimensionPixelSize);
        }
        remoteDataUpdateCoordinator.addListener(this);
        // Syncing at once covers an update that began before this controller registered.
        updateIndicator();
    }

    private final void updateIndicator() {
        SwipeRefreshLayout swipeRefreshLayout = this.remoteDataLoadingIndicatorView;
        // With no layout the controller still registers but never changes anything.
        if (swipeRefreshLayout != null) {
            if (this.remoteDataUpdateCoordinator.isUpdating()) {
                // The view is hidden completely when no update is running.
                swipeRefreshLayout.setVisibility(View.VISIBLE);
                swipeRefreshLayout.setRefreshing(true);
                return;
            }
            swipeRefreshLayout.setVisibility(View.GONE);
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    public void onFinishedUpdatingData() {
        updateIndicator();
    }

    public void onStartedUpdatingData() {
        updateIndicator();
    }
}
