/*
 * Turns hexadecimal color strings of three, four, six or eight digits into Color values with
 * channels scaled to 0..1. parseColor picks the parser by string length; each parser reads red,
 * green, blue and optionally alpha, and logs a warning and returns null when its input fails.
 */
package fi.selbenix.maggio.library.n3k;

import fi.selbenix.common.Log;
import fi.selbenix.common.appconfig.n3k.Color;

import org.jetbrains.annotations.Nullable;

import kotlin.ranges.IntRange;
import kotlin.text.StringsKt;

public final class ColorParseKt {
    public static Color parse3Color(String input) {
        // The length check throws inside the try, so a wrong length is logged and answered with
        // null just like a non-hex digit.
        try {
            if (input.length() != 3) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            // IntRange is inclusive, so (0, 0) takes the single first character.
            double r = Integer.parseInt(StringsKt.substring(input, new IntRange(0, 0)), 16);
            double g = Integer.parseInt(StringsKt.substring(input, new IntRange(1, 1)), 16);
            double b = Integer.parseInt(StringsKt.substring(input, new IntRange(2, 2)), 16);
            // A short digit d stands for the pair dd, worth d*16+d; for "f80", f gives 255/255 =
            // 1.0, 8 gives 136/255 ≈ 0.533 and 0 gives 0, with alpha fixed at 1.
            return new Color(((r * 16) + r) / 255, ((g * 16) + g) / 255, ((b * 16) + b) / 255, 1);
        } catch(Exception ex) {
            Log.warn("Failed to parse color input", ex);
            return null;
        }
    }

    public static Color parse4Color(String input) {
        try {
            if (input.length() != 4) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            double r = Integer.parseInt(StringsKt.substring(input, new IntRange(0, 0)), 16);
            double g = Integer.parseInt(StringsKt.substring(input, new IntRange(1, 1)), 16);
            double b = Integer.parseInt(StringsKt.substring(input, new IntRange(2, 2)), 16);
            // The fourth digit is alpha, widened the same way.
            double a = Integer.parseInt(StringsKt.substring(input, new IntRange(3, 3)), 16);
            return new Color(((r * 16) + r) / 255, ((g * 16) + g) / 255, ((b * 16) + b) / 255, ((a * 16) + a) / 255);
        } catch(Exception ex) {
            Log.warn("Failed to parse color input", ex);
            return null;
        }
    }

    public static Color parse6Color(String input) {
        try {
            if (input.length() != 6) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            double r = Integer.parseInt(StringsKt.substring(input, new IntRange(0, 1)), 16);
            double g = Integer.parseInt(StringsKt.substring(input, new IntRange(2, 3)), 16);
            double b = Integer.parseInt(StringsKt.substring(input, new IntRange(4, 5)), 16);
            // Each two-digit pair is already 0..255; for "ff8000", red 255 gives 1.0, green 128
            // about 0.502, blue 0.
            return new Color(r / 255, g / 255, b / 255, 1);
        } catch(Exception ex) {
            Log.warn("Failed to parse color input", ex);
            return null;
        }
    }

    public static Color parse8Color(String input) {
        try {
            if (input.length() != 8) {
                throw new IllegalArgumentException("Failed requirement.");
            }

            double r = Integer.parseInt(StringsKt.substring(input, new IntRange(0, 1)), 16);
            double g = Integer.parseInt(StringsKt.substring(input, new IntRange(2, 3)), 16);
            double b = Integer.parseInt(StringsKt.substring(input, new IntRange(4, 5)), 16);
            double a = Integer.parseInt(StringsKt.substring(input, new IntRange(6, 7)), 16);
            // Alpha comes from the last pair, so "00000080" is black at about 0.502 opacity.
            return new Color(r / 255, g / 255, b / 255, a / 255);
        } catch(Exception ex) {
            Log.warn("Failed to parse color input", ex);
            return null;
        }
    }

    @Nullable
    public static Color parseColor(String input) {
        // Other lengths return null straight away, without the warning the parsers log.
        switch (input.length()) {
            case 3: return parse3Color(input);
            case 4: return parse4Color(input);
            case 6: return parse6Color(input);
            case 8: return parse8Color(input);
        }
        return null;
    }
}
