/*
 * Row kinds in the downloaded editions list, matched to view types by their ordinal.
 */
package fi.selbenix.maggio.library.ui.editions.downloads;

public enum DownloadedEditionsFragmentViewType {
    HEADER,
    EDITION,
}
