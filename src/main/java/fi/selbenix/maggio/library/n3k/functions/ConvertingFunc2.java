/*
 * Two-argument counterpart of ConvertingFunc1. After the count check, each argument is converted
 * by its own converter, the first before the second, and function receives both results. Null
 * arguments are not passed through here; they reach the converters unchanged.
 */
package fi.selbenix.maggio.library.n3k.functions;

import kotlin.jvm.internal.Intrinsics;
import fi.selbenix.maggio.library.n3k.AnyFunc;
import fi.selbenix.maggio.library.n3k.RunError;

import java.util.List;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class ConvertingFunc2 implements AnyFunc {
    final Function1 converter0;
    final Function1 converter1;
    final Function2 function;

    public ConvertingFunc2(Function1 convert0, Function1 convert1, Function2 f) {
        converter0 = convert0;
        converter1 = convert1;
        function = f;
    }

    @Override
    public final Object run(List<? extends Object> args) throws RunError.BadNumberOfArguments {
        if (args.size() != 2) {
            throw new RunError.BadNumberOfArguments(2, args.size());
        }
        // The first result is checked before converter1 runs, so a failing first argument stops
        // the call before the second is converted.
        Object converted0 = converter0.invoke(args.get(0));
        if (converted0 == null) {
            // The failure report needs the reified type, available only in inlined copies.
            Intrinsics.throwUndefinedForReified();
            throw null;
        }
        Object converted1 = converter1.invoke(args.get(1));
        if (converted1 == null) {
            Intrinsics.throwUndefinedForReified();
            throw null;
        }
        return function.invoke(converted0, converted1);
    }
}
