package fi.selbenix.editions.internal.util;

import fi.selbenix.maggio.reader.LibraryIssue;

/**
 * Base of the load delegates the issue downloader gives each LibraryIssue it drives.
 */
public abstract class LoadDelegateSupport implements LibraryIssue.LoadDelegate {
}
