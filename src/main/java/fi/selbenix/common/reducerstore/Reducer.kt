/*
 * Wraps a Reducer so that, after each run, an extra effect that reports the action and the
 * resulting value is put first in the effect list, while the value itself is passed through
 * unchanged.
 */
package fi.selbenix.common.reducerstore

import fi.selbenix.common.Log

public inline fun <reified Value : Any, reified Action : Any> Reducer<Value, Action>.debug(
    crossinline f: (Action, Value) -> Unit
): Reducer<Value, Action> =
    Reducer { value, action ->
        val (newValue, effects) = this.run(value, action)

        val effectsWithDebug = effects.toMutableList().apply {
            // Index 0 makes this effect run before the reducer's own effects, and since its
            // callback is never called, it sends no action back.
            add(0, Effect {
                f(action, newValue)
            })
        }
        Pair(newValue, effectsWithDebug)
    }

public inline fun <reified Value : Any, reified Action : Any> Reducer<Value, Action>.logging(): Reducer<Value, Action> =
    Reducer { value, action ->
        val (newValue, effects) = this.run(value, action)

        val effectsWithDebug = effects.toMutableList().apply {
            add(0, Effect {
                Log.debug(
                    """Reducer run:
                    |Action: $action
                    |Value: $newValue
                    |------------------------------------------
                """.trimMargin()
                )
            })
        }
        Pair(newValue, effectsWithDebug)
    }
