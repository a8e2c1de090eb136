/*
 * Returns the embedded commit hash cut to at most ten characters, or an empty string when the
 * helper returns null.
 */
package fi.selbenix.common.utils;

import fi.selbenix.common.extensions.StringKt;

import kotlin.jvm.internal.Intrinsics;

public final class RichieSdkUtilsKt {
public static final String richieSdkGitCommitHash() {
    String str = StringKt.ifNotNullOrBlank("11a762caecf0116b85143c0e93ab936f27692e3f");
    if (str != null) {
        // Shorter values are kept whole, while a 40-character hash yields its first 10.
        String substring = str.substring(0, str.length() < 10 ? str.length() : 10);
        Intrinsics.checkNotNullExpressionValue(substring, "this as java.lang.String…ing(startIndex, endIndex)");
        return substring;
    }
    return "";
}
}
