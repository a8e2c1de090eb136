package fi.selbenix.common

/**
 * A cast the compiler cannot check; a wrong type fails only where the value is used.
 */
@Suppress("UNCHECKED_CAST")
fun <T> Any?.unsafeCast(): T = this as T

/**
 * Null unless the value is an instance of T's class; type arguments are not checked.
 */
inline fun <reified T> Any?.safeUncheckedCast(): T? = this as? T
