/*
 * A plain view that paints one color as its background and drops that background when the layer is
 * disposed.
 */
package fi.selbenix.ads;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;

/** A layer filled with one ARGB color. */
@SuppressLint("ViewConstructor")
class NativeColorLayer extends View implements NativeContentLayer {
    public NativeColorLayer(Context context, int color) {
        super(context);
        setBackgroundColor(color);
    }

    @Override
    public void dispose() {
        setBackground(null);
    }
}
