package fi.selbenix.maggio.reader.rendering.bitmaps;

import android.graphics.Bitmap;

import fi.selbenix.common.Orientation;
import fi.selbenix.maggio.reader.model.PageOrientation;
import fi.selbenix.maggio.reader.model.Size;

/**
 * AdPageBitmapProvider decodes ad page images. An ad page is sized to the screen, so its image
 * need not have the page's shape: an orientation without its own image uses the other one's, and
 * the image is scaled to fit inside the asked size with its own aspect ratio.
 */
public class AdPageBitmapProvider implements BitmapProvider {

    private final PageOrientation mPageOrientation;

    public AdPageBitmapProvider(PageOrientation pageOrientation) {
        mPageOrientation = pageOrientation;
    }

    @Override
    public Bitmap getBitmap() {
        PageOrientation source = mPageOrientation;
        // A missing reference or file path falls back to the other orientation's image, since an
        // ad page need not have one per orientation.
        if (source.getPageFileReference() == null || source.getPageFileReference().getFilePath() == null) {
            Orientation other = source.getOrientation() == Orientation.PORTRAIT ? Orientation.LANDSCAPE : Orientation.PORTRAIT;
            source = source.getPage().getPageOrientation(other);
        }
        // Null when the page has no rendition for the other orientation either, so there is
        // nothing to decode.
        if (source == null) {
            return null;
        }
        return new PageBitmapProvider(source).getBitmap();
    }

    @Override
    public Size getScaledSize(Bitmap bitmap, Size size) {
        // The smaller ratio keeps the whole image inside the asked size. Math.max keeps each side
        // at least one pixel.
        float scale = Math.min(size.width / bitmap.getWidth(), size.height / bitmap.getHeight());
        return new Size(Math.max(1, Math.round(bitmap.getWidth() * scale)), Math.max(1, Math.round(bitmap.getHeight() * scale)));
    }
}
