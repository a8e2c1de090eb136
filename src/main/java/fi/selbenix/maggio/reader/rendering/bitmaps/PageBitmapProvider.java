/*
 * Decodes the image file of a normal page at half resolution in RGB_565, reading it through
 * Sentry's instrumented file stream. The path is the issue base path joined with the page file's
 * relative path. A missing file yields null. Other I/O errors are logged, and whatever was decoded
 * is returned. getScaledSize leaves the requested size unchanged.
 */
package fi.selbenix.maggio.reader.rendering.bitmaps;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import fi.selbenix.common.Log;
import fi.selbenix.maggio.reader.model.PageOrientation;
import fi.selbenix.maggio.reader.model.Size;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import io.sentry.instrumentation.file.SentryFileInputStream;

/**
 * PageBitmapProvider decodes bitmaps for normal page images.
 */
public class PageBitmapProvider implements BitmapProvider {

    private final PageOrientation mPageOrientation;

    public PageBitmapProvider(PageOrientation pageOrientation) {
        mPageOrientation = pageOrientation;
    }

    @Override
    public Bitmap getBitmap() {
        String path = mPageOrientation.getPage().getIssue().getIssueBasePath().getAbsolutePath() + File.separator + mPageOrientation.getPageFileReference().getFilePath();

        Log.info("Getting bitmap for '" + path + "'.");

        Bitmap pageBitmap = null;
        FileInputStream fileIn = null;
        InputStream in = null;
        try {
            try {
                fileIn = SentryFileInputStream.Factory.create(new FileInputStream(path), path);
                in = new BufferedInputStream(fileIn);
                BitmapFactory.Options options = new BitmapFactory.Options();
                // A sample size of 2 halves each side, so a 2000x3000 image decodes to 1000x1500.
                // RGB_565 then uses two bytes per pixel.
                options.inSampleSize = 2;
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                // decodeStream returns null when the data cannot be decoded, and the thumbnail
                // operation treats that as a failure.
                pageBitmap = BitmapFactory.decodeStream(in, null, options);
            } finally {
                if (in != null) {
                    // The buffered wrapper is closed first, then the underlying instrumented
                    // stream.
                    in.close();
                }
                if (fileIn != null) {
                    fileIn.close();
                }
            }
        } catch (FileNotFoundException e) {
            Log.error(e);
            return null;
        } catch (IOException e) {
            // A failure while closing is only logged, so a bitmap that was already decoded is
            // still returned.
            Log.error(e);
        }
        return pageBitmap;
    }

    @Override
    public Size getScaledSize(Bitmap bitmap, Size size) {
        return size;
    }

}
