package fi.selbenix.maggio.library.n3k;

import kotlin.ExceptionsKt;

final class InvalidColorException extends Exception {
    /**
     * The value is only null-checked and not kept.
     */
    public InvalidColorException(Object value) {
        ExceptionsKt.checkNotNullParameter(value, "value");
    }
}
