/*
 * Checked exception with no message; its constructor only requires that the value passed in is
 * non-null.
 */
package fi.selbenix.maggio.library.n3k;

import kotlin.jvm.internal.Intrinsics;

final class InvalidColorException extends Exception {
    public InvalidColorException(Object value) {
        Intrinsics.checkNotNullParameter(value, "value");
    }
}
