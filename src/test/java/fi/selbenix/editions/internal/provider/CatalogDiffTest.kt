/*
 * Applies a diff from CatalogDiff.fromData to a two-issue catalog JSON. With previous hash h1,
 * matching the catalog's issues_hash, issue one is removed at index 0, issue three is added at
 * index 1 and the hash becomes h2. With h0, blockingGet throws.
 */
package fi.selbenix.editions.internal.provider

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CatalogDiffTest {
    private val catalog = """{"issues_hash":"h1","issues":[
        {"guid":"11111111-1111-1111-1111-111111111111","name":"one"},
        {"guid":"22222222-2222-2222-2222-222222222222","name":"two"}]}"""

    private fun diff(previousHash: String) = CatalogDiff.fromData(
        """{"issues_hash":"h2","previous_issues_hash":"$previousHash","issues_diff":[
            {"guid":"11111111-1111-1111-1111-111111111111","index":0,"op":"-"},
            {"guid":"33333333-3333-3333-3333-333333333333","index":1,"op":"+",
             "issue":{"guid":"33333333-3333-3333-3333-333333333333","name":"three"}}]}"""
    )!!

    @Test
    fun appliesRemovalsAndAdditionsInOrder() {
        val updated = JSONObject(applyDiffToCatalog(catalog, null, diff("h1")).blockingGet())

        assertEquals("h2", updated.getString("issues_hash"))
        val issues = updated.getJSONArray("issues")
        // After the removal "two" is at index 0, so the addition at index 1 lands after it, giving
        // two, three.
        assertEquals(listOf("two", "three"), (0 until issues.length()).map { issues.getJSONObject(it).getString("name") })
    }

    @Test
    fun rejectsDiffMadeForAnotherCatalog() {
        assertThrows(Exception::class.java) {
            applyDiffToCatalog(catalog, null, diff("h0")).blockingGet()
        }
    }
}
