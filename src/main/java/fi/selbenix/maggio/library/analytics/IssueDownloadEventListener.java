/*
 * Turns issue download and processing callbacks into analytics events. Each callback creates an
 * event with a fixed name and adds the issue's name, product and organization attributes from the
 * ContentValues it receives, using IssueEventDecorator. It then writes the event to the shared
 * LibraryAnalytics. Only completion carries extra data, the duration.
 */
package fi.selbenix.maggio.library.analytics;

import android.content.ContentValues;

import fi.selbenix.common.analytics.Event;
import fi.selbenix.editions.internal.service.IssueDownloader;
import fi.selbenix.maggio.library.event.LibraryAnalytics;

public final class IssueDownloadEventListener implements IssueDownloader.EventListener {
    @Override // fi.selbenix.editions.internal.service.IssueDownloader.EventListener
    public void onDownloadBegan(ContentValues contentValues) {
        // A new IssueAnalyticsInformation is built for every callback, so each event carries the
        // row values passed with that callback.
        LibraryAnalytics.INSTANCE.write(IssueEventDecorator.decorate(Event.Companion.create("Download began"), new IssueAnalyticsInformation(contentValues)));
    }

    @Override // fi.selbenix.editions.internal.service.IssueDownloader.EventListener
    public void onDownloadCancelled(ContentValues contentValues) {
        LibraryAnalytics.INSTANCE.write(IssueEventDecorator.decorate(Event.Companion.create("Download cancelled"), new IssueAnalyticsInformation(contentValues)));
    }

    @Override // fi.selbenix.editions.internal.service.IssueDownloader.EventListener
    public void onDownloadCompleted(ContentValues contentValues, long duration) {
        // Duration is added after the issue attributes and before writing; its unit is whatever
        // the downloader passes in.
        Event event = IssueEventDecorator.decorate(Event.Companion.create("Download completed"), new IssueAnalyticsInformation(contentValues));
        event.withAttribute("Duration", duration);
        LibraryAnalytics.INSTANCE.write(event);
    }

    @Override // fi.selbenix.editions.internal.service.IssueDownloader.EventListener
    public void onDownloadFailed(ContentValues contentValues) {
        LibraryAnalytics.INSTANCE.write(IssueEventDecorator.decorate(Event.Companion.create("Download failed"), new IssueAnalyticsInformation(contentValues)));
    }

    @Override // fi.selbenix.editions.internal.service.IssueDownloader.EventListener
    public void onDownloadResumed(ContentValues contentValues) {
        LibraryAnalytics.INSTANCE.write(IssueEventDecorator.decorate(Event.Companion.create("Download resumed"), new IssueAnalyticsInformation(contentValues)));
    }

    @Override // fi.selbenix.editions.internal.service.IssueDownloader.EventListener
    public void onDownloadedIssueIsReadyToRead(ContentValues contentValues) {
        LibraryAnalytics.INSTANCE.write(IssueEventDecorator.decorate(Event.Companion.create("Downloaded issue ready to read"), new IssueAnalyticsInformation(contentValues)));
    }

    @Override // fi.selbenix.editions.internal.service.IssueDownloader.EventListener
    public void onProcessingCompleted(ContentValues contentValues) {
        LibraryAnalytics.INSTANCE.write(IssueEventDecorator.decorate(Event.Companion.create("Processing completed"), new IssueAnalyticsInformation(contentValues)));
    }

    @Override // fi.selbenix.editions.internal.service.IssueDownloader.EventListener
    public void onProcessingResumed(ContentValues contentValues) {
        LibraryAnalytics.INSTANCE.write(IssueEventDecorator.decorate(Event.Companion.create("Processing resumed"), new IssueAnalyticsInformation(contentValues)));
    }

    @Override // fi.selbenix.editions.internal.service.IssueDownloader.EventListener
    public void onProcessingStopped(ContentValues contentValues) {
        // Stopping shares one event name for both stages, so the name alone does not tell which
        // stage was stopped.
        LibraryAnalytics.INSTANCE.write(IssueEventDecorator.decorate(Event.Companion.create("Download/processing stopped"), new IssueAnalyticsInformation(contentValues)));
    }
}
