/*
 * Defines name lookup for expression evaluation: get resolves one name, and the default value
 * resolves a path of names by looking up the first segment and descending into each found value as
 * a nested namespace.
 */
package fi.selbenix.maggio.library.n3k;

import org.jetbrains.annotations.Nullable;

import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Reflection;

public interface EvaluationNamespace {
    @Nullable Object get(String name);

    default Object value(List<String> name) throws EvaluationError.EmptyName {
        return DefaultImpls.value(this, name);
    }

    final class DefaultImpls {
        @SuppressWarnings("unused")
        private static Object contextValue(EvaluationNamespace namespace, String name, List<String> scopes) throws EvaluationError.BadType, NameLookupInContextFailed {
            // first is the next segment to look up inside the value found for name, not name
            // itself.
            String first = CollectionsKt.firstOrNull(scopes);


            Object baseValue = namespace.get(name);
            if (baseValue == null)
                throw new NameLookupInContextFailed(name, null);

            if (first != null) {
                EvaluationNamespace ns = ExpressionEvaluatorKt.asNamespace(baseValue);
                if (ns == null)
                    throw new EvaluationError.BadType(
                            "EvaluationNamespace",
                            Reflection.getOrCreateKotlinClass(baseValue.getClass()).toString());

                try {
                    // For the path ["article", "access", "isFree"], value looks up article here,
                    // then access inside it, then isFree inside that, and returns the last value
                    // found.
                    Object scoped = contextValue(ns, first, CollectionsKt.drop(scopes, 1));
                    if (scoped != null)
                        baseValue = scoped;
                } catch (final Exception ex) {
                    // A failure deeper in the path is wrapped in a NameLookupInContextFailed
                    // carrying the outer name and the deeper exception.
                    throw new NameLookupInContextFailed(name, ex);
                }
            }

            return baseValue;
        }

        @SuppressWarnings("unused")
        public static Object value(EvaluationNamespace namespace, List<String> name) throws EvaluationError.EmptyName {
            String first = CollectionsKt.firstOrNull(name);
            if (first == null) {
                throw EvaluationError.EmptyName.INSTANCE;
            }

            try {
                return contextValue(namespace, first, CollectionsKt.drop(name, 1));
            } catch (final Exception ignored) {
                return null;
            }
        }
    }
}
