package fi.selbenix.common.reducerstore

/** Represents a change in a store. */
public data class StoreValueChange<Value>(public val old: Value, public val new: Value)
