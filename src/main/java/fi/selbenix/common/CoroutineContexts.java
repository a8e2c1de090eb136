/*
 * Exposes the executors of ExecutorPool as coroutine dispatchers, so coroutines run on the same
 * threads that plain Executor callers use. The static block wraps each executor once. As a result,
 * cpu and fs run one task at a time, cpuPool grows on demand and network is capped at ten threads.
 */
package fi.selbenix.common;

import java.util.concurrent.Executor;

import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.ExecutorsKt;

public final class CoroutineContexts {
    public static final CoroutineContexts INSTANCE = new CoroutineContexts();
    public static final CoroutineDispatcher cpu;
    private static final CoroutineDispatcher cpuPool;
    public static final CoroutineDispatcher fs;
    public static final CoroutineDispatcher network;

    private CoroutineContexts() {
    }

    public final CoroutineDispatcher getCpu() {
        return cpu;
    }

    public final CoroutineDispatcher getCpuPool() {
        return cpuPool;
    }

    public final CoroutineDispatcher getFs() {
        return fs;
    }

    public final CoroutineDispatcher getNetwork() {
        return network;
    }

    static {
        // Reading INSTANCE runs ExecutorPool's own static block first, so all executors exist
        // before they are wrapped.
        ExecutorPool executorPool = ExecutorPool.INSTANCE;
        Executor cpuExecutor = executorPool.getCpuExecutor();
        cpu = ExecutorsKt.from(cpuExecutor);
        Executor cpuPoolExecutor = executorPool.getCpuPoolExecutor();
        cpuPool = ExecutorsKt.from(cpuPoolExecutor);
        Executor fsExecutor = executorPool.getFsExecutor();
        fs = ExecutorsKt.from(fsExecutor);
        Executor networkExecutor = executorPool.getNetworkCpuPool();
        network = ExecutorsKt.from(networkExecutor);
    }
}
