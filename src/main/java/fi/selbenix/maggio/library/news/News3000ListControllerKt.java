/*
 * Shifts a list of rectangles vertically so that the smallest y becomes zero, keeping their order.
 */
package fi.selbenix.maggio.library.news;

import kotlin.collections.CollectionsKt;
import fi.selbenix.maggio.library.n3k.LayoutRect;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;


public final class News3000ListControllerKt {
    static final List<LayoutRect> normalizeYOrigin(List<LayoutRect> rects) {
        Iterator<LayoutRect> iterator = rects.iterator();
        // For an empty list min stays at Double.MAX_VALUE, but nothing is moved and an empty list
        // is returned. Example: y values 40 and 100 become 0 and 60.
        double min = Double.MAX_VALUE;

        while (iterator.hasNext()) {
            min = Math.min(min, iterator.next().getY());
        }

        List<LayoutRect> result = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(rects, 10));

        for (LayoutRect rect : rects) {
            result.add(rect.moving(0.0D, -min));
        }

        return result;
    }
}
