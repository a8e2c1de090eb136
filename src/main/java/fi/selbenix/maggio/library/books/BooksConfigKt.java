/*
 * Maps a tab identifier string to a Tab: only "front_page" maps, to Tab.FEATURED, and every other
 * identifier yields null.
 */
package fi.selbenix.maggio.library.books;

import kotlin.jvm.internal.Intrinsics;
import fi.selbenix.booklibraryui.Tab;


public final class BooksConfigKt {
    public static final Tab tabFromIdentifier(String tabIdentifier) {
        Intrinsics.checkNotNullParameter(tabIdentifier, "tabIdentifier");
        if (Intrinsics.areEqual(tabIdentifier, "front_page")) {
            return Tab.FEATURED;
        }
        return null;
    }
}
