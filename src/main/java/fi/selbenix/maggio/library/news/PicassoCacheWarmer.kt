/*
 * Prefetches images into Picasso's cache at low priority on a CPU executor. It remembers which
 * URLs it has already requested, so later calls skip them. Because this is a singleton object, the
 * remembered set is shared across the whole process.
 */
package fi.selbenix.maggio.library.news

import com.squareup.picasso.Picasso

import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.rx.success
import fi.selbenix.maggio.library.util.PicassoHolder
import fi.selbenix.rxjava.Single

import java.net.URL
import java.util.concurrent.Executor

object PicassoCacheWarmer {
    private val picasso: Single<Picasso> = PicassoHolder.picasso
    private val executer: Executor = ExecutorPool.getCpuExecutor()
    /**
     * This set only grows. A URL is added right after its fetch is queued, not when the download
     * finishes.
     */
    private val seenURLs: MutableSet<URL> = mutableSetOf()

    fun precacheImages(urls: List<URL>) {
        executer.execute {
            // The filtering happens on the executor at run time, so it sees every URL recorded by
            // earlier tasks that have already finished.
            val uncoughtUrls = urls.filter { seenURLs.contains(it).not() }
            picasso.success { instance ->
                uncoughtUrls.forEach {
                    it.toString()
                            .let(instance::load)
                            .priority(Picasso.Priority.LOW)
                            .fetch()
                    seenURLs.add(it)
                }
            }
        }
    }
}
