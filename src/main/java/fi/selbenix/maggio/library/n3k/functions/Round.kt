package fi.selbenix.maggio.library.n3k.functions

import kotlin.math.floor

/** Rounds to the nearest whole number, halves away from zero: 2.5 gives 3.0 and -2.5 gives -3.0. */
val roundFunc = HelperTypesKt.wrapDoubleDoubleFunc1 { value: Double ->
    if (value < 0) -floor(-value + 0.5) else floor(value + 0.5)
}
