package fi.selbenix.editions.internal.io

import com.google.gson.FieldNamingPolicy
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.stream.JsonReader
import fi.selbenix.common.IntSize
import fi.selbenix.editions.internal.model.RemoteIssue
import java.io.InputStream
import java.io.InputStreamReader

/**
 * Reads an issues.json file ({"issues": [...]}, other top-level keys are skipped) one issue at a
 * time and hands each to [onIssue]. Besides the fields RemoteIssue maps itself, an issue carries
 * "metadata_version", "package_version", "cover_image_url", "cover_image_size" ({"width",
 * "height"}) and "variants" (objects with "name", "archive_url", "metadata_url", "iv", "key", ...);
 * the [VariantSelector] decides which variant the issue keeps.
 */
abstract class IssuesJsonStreamParser(private val variantSelector: VariantSelector) {

    interface VariantSelector {
        /** Whether a variant with this name is worth reading at all. */
        fun shouldParseVariant(variantName: String): Boolean

        /** Offered each parsed variant of the issue; sets issue.variant to the one it prefers. */
        fun onVariant(issue: RemoteIssue, variant: RemoteIssue.Variant)

        /** Called before the variants of the next issue. */
        fun reset()
    }

    /**
     * Default field naming, unlike variantGson, which maps snake_case keys such as archive_url to
     * camelCase fields such as archiveUrl.
     */
    private val issueGson = GsonBuilder().create()
    private val variantGson = GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create()

    protected abstract fun onIssue(issue: RemoteIssue)

    fun parse(inputStream: InputStream) {
        JsonReader(InputStreamReader(inputStream, Charsets.UTF_8)).use { reader ->
            reader.beginObject()
            while (reader.hasNext()) {
                if (reader.nextName() == "issues") {
                    reader.beginArray()
                    while (reader.hasNext()) {
                        // Each issue is read into a tree and handed to onIssue before the next one
                        // is read, so only one issue is held in memory at a time.
                        onIssue(readIssue(JsonParser.parseReader(reader).asJsonObject))
                    }
                    reader.endArray()
                } else {
                    // skipValue passes over a whole nested object or array, so unknown top-level
                    // keys of any shape are ignored.
                    reader.skipValue()
                }
            }
            reader.endObject()
        }
    }

    private fun readIssue(json: JsonObject): RemoteIssue {
        val issue = issueGson.fromJson(json, RemoteIssue::class.java)
        // A missing or JSON null version becomes 0.
        issue.metadataVersion = json.get("metadata_version")?.takeIf { !it.isJsonNull }?.asInt ?: 0
        issue.packageVersion = json.get("package_version")?.takeIf { !it.isJsonNull }?.asInt ?: 0
        issue.coverImageUrl = json.get("cover_image_url")?.takeIf { !it.isJsonNull }?.asString
        json.get("cover_image_size")?.takeIf { it.isJsonObject }?.asJsonObject?.let {
            // Once cover_image_size is an object, both width and height must be present; a missing
            // one throws and aborts the whole parse.
            issue.coverImageSize = IntSize(it.get("width").asInt, it.get("height").asInt)
        }

        // Reset before this issue's variants so the selector's choice for the previous issue does
        // not carry over.
        variantSelector.reset()
        // Each variant element must be an object. Variants without a name, or with a null name,
        // are skipped before the selector sees them. With no variants array, the selector is only
        // reset.
        json.get("variants")?.takeIf { it.isJsonArray }?.asJsonArray?.forEach { element ->
            val name = element.asJsonObject.get("name")?.takeIf { !it.isJsonNull }?.asString ?: return@forEach
            // Only variants the selector accepts are deserialized.
            if (variantSelector.shouldParseVariant(name)) {
                variantSelector.onVariant(issue, variantGson.fromJson(element, RemoteIssue.Variant::class.java))
            }
        }
        return issue
    }
}
