/*
 * Evaluation namespace backed by a HashMap that resolves a name to its entry, or to null when the
 * name is absent. overrideWith merges another namespace over a fresh copy and then swaps it in.
 * The map passed to the constructor is therefore left as it was, while later get calls see the
 * merged values.
 */
package fi.selbenix.maggio.library.n3k;

import kotlin.jvm.internal.Intrinsics;
import java.util.HashMap;
import java.util.List;


public final class HashMapNamespace implements EvaluationNamespace {
    private HashMap<String, Object> values;

    public HashMapNamespace(HashMap<String, Object> map) {
        Intrinsics.checkNotNullParameter(map, "values");
        this.values = map;
    }

    @Override // fi.selbenix.maggio.library.n3k.EvaluationNamespace
    public Object value(List<String> list) throws EvaluationError.EmptyName {
        return EvaluationNamespace.DefaultImpls.value(this, list);
    }

    @Override // fi.selbenix.maggio.library.n3k.EvaluationNamespace
    public Object get(String name) {
        Intrinsics.checkNotNullParameter(name, "name");
        return this.values.get(name);
    }

    public final void overrideWith(MapNamespace other) {
        Intrinsics.checkNotNullParameter(other, "other");
        HashMap<String, Object> hashMap = new HashMap<>(this.values);
        // Entries from other win on duplicate keys. For example, {a=1, b=2} overridden with {b=3}
        // gives {a=1, b=3}.
        hashMap.putAll(other.getValues());
        this.values = hashMap;
    }

    public final HashMap<String, Object> getValues() {
        // Returns the live field map, so changes made through it are seen by get.
        return this.values;
    }

    public HashMapNamespace() {
        this(new HashMap());
    }
}
