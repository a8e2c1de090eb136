/*
 * Adds writing by name and copying to the read-only evaluation namespace.
 */
package fi.selbenix.maggio.library.n3k;

import kotlin.jvm.internal.Intrinsics;
import java.util.List;


public interface EvaluationNamespaceWritable extends EvaluationNamespace {
    void set(String name, Object value);

    EvaluationNamespaceWritable copy();

    final class DefaultImpls {
        /**
         * Checks that the path list is non-null, then resolves it through the read-only namespace
         * helper, so writable namespaces look up paths the same way.
         */
        public static Object value(EvaluationNamespaceWritable writable, List<String> name)
                throws EvaluationError.EmptyName {
            Intrinsics.checkNotNullParameter(name, "name");
            return EvaluationNamespace.DefaultImpls.value(writable, name);
        }
    }
}
