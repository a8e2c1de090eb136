/*
 * Exposes a two-argument expression function that renders an integer as a zero-padded decimal
 * string. The shared AnyFunc instance checks the argument count, converts both arguments with
 * HelperTypesKt.numberAsInt, and passes them to the private formatter, which builds a "%0<width>d"
 * pattern for String.format.
 */
package fi.selbenix.maggio.library.n3k.functions;

import kotlin.jvm.internal.Intrinsics;
import fi.selbenix.maggio.library.n3k.AnyFunc;
import fi.selbenix.maggio.library.n3k.RunError;

import java.util.Arrays;
import java.util.List;

import kotlin.jvm.internal.Reflection;

public final class ZeroPadKt {
    private static final AnyFunc zeroPadFunc = new AnyFunc() {
        @Override
        public final Object run(List<? extends Object> args) throws RunError.BadNumberOfArguments,
                RunError.ParameterConversionFailure {
            Intrinsics.checkNotNullParameter(args, "args");
            if (args.size() != 2) {
                throw new RunError.BadNumberOfArguments(2, args.size());
            }
            // Argument 0 is the value and argument 1 the width. The value is converted and checked
            // first, so when both are unusable the error names index 0.
            Number numberAsInt = HelperTypesKt.numberAsInt(args.get(0));
            if (numberAsInt == null) {
                throw new RunError.ParameterConversionFailure(0, args.get(0), Reflection.getOrCreateKotlinClass(Integer.class).toString());
            }
            int intValue = numberAsInt.intValue();
            Number widthAsInt = HelperTypesKt.numberAsInt(args.get(1));
            if (widthAsInt != null) {
                return ZeroPadKt.zeroPad(intValue, widthAsInt.intValue());
            }
            throw new RunError.ParameterConversionFailure(1, args.get(1), Reflection.getOrCreateKotlinClass(Integer.class).toString());
        }
    };

    /**
     * Padding counts the minus sign and never truncates: value 7 with width 3 gives "007", -5 with
     * width 4 gives "-005", and 1234 with width 2 stays "1234".
     */
    private static final String zeroPad(int value, int width) {
        StringBuilder sb = new StringBuilder("%0");
        sb.append(width);
        sb.append("d");
        String format = String.format(sb.toString(), Arrays.copyOf(new Object[]{Integer.valueOf(value)}, 1));
        Intrinsics.checkNotNullExpressionValue(format, "format(this, *args)");
        return format;
    }

    public static final AnyFunc getZeroPadFunc() {
        return zeroPadFunc;
    }
}
