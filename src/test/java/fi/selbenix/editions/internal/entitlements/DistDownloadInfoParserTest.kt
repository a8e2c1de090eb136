/*
 * Feeds DistDownloadInfoParser.parse a complete download-info JSON and variants of it. It checks
 * the Ok result's fields, expects the InvalidEntitlement singleton when "key" is renamed away, and
 * expects ParsingFailed for truncated JSON or an archive URL that is not a URL.
 */
package fi.selbenix.editions.internal.entitlements

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DistDownloadInfoParserTest {
    private val complete = """{"archive_url":"http://127.0.0.1/a.zip","metadata_url":"http://127.0.0.1/issue.xml",
        "variant_name":"m2021","metadata_version":3,"package_version":2,"key":"00ff","source_iv":"0a0b"}"""

    @Test
    fun parsesDownloadInformation() {
        val info = (DistDownloadInfoParser.parse(complete) as DistDownloadInfoParser.Result.Ok).downloadInfo

        assertEquals("http://127.0.0.1/a.zip", info.archiveUrl.toString())
        assertEquals("m2021", info.variantName)
        assertEquals(3, info.metadataVersion)
        // package_version comes back as archiveVersion and source_iv as dataIv; the JSON has no
        // "iv" field and iv is null.
        assertEquals(2, info.archiveVersion)
        assertEquals(null, info.iv)
        assertEquals("0a0b", info.dataIv)
    }

    @Test
    fun missingKeyIsAnInvalidEntitlement() {
        // Renaming the field keeps the JSON well formed, so this result separates a missing key
        // from broken JSON.
        assertSame(DistDownloadInfoParser.Result.InvalidEntitlement, DistDownloadInfoParser.parse(complete.replace("\"key\"", "\"other\"")))
    }

    @Test
    fun brokenJsonOrUrlFailsParsing() {
        assertSame(DistDownloadInfoParser.Result.ParsingFailed, DistDownloadInfoParser.parse("{"))
        assertSame(DistDownloadInfoParser.Result.ParsingFailed, DistDownloadInfoParser.parse(complete.replace("http://127.0.0.1/a.zip", "no url")))
    }
}
