/*
 * Builds three color functions for expression evaluation, each an AnyFunc singleton returned by a
 * getter. All three convert their color arguments through colorFromAny. It accepts an Integer
 * packed as RGBA, a String handed to parseColor, a Color as is, or a DisplayColorVariants whose
 * light value is unpacked, and returns null for anything else. Each function turns that null into
 * a ParameterConversionFailure naming the argument index and the Color type. The argument count is
 * checked first, so a wrong count throws BadNumberOfArguments before any conversion runs.
 */
package fi.selbenix.maggio.library.n3k.functions;

import fi.selbenix.common.appconfig.n3k.Color;
import fi.selbenix.common.appconfig.n3k.ColorVariants;
import fi.selbenix.maggio.library.n3k.AnyFunc;
import fi.selbenix.maggio.library.n3k.ColorParseKt;
import fi.selbenix.maggio.library.n3k.DisplayColorVariants;
import fi.selbenix.maggio.library.n3k.ExpressionEvaluatorKt;
import fi.selbenix.maggio.library.n3k.RunError;

import java.util.List;

import kotlin.jvm.internal.Reflection;

public final class ColorFunctionsKt {
    /**
     * Wraps one color with ColorVariants.single; a null argument is passed through as null, while
     * the other two functions treat null as a failed conversion.
     */
    private static final AnyFunc colorSingleFunc = new AnyFunc() {
        @Override
        public final Object run(List<? extends Object> args) throws RunError.BadNumberOfArguments, RunError.ParameterConversionFailure {
            if (args.size() != 1) {
                throw new RunError.BadNumberOfArguments(1, args.size());
            }
            if (args.get(0) == null) {
                return null;
            }
            Color color = ColorFunctionsKt.colorFromAny(args.get(0));
            if (color == null) {
                throw new RunError.ParameterConversionFailure(0, args.get(0), Reflection.getOrCreateKotlinClass(Color.class).toString());
            }
            return ColorVariants.Companion.single(color);
        }
    };
    /**
     * The first argument becomes the light color and the second the dark one, and the first is
     * converted and checked before the second.
     */
    private static final AnyFunc colorLightDarkFunc = new AnyFunc() {
        @Override
        public final Object run(List<? extends Object> args) throws RunError.BadNumberOfArguments, RunError.ParameterConversionFailure {
            if (args.size() != 2) {
                throw new RunError.BadNumberOfArguments(2, args.size());
            }
            Color lightColor = ColorFunctionsKt.colorFromAny(args.get(0));
            if (lightColor == null) {
                throw new RunError.ParameterConversionFailure(0, args.get(0), Reflection.getOrCreateKotlinClass(Color.class).toString());
            }
            Color darkColor = ColorFunctionsKt.colorFromAny(args.get(1));
            if (darkColor == null) {
                throw new RunError.ParameterConversionFailure(1, args.get(1), Reflection.getOrCreateKotlinClass(Color.class).toString());
            }
            return new ColorVariants(lightColor, darkColor);
        }
    };
    /**
     * Keeps red, green and blue from the first argument and replaces its alpha with the second
     * argument, so the original alpha is dropped.
     */
    private static final AnyFunc colorWithAlphaFunc = new AnyFunc() {
        @Override
        public final Object run(List<? extends Object> args) throws RunError.BadNumberOfArguments, RunError.ParameterConversionFailure {
            if (args.size() != 2) {
                throw new RunError.BadNumberOfArguments(2, args.size());
            }
            Color color = ColorFunctionsKt.colorFromAny(args.get(0));
            if (color == null) {
                throw new RunError.ParameterConversionFailure(0, args.get(0), Reflection.getOrCreateKotlinClass(Color.class).toString());
            }
            Object alphaArg = args.get(1);
            // The alpha is used as given with no division by 255, unlike colorFromInt, so an
            // argument of 128 stays 128 in the new Color.
            Double alpha = alphaArg != null ? ExpressionEvaluatorKt.asDouble(alphaArg) : null;
            if (alpha == null) {
                throw new RunError.ParameterConversionFailure(1, args.get(1), Reflection.getOrCreateKotlinClass(Double.class).toString());
            }
            return new Color(color.getRed(), color.getGreen(), color.getBlue(), alpha.doubleValue());
        }
    };

    public static final Color colorFromAny(Object value) {
        Color colorFromInt;
        if (value == null) {
            return null;
        }
        // Only a boxed Integer is unpacked here; a Long or Double falls through to the last branch
        // and yields null.
        if (value instanceof Integer) {
            colorFromInt = colorFromInt(((Number) value).intValue());
        } else if (value instanceof String) {
            colorFromInt = ColorParseKt.parseColor((String) value);
        } else if (value instanceof Color) {
            colorFromInt = (Color) value;
        } else {
            // Only the light value of a DisplayColorVariants is used, and it is unpacked as a
            // packed int; the dark value is ignored.
            colorFromInt = value instanceof DisplayColorVariants ? colorFromInt(((DisplayColorVariants) value).getLight()) : null;
        }
        return colorFromInt;
    }

    // Unpacks an RGBA int, one byte per channel from the highest byte down.
    private static final Color colorFromInt(int value) {
        // Example: 0xFF8000FF gives red 255, green 128, blue 0 and alpha 255, which become 1.0,
        // about 0.502, 0.0 and 1.0. The & 255 strips the sign bits that the arithmetic shift
        // copies in when the top byte is 0x80 or more.
        int red = (value >> 24) & 255;
        int green = (value >> 16) & 255;
        int blue = (value >> 8) & 255;
        int alpha = value & 255;
        return new Color(red / 255.0d, green / 255.0d, blue / 255.0d, alpha / 255.0d);
    }

    public static final AnyFunc getColorSingleFunc() {
        return colorSingleFunc;
    }

    public static final AnyFunc getColorLightDarkFunc() {
        return colorLightDarkFunc;
    }

    public static final AnyFunc getColorWithAlphaFunc() {
        return colorWithAlphaFunc;
    }
}
