/*
 * Schedules Kotlin blocks on an Android Handler, wrapping each in a PostedBlockRunnable whose id
 * selects which private lambda runs it; both lambdas just invoke the block. The handler-less
 * postDelayed builds a Handler on the calling thread's Looper and, when the thread has none, logs
 * a warning and posts nothing.
 */
package fi.selbenix.common.utils;

import android.os.Handler;
import android.os.Looper;

import fi.selbenix.common.Log;

import kotlin.jvm.internal.Intrinsics;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class HandlerExtensionsKt {
private static final void postAtTime$lambda$1(Function0 function) {
    Intrinsics.checkNotNullParameter(function, "$tmp0");
    function.invoke();
}

private static final void postDelayed$lambda$0(Function0 function) {
    Intrinsics.checkNotNullParameter(function, "$tmp0");
    function.invoke();
}

/**
 * upTimeMillis is in the SystemClock.uptimeMillis time base, and the token lets the caller cancel
 * the post later through the Handler's removal methods.
 */
public static final void postAtTime(Handler handler, long upTimeMillis, Object token, Function0 block) {
    Intrinsics.checkNotNullParameter(handler, "<this>");
    Intrinsics.checkNotNullParameter(token, "token");
    Intrinsics.checkNotNullParameter(block, "block");

    // Selector 1 routes the shared Runnable to postAtTime's lambda, and 0 routes it to
    // postDelayed's. These numbers must match the switch in
    // PostedBlockRunnable.
    handler.postAtTime(new PostedBlockRunnable(block, 1), token, upTimeMillis);
}

public static final void postDelayed(Handler handler, long delayMillis, Function0 block) {
    Intrinsics.checkNotNullParameter(handler, "<this>");
    Intrinsics.checkNotNullParameter(block, "block");

    handler.postDelayed(new PostedBlockRunnable(block, 0), delayMillis);
}

public static final void postDelayed(long delayMillis, Function0 block) {
    Intrinsics.checkNotNullParameter(block, "block");

    // myLooper returns null on a thread that never prepared a Looper, which is the case the unit
    // check below detects.
    Looper looper = Looper.myLooper();
    Unit unit = null;
    if (looper != null) {
        Handler handler = new Handler(looper);
        postDelayed(handler, delayMillis, block);
        unit = Unit.INSTANCE;
    }

    // unit stays null only when no looper was found, so the block is dropped and never runs.
    if (unit == null) {
        Log.warn(HandlerExtensionsKt::noLooperWarning);
    }
}

private static final String postDelayed$lambda$4$lambda$3() {
    return "No looper available";
}

/**
 * Public bridges let PostedBlockRunnable reach the private lambdas, which are not visible outside
 * this class.
 */
public static void runPostedAtTime(Function0 function) {
    postAtTime$lambda$1(function);
}

public static String noLooperWarning() {
    return postDelayed$lambda$4$lambda$3();
}

public static void runPostedDelayed(Function0 function) {
    postDelayed$lambda$0(function);
}
}
