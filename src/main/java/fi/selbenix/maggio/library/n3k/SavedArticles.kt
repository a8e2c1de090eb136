/*
 * Exposes saved-article lookup and toggling as an EvaluationNamespace. get maps the names
 * "contains" and "toggle" to AnyFunc objects, and any other name to null. Each function requires
 * exactly one argument and casts it to String. "contains" checks the latest set held by
 * currentArticles. "toggle" only builds a Toggle value; the injected callback runs later, when
 * that value is passed to toggleSaved.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.rx.CurrentValueObservable
import fi.selbenix.rxjava.subjects.BehaviorSubject

class SavedArticles(
    val currentArticles: CurrentValueObservable<Set<String>>,
    private val toggle: (String) -> Unit,
) : EvaluationNamespace {
    val name: String = "savedArticles"

    /**
     * The default has an empty BehaviorSubject and a no-op callback, so toggleSaved does nothing.
     */
    constructor() : this(
        currentArticles = CurrentValueObservable(BehaviorSubject.create<Set<String>>()),
        toggle = {},
    )

    fun contains(publisherId: String): Boolean {
        // A null current set gives false rather than an error.
        return currentArticles.value?.contains(publisherId) ?: false
    }

    override operator fun get(name: String): Any? {
        return when (name) {
            "contains" -> object : AnyFunc {
                override fun run(args: List<Any?>): Any? {
                    if (args.size != 1) {
                        throw RunError.BadNumberOfArguments(1, args.size)
                    }

                    // A null argument makes the function return null before the String cast is
                    // tried.
                    val arg1 = args[0] ?: return null
                    return this@SavedArticles.contains(
                        publisherId = arg1 as? String? ?: throw RunError.ParameterConversionFailure(
                            0,
                            args[0],
                            String::class.toString(),
                        ),
                    )
                }
            }
            "toggle" -> object : AnyFunc {
                override fun run(args: List<Any?>): Any? {
                    if (args.size != 1) {
                        throw RunError.BadNumberOfArguments(1, args.size)
                    }

                    val arg1 = args[0] ?: return null
                    // Nothing is toggled here; the returned Toggle takes effect only through
                    // toggleSaved.
                    return Toggle(
                        publisherId = arg1 as? String? ?: throw RunError.ParameterConversionFailure(
                            0,
                            args[0],
                            String::class.toString(),
                        ),
                    )
                }
            }
            else -> null
        }
    }

    fun toggleSaved(value: Toggle) {
        toggle.invoke(value.publisherId)
    }

    data class Toggle(var publisherId: String)
}
