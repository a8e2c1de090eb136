/*
 * Converts between packed 32-bit ARGB ints and other color forms: six-character hex strings,
 * fractional channel values, grey levels and an ABGR byte order, plus a weighted brightness
 * estimate.
 */
package fi.selbenix.common.utils;

import fi.selbenix.common.Log;

public class ColorUtils {

    public static int colorFromRGBHexString(String hexString) {
        if (hexString.length() != 6) {
            Log.warn("Hex string is not 6 characters.");
            return 0;
        }
        int intColor;
        try {
            intColor = Integer.parseInt(hexString, 16);
        } catch (NumberFormatException exception) {
            Log.warn(exception);
            return 0;
        }
        // Forces alpha to 0xff so the parsed RGB value is opaque, e.g. "FF8000" gives 0xFFFF8000.
        return (0xff << 24) | intColor;
    }

    public static int argb2abgr(int color) {
        // Swaps only the red and blue bytes while alpha and green stay put, e.g. 0x11223344
        // becomes 0x11443322.
        return (color & 0xff00ff00) | ((color & 0xff) << 16) | ((color >> 16) & 0xff);
    }

    public static int colorFromRGBA(double red, double green, double blue, double alpha) {
        int color = 0;
        // Each channel is scaled to 0..255 and truncated, so inputs must lie in [0,1] or their
        // bits overlap the neighbouring byte.
        color |= (int) (red * 255) << 16;
        color |= (int) (green * 255) << 8;
        color |= (int) (blue * 255);
        color |= (int) (alpha * 255) << 24;
        return color;
    }

    public static int colorFromWhite(double white, double alpha) {
        int color = 0;
        // Multiplying by 0x00010101 copies one grey byte into red, green and blue, so white 0.5
        // gives 127, i.e. 0x7F7F7F.
        color |= (int) (white * 255) * 0x00010101;
        color |= (int) (alpha * 255) << 24;
        return color;
    }

    /**
     * Calculate the perceived brightness of a color in the range [0,1] using
     * a linear weighting of the color channels.
     *
     * @param color The input color
     * @return A value between 0 and 1
     */
    public static double perceivedBrightness(int color) {
        // Alpha is ignored; pure green 0xFF00FF00 gives 0.7152.
        return ((((color >> 16) & 0xff) / 255.0) * 0.2126 +
                (((color >> 8) & 0xff) / 255.0) * 0.7152 +
                ((color & 0xff) / 255.0) * 0.0722);
    }
}
