/*
 * Helpers that launch a block as a child coroutine, or run a block on an executor and return its
 * result.
 */
package fi.selbenix.common.coroutines

import java.util.concurrent.Executor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

fun CoroutineScope.launchWithOuterScope(
    block: suspend CoroutineScope.() -> Unit
): Job =
    launch {
        // The block receives the newly launched coroutine's own scope, not the scope launch was
        // called on.
        block.invoke(this)
    }

suspend fun <T> withExecutorContext(executor: Executor, block: suspend CoroutineScope.() -> T): T =
    withContext(executor.asCoroutineDispatcher(), block)
