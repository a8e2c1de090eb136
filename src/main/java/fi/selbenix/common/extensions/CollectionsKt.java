/*
 * Merges a list of maps into one map, skipping null elements; on a duplicate key the later map's
 * value wins.
 */
package fi.selbenix.common.extensions;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

public final class CollectionsKt {
    public static final <K, V> Map<K, V> flatten(List<? extends Map<K, ? extends V>> list) {
        Intrinsics.checkNotNullParameter(list, "<this>");
        // LinkedHashMap keeps first-insertion order, so [{a=1, b=2}, {a=3}] gives {a=3, b=2}, with
        // a still first.
        Map<K, V> linkedHashMap = new LinkedHashMap<>();
        Iterator<? extends Map<K, ? extends V>> it = list.iterator();
        while (it.hasNext()) {
            Map<K, ? extends V> map = it.next();
            if (map != null) {
                linkedHashMap.putAll(map);
            }
        }
        return linkedHashMap;
    }
}
