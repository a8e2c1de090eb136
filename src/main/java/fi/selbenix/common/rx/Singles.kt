package fi.selbenix.common.rx

import fi.selbenix.common.Log
import fi.selbenix.common.utils.Tuple4
import fi.selbenix.common.utils.Tuple5
import fi.selbenix.common.utils.Tuple6
import fi.selbenix.common.utils.Tuple7
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.SingleSource
import fi.selbenix.rxjava.functions.BiFunction
import fi.selbenix.rxjava.functions.Function
import fi.selbenix.rxjava.functions.Function3
import fi.selbenix.rxjava.functions.Function4
import fi.selbenix.rxjava.functions.Function5
import fi.selbenix.rxjava.functions.Function6
import fi.selbenix.rxjava.functions.Function7

/**
 * Each zipToTuple subscribes to all its sources and emits once every source has succeeded; the
 * first error from any source fails the result and disposes the others.
 */
object Singles {
    /**
     * Subscribes to the list of [SingleSources][singles] and calls the [block] once all sources have emitted
     */
    fun all(singles: List<SingleSource<out Any>>, block: (Array<Any>) -> Unit) {
        // The returned Disposable is dropped, so the zip cannot be cancelled. An error from any
        // source, or an empty list, is logged and block is not called.
        Single.zip(singles, Function<Array<Any>, Unit> { block(it) }).subscribe({ }, { Log.error(it) })
    }

    /**
     * Creates a cached [Single] that emits the success value or error passed to [closure]'s callbacks.
     */
    fun <T> fromClosure(closure: (success: (T) -> Unit, error: (Throwable) -> Unit) -> Unit): Single<T> {
        // The closure runs once per subscription to this inner Single; cache() makes that a single
        // run shared by all subscribers, each getting the same value or error.
        return Single.create<T> { emitter ->
            closure(
                {
                    // Only the first of success or error reaches subscribers; later calls,
                    // including a second success, are ignored by the emitter.
                    emitter.onSuccess(it)
                },
                {
                    emitter.onError(it)
                }
            )
        }.cache()
    }

    /**
     * Zips two [Single] and returns a [Single] that contains a [Pair] of the two emited values
     * Both values must successfully emit
     */
    @Suppress("unused")
    fun <T1, T2> zipToTuple(s1: Single<T1>, s2: Single<T2>): Single<Pair<T1, T2>> =
        Single.zip(s1, s2, BiFunction { t1, t2 -> Pair(t1, t2) })

    /**
     * Zips three [Single] and returns a [Single] that contains a [Triple] of the three emited values
     * All three values must successfully emit
     */
    @Suppress("unused")
    fun <T1, T2, T3> zipToTuple(s1: Single<T1>, s2: Single<T2>, s3: Single<T3>): Single<Triple<T1, T2, T3>> =
        Single.zip(s1, s2, s3, Function3 { t1, t2, t3 -> Triple(t1, t2, t3) })

    /**
     * Zips four [Single] and returns a [Single] that contains a [Tuple4] of the four emited values
     * All four values must successfully emit
     */
    @Suppress("unused")
    fun <T1, T2, T3, T4> zipToTuple(s1: Single<T1>, s2: Single<T2>, s3: Single<T3>, s4: Single<T4>): Single<Tuple4<T1, T2, T3, T4>> =
        Single.zip(s1, s2, s3, s4, Function4 { t1, t2, t3, t4 -> Tuple4(t1, t2, t3, t4) })

    /**
     * Zips five [Single] and returns a [Single] that contains a [Tuple5] of the five emited values
     * All five values must successfully emit
     */
    @Suppress("unused")
    fun <T1, T2, T3, T4, T5> zipToTuple(s1: Single<T1>, s2: Single<T2>, s3: Single<T3>, s4: Single<T4>, s5: Single<T5>): Single<Tuple5<T1, T2, T3, T4, T5>> =
        Single.zip(s1, s2, s3, s4, s5, Function5 { t1, t2, t3, t4, t5 -> Tuple5(t1, t2, t3, t4, t5) })

    /**
     * Zips six [Single] and returns a [Single] that contains a [Tuple6] of the six emited values
     * All six values must successfully emit
     */
    @Suppress("unused")
    fun <T1, T2, T3, T4, T5, T6> zipToTuple(s1: Single<T1>, s2: Single<T2>, s3: Single<T3>, s4: Single<T4>, s5: Single<T5>, s6: Single<T6>): Single<Tuple6<T1, T2, T3, T4, T5, T6>> =
        Single.zip(s1, s2, s3, s4, s5, s6, Function6 { t1, t2, t3, t4, t5, t6 -> Tuple6(t1, t2, t3, t4, t5, t6) })

    /**
     * Zips seven [Single] and returns a [Single] that contains a [Tuple7] of the seven emited values
     * All seven values must successfully emit
     */
    @Suppress("unused")
    fun <T1, T2, T3, T4, T5, T6, T7> zipToTuple(s1: Single<T1>, s2: Single<T2>, s3: Single<T3>, s4: Single<T4>, s5: Single<T5>, s6: Single<T6>, s7: Single<T7>): Single<Tuple7<T1, T2, T3, T4, T5, T6, T7>> =
        Single.zip(s1, s2, s3, s4, s5, s6, s7, Function7 { t1, t2, t3, t4, t5, t6, t7 -> Tuple7(t1, t2, t3, t4, t5, t6, t7) })
}
