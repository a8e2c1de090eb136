/*
 * Callback for a double tap, given the motion event behind it.
 */
package fi.selbenix.ads;

import android.view.MotionEvent;

public interface DoubleTapListener {
    void onDoubleTap(MotionEvent event);
}
