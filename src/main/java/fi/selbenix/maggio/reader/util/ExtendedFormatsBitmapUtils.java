/*
 * Sends image decoding to one of two decoders by file extension: paths ending in ".avif" go to
 * native methods, and every other path goes to BitmapUtils. The Intrinsics checks throw at once if
 * filePath, or cache where required, is null.
 */
package fi.selbenix.maggio.reader.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import fi.selbenix.common.IntSize;
import fi.selbenix.maggio.reader.cache.BitmapUtils;
import fi.selbenix.maggio.reader.cache.ImageCache;

import java.io.IOException;

import kotlin.jvm.internal.Intrinsics;

public final class ExtendedFormatsBitmapUtils {

    public static final Bitmap decodeSampledBitmapFromFile(String filePath, int reqWidth, int reqHeight, ImageCache cache, BitmapFactory.Options options) {
        Intrinsics.checkNotNullParameter(filePath, "filePath");
        Intrinsics.checkNotNullParameter(cache, "cache");
        // The cache is used only on the non-AVIF path.
        if (isAvif(filePath)) {
            Bitmap.Config config = null;
            if (options != null) {
                config = options.inPreferredConfig;
            }
            // RGB_565 is the default when no options are given or no preferred config is set.
            if (config == null) {
                config = Bitmap.Config.RGB_565;
            }
            // The config crosses to native code as its ordinal, so the native side depends on the
            // order of the Bitmap.Config constants.
            return decodeAVIF(filePath, reqWidth, reqHeight, config.ordinal());
        }
        return BitmapUtils.decodeSampledBitmapFromFile(filePath, reqWidth, reqHeight, cache, options);
    }

    public static final IntSize decodeSizeFromBitmapFile(String filePath) throws IOException {
        Intrinsics.checkNotNullParameter(filePath, "filePath");
        if (isAvif(filePath)) {
            return decodeAVIFSize(filePath);
        }
        return BitmapUtils.decodeSizeFromBitmapFile(filePath);
    }

    public static final boolean isAvif(String filePath) {
        Intrinsics.checkNotNullParameter(filePath, "filePath");
        // The match is case-sensitive, so "page.AVIF" goes to BitmapUtils.
        return filePath.endsWith(".avif");
    }

    /**
     * Calling either native method needs the native library to be loaded already. Otherwise the
     * call throws UnsatisfiedLinkError.
     */
    public static final native Bitmap decodeAVIF(String filePath, int reqWidth, int reqHeight, int config);

    public static final native IntSize decodeAVIFSize(String filePath);
}
