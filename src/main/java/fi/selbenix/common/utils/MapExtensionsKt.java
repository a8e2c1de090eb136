/*
 * Looks up a map value by string key ignoring case, scanning the key set for the first key equal
 * to the given one under case-insensitive comparison and then reading that key's value.
 */
package fi.selbenix.common.utils;

import java.util.Iterator;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class MapExtensionsKt {
public static final <T> T getCaseInsensitive(Map<String, ? extends T> map, String key) {
    Intrinsics.checkNotNullParameter(map, "<this>");
    Intrinsics.checkNotNullParameter(key, "key");

    Iterator<String> it = map.keySet().iterator();
    String str;
    while (true) {
        if (it.hasNext()) {
            String next = it.next();
            // When keys differ only in case, the map's iteration order decides which one wins.
            if (StringsKt.equals(next, key, true)) {
                str = next;
                break;
            }
        }
        else {
            str = null;
            break;
        }
    }
    String realKey = str;
    if (realKey != null) {
        return map.get(realKey);
    }
    return null;
}
}
