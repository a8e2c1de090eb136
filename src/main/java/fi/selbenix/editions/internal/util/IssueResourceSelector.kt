/*
 * Keeps, for the issue being parsed, the variant that ranks highest in a preference list built
 * from the context. Each better match replaces the issue's variant, and reset must run between
 * issues so one issue's match does not block the next.
 */
package fi.selbenix.editions.internal.util

import android.content.Context
import fi.selbenix.editions.internal.io.IssuesJsonStreamParser
import fi.selbenix.editions.internal.model.RemoteIssue
import fi.selbenix.maggio.reader.model.VariantConfigurator

class IssueResourceSelector private constructor(private val preferredVariants: Array<String>) :
    IssuesJsonStreamParser.VariantSelector {
    private var matchedVariantIndex = -1

    override fun onVariant(issue: RemoteIssue, variant: RemoteIssue.Variant) {
        if (matchedVariantIndex == 0) {
            // Best case already.
            return
        }
        // With preferences [A, B, C] and current best B (index 1), an incoming C checks A and B,
        // then stops at index 2 because it could only be worse.
        for (i in preferredVariants.indices) {
            if (matchedVariantIndex != -1 && i > matchedVariantIndex) {
                return
            }
            if (preferredVariants[i].equals(variant.name, ignoreCase = true)) {
                matchedVariantIndex = i
                issue.variant = RemoteIssue.Variant(variant)
                return
            }
        }
    }

    override fun shouldParseVariant(variantName: String): Boolean {
        // Unlike onVariant, this check is case-sensitive, so a name that differs only in case is
        // not parsed.
        return preferredVariants.contains(variantName)
    }

    override fun reset() {
        matchedVariantIndex = -1
    }

    companion object {
        @JvmStatic
        fun from(context: Context): IssueResourceSelector {
            return IssueResourceSelector(VariantConfigurator.buildPrioritizedSupportedVariantsList(context))
        }
    }
}
