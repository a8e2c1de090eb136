/*
 * Sets or clears an ImageView's image tint, from either a color value or a color resource id; a
 * null argument removes any tint in both cases.
 */
package fi.selbenix.common.extensions;

import android.content.res.ColorStateList;
import android.widget.ImageView;

import androidx.core.app.ActivityCompat;

import kotlin.jvm.internal.Intrinsics;

public final class ImageViewKt {
    public static final void setTintColorFromInt(ImageView imageView, Integer num) {
        Intrinsics.checkNotNullParameter(imageView, "<this>");
        if (num != null) {
            imageView.setImageTintList(ColorStateList.valueOf(num.intValue()));
        } else {
            imageView.setImageTintList(null);
        }
    }

    public static final void setTintColorFromResource(ImageView imageView, Integer num) {
        Intrinsics.checkNotNullParameter(imageView, "<this>");
        if (num != null) {
            // The id is resolved against the view's own context, and an id that names no color
            // makes getColor throw Resources.NotFoundException.
            imageView.setImageTintList(ColorStateList.valueOf(ActivityCompat.getColor(imageView.getContext(), num.intValue())));
        } else {
            imageView.setImageTintList(null);
        }
    }
}
