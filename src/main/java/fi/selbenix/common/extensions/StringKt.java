/*
 * String helpers: percent-encoding for URL queries, null-or-blank filtering with an optional side
 * effect, and truncation to a prefix.
 */
package fi.selbenix.common.extensions;

import android.net.Uri;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;

public final class StringKt {
    public static final String encodeUrlQueryAllowed(String str) {
        // Characters in the second argument pass through unchanged and all others are
        // percent-encoded as UTF-8, so "a b" becomes "a%20b" while "?", "&" and "=" stay as they
        // are.
        return Uri.encode(str, "!$&\\'()*+,-./0123456789:;=?@ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz~");
    }

    public static final String ifNotNullOrBlank(String str, Function1 function1) {
        String str2;
        Intrinsics.checkNotNullParameter(function1, "block");
        // Blank means empty or whitespace only: for "  " the block is not run and null is
        // returned; for "x" the block runs with "x" and "x" is returned.
        if (str != null && !StringsKt.isBlank(str)) {
            function1.invoke(str);
            str2 = str;
        } else {
            str2 = null;
        }
        return str2;
    }

    public static final String ifNotNullOrBlank(String str) {
        String str2 = str;
        return str == null || StringsKt.isBlank(str2) ? null : str2;
    }

    public static final String prefix(String str, int i) {
        Intrinsics.checkNotNullParameter(str, "<this>");
        // A count longer than the string returns it whole, so prefix("ab", 5) is "ab", while
        // prefix("abcdef", 3) is "abc"; a negative count makes substring throw.
        if (i > str.length()) {
            return str;
        }
        String substring = str.substring(0, i);
        Intrinsics.checkNotNullExpressionValue(substring, "this as java.lang.String\u2026ing(startIndex, endIndex)");
        return substring;
    }
}
