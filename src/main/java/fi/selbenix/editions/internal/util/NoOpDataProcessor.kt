package fi.selbenix.editions.internal.util

import fi.selbenix.maggio.reader.loading.DataProcessor

/**
 * Leaves the data as downloaded; used while no download information (keys) is known.
 */
object NoOpDataProcessor : DataProcessor {
    /**
     * Null in gives null out; the same array is returned.
     */
    override fun processData(data: ByteArray?): ByteArray? = data
}
