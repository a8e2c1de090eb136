/*
 * Provides a function that maps one of the exact strings left, center, right or justified to the
 * matching TextAlignment constant. A null argument gives null. Any other value, including a string
 * with different case or spacing or a non-String, throws ParameterConversionFailure.
 */
package fi.selbenix.maggio.library.n3k.functions;

import kotlin.jvm.internal.Intrinsics;
import fi.selbenix.common.appconfig.n3k.TextAlignment;
import fi.selbenix.maggio.library.n3k.AnyFunc;
import fi.selbenix.maggio.library.n3k.RunError;

import java.util.List;

import kotlin.jvm.internal.Reflection;

public final class TextAlignmentKt {
    private static final AnyFunc textAlignmentFunc = new AnyFunc() {
        @Override
        public final Object run(List<? extends Object> args) throws RunError.BadNumberOfArguments, RunError.ParameterConversionFailure {
            if (args.size() != 1) {
                throw new RunError.BadNumberOfArguments(1, args.size());
            }
            if (args.get(0) == null) {
                return null;
            }
            Object obj = args.get(0);
            TextAlignment textAlignment = null;
            if (obj != null) {
                // obj is non-null here, so areEqual amounts to obj.equals, and the match is exact:
                // "Left" or " left" leaves textAlignment null.
                if (Intrinsics.areEqual(obj, "left")) {
                    textAlignment = TextAlignment.LEFT;
                } else if (Intrinsics.areEqual(obj, "center")) {
                    textAlignment = TextAlignment.CENTER;
                } else if (Intrinsics.areEqual(obj, "right")) {
                    textAlignment = TextAlignment.RIGHT;
                } else if (Intrinsics.areEqual(obj, "justified")) {
                    textAlignment = TextAlignment.JUSTIFIED;
                }
            }
            if (textAlignment != null) {
                return textAlignment;
            }
            throw new RunError.ParameterConversionFailure(0, args.get(0), Reflection.getOrCreateKotlinClass(TextAlignment.class).toString());
        }
    };

    public static final AnyFunc getTextAlignmentFunc() {
        return textAlignmentFunc;
    }
}
