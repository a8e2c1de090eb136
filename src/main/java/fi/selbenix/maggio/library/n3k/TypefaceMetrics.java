/*
 * Caches Android font metrics per font descriptor in a concurrent map, so repeated lookups skip
 * building a Paint. Keys rely on FontDescriptor equality. Two threads missing together may both
 * compute, and the last put stays. Later callers all get the same cached metrics instance.
 */
package fi.selbenix.maggio.library.n3k;

import kotlin.jvm.internal.Intrinsics;
import android.graphics.Paint;

import java.util.concurrent.ConcurrentHashMap;


public final class TypefaceMetrics {
    private final ConcurrentHashMap<FontDescriptor, Paint.FontMetrics> cache = new ConcurrentHashMap<>();

    public final Paint.FontMetrics metricsForFontDescriptor(FontDescriptor fontDescriptor) {
        Intrinsics.checkNotNullParameter(fontDescriptor, "descriptor");
        Paint.FontMetrics fontMetrics = this.cache.get(fontDescriptor);
        if (fontMetrics != null) {
            return fontMetrics;
        }
        Paint paint = new Paint();
        paint.setTypeface(fontDescriptor.getTypeface());
        // The descriptor's size is cast to float for Paint, so the metrics match that float text
        // size.
        paint.setTextSize((float) fontDescriptor.getSize());
        Paint.FontMetrics fontMetrics2 = paint.getFontMetrics();
        ConcurrentHashMap<FontDescriptor, Paint.FontMetrics> concurrentHashMap = this.cache;
        Intrinsics.checkNotNullExpressionValue(fontMetrics2, "metrics");
        concurrentHashMap.put(fontDescriptor, fontMetrics2);
        return fontMetrics2;
    }
}
