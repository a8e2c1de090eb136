package fi.selbenix.maggio.library.n3k

import android.graphics.Typeface

/**
 * Descriptor for a font with size.
 *
 * @param typeface Typeface used.
 * @param size Size of font.
 */
data class FontDescriptor(
    val typeface: Typeface,
    val size: Double
)
