/*
 * Creates the process-wide thread pools once in its static block and hands them out through static
 * getters, so every caller shares the same threads. The cpu and fs executors each have one thread
 * and run tasks in submission order. The cpu pool is a cached pool that adds threads as work
 * arrives, and network work is limited to ten concurrent threads.
 */
package fi.selbenix.common;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ExecutorPool {
    public static final ExecutorPool INSTANCE = new ExecutorPool();
    public static final Executor cpuExecutor;
    private static final Executor cpuPoolExecutor;
    public static final Executor fsExecutor;
    private static final Executor networkCpuPool;
    public static final Executor uiExecutor = UiThreadExecutor.INSTANCE;

    private ExecutorPool() {
    }

    public static Executor getCpuExecutor() {
        return cpuExecutor;
    }

    public static Executor getCpuPoolExecutor() {
        return cpuPoolExecutor;
    }

    public static Executor getFsExecutor() {
        return fsExecutor;
    }

    public static Executor getNetworkCpuPool() {
        return networkCpuPool;
    }

    public static Executor getUiExecutor() {
        return uiExecutor;
    }

    static {
        ExecutorService newSingleThreadExecutor = Executors.newSingleThreadExecutor();
        cpuExecutor = newSingleThreadExecutor;
        ExecutorService newCachedThreadPool = Executors.newCachedThreadPool();
        cpuPoolExecutor = newCachedThreadPool;
        ExecutorService newSingleThreadExecutor2 = Executors.newSingleThreadExecutor();
        fsExecutor = newSingleThreadExecutor2;
        // Tasks beyond the ten running at once wait in the pool's queue.
        ExecutorService newFixedThreadPool = Executors.newFixedThreadPool(10);
        networkCpuPool = newFixedThreadPool;
    }
}
