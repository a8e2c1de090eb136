/*
 * Builds one-argument functions that shift a coordinate into the frame of a base point by
 * subtracting the point's x or y. Each function needs exactly one argument, returns null for a
 * null argument, and converts anything else with asDouble. Example: with base x 10, an argument of
 * 25 gives 15.0. A wrong argument count raises BadNumberOfArguments with the expected count 1 and
 * the actual size. A value asDouble cannot convert raises ParameterConversionFailure for index 0,
 * carrying the value and the Double class name.
 */
package fi.selbenix.maggio.library.n3k;

import kotlin.jvm.internal.Intrinsics;
import java.util.List;

import kotlin.jvm.internal.Reflection;

public final class TranslateKt {
    public static final AnyFunc makeTranslateX(final LayoutPoint layoutPoint) {
        Intrinsics.checkNotNullParameter(layoutPoint, "base");
        return new AnyFunc() {
            @Override // fi.selbenix.maggio.library.n3k.AnyFunc
            public final Object run(List<? extends Object> list) throws RunError.BadNumberOfArguments, RunError.ParameterConversionFailure {
                Number value;
                Intrinsics.checkNotNullParameter(list, "args");
                if (list.size() == 1) {
                    Double d = null;
                    if (list.get(0) == null) {
                        return null;
                    }
                    Object obj = list.get(0);
                    if (!(obj == null || (value = ExpressionEvaluatorKt.asDouble(obj)) == null)) {
                        // The base point's x is read on each call, not when the function is made.
                        d = Double.valueOf(value.doubleValue() - layoutPoint.getX());
                    }
                    if (d != null) {
                        return d;
                    }
                    throw new RunError.ParameterConversionFailure(0, list.get(0), Reflection.getOrCreateKotlinClass(Double.class).toString());
                }
                throw new RunError.BadNumberOfArguments(1, list.size());
            }
        };
    }

    public static final AnyFunc makeTranslateY(final LayoutPoint layoutPoint) {
        Intrinsics.checkNotNullParameter(layoutPoint, "base");
        return new AnyFunc() {
            @Override // fi.selbenix.maggio.library.n3k.AnyFunc
            public final Object run(List<? extends Object> list) throws RunError.BadNumberOfArguments, RunError.ParameterConversionFailure {
                Number value;
                Intrinsics.checkNotNullParameter(list, "args");
                if (list.size() == 1) {
                    Double d = null;
                    if (list.get(0) == null) {
                        return null;
                    }
                    Object obj = list.get(0);
                    if (!(obj == null || (value = ExpressionEvaluatorKt.asDouble(obj)) == null)) {
                        // The same as the x version, but subtracts the base point's y.
                        d = Double.valueOf(value.doubleValue() - layoutPoint.getY());
                    }
                    if (d != null) {
                        return d;
                    }
                    throw new RunError.ParameterConversionFailure(0, list.get(0), Reflection.getOrCreateKotlinClass(Double.class).toString());
                }
                throw new RunError.BadNumberOfArguments(1, list.size());
            }
        };
    }
}
