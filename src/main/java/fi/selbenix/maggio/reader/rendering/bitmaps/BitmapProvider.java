package fi.selbenix.maggio.reader.rendering.bitmaps;

import android.graphics.Bitmap;

import fi.selbenix.maggio.reader.model.Size;

/**
 * Decodes the full image of a page orientation for rendering smaller images from it.
 */
public interface BitmapProvider {
    /**
     * Null when the image cannot be decoded.
     */
    Bitmap getBitmap();

    /**
     * The size to render the bitmap at, given the size asked for.
     */
    Size getScaledSize(Bitmap bitmap, Size size);
}
