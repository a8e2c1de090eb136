package fi.selbenix.maggio.library.books;

import fi.selbenix.booklibraryui.Tab;

import kotlin.ExceptionsKt;

public final class BooksConfigKt {
    /**
     * Maps a tab identifier to a library tab; only "front_page" is recognised, anything else
     * yields null.
     */
    public static final Tab tabFromIdentifier(String tabIdentifier) {
        ExceptionsKt.checkNotNullParameter(tabIdentifier, "tabIdentifier");
        if (ExceptionsKt.areEqual(tabIdentifier, "front_page")) {
            return Tab.FEATURED;
        }
        return null;
    }
}
