package fi.selbenix.maggio.reader.model;

import android.content.Context;

/**
 * Names the issue package variants (the display_type) this device can show, best first.
 */
public final class VariantConfigurator {
    public static final String VARIANT_TABLET = "tablet";
    public static final String VARIANT_PHONE = "phone";

    private VariantConfigurator() {
    }

    /**
     * Devices at least 600dp wide on their shorter side prefer the tablet variant; the other
     * variant stays acceptable as a fallback.
     */
    public static String[] buildPrioritizedSupportedVariantsList(Context context) {
        int smallestWidthDp = context.getResources().getConfiguration().smallestScreenWidthDp;
        if (smallestWidthDp >= 600) {
            return new String[]{VARIANT_TABLET, VARIANT_PHONE};
        }
        return new String[]{VARIANT_PHONE, VARIANT_TABLET};
    }
}
