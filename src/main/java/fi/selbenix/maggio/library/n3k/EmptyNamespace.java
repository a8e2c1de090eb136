/*
 * A shared namespace with no names: get always answers null, so any path lookup through value
 * gives null, while an empty path still throws EmptyName.
 */
package fi.selbenix.maggio.library.n3k;

import org.jetbrains.annotations.Nullable;

import java.util.List;

public final class EmptyNamespace implements EvaluationNamespace {
    public static final EmptyNamespace INSTANCE = new EmptyNamespace();

    private EmptyNamespace() {}

    @Override
    public @Nullable Object get(String name) {
        return null;
    }

    @Override
    public Object value(List<String> name) throws EvaluationError.EmptyName {
        return EvaluationNamespace.DefaultImpls.value(this, name);
    }
}
