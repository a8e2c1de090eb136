/*
 * Holds factories that turn plain functions into AnyFunc implementations for the expression
 * evaluator, plus numberAsInt for loose integer conversion. Each wrapper checks the argument count
 * first, then converts each argument to the wrapped function's parameter type. A failed conversion
 * throws ParameterConversionFailure carrying the argument index and the expected type. The
 * one-argument wrappers return null for a null argument without calling the function, while the
 * two-argument wrapper treats a null argument as a failed conversion.
 */
package fi.selbenix.maggio.library.n3k.functions;

import kotlin.jvm.internal.Intrinsics;
import fi.selbenix.maggio.library.n3k.AnyFunc;
import fi.selbenix.maggio.library.n3k.ExpressionEvaluatorKt;
import fi.selbenix.maggio.library.n3k.RunError;

import java.util.List;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Reflection;

public final class HelperTypesKt {
    // Relies on a reified type parameter, so it only works when inlined.
    public static final <In0, Out> AnyFunc makeFunc1(final Function1<? super In0, ? extends Out> f, final Function1<Object, ? extends In0> convert0) {
        Intrinsics.throwUndefinedForReified();
        throw null;
    }

    // Relies on reified type parameters, so it only works when inlined.
    public static final <In0, In1, Out> AnyFunc makeFunc2(final Function2<? super In0, ? super In1, ? extends Out> f, final Function1<Object, ? extends In0> convert0, final Function1<Object, ? extends In1> convert1) {
        Intrinsics.throwUndefinedForReified();
        throw null;
    }

    /**
     * Any value that asDouble can read as a double reaches f, and f's result is returned without
     * further checks.
     */
    public static final AnyFunc wrapDoubleDoubleFunc1(final Function1<? super Double, Double> f) {
        return new AnyFunc() {
            @Override
            public final Object run(List<? extends Object> args) throws RunError.BadNumberOfArguments, RunError.ParameterConversionFailure {
                if (args.size() != 1) {
                    throw new RunError.BadNumberOfArguments(1, args.size());
                }
                if (args.get(0) == null) {
                    return null;
                }
                Object arg = args.get(0);
                Double value = arg != null ? ExpressionEvaluatorKt.asDouble(arg) : null;
                if (value != null) {
                    return f.invoke(value);
                }
                throw new RunError.ParameterConversionFailure(0, args.get(0), Reflection.getOrCreateKotlinClass(Double.class).toString());
            }
        };
    }

    /**
     * Only actual String instances reach f; no conversion is tried, so a number argument fails.
     */
    public static final AnyFunc wrapStringStringFunc1(final Function1<? super String, String> f) {
        return new AnyFunc() {
            @Override
            public final Object run(List<? extends Object> args) throws RunError.BadNumberOfArguments, RunError.ParameterConversionFailure {
                if (args.size() != 1) {
                    throw new RunError.BadNumberOfArguments(1, args.size());
                }
                if (args.get(0) == null) {
                    return null;
                }
                Object obj = args.get(0);
                String str = obj instanceof String ? (String) obj : null;
                if (str != null) {
                    return f.invoke(str);
                }
                throw new RunError.ParameterConversionFailure(0, args.get(0), Reflection.getOrCreateKotlinClass(String.class).toString());
            }
        };
    }

    /**
     * Argument 0 is converted and checked before argument 1, so when both are bad the error names
     * index 0.
     */
    public static final AnyFunc wrapDoubleDoubleDoubleFunc2(final Function2<? super Double, ? super Double, Double> f) {
        return new AnyFunc() {
            @Override
            public final Object run(List<? extends Object> args) throws RunError.BadNumberOfArguments, RunError.ParameterConversionFailure {
                if (args.size() != 2) {
                    throw new RunError.BadNumberOfArguments(2, args.size());
                }
                Object arg0 = args.get(0);
                Double value0 = arg0 != null ? ExpressionEvaluatorKt.asDouble(arg0) : null;
                if (value0 == null) {
                    throw new RunError.ParameterConversionFailure(0, args.get(0), Reflection.getOrCreateKotlinClass(Double.class).toString());
                }
                Object arg1 = args.get(1);
                Double value1 = arg1 != null ? ExpressionEvaluatorKt.asDouble(arg1) : null;
                if (value1 != null) {
                    return f.invoke(value0, value1);
                }
                throw new RunError.ParameterConversionFailure(1, args.get(1), Reflection.getOrCreateKotlinClass(Double.class).toString());
            }
        };
    }

    /**
     * Only a boxed Integer qualifies; a Double such as 2.0 fails here, although numberAsInt would
     * accept it.
     */
    public static final AnyFunc wrapIntBoolFunc1(final Function1<? super Integer, Boolean> f) {
        return new AnyFunc() {
            @Override
            public final Object run(List<? extends Object> args) throws RunError.BadNumberOfArguments, RunError.ParameterConversionFailure {
                if (args.size() != 1) {
                    throw new RunError.BadNumberOfArguments(1, args.size());
                }
                if (args.get(0) == null) {
                    return null;
                }
                Object obj = args.get(0);
                Integer num = obj instanceof Integer ? (Integer) obj : null;
                if (num != null) {
                    return f.invoke(num);
                }
                throw new RunError.ParameterConversionFailure(0, args.get(0), Reflection.getOrCreateKotlinClass(Integer.class).toString());
            }
        };
    }

    /**
     * An Integer is returned as is; any other non-null value goes through asDouble and is
     * truncated toward zero, so 2.9 gives 2 and -2.9 gives -2. Null, and values that asDouble
     * rejects, give null.
     */
    public static final Integer numberAsInt(Object obj) {
        if (obj instanceof Integer) {
            return (Integer) obj;
        }
        if (obj != null) {
            Double number = ExpressionEvaluatorKt.asDouble(obj);
            // The int cast saturates outside the int range and turns NaN into 0, so 1e12 becomes
            // 2147483647.
            return number != null ? Integer.valueOf((int) number.doubleValue()) : null;
        }
        return null;
    }
}
