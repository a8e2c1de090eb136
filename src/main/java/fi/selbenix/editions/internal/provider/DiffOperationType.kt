package fi.selbenix.editions.internal.provider

import com.google.gson.annotations.JsonAdapter

/**
 * Kind of a catalog diff operation; read from "+" and "-" by [DiffOperationTypeParser].
 */
@JsonAdapter(DiffOperationTypeParser::class)
enum class DiffOperationType {
    ADD,
    REMOVE,
}
