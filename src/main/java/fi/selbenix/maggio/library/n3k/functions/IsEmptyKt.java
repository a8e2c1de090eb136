/*
 * Provides a function that returns TRUE only when every argument counts as empty: null, a
 * zero-length String, or an empty List, Map or Set. Any other value, including 0 or false, makes
 * it return FALSE at once, and no arguments at all gives TRUE.
 */
package fi.selbenix.maggio.library.n3k.functions;

import fi.selbenix.maggio.library.n3k.AnyFunc;

import java.util.List;
import java.util.Map;
import java.util.Set;

public final class IsEmptyKt {
    private static final AnyFunc isEmptyFunc = new AnyFunc() {
        @Override
        public final Object run(List<? extends Object> args) {
            for (Object obj : args) {
                if (obj != null
                        && !((obj instanceof String) && ((String) obj).length() == 0)
                        && !((obj instanceof List) && ((List) obj).isEmpty())
                        && !((obj instanceof Map) && ((Map) obj).isEmpty())
                        && !((obj instanceof Set) && ((Set) obj).isEmpty())) {
                    return Boolean.FALSE;
                }
            }
            return Boolean.TRUE;
        }
    };

    public static final AnyFunc isEmptyFunc() {
        return isEmptyFunc;
    }
}
