package fi.selbenix.maggio.reader.util;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.Display;

/**
 * Working 'real' resolution.
 * <p/>
 * It's actually the approximate (usable) screen size. The part of that is obscured by buttons,
 * navigation bar etc. which we subtract from the size.
 */
public class DisplayResolution {

    public final int portraitScreenWidth;
    public final int portraitScreenHeight;
    public final int landscapeScreenWidth;
    public final int landscapeScreenHeight;

    public DisplayResolution(Display display, Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        int top;
        int bottom;

        int topMarginInDp = 60;
        // Both margins are the same 60dp. At density 3.0 that is 180 px.
        top = (int) (topMarginInDp * metrics.density); // 60dp in pixels
        bottom = (int) (topMarginInDp * metrics.density); // 60dp in pixels

        Point outMinSize = new Point();
        Point outMaxSize = new Point();
        // The size range gives the smallest and largest app dimensions across rotations. The min
        // point supplies each orientation's short side and the max point its long side.
        display.getCurrentSizeRange(outMinSize, outMaxSize);

        // In portrait orientation: navbar reduced from max height
        // In landscape orientation: navbar reduced from max width
        portraitScreenWidth = outMinSize.x;
        // Only the long side loses the margin. With a min of 1080x1000, a max of 1920x2000 and 180
        // px margins, portrait is 1080x1820 and landscape 1740x1000.
        portraitScreenHeight = outMaxSize.y - bottom;
        landscapeScreenWidth = outMaxSize.x - top;
        landscapeScreenHeight = outMinSize.y;
    }

    @Override
    public String toString() {
        return "DisplayResolution{" +
                "portraitScreenWidth=" + portraitScreenWidth +
                ", portraitScreenHeight=" + portraitScreenHeight +
                ", landscapeScreenWidth=" + landscapeScreenWidth +
                ", landscapeScreenHeight=" + landscapeScreenHeight +
                '}';
    }
}
