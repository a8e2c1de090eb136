/*
 * Shows one image of a native ad as a full-size layer. The file is decoded on the given executor
 * at a size capped by the display resolution and the required orientation, then shown through
 * showImage. When an orientation is required, onSizeChanged hides the layer, by setting alpha to
 * zero, whenever the view's shape does not match it. dispose clears the image and sets a flag that
 * both the decode and show steps check, so a decode that finishes late is dropped.
 */
package fi.selbenix.ads;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import fi.selbenix.common.Helpers;
import fi.selbenix.common.IntSize;
import fi.selbenix.common.utils.BitmapUtils;
import fi.selbenix.common.utils.LegacyAsyncTask;

import java.io.File;
import java.util.concurrent.Executor;

import kotlin.Unit;

@SuppressLint("ViewConstructor")
class NativeImageLayer extends AppCompatImageView implements NativeContentLayer {
    private final int mRequiredOrientation;
    private final IntSize mMaxImageSize;
    private boolean mDisposed;

    /**
     * The decode cap follows the display resolution. For example, a 1080x1920 display gives
     * 1080x1920 for portrait, 1920x1080 for landscape and 1080x1080 with no required orientation.
     */
    public NativeImageLayer(Context context, String imagePath, int scaleType, int requiredOrientation, Executor executor) {
        super(context, null);

        mRequiredOrientation = requiredOrientation;

        IntSize resolution = Helpers.getDisplayResolution(context);
        int min = Math.min(resolution.width, resolution.height);
        int max = Math.max(resolution.width, resolution.height);

        // Orientation: 1 = portrait, 2 = landscape, anything else = none
        switch (requiredOrientation) {
            case 1:
                mMaxImageSize = new IntSize(min, max);
                break;

            case 2:
                mMaxImageSize = new IntSize(max, min);
                break;

            default:
                mMaxImageSize = new IntSize(min, min);
                break;
        }


        setAdjustViewBounds(true);
        // Scale type 1 is aspect-fill
        if (scaleType == 1) {
            setScaleType(ScaleType.CENTER_CROP);
        } else {
            setScaleType(ScaleType.FIT_CENTER);
        }

        loadImage(imagePath, executor);
    }

    /**
     * Runs on the executor. It returns null if the layer is already disposed or the file does not
     * exist.
     */
    @Nullable
    Bitmap decodeImage(String imagePath) {
        if (mDisposed) {
            return null;
        }

        File file = new File(imagePath);
        Bitmap bm = null;
        if (file.exists()) {
            bm = BitmapUtils.decodeSampledBitmapFromFile(file, mMaxImageSize.width, mMaxImageSize.height);
        }
        return bm;
    }

    /**
     * Returns Unit null to fit the Kotlin function type. A null bitmap leaves the view unchanged.
     */
    private Unit showImage(@Nullable Bitmap bitmap) {
        if (mDisposed) {
            return null;
        }
        if (bitmap != null) {
            setImageBitmap(bitmap);
        }
        return null;
    }

    @Override
    public void dispose() {
        setImageDrawable(null);
        mDisposed = true;
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Ignore nonoriented images
        if (mRequiredOrientation == 0) {
            return;
        }

        // A view wider than tall counts as landscape (2); any other view, including a square one,
        // counts as portrait (1).
        int currentOrientation = (w > h)?(2):(1);
        if (currentOrientation == mRequiredOrientation) {
            setAlpha(1.0f);
        } else {
            setAlpha(0.f);
        }
    }

    private void loadImage(String imagePath, Executor executor) {
        LegacyAsyncTask.asyncTask(
                () -> decodeImage(imagePath),
                this::showImage,
                executor
        );
    }
}
