/*
 * Provides a function that returns TRUE when every argument is null and returns FALSE as soon as
 * one is not. It takes any number of arguments, and an empty argument list gives TRUE.
 */
package fi.selbenix.maggio.library.n3k.functions;

import fi.selbenix.maggio.library.n3k.AnyFunc;

import java.util.Iterator;
import java.util.List;

public final class IsNilKt {
    private static final AnyFunc isNilFunc = new AnyFunc() {
        @Override
        public final Object run(List<? extends Object> args) {
            Iterator<? extends Object> it = args.iterator();
            while (it.hasNext()) {
                if (it.next() != null) {
                    return Boolean.FALSE;
                }
            }
            return Boolean.TRUE;
        }
    };

    public static final AnyFunc isNilFunc() {
        return isNilFunc;
    }
}
