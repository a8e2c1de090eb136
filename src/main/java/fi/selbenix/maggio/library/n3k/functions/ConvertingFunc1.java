/*
 * Adapts a one-argument function to AnyFunc. It checks that exactly one argument was given and
 * passes a null argument through as null. Otherwise it maps the argument with converter0 and hands
 * the result to function. When the converter returns null, no typed failure is reported; the call
 * goes to throwUndefinedForReified instead.
 */
package fi.selbenix.maggio.library.n3k.functions;

import kotlin.jvm.internal.Intrinsics;
import fi.selbenix.maggio.library.n3k.AnyFunc;
import fi.selbenix.maggio.library.n3k.RunError;

import java.util.List;

import kotlin.jvm.functions.Function1;

public final class ConvertingFunc1 implements AnyFunc {
    /**
     * Maps the raw argument to the function's input type; a null result means the argument could
     * not be converted.
     */
    final Function1 converter0;
    final Function1 function;

    public ConvertingFunc1(Function1 convert0, Function1 f) {
        converter0 = convert0;
        function = f;
    }

    @Override
    public final Object run(List<? extends Object> args) throws RunError.BadNumberOfArguments {
        if (args.size() != 1) {
            throw new RunError.BadNumberOfArguments(1, args.size());
        }
        if (args.get(0) == null) {
            return null;
        }
        Object converted = converter0.invoke(args.get(0));
        if (converted == null) {
            // The failure report needs the reified type, available only in inlined copies.
            Intrinsics.throwUndefinedForReified();
            throw null;
        }
        return function.invoke(converted);
    }
}
