/*
 * Looks names up in two namespaces, local values first and constants second. A null from the local
 * namespace falls through to the constants, so a local name can never hide a constant by holding
 * null. Multi-part names go to the interface's default value implementation with this namespace
 * passed in.
 */
package fi.selbenix.maggio.library.n3k;

import kotlin.jvm.internal.Intrinsics;
import java.util.List;


public final class ReadOnlySplitNamespace implements EvaluationNamespace {
    private final EvaluationNamespace constants;
    private final EvaluationNamespace localValues;

    public ReadOnlySplitNamespace(EvaluationNamespace evaluationNamespace, EvaluationNamespace evaluationNamespace2) {
        Intrinsics.checkNotNullParameter(evaluationNamespace, "constants");
        Intrinsics.checkNotNullParameter(evaluationNamespace2, "localValues");
        this.constants = evaluationNamespace;
        this.localValues = evaluationNamespace2;
    }

    @Override // fi.selbenix.maggio.library.n3k.EvaluationNamespace
    public Object get(String str) {
        Intrinsics.checkNotNullParameter(str, "name");
        Object obj = this.localValues.get(str);
        return obj == null ? this.constants.get(str) : obj;
    }

    public final EvaluationNamespace getConstants() {
        return this.constants;
    }

    public final EvaluationNamespace getLocalValues() {
        return this.localValues;
    }

    @Override // fi.selbenix.maggio.library.n3k.EvaluationNamespace
    public Object value(List<String> list) throws EvaluationError.EmptyName {
        // Passes this object rather than either inner namespace, so the default implementation
        // gets the combined view.
        return EvaluationNamespace.DefaultImpls.value(this, list);
    }
}
