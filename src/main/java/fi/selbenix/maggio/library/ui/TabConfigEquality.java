package fi.selbenix.maggio.library.ui;

import fi.selbenix.maggio.library.model.TabConfiguration;

/**
 * A tab page that knows the pager position it was made for and whether a tab configuration still
 * describes it, so the pager keeps the page only while both hold.
 */
public interface TabConfigEquality {
    /**
     * The pager position this page was created for.
     */
    int getPosition();

    boolean matches(TabConfiguration tabConfiguration);
}
