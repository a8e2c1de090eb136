/*
 * Writable evaluation namespace over a mutable map. set writes straight into the map, and get
 * reads from it, returning null for absent names. copy wraps the map returned by copyMutableMap in
 * a new namespace. overrideWith lays another namespace's entries over a copy of the current map
 * and swaps that copy in.
 */
package fi.selbenix.maggio.library.n3k;

import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;


public final class MutableMapNamespace implements EvaluationNamespaceWritable {
    private Map<String, Object> values;

    /**
     * The given map is used as is, so set writes through to the caller's map until overrideWith
     * replaces it.
     */
    public MutableMapNamespace(Map<String, Object> map) {
        Intrinsics.checkNotNullParameter(map, "values");
        this.values = map;
    }

    @Override // fi.selbenix.maggio.library.n3k.EvaluationNamespace
    public Object get(String name) {
        Intrinsics.checkNotNullParameter(name, "name");
        return this.values.get(name);
    }

    @Override // fi.selbenix.maggio.library.n3k.EvaluationNamespace
    public Object value(List<String> list) throws EvaluationError.EmptyName {
        // Goes through the writable interface's helper, which checks the path for null before the
        // shared resolution.
        return EvaluationNamespaceWritable.DefaultImpls.value(this, list);
    }

    public final void overrideWith(MapNamespace other) {
        Intrinsics.checkNotNullParameter(other, "other");
        Map mutableMap = MapsKt.toMutableMap(this.values);
        mutableMap.putAll(other.getValues());
        // After this, set writes to the new merged map and no longer to the map passed to the
        // constructor; other's entries win on duplicate keys.
        this.values = mutableMap;
    }

    @Override // fi.selbenix.maggio.library.n3k.EvaluationNamespaceWritable
    public void set(String name, Object value) {
        Intrinsics.checkNotNullParameter(name, "name");
        // A null value is stored as an entry, so get then returns null just as it does for a
        // missing name.
        this.values.put(name, value);
    }

    @Override // fi.selbenix.maggio.library.n3k.EvaluationNamespaceWritable
    public MutableMapNamespace copy() {
        Map<String, Object> copyMutableMap = EvaluationNamespaceKt.copyMutableMap(this.values);
        return new MutableMapNamespace(copyMutableMap);
    }

    public final Map<String, Object> getValues() {
        return this.values;
    }

    public MutableMapNamespace() {
        // A LinkedHashMap keeps entries in insertion order.
        this(new LinkedHashMap());
    }
}
