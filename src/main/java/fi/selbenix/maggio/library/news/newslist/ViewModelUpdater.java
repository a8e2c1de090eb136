/*
 * Turns news feed provider updates into ViewModels for a single listener. The constructor
 * registers with the provider, sets its update mode and at once posts a view model built from the
 * last successful feed, or a loading state if there is none. Later results arrive through
 * onNewsFeedUpdated. Once content has been posted, loading and failure states are ignored.
 * onDestroy unregisters from the provider.
 */
package fi.selbenix.maggio.library.news.newslist;

import androidx.annotation.NonNull;

import fi.selbenix.maggio.library.news.NewsFeed;
import fi.selbenix.maggio.library.news.NewsFeedProvider;

import java.lang.ref.WeakReference;

public final class ViewModelUpdater implements NewsFeedProvider.NewsFeedUpdateListener {

    public interface Listener {
        void onViewModelUpdate(@NonNull ViewModel viewModel);
    }

    public enum ViewState {
        VIEW_STATE_INITIAL_LOADING,
        VIEW_STATE_LOADING_FAILED,
        VIEW_STATE_CONTENT_LOADED,
    }

    @NonNull
    private final NewsFeedProvider newsFeedProvider;

    @NonNull
    private final WeakReference<Listener> listener;

    @NonNull
    private ViewState viewState;

    public ViewModelUpdater(@NonNull NewsFeedProvider newsFeedProvider,
                            @NonNull Listener listener,
                            boolean updateOnlyIfNoContent) {
        this.newsFeedProvider = newsFeedProvider;
        this.listener = new WeakReference<>(listener);
        // Set before the first post so the content-loaded guard in postViewModelUpdate cannot
        // block it.
        viewState = ViewState.VIEW_STATE_INITIAL_LOADING;

        newsFeedProvider.addListener(this);
        newsFeedProvider.updateOnlyIfNoContent(updateOnlyIfNoContent);

        postInitialViewModel();
    }

    private void postInitialViewModel() {
        NewsFeed lastContent = newsFeedProvider.getLastSuccessfulUpdate();
        if (lastContent != null) {
            postViewModelUpdate(ViewState.VIEW_STATE_CONTENT_LOADED, lastContent);
        } else {
            postViewModelUpdate(ViewState.VIEW_STATE_INITIAL_LOADING, null);
        }
    }

    private void postViewModelUpdate(@NonNull ViewState state, NewsFeed newsFeed) {
        // Content is sticky: after CONTENT_LOADED, only further content is posted. Example:
        // content has loaded, then a refresh fails with a null feed; the failure is dropped and
        // the listener keeps the content. Newer content still replaces older content.
        if (viewState == ViewState.VIEW_STATE_CONTENT_LOADED && state != ViewState.VIEW_STATE_CONTENT_LOADED) {
            return;
        }

        ViewModel viewModel;
        switch (state) {
            case VIEW_STATE_INITIAL_LOADING:
                viewModel = ViewModel.Companion.newLoadingViewModel();
                break;
            case VIEW_STATE_LOADING_FAILED:
                viewModel = ViewModel.Companion.newLoadingFailedViewModel();
                break;
            case VIEW_STATE_CONTENT_LOADED:
                viewModel = ViewModel.Companion.newLoadedViewModel(newsFeed);
                break;
            default:
                throw new IllegalStateException();
        }

        // Updated even when the listener is gone, so the sticky rule still applies to later calls.
        viewState = state;

        Listener listener = this.listener.get();
        if (listener != null) {
            listener.onViewModelUpdate(viewModel);
        }
    }

    @Override
    public void onNewsFeedUpdated(@NonNull String url, NewsFeed newsFeed) {
        // A null feed marks a failed update and becomes LOADING_FAILED, unless content was already
        // shown.
        if (newsFeed != null) {
            postViewModelUpdate(ViewState.VIEW_STATE_CONTENT_LOADED, newsFeed);
        } else {
            postViewModelUpdate(ViewState.VIEW_STATE_LOADING_FAILED, null);
        }
    }

    public void onDestroy() {
        newsFeedProvider.removeListener(this);
    }
}
