/*
 * Row kinds in the bookmarks list, read as adapter view types by their ordinal.
 */
package fi.selbenix.maggio.library.ui.editions.bookmarks;

public enum EditionBookmarksFragmentViewType {
    HEADER,
    BOOKMARK
}
