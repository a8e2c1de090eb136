/*
 * A single Gson-deserialized catalog diff step: the op type, target index, guid of the affected
 * issue and, for additions, the issue read through RawJsonAdapter into a string.
 */
package fi.selbenix.editions.internal.provider

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import java.util.UUID

data class DiffOperation(
        @SerializedName("guid") val uuid: UUID,
        @SerializedName("index") val index: Int,
        @SerializedName("op") val operation: DiffOperationType,
        @SerializedName("issue") @JsonAdapter(RawJsonAdapter::class) val issue: String?
)
