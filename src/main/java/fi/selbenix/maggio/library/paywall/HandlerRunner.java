/*
 * Implements ScheduledRunner by posting the function with postDelayed to the handler from
 * AndroidVersionUtils.currentLooperHandler, so it runs after j milliseconds.
 */
package fi.selbenix.maggio.library.paywall;

import fi.selbenix.common.utils.AndroidVersionUtils;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.functions.Function0;

final class HandlerRunner implements ScheduledRunner {
    @Override
    public void schedule(long j, final Function0 function) {
        Intrinsics.checkNotNullParameter(function, "function");
        AndroidVersionUtils.currentLooperHandler().postDelayed(new Runnable() {
            @Override
            public final void run() {
                function.invoke();
            }
        }, j);
    }
}
