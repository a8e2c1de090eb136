/*
 * Layers three namespaces for name lookup: values set through this object, then a fixed constants
 * namespace, then a writable base. Writes go to both base and overrides, so a value set here
 * shadows any constant of the same name on later reads.
 */
package fi.selbenix.maggio.library.n3k;

import org.jetbrains.annotations.Nullable;

import java.util.List;

public final class BindingsNamespace implements EvaluationNamespaceWritable {
    private final EvaluationNamespace constants;
    private EvaluationNamespaceWritable base;
    private SplitNamespace overrides;

    @Override
    public EvaluationNamespaceWritable copy() {
        // The copy gets a copied base and, when constants are writable, copied constants;
        // read-only constants are shared. Its overrides start fresh from the constructor.
        EvaluationNamespaceWritable baseCopy = base.copy();
        EvaluationNamespace constantsCopy = constants instanceof EvaluationNamespaceWritable
                ? ((EvaluationNamespaceWritable)constants).copy()
                : null;
        return new BindingsNamespace(
                baseCopy,
                constantsCopy != null ? constantsCopy : constants);
    }

    public BindingsNamespace(EvaluationNamespaceWritable base, EvaluationNamespace constants) {
        this.base = base;
        this.constants = constants;
        this.overrides = new SplitNamespace(EmptyNamespace.INSTANCE, java.util.Collections.emptyMap());
    }

    @Override
    public @Nullable Object get(String name) {
        Object value = overrides.get(name);
        // A null at any layer counts as absent, so a stored null never hides a lower layer.
        if (value == null) {
            value = constants.get(name);
            if (value == null) {
                value = base.get(name);
            }
        }
        return value;
    }

    @Override
    public void set(String name, Object value) {
        base.set(name, value);
        overrides.set(name, value);
    }

    @Override
    public Object value(List<String> name) throws EvaluationError.EmptyName {
        return EvaluationNamespaceWritable.DefaultImpls.value(this, name);
    }
}
