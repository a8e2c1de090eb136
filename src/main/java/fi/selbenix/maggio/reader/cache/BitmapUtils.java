package fi.selbenix.maggio.reader.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import fi.selbenix.common.IntSize;

import java.io.IOException;

public final class BitmapUtils {
    private BitmapUtils() {
    }

    /**
     * Decodes the file at the largest power-of-two reduction that still covers the requested
     * size. With a cache the bitmap is looked up and stored there under its path and size.
     *
     * @param options decoding options (preferred config etc.), or null for the defaults
     * @return the bitmap, or null when the file cannot be decoded
     */
    public static Bitmap decodeSampledBitmapFromFile(String filePath, int reqWidth, int reqHeight, ImageCache cache,
                                                     BitmapFactory.Options options) {
        // The key holds the path and the requested size, so one file asked at two sizes is cached
        // twice.
        String key = filePath + "@" + reqWidth + "x" + reqHeight;
        if (cache != null) {
            Bitmap cached = cache.getBitmap(key);
            if (cached != null) {
                return cached;
            }
        }
        // The caller's options object is used and changed here: its bounds flag and sample size
        // are overwritten.
        BitmapFactory.Options decodeOptions = options != null ? options : new BitmapFactory.Options();
        decodeOptions.inJustDecodeBounds = true;
        // Only fills outWidth and outHeight; no pixels are allocated.
        BitmapFactory.decodeFile(filePath, decodeOptions);
        decodeOptions.inSampleSize = calculateInSampleSize(decodeOptions.outWidth, decodeOptions.outHeight, reqWidth, reqHeight);
        decodeOptions.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(filePath, decodeOptions);
        if (bitmap != null && cache != null) {
            cache.putBitmap(key, bitmap);
        }
        return bitmap;
    }

    /**
     * For example a 2000x3000 image asked at 500x700 decodes at 1/4, 500x750.
     */
    static int calculateInSampleSize(int width, int height, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        // A zero or negative request means full size.
        if (reqWidth <= 0 || reqHeight <= 0) {
            return inSampleSize;
        }
        // Stops before either side would drop below the request, so the decoded image always
        // covers it.
        while (width / (inSampleSize * 2) >= reqWidth && height / (inSampleSize * 2) >= reqHeight) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }

    /**
     * Reads only the image header.
     */
    public static IntSize decodeSizeFromBitmapFile(String filePath) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        // An unreadable or non-image file leaves the sizes unset rather than throwing, hence this
        // check.
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            throw new IOException("Cannot read image size of '" + filePath + "'");
        }
        return new IntSize(options.outWidth, options.outHeight);
    }
}
