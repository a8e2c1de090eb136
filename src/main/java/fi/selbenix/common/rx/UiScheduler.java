/*
 * Exposes one Scheduler that runs work on ExecutorPool's UI executor. The scheduler is built once,
 * when the class is loaded, and the static field and the getter return that same instance.
 */
package fi.selbenix.common.rx;

import fi.selbenix.common.ExecutorPool;
import fi.selbenix.rxjava.Scheduler;
import fi.selbenix.rxjava.schedulers.Schedulers;

import kotlin.jvm.internal.Intrinsics;

public final class UiScheduler {
    public static final UiScheduler INSTANCE = new UiScheduler();
    public static final Scheduler scheduler;

    static {
        Scheduler from = Schedulers.from(ExecutorPool.INSTANCE.getUiExecutor());
        Intrinsics.checkNotNullExpressionValue(from, "from(ExecutorPool.uiExecutor)");
        scheduler = from;
    }

    private UiScheduler() {
    }

    public final Scheduler getScheduler() {
        return scheduler;
    }
}
