package fi.selbenix.maggio.library.loader;

import fi.selbenix.editions.internal.catalog.CatalogEntry;

import java.util.List;

/**
 * Loads a list of issues from the issue catalog for a screen: refresh reports the current list to
 * the listener, and between resume and pause catalog updates refresh it again.
 */
public interface IssueLoader {
    void refresh();

    void pause();

    void resume();

    /** A null listener stops the reports. */
    void setListener(IssueLoaderListener listener);

    interface IssueLoaderListener {
        /**
         * Gets the loader itself, so one listener can serve several loaders.
         */
        void onIssuesLoaded(IssueLoader loader, List<CatalogEntry> issues);
    }
}
