/*
 * Exposes a metered paywall access level to expressions as three boolean names, so a path ending
 * in isFree, isMetered or isNoAccess reads one comparison.
 */
package fi.selbenix.maggio.library.n3k;

import fi.selbenix.maggio.library.news.NewsArticle;

import org.jetbrains.annotations.Nullable;

import java.util.List;

public final class EvaluationNamespaceMeteredPaywallAccessWrapper implements EvaluationNamespace {
    private final NewsArticle.MeteredPaywallAccess access;

    public EvaluationNamespaceMeteredPaywallAccessWrapper(NewsArticle.MeteredPaywallAccess access) {
        this.access = access;
    }

    public NewsArticle.MeteredPaywallAccess getAccess() {
        return access;
    }

    @Override
    public @Nullable Object get(String name) {
        // For METERED, isMetered is true and isFree and isNoAccess false; any other name gives
        // null, which value treats as a failed lookup.
        switch (name) {
            case "isFree": return access == NewsArticle.MeteredPaywallAccess.FREE;
            case "isMetered": return access == NewsArticle.MeteredPaywallAccess.METERED;
            case "isNoAccess": return access == NewsArticle.MeteredPaywallAccess.NO_ACCESS;
        }

        return null;
    }

    @Override
    public Object value(List<String> name) throws EvaluationError.EmptyName {
        return EvaluationNamespace.DefaultImpls.value(this, name);
    }
}
