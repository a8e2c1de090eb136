package fi.selbenix.common.appconfig;

import com.google.gson.JsonObject;

import fi.selbenix.common.Log;

public final class ColorGroupKt {

    public static final String getColorString(String colorString) {
        String hexColor;
        int colorLength = colorString.length();

        // Only 6 or 8 characters are accepted; a value already starting with "#" has the wrong
        // length and falls back to black.
        if (colorLength == 6) {
            // Assume color is RGB, missing # in begin
            hexColor = "#".concat(colorString);
        } else if (colorLength == 8) {
            // Assume color is RGBA; the alpha part is moved to the front to get ARGB.
            String alphaPart = colorString.subSequence(colorLength - 2, colorLength).toString();
            String colorPart = colorString.subSequence(0, colorLength - 2).toString();
            // Example: "11223380" (RRGGBBAA) becomes "#80112233" (AARRGGBB), the form
            // Color.parseColor expects.
            hexColor = "#" + alphaPart + colorPart;
        } else {
            Log.warn("color not supported = " + colorString);
            hexColor = "#" + "000000";
        }

        return hexColor;
    }

    public static final String getColorString(String key, JsonObject jsonObject) {
        String colorString = jsonObject.get(key).getAsString();
        return getColorString(colorString);
    }
}
