/*
 * Exposes a news feed section to expression evaluation under two names. "backgroundColor" returns
 * color variants derived once from the section's background color, and "name" returns the
 * section's name.
 */
package fi.selbenix.maggio.library.n3k;

import kotlin.jvm.internal.Intrinsics;
import fi.selbenix.maggio.library.news.NewsFeedSection;

import java.util.List;


public final class FeedSectionInfo implements EvaluationNamespace {
    private final NewsFeedSection feedSection;
    private final DisplayColorVariants colorVariants;

    public FeedSectionInfo(NewsFeedSection newsFeedSection) {
        this.feedSection = newsFeedSection;
        // This runs even when the section is null; fromColorGroup then gets a null color group and
        // decides the result.
        this.colorVariants = DisplayColorVariants.Companion.fromColorGroup(newsFeedSection != null ? newsFeedSection.getBackgroundColor() : null);
    }

    @Override
    public Object value(List<String> list) throws EvaluationError.EmptyName {
        return EvaluationNamespace.DefaultImpls.value(this, list);
    }

    @Override
    public Object get(String name) {
        NewsFeedSection newsFeedSection;
        Intrinsics.checkNotNullParameter(name, "name");
        if (Intrinsics.areEqual(name, "backgroundColor")) {
            return this.colorVariants;
        }
        // A null section makes "name" resolve to null, the same as any unknown key, instead of
        // failing.
        if (Intrinsics.areEqual(name, "name") && (newsFeedSection = this.feedSection) != null) {
            return newsFeedSection.getName();
        }
        return null;
    }
}
