/*
 * Read-only evaluation namespace over any String-keyed map, where get returns the entry or null.
 * overrideWith builds a mutable copy with the other namespace's entries laid over it and reassigns
 * the field, so the original map is never written to.
 */
package fi.selbenix.maggio.library.n3k;

import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import java.util.List;
import java.util.Map;


public final class MapNamespace implements EvaluationNamespace {
    private Map<String, ? extends Object> values;

    public MapNamespace(Map<String, ? extends Object> map) {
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
        Map map = MapsKt.toMutableMap(this.values);
        // Other's values win on duplicate keys, so {x=1, y=2} overridden with {y=5} gives {x=1,
        // y=5}.
        map.putAll(other.values);
        this.values = map;
    }

    public final Map<String, Object> getValues() {
        // The cast only widens the wildcard type. The map returned is the live field, which may be
        // read-only, such as the empty map from the no-arg constructor.
        return (Map<String, Object>) this.values;
    }

    public MapNamespace() {
        this(MapsKt.emptyMap());
    }
}
