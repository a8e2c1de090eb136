/*
 * Maps a string to an EpaperAdPlacementMode by its uppercased constant name and falls back to
 * PREPLACED.
 */
package fi.selbenix.editions.internal.ads;

import fi.selbenix.common.Log;

import java.util.Locale;

public final class EpaperAdPlacementModeKt {

    public static final EpaperAdPlacementMode getEpaperAdPlacementMode(String str) {
        if (str != null) {
            try {
                // Locale.ROOT keeps the case mapping independent of the device locale. Null input,
                // or an unknown name (which is logged), both give PREPLACED.
                String upperCase = str.toUpperCase(Locale.ROOT);
                return EpaperAdPlacementMode.valueOf(upperCase);
            } catch (Exception e) {
                String strConcat = "Unsupported ad placement mode ".concat(str);
                Log.info(strConcat);
            }
        }
        return EpaperAdPlacementMode.PREPLACED;
    }
}
