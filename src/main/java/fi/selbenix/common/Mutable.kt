package fi.selbenix.common

/**
 * A box around a value that can be replaced, for sharing one changing value between closures.
 */
class Mutable<T>(var value: T)
