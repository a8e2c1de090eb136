package fi.selbenix.maggio.library

import fi.selbenix.rxjava.functions.Function

// Adapts a Kotlin function to an rx Function, selected by classId.
class MaggioStandaloneAppApplyLambda
    constructor(val function: (value: Any) -> Any, val classId: Int) : Function<Any, Any> {
    override fun apply(value: Any): Any {
        return when (classId) {
            // Ids other than 0 use PaywallArticleSingleFactory.applyFunction, which casts the
            // result to SingleSource.
            0 -> function(value)
            else -> PaywallArticleSingleFactory.applyFunction(function, value)
        }
    }
}
