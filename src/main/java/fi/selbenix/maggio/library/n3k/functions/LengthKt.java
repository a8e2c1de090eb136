/*
 * Provides a one-argument length function. A String is counted by stringLength, a List by its
 * size, and a null argument gives null. Any other type throws ParameterConversionFailure with
 * Integer named as the target type.
 */
package fi.selbenix.maggio.library.n3k.functions;

import android.icu.text.BreakIterator;
import android.os.Build;

import fi.selbenix.maggio.library.n3k.AnyFunc;
import fi.selbenix.maggio.library.n3k.RunError;

import java.util.List;

import kotlin.jvm.internal.Reflection;

public final class LengthKt {
    private static final AnyFunc lengthFunc = new AnyFunc() {
        @Override
        public final Object run(List<? extends Object> args) throws RunError.BadNumberOfArguments, RunError.ParameterConversionFailure {
            if (args.size() != 1) {
                throw new RunError.BadNumberOfArguments(1, args.size());
            }
            if (args.get(0) == null) {
                return null;
            }
            Object obj = args.get(0);
            Integer num = null;
            if (obj != null) {
                if (obj instanceof String) {
                    num = Integer.valueOf(LengthKt.stringLength((String) obj));
                } else if (obj instanceof List) {
                    num = Integer.valueOf(((List) obj).size());
                }
            }
            if (num != null) {
                return num;
            }
            throw new RunError.ParameterConversionFailure(0, args.get(0), Reflection.getOrCreateKotlinClass(Integer.class).toString());
        }
    };

    // Counts user-perceived characters where the ICU break iterator is available.
    private static final int stringLength(String str) {
        // Below API level 24 the count is of UTF-16 code units, so an emoji outside the basic
        // plane counts as 2 there but as 1 from level 24 on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return str.length();
        }
        BreakIterator characterInstance = BreakIterator.getCharacterInstance();
        characterInstance.setText(str);
        int i = 0;
        // Each next call moves to the following character boundary, so the number of boundaries
        // before DONE is the number of characters and an empty string gives 0. For example, e
        // followed by a combining accent is 2 code units but counts as 1.
        while (characterInstance.next() != BreakIterator.DONE) {
            i++;
        }
        return i;
    }

    public static final AnyFunc getLengthFunc() {
        return lengthFunc;
    }
}
