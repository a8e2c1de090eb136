/*
 * Effect wraps a function that takes a callback, and nothing happens until run is called with one.
 * map, compactMap, flatMap and receiveOn each return a new Effect whose run calls this one's run
 * and changes or reroutes every value it delivers.
 */
package fi.selbenix.common.reducerstore

import fi.selbenix.rxjava.Scheduler

public class Effect<A>(
    public val run: (callback: (A) -> Unit) -> Unit
)
{
    public companion object
    {
        public fun <A> action(a: A): Effect<A> =
            Effect { callback -> callback(a) }
    }

    public fun <B : Any> map(f: (A) -> B): Effect<B> =
        Effect { callback ->
            run { a ->
                callback(f(a))
            }
        }

    /**
     * When f returns null, the value is dropped and callback is not called.
     */
    public fun <B : Any> compactMap(f: (A) -> B?): Effect<B> =
        Effect { callback ->
            run { a ->
                f(a)?.let { b ->
                    callback(b)
                }
            }
        }

    public fun <B : Any> flatMap(f: (A) -> Effect<B>): Effect<B> =
        Effect { callback ->
            run { a ->
                f(a).run(callback)
            }
        }

    public fun receiveOn(scheduler: Scheduler): Effect<A> =
        Effect { callback ->
            run { a ->
                scheduler.scheduleDirect {
                    callback(a)
                }
            }
        }
}
